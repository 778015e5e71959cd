/*
 * Keeps one shared in-memory store of the SMS server's phones, their queue of outbound messages
 * and the inbound messages they report, and keeps the phone list in step with the server's
 * PropertiesConfiguration under phoneDevice.N keys. A phone registers or sends a heartbeat through
 * addPhoneDevice; the timing methods then flip its "0"/"1" connect and using flags from
 * lastShowTime and requestInterval. Outbound messages enter through addMessage or addMessages.
 * getMessages hands them to a phone as JSON and stamps them as handed out, setSentMessages or
 * setSentForwardMessages record the result, and getSentMessages removes the finished ones. Inbound
 * messages enter through addInMessage and are drained by getInMessages. Whenever NewAuth reports a
 * device as not authorized, each message it sends or receives uses up one unit of its available
 * count, and both directions stop once that count runs out.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.CommPortIdentifier;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class PhoneInfoCache {
	
	/**
	 * The only instance, built in the static initializer; every caller goes through getInstance.
	 */
	private static final PhoneInfoCache cache;
	
	static private final String prefix="newmodem";
	
	/**
	 * Static but reset to 1 by the constructor and raised by increase(); as a byte it wraps from
	 * 127 to -128.
	 */
	private static byte id ;
	

	private static Logger log = Logger.getRootLogger();
	
	public CheckStatus getStatus() {
		return status;
	}

	public void setStatus(CheckStatus status) {
		this.status = status;
	}

	/**
	 * RUNNING only while updateDeviceInfo is scanning its configuration slots.
	 */
	public enum CheckStatus{RUNNING,STOPPED}
	
	private CheckStatus status =CheckStatus.STOPPED; 
	
	/**
	 * Phones keyed in practice by phone number; each lookup is a linear scan, and most setters
	 * stop at the first match.
	 */
	private Vector<SerialPhoneBean> devices;
	
	/**
	 * Outbound lifecycle: queued with sendFlag false, handed out by getMessages (sendFlag true,
	 * usingPhoneNo, handleTime), marked SENT or FAILED, then removed by getSentMessages.
	 */
	private Vector<OutboundMessage> messages;
	
	/**
	 * Filled by addInMessage and drained by getInMessages.
	 */
	private Vector<InboundMessage> inMessages;

	
	
	/**
	 * Private, so the static initializer is the only caller and all three vectors exist before any
	 * method can run.
	 */
	private PhoneInfoCache(){
		this.devices=new Vector<SerialPhoneBean>();
		this.messages = new Vector<OutboundMessage>();
		this.inMessages = new Vector<InboundMessage>();
		id=1;
	}
	
	/**
	 * Locks the instance although id is static, so it only serializes calls made through this one
	 * object.
	 */
	private synchronized void increase(){
		id++;
	}
	
	//参数配置文件更新
	@SuppressWarnings("unused")
	public void deleteConfiguration(SerialModemBean bean)	throws ConfigurationException {
		
		// Finds the first phoneDevice.N (N 0 to 255) whose value contains the gateway id followed
		// by " ,", for example "modem1 ,...", removes that slot, and then removes the gateway's
		// own settings.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();		
			
		boolean flag=false;
		int i=0;
		for (i = 0; i < 256; i++) {
			if (props.getString("phoneDevice." + i, "").trim().length() != 0 
					&&props.getString("phoneDevice." + i, "").indexOf(
					bean.getGatewayID() + " ,")!=-1) {
				flag=true;
				props.clearProperty("phoneDevice."+i);
				break;
			}
		}
		if (flag) {// 存在gatewayid则删除
			props.clearProperty(bean.getGatewayID() + ".port");
			props.clearProperty(bean.getGatewayID() + ".baudrate");
			props.clearProperty(bean.getGatewayID() + ".manufacturer");
			props.clearProperty(bean.getGatewayID() + ".model");
			props.clearProperty(bean.getGatewayID() + ".protocol");
			props.clearProperty(bean.getGatewayID() + ".pin");
			props.clearProperty(bean.getGatewayID() + ".inbound");
			props.clearProperty(bean.getGatewayID() + ".outbound");
			props.clearProperty(bean.getGatewayID() + ".smsc_number");
			props.clearProperty(bean.getGatewayID() + ".init_string");

		}
		// Saves even when no slot matched, in which case the file is rewritten unchanged.
		props.save();
	}
	

	public void updateDeviceInfo(){		
		// Reads netdevice.0, netdevice.1 and so on, and builds a NetDeviceBean from each entry's
		// <id>.ip, .startPort and .endPort keys.
		status = CheckStatus.RUNNING;
		new ArrayList<>();
		CommPortIdentifier.getPortIdentifiers();
		// Wall-clock milliseconds, kept as a double so the later division by 1000 gives fractional
		// seconds.
		double cbegin = System.currentTimeMillis();
		
		List<NetDeviceBean> list=new ArrayList<NetDeviceBean>();
		for(int i=0;i<256;i++){
			try{
				String propName = "netdevice." + i;
				String[] propValues = JDSMSServer.getInstance().getProperties().getStringArray(propName);
				// Stops at the first empty slot, so with netdevice.0, .1 and .3 set, slot 3 is
				// never read.
				if (ArrayUtils.isEmpty(propValues)) {
					break;
				}
							
				NetDeviceBean deviceBean=new NetDeviceBean();
				deviceBean.setId(propValues[0]);
				deviceBean.setDeviceIp(JDSMSServer.getInstance().getProperties().getString(propValues[0]+".ip"));
				// A missing or non-numeric port makes getInt throw; the catch below skips only
				// that slot and the scan goes on.
				deviceBean.setStartPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0]+".startPort"));
				deviceBean.setEndPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0]+".endPort"));
				list.add(deviceBean);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		double cend = System.currentTimeMillis();
		// The count logged is the size of the devices vector, not the number of entries read
		// above.
		log.info("总共检测了"+devices.size()+"个设备，耗时"+(cend-cbegin)/1000+"秒");
		status = CheckStatus.STOPPED;
	}

	
	static{
		cache = new PhoneInfoCache();
	}
	public static final PhoneInfoCache getInstance(){
		return cache;
	}
	
	/**
	 * A non-static inner class, so each instance needs an enclosing PhoneInfoCache; it pairs a
	 * phone bean with a ModemGateway.
	 */
	public class DeviceBean{
		private SerialPhoneBean serialPhone;
		private ModemGateway gateway;
		
		public SerialPhoneBean getDeviceInfo(){
			return serialPhone;
		}
		
		public ModemGateway getGateway() {
			return gateway;
		}
		
		public void setGateway(ModemGateway gateway) {
			this.gateway = gateway;
		}
	}
	
	
	public void addPhone(SerialPhoneBean obj){
		// Not synchronized on the cache; it relies only on Vector's own locking.
		devices.add(obj);
	}
	
	/**
	 * Synchronized so that adds cannot interleave with the scan-and-mark loops in getMessages or
	 * getSentMessages.
	 */
	public synchronized void addMessage(OutboundMessage obj){
		messages.add(obj);
	}
	
	public synchronized void addMessages(List<OutboundMessage> objList){
		messages.addAll(objList);
	}
	
	public synchronized void addInMessage(Date date,String myOriginator,String text,String phoneNo,String imei,int encode) throws Exception{		
		
		// Any value of settings.phone_using other than "yes", including a different case, drops
		// the inbound message without queuing it.
		String phone_using=JDSMSServer.getInstance().getProperties().getString( "settings.phone_using", "yes");
		if(!phone_using.equals("yes"))
		{	return; }
		
		// Empty string when the phone is unknown or not in using state.
		String serialnum=PhoneInfoCache.getInstance().getUsingPhoneIMEI(phoneNo);
		
		boolean flagR=NewAuth.checkDeviceAuth(serialnum);
		
		// For an unauthorized device the registration-code prompt is put in front of the text and
		// one unit of the available count is used.
		if(!flagR){
			//////加上注册码提示/////////	
			text="<请填写设备注册码>"+text;
			int num=NewAuth.getAvaliableNum(serialnum);
			num--;				//如果没有注册码,收信条数减一,不再发送短信,直到手机端填写了注册码
			
			try {
				// Traces: a stored 2 becomes 1 and the message is kept; 1 becomes 0 and the
				// message is dropped; 0 is stored as -1 and dropped; -1 becomes -2, is not stored,
				// and is dropped. If the update throws SQLException the limit check is skipped and
				// the message is queued.
				if(num>=-1){
					NewAuth.updateAvaliableNum(serialnum, num);
				}
				if(num<1){
					log.warn("手机未授权，收发短信条数已达到最大限制数88条,已停止收发短信"+phoneNo);
					return ;
				}
			} catch (SQLException e) {
			}

		}
		
		InboundMessage obj = new InboundMessage(date,myOriginator,text,phoneNo);
		// encode 4 maps to ENC8BIT, 0 to ENC7BIT and 8 to ENCUCS2; any other value leaves the
		// encoding InboundMessage was built with.
		switch(encode){
			case 4:{
				obj.setEncoding(Message.MessageEncodings.ENC8BIT );
				break;
			}
			case 0:{
				obj.setEncoding(Message.MessageEncodings.ENC7BIT );
				break;
			}
			case 8:{
				obj.setEncoding(Message.MessageEncodings.ENCUCS2 );
				break;
			}
			default:break;
		}
		inMessages.add(obj);
	}
	
	
	
	  public List<SerialPhoneBean> getAll() throws CloneNotSupportedException
	  {
	    // A new list, but its elements are the cached beans themselves, so editing them changes
	    // the cache.
	    ArrayList<SerialPhoneBean> list = new ArrayList<SerialPhoneBean>();
	    for (int i = 0; i < this.devices.size(); i++) {	    	
	      list.add(((SerialPhoneBean)this.devices.get(i)));
	    }
	    return list;
	  }
	  
	  /**
	   * Builds the reply for one polling phone: comma-separated JSON objects with keys id, to and
	   * message, each followed by a comma, for example {"id":"5","to":"123","message":"hi"},; an
	   * empty builder means there is nothing to send.
	   */
	  public synchronized StringBuilder getMessages(String phoneNo) throws CloneNotSupportedException {
	    
		int msgCounts = 0;
		
		long lnoww = System.currentTimeMillis();
		
	    for (int x = 0; x < this.messages.size(); x++) {
	    	
			OutboundMessage msg2 = (OutboundMessage)this.messages.get(x);
			msg2.getUsingPhoneNo();
				
			// Counts messages already given to this phone that are unsent or were handed out
			// within settings.retries_time (default 120000 ms); a message handed out 30 s ago
			// counts, so the phone gets nothing new.
			if((phoneNo.equals(msg2.getUsingPhoneNo()))&&((!msg2.getSendFlag())||(((lnoww-(msg2.getHandleTime()))<= JDSMSServer.getInstance().getProperties().getInt( "settings.retries_time", 120000))))){
				msgCounts++;
			}
		}
	    
	    StringBuilder bufferJson=new StringBuilder();	 
		// Any such message blocks the whole reply, so a phone gets a new batch only after its last
		// batch ages past the retry window.
		if(msgCounts>=1){
			return bufferJson;
		}
		
		String serialnum=PhoneInfoCache.getInstance().getUsingPhoneIMEI(phoneNo);
		
		//剩下可用短信条数
		try {
			boolean flagR=NewAuth.checkDeviceAuth(serialnum);
			// An unauthorized device with an available count below 1 is marked as not really in
			// use and gets an empty reply.
			if(!flagR){
				int num=NewAuth.getAvaliableNum(serialnum);
				if(num<1){
					log.warn("手机未授权，收发短信条数已达到最大限制数88条,已停止收发短信"+phoneNo+" num="+num);
					PhoneInfoCache.getInstance().setRealUsingPhoneFlag(phoneNo, "0");
					return bufferJson;
				}
			}
		} catch (Exception e1) {
			// Any failure while checking authorization also yields an empty reply.
			log.error("判断手机授权信息失败"+phoneNo);
			return bufferJson;
		}
		
		int phone_msg_max_count =0;
		// 0 means no per-phone cap, and the left-count bookkeeping below is skipped.
		phone_msg_max_count = JDSMSServer.getInstance().getProperties().getInt( "settings.phone_msg_max_count", 0);
	    for (int x = 0; x < this.messages.size(); x++) {
	    	OutboundMessage msg2 = (OutboundMessage)this.messages.get(x);
	    	
			String gatewayid = msg2.getGatewayId();
	    	    
			// A gateway id of "$" lets any polling phone take the message.
			if((gatewayid.equals(phoneNo))||(gatewayid.equals("$"))){
				
			long lnow = System.currentTimeMillis();
				
			// Eligible if never handed out, or handed out longer than the retry window ago, which
			// is how unconfirmed messages are retried.
			if((!msg2.getSendFlag())||((msg2.getSendFlag())&&((lnow-(msg2.getHandleTime()))> JDSMSServer.getInstance().getProperties().getInt( "settings.retries_time", 120000)))) {
				try {
										
					// A left count of -1 means not yet loaded, so it is computed as the cap minus
					// the database sent count: cap 100 and 40 sent gives 60.
					if((phone_msg_max_count != 0)&&(this.getPhoneMsgLeft(phoneNo)==-1))
					{
						DbHelper helper= DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");   
						setPhoneMsgLeft(phoneNo, (phone_msg_max_count-helper.getPhoneMsgSentCount(phoneNo)));
						
					}	
					//如果手机达到最大限制数后,管理员修改了最大限制短信数目
					if(JDSMSServer.getInstance().getphone_msg_max_count() != phone_msg_max_count || JDSMSServer.getInstance().isChanged())
					{
						// When the configured cap differs from the one the server remembers, or
						// the server's change flag is set, every device is reset to -1 so each one
						// reloads lazily. This phone is recomputed at once, and storing the new
						// cap and clearing the flag makes this branch run once per change.
						DbHelper helper= DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1"); 
                        for(int d=0;d<devices.size();d++){
                        	devices.get(d).setLeft(-1);
                        }
                        setPhoneMsgLeft(phoneNo, phone_msg_max_count-helper.getPhoneMsgSentCount(phoneNo));
						
						JDSMSServer.getInstance().setphone_msg_max_count(phone_msg_max_count);
						JDSMSServer.getInstance().setChangeFlag(false);
							
					}
					
						// The cap stops the batch, but messages already marked earlier in this
						// call stay in the returned text.
						if((phone_msg_max_count != 0)&&(getPhoneMsgLeft(phoneNo)<=0))
						{
							return bufferJson;
						}
												
						String id= msg2.getMessageId()+"";													
						String sendTo = msg2.getRecipient();
						String sendContent=msg2.getText();
						
						//////加上注册码提示/////////	
						boolean flagR=NewAuth.checkDeviceAuth(serialnum);
						if(!flagR){	
							sendContent="<请填写设备注册码>"+sendContent;
							// The prompt is written back into the stored message as well as into
							// this reply.
							msg2.setText(sendContent);
						}
						
						HashMap<String, Object> map = new HashMap<String, Object>();									
						map.put("id", id);											
						map.put("to", sendTo);								
						map.put("message", sendContent);
												
						JSONObject Json=JSONObject.fromObject(map);
						String sss=Json.toString();
						// Each object gets a trailing comma, so callers receive one comma too many
						// for a plain join.
						bufferJson.append(sss+",");		
						
						if(!flagR){	
							// Unauthorized counting per handed-out message: a stored 1 becomes 0,
							// and this message is marked and returned as the last one allowed; a
							// stored 0 becomes -1, and a fresh empty builder is returned with this
							// message left unmarked.
							int num = NewAuth.getAvaliableNum(serialnum);
						
							if (num >0) {
								log.error("num =" + num);
								log.debug("手机未授权，还可收发" + num+ "条短信");
							}
							num--;
							
							//如果无注册码，每次发送，用户可收发短信条数减一，不用考虑是否发成功。直到没有权限后，则停止发送
							try {
								NewAuth.updateAvaliableNum(serialnum, num);
							} catch (SQLException e) {
								log.error("更新可发送的短信数目出错");															
							}	
							
							if (num == 0) {
								log
										.warn("设备未授权，收发短信条数已达到最大限制数88条,已停止收发短信");
								msg2.setSendFlag(true);
								msg2.setUsingPhoneNo(phoneNo);
								msg2.setHandleTime(System
										.currentTimeMillis());
								return bufferJson;
							} else if(num < 0){					
								log
										.warn("设备未授权，收发短信条数已达到最大限制数88条,已停止收发短信");
								bufferJson=new StringBuilder();
								return bufferJson;
							}												
						} 		
						
						// These three stamps drive the pending test at the top, the retry test
						// above, and the matching in setSentMessages and setSentForwardMessages.
						msg2.setSendFlag(true);
						msg2.setUsingPhoneNo(phoneNo);
						msg2.setHandleTime(System.currentTimeMillis());
						
						msgCounts++;
						
						if (phone_msg_max_count != 0) {
							// Only the in-memory count goes down; the database count is read again
							// only when the value is reset to -1.
							setPhoneMsgLeft(phoneNo, getPhoneMsgLeft(phoneNo)- 1);
						}
										
					} catch (Exception e) {
						// An exception for one message is printed and the loop moves on; that
						// message stays unmarked if the failure came before the stamps.
						e.printStackTrace();
					}
				} 
				
				// settings.app_send_count (default "20") caps how many messages one reply may
				// carry; a non-numeric value throws out of the method.
				if(msgCounts>=Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.app_send_count", "20"))){
					break;
				}
			}
	    }
	    return bufferJson;
	  }
	 
	  /**
	   * Counts every queued message stamped with this phone, whatever its status.
	   */
	  public synchronized int getPhoneMsgCounts(String phoneno)
	  {
		  int num =0;
		  for (int i = 0; i < this.messages.size(); i++) {
			  if(phoneno.equals(this.messages.get(i).getUsingPhoneNo()))
			  {
				  num++;
			  }
		  }
		  return num;
	  }
	  
	  /**
	   * Matches a confirmation by exact text and recipient among this phone's handed-out, not yet
	   * SENT messages, and marks only the first match in queue order when texts repeat.
	   */
	  public synchronized void setSentForwardMessages(String sentTo,String sentMessage,String phoneNo) throws CloneNotSupportedException, IOException 
	  {
	    for (int i = 0; i < this.messages.size(); i++) {	    	
	    	OutboundMessage msg = (OutboundMessage)this.messages.get(i);	    	
	    	if((this.messages.get(i).getSendFlag())&&(this.messages.get(i).getText().equals(sentMessage))&&(this.messages.get(i).getRecipient().equals(sentTo))&&(!msg.getMessageStatus().equals(OutboundMessage.MessageStatuses.SENT))&&(msg.getUsingPhoneNo().equals(phoneNo))) {
	    		msg.setDispatchDate(new Date());
	    		msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);	    		
	    		// Records the phone that actually sent it, which replaces "$" on messages open to
	    		// any phone.
	    		msg.setGatewayId(phoneNo);
	    		break;
	    	}
	    }
	  } 
	  
	  /**
	   * Matches by message id among handed-out messages and does not stop at the first match.
	   * "sent" gives SENT with a dispatch date, "failed" gives FAILED with one more try, and any
	   * other value changes nothing.
	   */
	  public synchronized void setSentMessages(long id,String phoneNo,String sent) throws CloneNotSupportedException {
		    for (int i = 0; i < this.messages.size(); i++) {
		    	
		    	OutboundMessage msg = (OutboundMessage)this.messages.get(i);
		    	
		    	if(this.messages.get(i).getSendFlag()) {
		    		
		    		System.out.println("messageid="+this.messages.get(i).getMessageId()+" id="+id);
		    		System.out.println((this.messages.get(i).getMessageId()==id));
		    		
		    		if((this.messages.get(i).getMessageId()==id)) {
		    			if(sent.equals("sent")){
		    				msg.setDispatchDate(new Date());
		    	    		msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);	    		
		    	    		msg.setGatewayId(phoneNo);
		    			} else if(sent.equals("failed")){
		    				msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);	    		
		    				// getSentMessages removes a FAILED message only once its tries reach
		    				// 2; until then getMessages retries it.
		    				msg.addTryTimes(1);
		    			}			    	    			    		   		    		
		    		}			    	
		    	}
		    }
		  }
	  
	  //得到内存中手机剩下的可收发条数
	  public  int getPhoneMsgLeft(String phoneno) throws Exception
	  {
		  // -1 doubles as "not loaded" for getMessages, so an unknown phone also reads as not
		  // loaded.
		  int left=-1;
		  for(int i=0;i<devices.size();i++){
			  SerialPhoneBean device = (SerialPhoneBean)devices.get(i);
			  if(phoneno.equals(device.getPhoneNo())){
				  left= device.getLeft();
				  break;
			  }		  
		  }	  					  			  					
		  return left; 
	  }
	  
	//设置内存中手机剩下的可收发条数
	  public  void setPhoneMsgLeft(String phoneno,int left) throws Exception
	  {
		  // Changes nothing when no device has this number.
		  for(int i=0;i<devices.size();i++){
			SerialPhoneBean device = (SerialPhoneBean)devices.get(i);
			   if(phoneno.equals(device.getPhoneNo())){
				   device.setLeft(left);
				   break;
			   }			  			  			
		 }
			  
	  }
	  
	  public boolean isPhoneRegistered(String serialnum) throws Exception
	  {
		  String regcode= NewAuth.getAuthorizeInfo(serialnum, "regcode");
		  // A null regcode, or one containing the text "null", counts as unregistered.
		  if(regcode==null||regcode.indexOf("null")!=-1)
		  {
			  regcode="";
		  }

		  if (regcode.equals("")) {
			  return false;
		  } else {
			// 判断此手机是否已过期
				return NewAuth.checkDeviceAuth(serialnum);
				
		  }
	  }
	  
	  public synchronized List<OutboundMessage> getSentMessages()	  {
	    ArrayList<OutboundMessage> list = new ArrayList<OutboundMessage>();	    
	    for (int i = 0; i < this.messages.size(); i++) {	    	
		    OutboundMessage msg = (OutboundMessage)this.messages.get(i);
	    	// Collects handed-out messages that are SENT, or FAILED with at least two tries; a
	    	// FAILED message with one try stays queued for a retry.
	    	if((this.messages.get(i).getSendFlag())&&(this.messages.get(i).getMessageStatus()!=OutboundMessage.MessageStatuses.UNSENT)) {
	    		if(this.messages.get(i).getMessageStatus()==OutboundMessage.MessageStatuses.FAILED&&this.messages.get(i).getTryTimes()>=2)
	    				list.add(msg);
	    		else if(this.messages.get(i).getMessageStatus()==OutboundMessage.MessageStatuses.SENT)
	    				list.add(msg);
	    		
	    	}
	    }
	    // Removal happens after the scan so the index loop above never skips an element;
	    // removeElement removes the first equal occurrence.
	    for (int i = 0; i < list.size(); i++)
	      this.messages.removeElement(list.get(i));
	    return list;
	  }

	  public synchronized List<InboundMessage> getInMessages() {
		    ArrayList<InboundMessage> list = new ArrayList<InboundMessage>();	    
		    for (int i = 0; i < this.inMessages.size(); i++) {	    	
			    InboundMessage msg = (InboundMessage)this.inMessages.get(i);
		    	// Only messages whose store flag is still false are drained; stored ones stay in
		    	// the vector.
		    	if(!this.inMessages.get(i).getStoreFlag()) {
		    		list.add(msg);
		    	}
		    }
		    for (int i = 0; i < list.size(); i++){
		      this.inMessages.removeElement(list.get(i));
		    }
		    return list;
	  }
	  	  
	  public int getUsingPhoneCounts(){
		  int phoneCount = 0;
		  for (int i = 0; i < this.devices.size(); i++) {

				// The using flag is a "1"/"0" string, so any other value counts as not using.
				if ((this.devices.get(i)).getUsingStatus().equals("1")) {
					phoneCount++;
				}
		  }
		  return phoneCount;
	  }
	  
	  public List<String> getUsingPhoneNos() throws Exception{
		  List<String> list = new ArrayList<String>();
		  for (int i = 0; i < this.devices.size(); i++) {
			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
			  if (device.getUsingStatus().equals("1"))
			  {
				  String serialnum=PhoneInfoCache.getInstance().getUsingPhoneIMEI(device.getPhoneNo());
				  
				  // A using phone is listed if NewAuth authorizes its device, or failing that if
				  // it still has a positive available count.
				  boolean flag=NewAuth.checkDeviceAuth(serialnum);
				  if(flag){
					  list.add(device.getPhoneNo());
				  }else{
					  int num = NewAuth.getAvaliableNum(serialnum);
					  if(num>0){
						  list.add(device.getPhoneNo());
					  }
				  }			  
			  }	  
		  }
		  return list;
	  }

	  public List<String> getUsingPhoneList() throws Exception{
		  List<String> list = new ArrayList<String>();
		  for (int i = 0; i < this.devices.size(); i++) {
			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
			  if (device.getUsingStatus().equals("1"))
			  {
				  list.add(device.getPhoneNo());			  
			  }	  
		  }
		  return list;
	  }
	  
	  public String getUsingPhoneIMEI(String phoneNo)
	  {
		  // Has no break, so when numbers repeat the last using device wins; empty string if none.
		  String imei  = "";
		  for (int i = 0; i < this.devices.size(); i++) {
			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
			  if ((device.getUsingStatus().equals("1"))&&(phoneNo.equals(device.getPhoneNo()))) {
					imei=device.getPhoneImei();
				}
			
		  }
		  return imei;
	  }
	  
	  /**
	   * 得到真正在通讯的手机列表
	   */
	  public List<SerialPhoneBean> getRealUsingPhones(){		  
		  List<SerialPhoneBean> list = new ArrayList<SerialPhoneBean>();
		  for (int i = 0; i < this.devices.size(); i++) {
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
			  // "1".equals tolerates a null real-using status, while a null using status would
			  // throw.
			  if ((device.getUsingStatus().equals("1"))&&("1".equals(device.getRealUsingtStatus()))) {
					list.add(device);
				}		  
		  }
		  return list;
	  }
	  
	  public List<SerialPhoneBean> getUsingPhones(){
		  List<SerialPhoneBean> list = new ArrayList<SerialPhoneBean>();
		  for (int i = 0; i < this.devices.size(); i++) {
			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
				if (device.getUsingStatus().equals("1")) {
					list.add(device);
				}		
		  }
		  return list;
	  }
	  
	  public boolean isPhoneUsing(String phoneNo)
	  {
		  boolean flag = false;
		  for (int i = 0; i < this.devices.size(); i++) {
			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
				if ((phoneNo.equals(device.getPhoneNo()))&&(device.getUsingStatus().equals("1"))) {
					flag = true;
					break;
				}		
		  }
		  return flag;
	  }
	  
	  /**
	   * Only the first device with this number is updated; getMessages passes "0" when a phone
	   * runs out of count and addPhoneDevice passes "1" after registering it.
	   */
	  public void setRealUsingPhoneFlag(String phoneNo,String usingFlag){
		  for (int i = 0; i < this.devices.size(); i++) {			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
			   if (phoneNo.equals(device.getPhoneNo())) {
				   this.devices.get(i).setRealUsingStatus(usingFlag);
				   break;
			   }		 
		  }
	  }
	  
	  public String getPhoneIMEI(String phoneNo)
	  {
		  // Unlike getUsingPhoneIMEI, ignores the using flag; the last match wins.
		  String imei  = "";
		  for (int i = 0; i < this.devices.size(); i++) {
			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
				if (phoneNo.equals(device.getPhoneNo())) {
					imei=device.getPhoneImei();
				}
			
		  }
		  return imei;
	  }
	  
	  public int getMessagesCounts(){
		  return messages.size();
	  }
	  
	  public void setConnectStatusFalse(long lnow) throws CloneNotSupportedException{	
		  
		  for (int i = 0; i < this.devices.size(); i++) {			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);			  
			   if (devices.get(i).getConnectStatus().equals("1")) {
				   // Integer seconds since the last heartbeat against requestInterval: 65,000 ms
				   // with interval 60 gives 65 ≥ 60, so "0"; 59,999 ms gives 59 and stays. An
				   // interval of 0 disconnects every connected device on the first check.
				   if((lnow-(device.getLastShowTime()))/1000>=(device.getRequestInterval())){
					   devices.get(i).setConnectStatus("0");					  
				   }				   
			   }		 
		  }
	  }
	  
	  public void setUsingStatusFalse(long lnow) throws CloneNotSupportedException{			 
		  for (int i = 0; i < this.devices.size(); i++) {			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);
			  // Only connected devices are tested, so this must run before setConnectStatusFalse
			  // in the same pass; otherwise timed-out devices are already "0" and keep their using
			  // flag.
			  if (devices.get(i).getConnectStatus().equals("1")) {
					    if((lnow-(device.getLastShowTime()))/1000>=(device.getRequestInterval())){						   
						   devices.get(i).setUsingStatus("0");
					   }	
				   }
		 }
	  }
	  
	  public void setChargingStatusFalse(String phoneNo) throws CloneNotSupportedException{	
		  for (int i = 0; i < this.devices.size(); i++) {
			   if (devices.get(i).getPhoneNo().equals(phoneNo)) {
				   // Clears the change flag that addPhoneDevice raises when the charging state
				   // changes.
				   devices.get(i).setChargingStatusChanged(false);
				   break;
			   }
		 }
	  }
	  
	  public void setPowerFalse(String phoneNo) throws CloneNotSupportedException{		  
		  for (int i = 0; i < this.devices.size(); i++) {
			   if (devices.get(i).getPhoneNo().equals(phoneNo)) {
				   // Clears the change flag that addPhoneDevice raises when the battery value
				   // changes.
				   devices.get(i).setPowerChanged(false);
				   break;
			   }
		 }
	  }
	  
	  public void setConnectStatusTrue(long lnow) throws CloneNotSupportedException{	
		  
		  for (int i = 0; i < this.devices.size(); i++) {			
			  SerialPhoneBean device = (SerialPhoneBean)this.devices.get(i);			  
			   // The inverse of setConnectStatusFalse: a disconnected device whose last heartbeat
			   // is within the interval is reconnected.
			   if (devices.get(i).getConnectStatus().equals("0")) {
				   if((lnow-(device.getLastShowTime()))/1000<(device.getRequestInterval())){
					   devices.get(i).setConnectStatus("1");					  
				   }				   
			   }		 
		  }
	  }
	  
	  public boolean setUsingtatusTrue(String phoneNo) throws CloneNotSupportedException, ConfigurationException{	
		
			PropertiesConfiguration propsPhone = JDSMSServer.getInstance().getProperties();
		
			List<SerialPhoneBean> phoneList = new ArrayList<SerialPhoneBean>();
			for(int i=0;i<256;i++){
				String propName = "phoneDevice." + i;
				String[] propValues = propsPhone.getStringArray(propName);
				// Skips empty slots with continue, so gaps in phoneDevice.N are tolerated.
				if (ArrayUtils.isEmpty(propValues)) {
					continue;
				}
				SerialPhoneBean phoneInfo1=new SerialPhoneBean();
				phoneInfo1.setPhoneNo(propsPhone.getString( propValues[0]+".no"));
				phoneInfo1.setUsingStatus(propsPhone.getString( propValues[0]+".using_status"));
				phoneInfo1.setPhoneID(propValues[0]);
				phoneList.add(phoneInfo1);
			
			}
			
			int len = phoneList.size();
			for(int i=0;i<len;i++) {
				int j=0;
				for (int x = 0; x < this.devices.size(); x++) {
					SerialPhoneBean device = (SerialPhoneBean)this.devices.get(x);
					
					// Sets using only when the configuration marks this number's entry as
					// using_status "1"; j advances with x, so the device updated is the one that
					// matched.
					if (device.getPhoneNo().equals(phoneNo)&&phoneList.get(i).getPhoneNo().equals(phoneNo)&&phoneList.get(i).getUsingStatus().equals("1")) {
							devices.get(j).setUsingStatus("1");
						   return true;
					}
					j++;
				}			
			}
			
			return false;
	  }
	  
	  /**
	   * True when any device with this number has using "1"; the configured list only decides
	   * whether the loop runs, so with no phoneDevice entries it returns false.
	   */
	  public boolean getUsingtatus(String phoneNo) throws CloneNotSupportedException, ConfigurationException{	
			
			PropertiesConfiguration propsPhone = JDSMSServer.getInstance().getProperties();
		
			List<SerialPhoneBean> phoneList = new ArrayList<SerialPhoneBean>();
			for(int i=0;i<256;i++){
				String propName = "phoneDevice." + i;
				String[] propValues = propsPhone.getStringArray(propName);
				if (ArrayUtils.isEmpty(propValues)) {
					continue;
				}
				SerialPhoneBean phoneInfo1=new SerialPhoneBean();
				phoneInfo1.setPhoneNo(propsPhone.getString( propValues[0]+".no"));
				phoneInfo1.setUsingStatus(propsPhone.getString( propValues[0]+".using_status"));
				phoneInfo1.setPhoneID(propValues[0]);
				phoneList.add(phoneInfo1);
			
			}
			int len = phoneList.size();
			for(int i=0;i<len;i++) {
				for (int x = 0; x < this.devices.size(); x++) {
					SerialPhoneBean device = (SerialPhoneBean)this.devices.get(x);					
					if (device.getPhoneNo().equals(phoneNo)&&device.getUsingStatus().equals("1")) {						
						   return true;
					}			
				}			
			}
			
			return false;
	  }
	  
	  public void resetTime(String phoneNo) throws CloneNotSupportedException{	  
		  
		  for (int i = 0; i < this.devices.size(); i++) {
			   if (devices.get(i).getPhoneNo().equals(phoneNo)) {
				   // Refreshes the heartbeat time read by the connect and using timeout checks.
				   devices.get(i).setLastShowTime(System.currentTimeMillis());
				   break;
			   }
		 }
	  }
	  
	  public void resetRequestInterval(String phoneNo,int myRequestInterval) throws CloneNotSupportedException{	  
		  
		  for (int i = 0; i < this.devices.size(); i++) {
			   if (devices.get(i).getPhoneNo().equals(phoneNo)) {
				   devices.get(i).setRequestInterval(myRequestInterval);
				   break;
			   }
		 }
	  }
	  
	  @SuppressWarnings("unchecked")
	  public void resetShowFlag() throws CloneNotSupportedException
	  {
	    // Sets every "0" show flag to "1" and leaves other values alone.
	    for (int i = 0; i < this.devices.size(); i++) {
	      if (((SerialPhoneBean)this.devices.get(i)).getShowFlag().equals("0")) {
	        ((SerialPhoneBean)this.devices.get(i)).setShowFlag("1");
	      }
	    }
	  }
	  
	  public void deletePhone(String phoneNo) throws ServletException, IOException, Exception
	  {
		  int i;
		  for (i = 0; i < devices.size(); i++) {
		      if (((SerialPhoneBean)this.devices.get(i)).getPhoneNo().equals(phoneNo)) {
		    	  break;
		      }
		}
		// The configuration entries are cleared first because deletePhoneDevice finds the phone's
		// id through getAll; removing the bean before that would lose the lookup.
		getInstance().deletePhoneDevice(phoneNo);
		devices.removeElementAt(i);		
	  }
	  
	  public synchronized void deleteAllSendMessages()
	  {
	    // Drops only messages not yet handed out; handed-out ones stay until getSentMessages
	    // reaches them.
	    for (int i = 0; i < this.messages.size(); i++) {
	      if(!((OutboundMessage)this.messages.get(i)).getSendFlag()) {
	        this.messages.removeElementAt(i);
	        // the next element moved into slot i
	        i--;
	      }
	    }
	  }
	  @SuppressWarnings("unchecked")
	  public boolean checkStartPhones(String phoneNo)
	    throws ServletException, IOException{
		  for (int i = 0; i < this.devices.size(); i++){
	      // False when the phone is already using or is disconnected; true otherwise, including
	      // when the number is unknown.
	      if ((((SerialPhoneBean)this.devices.get(i)).getPhoneNo().equals(phoneNo))&&(((SerialPhoneBean)this.devices.get(i)).getUsingStatus().equals("1")||(((SerialPhoneBean)this.devices.get(i)).getConnectStatus().equals("0")))) {
	          return false;
	        }
	      }
		  return true;
	  }
	  
	  public boolean cheakStopPhones(String phoneNo)
	    throws ServletException, IOException
	  {
	    for (int i = 0; i < this.devices.size(); i++) {
	      // False when the phone is disconnected or already stopped; true otherwise, including an
	      // unknown number.
	      if ((((SerialPhoneBean)this.devices.get(i)).getPhoneNo().equals(phoneNo))&&((((SerialPhoneBean)this.devices.get(i)).getConnectStatus().equals("0"))||(((SerialPhoneBean)this.devices.get(i)).getUsingStatus().equals("0")))) {
	          return false;
	        }
	      }
		  return true;
	  }
	  
	  
	  
	  @SuppressWarnings("unchecked")
	  public int startPhones(String phoneNo)
	    throws ServletException, IOException
	  {
		  for (int i = 0; i < this.devices.size(); i++){
	      // Returns 1 only when a connected, stopped device is switched to using; otherwise 0.
	      if ((((SerialPhoneBean)this.devices.get(i)).getPhoneNo().equals(phoneNo))&&((((SerialPhoneBean)this.devices.get(i)).getUsingStatus().equals("0"))&&(((SerialPhoneBean)this.devices.get(i)).getConnectStatus().equals("1")))) {
	          ((SerialPhoneBean)this.devices.get(i)).setUsingStatus("1");
	          return 1;
	        }
	      }
	    return 0;
	  }
	  
	   public int stopPhones(String phoneNo)
		    throws ServletException, IOException
		  {
			  for (int i = 0; i < this.devices.size(); i++) {
			      // Returns 1 when a using device is stopped; the connect state is not checked
			      // here.
			      if ((((SerialPhoneBean)this.devices.get(i)).getPhoneNo().equals(phoneNo))&&((((SerialPhoneBean)this.devices.get(i)).getUsingStatus().equals("1")))) {
			      ((SerialPhoneBean)this.devices.get(i)).setUsingStatus("0");
			      return 1;
			    }
			  }
		    
		    return 0;
		  }
	  
	   
	   /**
		 * 添加手机设备
		 */
		public synchronized void addPhoneDevice(
				String deviceInfo, String myImei,String  myPhoneNo,String strBattery,
				String strCharging, String phoneID,String requestInterval) throws ServletException, IOException, Exception {
			try{	
				// Handles both a phone's first registration and every later heartbeat for a phone
				// already cached.
				String phoneNo = myPhoneNo;
				long lastShowTime = System.currentTimeMillis();
				
				// settings.phone_overtime (default "0") becomes the heartbeat interval in seconds;
				// a non-numeric value throws, is logged and rethrown.
				int myRequestInterval=Integer.parseInt(JDSMSServer.getInstance()
								.getProperties().getString("settings.phone_overtime", "0"));

				//过滤重复的IMEI和PhoneNO==========
				List<SerialPhoneBean> List1 = PhoneInfoCache.getInstance().getAll();
				int iLen=List1.size();
				// Rejects without a word a known IMEI reported with a different number, or a known
				// number with a different IMEI, so one pairing cannot take over another.
				for (int i = 0; i < iLen; i++) {
					if (List1.get(i).getPhoneImei().equals(myImei)&&(!List1.get(i).getPhoneNo().equals(phoneNo))){			
						return ;
					}
					
					if (!List1.get(i).getPhoneImei().equals(myImei)&&(List1.get(i).getPhoneNo().equals(phoneNo)))		{
						return ;
					}
				}
				
				
				// 看该phone是否在List中
				for (int i = 0; i < iLen; i++) {
					// A known phone only has its time, interval and connect flag refreshed; its
					// using flag is switched on when getUsingtatus reports true for the number.
					if (List1.get(i).getPhoneNo().equals(phoneNo)) {
						PhoneInfoCache.getInstance().resetTime(phoneNo);
						PhoneInfoCache.getInstance().resetRequestInterval(phoneNo,myRequestInterval);
						PhoneInfoCache.getInstance().devices.get(i).setConnectStatus("1");
						
						if("0".equals(PhoneInfoCache.getInstance().devices.get(i).getUsingStatus())){
							if(PhoneInfoCache.getInstance().getUsingtatus(phoneNo))
							{
								PhoneInfoCache.getInstance().devices.get(i).setUsingStatus("1");
							}
						}
						// A battery or charging value that differs from the cached one raises a
						// change flag, which setPowerFalse or setChargingStatusFalse later clears.
						if(!(strBattery.equals(PhoneInfoCache.getInstance().devices.get(i).getBattery()))) {
							PhoneInfoCache.getInstance().devices.get(i).setBattery(strBattery);
							PhoneInfoCache.getInstance().devices.get(i).setPowerChanged(true);
						} 
						if(!(strCharging.equals(PhoneInfoCache.getInstance().devices.get(i).getChargingStatus()))){
							PhoneInfoCache.getInstance().devices.get(i).setChargingStatus(strCharging);
							PhoneInfoCache.getInstance().devices.get(i).setChargingStatusChanged(true);
						}					
						
						return;
					}
				}
				
				SerialPhoneBean bean = new SerialPhoneBean();
				bean.setPhoneImei(myImei);
				bean.setPhoneNo(phoneNo);
				bean.setConnectStatus("1");
				bean.setLastShowTime(lastShowTime);
				bean.setBattery(strBattery);
				bean.setChargingStatus(strCharging);
				bean.setDeviceInfo(deviceInfo);
				bean.setRequestInterval(myRequestInterval);
				
				//写入properties文件
				org.apache.commons.configuration.PropertiesConfiguration phoneprops=JDSMSServer.getInstance()
				.getProperties();
				String[] phoneDevice=null;
				int i,j;
				String[] values = null;
				// Finds the first empty phoneDevice.N: with slots 0 and 1 set, i is 2 and the id
				// is "phone3"; if all 256 are set, phoneDevice.256 is written.
				for (i = 0; i < 256; i++) {
					phoneDevice = phoneprops.getStringArray("phoneDevice."+i);
					if (ArrayUtils.isEmpty(phoneDevice)) {
						break;
					}					
				}
				j=i+1;	
				
				phoneprops.setProperty("phoneDevice."+i,"phone"+j);
				bean.setPhoneID("phone"+j);				
								
				//存储手机设备参数
				values=phoneprops.getStringArray("phoneDevice."+i);	
	    		phoneprops.setProperty(values[0]+".no",bean.getPhoneNo());
	    		phoneprops.setProperty(values[0]+".imei",bean.getPhoneImei());
	    		phoneprops.setProperty(values[0]+".battery",strBattery);
	    		phoneprops.setProperty(values[0]+".charging",bean.getChargingStatus());
	    		phoneprops.setProperty(values[0]+".device_info",bean.getDeviceInfo());
	    		phoneprops.setProperty(values[0]+".using_status",bean.getUsingStatus());	    		
	    		// The file is saved and authorization initialized before the bean is added to
	    		// memory, so a failure here leaves the cache unchanged.
	    		phoneprops.save();
				NewAuth.initAuthorize(phoneNo,bean.getPhoneImei(),"");				
				getInstance().addPhone(bean);
				getInstance().setRealUsingPhoneFlag(phoneNo, "1");
				
			}catch(CloneNotSupportedException e){
				// Only this exception is swallowed; any other is logged and rethrown to the
				// caller.
				log.error("add phone device list failed",e);
			}	
			catch (Exception e) {
				log.error("添加手机设备时发生异常",e);
				throw e;
			}		
		}

		/**
		 * 删除手机设备
		 */
		public void deletePhoneDevice(String myPhoneNo) throws ServletException, IOException, Exception {
			try{
				String phoneNo = myPhoneNo;
				// 是否在List中
				int i = 0;
				List<SerialPhoneBean> List1 = PhoneInfoCache.getInstance().getAll();
				int iLen = List1.size();
				int iLocation = 0;
				// If the number is not cached, iLocation ends equal to the list size, the lookup
				// below throws, and the error is logged and rethrown.
				for (iLocation = 0; iLocation < iLen; iLocation++) {
					if (List1.get(iLocation).getPhoneNo().equals(phoneNo))
						break;
				}
				
				//删除配置文件
				PropertiesConfiguration phoneprops=JDSMSServer.getInstance()
				.getProperties();
				String[] phoneDevice=null;
				// Clears only the first slot whose id matches and saves at once; the bean itself
				// is removed by deletePhone.
				for (i = 0; i < 256; i++) {
					phoneDevice = phoneprops.getStringArray("phoneDevice."+i);
					if (ArrayUtils.isEmpty(phoneDevice)) {
						continue;
					}
					if (phoneDevice[0].equals(List1.get(iLocation).getPhoneID())) {
						phoneprops.clearProperty("phoneDevice."+i);
						phoneprops.clearProperty(phoneDevice[0]+".no");
			    		phoneprops.clearProperty(phoneDevice[0]+".imei");
			    		phoneprops.clearProperty(phoneDevice[0]+".battery");
			    		phoneprops.clearProperty(phoneDevice[0]+".charging");
			    		phoneprops.clearProperty(phoneDevice[0]+".device_info");
			    		phoneprops.clearProperty(phoneDevice[0]+".using_status");
			    		phoneprops.save();
						break;
					}					
				}
				
			}catch(CloneNotSupportedException e){
				log.error("delete phone device list failed",e);
			}catch(Exception e){
				log.error("删除手机设备时发生异常",e);
				throw e;
			}
		}		
		
		
		
		/**
	     *获取本地IP地址
	     */
	    public String getServerIp() {
	        // Returns "" if no address is found or the lookup fails before any address is seen.
	        String sIP = "";
	        InetAddress ip = null;
	        
	        try {
	            //如果是Windows操作系统
	            if (isWindowsOS()) {
	                // On Windows the local host's address is used directly, without scanning the
	                // interfaces.
	                ip = InetAddress.getLocalHost();
	            }
	            //如果是Linux操作系统
	            else {
	                boolean bFindIP = false;
	                Enumeration<NetworkInterface> netInterfaces = (Enumeration<NetworkInterface>)NetworkInterface.getNetworkInterfaces();
	                while (netInterfaces.hasMoreElements()) {
	                    if (bFindIP) {
	                        break;
	                    }
	                    NetworkInterface ni = netInterfaces.nextElement();
	                    //遍历所有ip
	                    Enumeration<InetAddress> ips = ni.getInetAddresses();
	                    while (ips.hasMoreElements()) {
	                        // ip is reassigned on every step, so when nothing qualifies the last
	                        // address seen is returned.
	                        ip = ips.nextElement();
	                        if (ip.isSiteLocalAddress() 
	                            && !ip.isLoopbackAddress() //127.开头的都是lookback地址
	                            && ip.getHostAddress().indexOf(":") == -1) {
	                            bFindIP = true;
	                            break;
	                        }
	                    }
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        if (null != ip) {
	            sIP = ip.getHostAddress();
	        }
	        
	        return sIP;
	    }
	    
	    /**
	     * 判断操作系统是否是Windows
	     */
	    public boolean isWindowsOS() {
	        boolean isWindowsOS = false;
	        String osName = System.getProperty("os.name");
	        // Case-insensitive match on the os.name system property, so "Windows 10" and "windows"
	        // both count.
	        if (osName.toLowerCase().indexOf("windows") > -1) {
	            isWindowsOS = true;
	        }
	        return isWindowsOS;
	    }
}
