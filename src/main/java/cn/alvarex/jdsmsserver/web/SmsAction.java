/*
 * Serves the SMS console pages: it queues texts for a list of numbers, fills the send form with
 * the enabled channels, lists, cancels and deletes queued messages, searches, resends and exports
 * history, and writes e-mails straight into the outgoing table. Each action takes the session
 * "user", gets a DbHelper for "db1", sets request attributes and forwards to a JSP or to another
 * action URL. Fields such as mobiles, content, pushUrl, pageIndex and condition are read here but
 * set nowhere in this class. The cancel and delete actions poll SysLock until canUse() is true and
 * call setbusy(false) on every exit path.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.SysLock;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.util.GetFile;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

public class SmsAction extends JDWebAction {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * isPush, sendport and pushUrl go with every number to insertMessage; pushUrl is checked only
	 * when isPush is true.
	 */
	private boolean isPush = false;
	private String mobiles;
	private String content;
	private String sendport;
	private String pushUrl;
	
	private int pageIndex;
	/**
	 * Search filter for the history pages; msgRecord, reSendRecord and outSMS replace a null value
	 * with a default Condition and keep it on this instance.
	 */
	private Condition condition;

	/**
	 * Inserts one queued message per number, so a failure on one number only adds it to errlist
	 * while the others are still inserted; the outer catch covers failing to get the DbHelper,
	 * which queues nothing. On every path the form is redrawn through Init with an "error"
	 * message.
	 */
	public void sendMessage(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String error="";
		String splitStr = "[\\s;,.|]+"; //分隔符有空格,分号，逗号,点，竖线
		String matchStr = "\\d{1,16}";
		// Example: "138 139;;140" gives three numbers; a separator at the very start yields an
		// empty first element, which split keeps and which is inserted like any other.
		String[] phones = mobiles.split(splitStr);
		DbHelper database = null;
		ArrayList<String> err=new ArrayList<String>();
		try {
			database = DbHelper.getDbHelper(
					JDSMSServer.getInstance().getProperties(),"db1");
			for (int i = 0; i < phones.length; i++) {
				String phone = phones[i];
				try{//单个出错不影响其他发送请求
					// The check sits inside the loop, but pushUrl is the same for every number, so
					// a bad address fails on the first number before anything is inserted.
					if(isPush){
						if(pushUrl.startsWith("http://")||pushUrl.startsWith("https://")){
							try{
								// Built only to see whether java.net.URL accepts the string; a
								// malformed address lands in the catch below.
								URL t=new URL(pushUrl);
							}catch(Exception e){
								error=ResourceManager.getInstance().getBykey(
										ResourceManager.getInstance().m_sDefault).getString(
										"settings.sending_invalid_push_address_format");
								req.setAttribute("error", error);
								Init(req,resp);
								return;
							}
						}else{
							error=ResourceManager.getInstance().getBykey(
									ResourceManager.getInstance().m_sDefault).getString(
									"settings.sending_please_start_a_push_address_as_http");
							req.setAttribute("error", error);
							Init(req,resp);
							return;
						}
					}
					// The last argument is always "admin" here, not the id of the session user.
					database.insertMessage(isPush, phone, content, sendport,pushUrl, "admin");
				}catch(Exception e){
					log.error("手机号："+phone+"插入数据库失败，请检查数据库连接，手机号码格式是否有误",e);
					err.add(phone);
				}
			}
		} catch (Exception e) {
			log.error("send message failed", e);
			error=ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
			req.setAttribute("error", error);
			Init(req,resp);
			return;
		}

		// Reported as success even when some numbers failed; those appear only in errlist.
		error=ResourceManager.getInstance().getBykey(
						ResourceManager.getInstance().m_sDefault).getString(
						"settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
		req.setAttribute("error", error);
		req.setAttribute("errlist", err);
		Init(req,resp);
	}
	
	/**
	 * Builds the send form: reads six channel switches from the settings, collects the usable
	 * names for each channel into request lists, picks the default channel mark through
	 * getSortFlag and forwards to sendMessage.jsp. The device, phone and gateway switches default
	 * to "yes", the LoRa, NB-IoT and bd ones to "no".
	 */
	public void Init(HttpServletRequest req, HttpServletResponse resp) throws Exception{
		String device_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.gateway_using", "yes");
		String lora_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.lora_using", "no");
		String nbiot_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.nbiot_using", "no");
		String bd_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.bd_using", "no");
		
		String flag = getSortFlag();
		ArrayList<String> gateways = new ArrayList<String>();
		// "md" heads the list only when gateway_using is "yes" and GatewayClientSms reports a
		// remaining count above zero; gateway ids from Service follow it when device_using is
		// "yes".
		if(GatewayClientSms.getSurplusNumber()>0 && "yes".equals(gateway_using))
			gateways.add("md");

		if("yes".equals(device_using)){
			Iterator<AGateway> iter = Service.getInstance().getGateways()
					.iterator();
			while (iter.hasNext()) {
				AGateway gateway = iter.next();
				if (gateway != null) {
					gateways.add(gateway.getGatewayId());
				}
			}
			iter = null;
		}
		ArrayList<String> phones = new ArrayList<String>();
		if("yes".equals(phone_using)){
			for(int i = 0; i<PhoneInfoCache.getInstance().getUsingPhoneNos().size();i++){
				phones.add(PhoneInfoCache.getInstance().getUsingPhoneNos().get(i));
			}
		}
		req.setAttribute("phones", phones); //加入使用的手机串口
		ArrayList<String> loraList = new ArrayList<String>();
		if("yes".equals(lora_using)){
			for(int i=0; i<LoRaDriver.getInstance().getUsingLoraList().size(); i++){
				loraList.add(LoRaDriver.getInstance().getUsingLoraList().get(i));
			}
		}
		req.setAttribute("loralist", loraList);

		ArrayList<String> nbiotList = new ArrayList<String>();
		if("yes".equals(nbiot_using)){
			for(int i=0; i<NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size(); i++){
				nbiotList.add(NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().get(i));
			}
		}
		req.setAttribute("nbiotlist", nbiotList);
		
		ArrayList<String> bdList = new ArrayList<String>();
		if("yes".equals(bd_using)){
			for (int i = 0; i < BDDeviceInfoGetter.getInstance().getUsingBDList().size(); i++) {
				bdList.add(BDDeviceInfoGetter.getInstance().getUsingBDList().get(i));
			}
		}
		req.setAttribute("bdlist", bdList);

		// Echoes an optional telephone parameter back so the form can show it; a missing one
		// becomes an empty string.
		String telephone = req.getParameter("telephone");
		if(telephone==null)
			telephone = "";
		req.setAttribute("telephone", telephone);
		GatewayClientSms.getInstance();
		// A remaining count of -1 is shown as 0; any other value is shown unchanged.
		req.setAttribute("gatewaynum", GatewayClientSms.getSurplusNumber()==-1?0:GatewayClientSms.getSurplusNumber());
		req.setAttribute("gateways", gateways);
		req.setAttribute("flag", flag);
		
		// Precondition: the session must hold a User under "user", otherwise getUserId throws a
		// NullPointerException.
		User currentUser = (User)req.getSession(true).getAttribute("user");
		String currentUserId = currentUser.getUserId();
		//重置session中user对象的status
		if("true".equals(req.getSession(true).getServletContext().getAttribute(currentUserId))){
			DbHelper hepler = null;
			try {
				hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
				currentUser = hepler.findUserById(currentUserId);
				req.getSession(true).setAttribute("user", currentUser);
				req.getSession(true).getServletContext().setAttribute(currentUserId, "false");
			}
			catch(Exception e){
			}
		}
		
		findForward("/sendMessage.jsp", true, req, resp);
	}
	
	/**
	 * Shows page pageIndex of the current user's messages still waiting to be sent; a database
	 * failure shows an empty Page with an error message instead of failing the request.
	 */
	public void unsentRecord(HttpServletRequest req, HttpServletResponse resp){
		Page page = null;
		DbHelper hepler = null;
		try {
			User user = (User)req.getSession(true).getAttribute("user");
			
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
			page = hepler.waitForSendMsgList(pageIndex, user);
	
			req.setAttribute("page", page);
			findForward("/unsentrecord.jsp", true, req, resp);
		}
		catch(Exception e){
			e.printStackTrace();
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/unsentrecord.jsp", true, req, resp);
		}
	}
	
	/**
	 * 取消待发短信
	 * 正处于发送过程中的短信无法取消
	 */
	public void cancelWaitMsg(HttpServletRequest req, HttpServletResponse resp){
		// Sleeps in 50 ms steps until SysLock can be used, then cancels the selected queued
		// messages except those isSending reports; the lock is released before either forward.
		DbHelper hepler = null;
		while(!SysLock.getInstance().canUse()){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		List<String> sendList = new ArrayList<String>();
		List<String> celList = new ArrayList<String>();
		String info = "";
		info = ResourceManager.getInstance().getBykey(
				ResourceManager.getInstance().m_sDefault).getString(
				"settings.cancel_msg_error_head");
		String successinfo = ResourceManager.getInstance().getBykey(
				ResourceManager.getInstance().m_sDefault).getString(
				"settings.cancel_msg_success");
		try {
			User user = (User)req.getSession(true).getAttribute("user");
			
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
		
			// Ids come from the checked "selectFlag" boxes; celList starts with all of them and
			// sendList collects the ones being sent.
			String[] msgIdArray = req.getParameterValues("selectFlag");
			for(int i=0;i<msgIdArray.length;i++){
				celList.add(msgIdArray[i]);
			}
			for(int i=0;i<msgIdArray.length;i++){
				if(hepler.isSending(msgIdArray[i])){
					sendList.add(msgIdArray[i]);
					info = info+" "+msgIdArray[i];
				}
			}
			// Removes every sending id from celList. Example: selected 5, 6, 7 with 6 sending
			// gives sendList [6] and celList [5, 7], so only 5 and 7 are cancelled.
			for(int i=0;i<msgIdArray.length;i++)
				for(int j=0; j<sendList.size(); j++){
					String mId = sendList.get(j);
					if(mId.equals(msgIdArray[i]))
						celList.remove(mId);
				}
			for(int i=0;i<celList.size();i++)
				successinfo = successinfo+" "+celList.get(i);
			
			if (msgIdArray != null) {
				// Sets the remaining ids to status code "Z" for this user.
				hepler.updateFaultRecord(celList, user, "Z");
			}
			info = info + ResourceManager.getInstance().getBykey(
			ResourceManager.getInstance().m_sDefault).getString(
			"settings.cancel_msg_error_tail")+".";
			successinfo = successinfo+".";
			// The Java literal "\\r\\n" puts the four characters backslash, r, backslash, n into
			// the text, not a line break.
			if(celList.size() != 0)
				info = info + "\\r\\n"+ successinfo;
			// With no id in sending state the built text is dropped for a fixed success message,
			// even when celList is empty.
			if(sendList.size() == 0) 
				info = "取消成功!";
		}
		catch(Exception e){
			// Released on this path too, since the early return would otherwise leave SysLock busy
			// and every later cancel or delete would wait forever.
			SysLock.getInstance().setbusy(false); //释放锁
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		
		SysLock.getInstance().setbusy(false); //释放锁
		//若正处于发送状态不取消
		req.setAttribute("global_info", info);
		// Forwards to the unsentRecord action on page 1 so the list is reloaded after the change,
		// with global_info carrying the summary.
		findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}

	/**
	 * Same SysLock wait and release as cancelWaitMsg, but sets status "Z" on all of the user's
	 * rows chosen by updateFaultRecord(user, ...), with no isSending check.
	 */
	public void cancelAllWaitMsg(HttpServletRequest req, HttpServletResponse resp){
		DbHelper hepler = null;
		while(!SysLock.getInstance().canUse()){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		
		String successinfo = ResourceManager.getInstance().getBykey(
				ResourceManager.getInstance().m_sDefault).getString(
				"settings.cancel_all_msg_success");
		try {
			User user = (User)req.getSession(true).getAttribute("user");
			
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
			hepler.updateFaultRecord(user, "Z");
		
		}
		catch(Exception e){
			SysLock.getInstance().setbusy(false); //释放锁
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		
		SysLock.getInstance().setbusy(false); //释放锁
		req.setAttribute("global_info", successinfo);
		findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}
	
	/**
	 * Removes all of the current user's cancelled messages through deleteCanceledMsg, under the
	 * same SysLock wait and release as the cancel actions.
	 */
	public void deleteAllCanceledMessage(HttpServletRequest req, HttpServletResponse resp){
		DbHelper hepler = null;
		while(!SysLock.getInstance().canUse()){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		
		String successinfo = ResourceManager.getInstance().getBykey(
				ResourceManager.getInstance().m_sDefault).getString(
				"settings.delete_all_canceled_msg_success");
		try {
			User user = (User)req.getSession(true).getAttribute("user");
			
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
			hepler.deleteCanceledMsg(user);
		
		}
		catch(Exception e){
			SysLock.getInstance().setbusy(false); //释放锁
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		
		SysLock.getInstance().setbusy(false); //释放锁
		req.setAttribute("global_info", successinfo);
		findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}
	
	
	/**
	 * Deletes the selected ids through delRecord with type "0", waiting for and releasing SysLock
	 * like the cancel actions.
	 */
	public void deleteCanceledMsg(HttpServletRequest req, HttpServletResponse resp){
		DbHelper hepler = null;
		while(!SysLock.getInstance().canUse()){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
		List<String> sendList = new ArrayList<String>();
		List<String> delList = new ArrayList<String>();
		try {
			User user = (User)req.getSession(true).getAttribute("user");
			
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
		
			String[] msgIdArray = req.getParameterValues("selectFlag");
			
			for(int i=0;i<msgIdArray.length;i++)
				for(int j=0; j<sendList.size(); j++){
					String mId = sendList.get(j);
					if(mId.equals(msgIdArray[i]))
						delList.remove(mId);
				}
			if (msgIdArray != null) {
				hepler.delRecord(msgIdArray, user, "0");
			}
		}
		catch(Exception e){
			SysLock.getInstance().setbusy(false); //释放锁
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		
		SysLock.getInstance().setbusy(false); //释放锁
		findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}
	
	/**
	 * Runs the history search with the current condition, or a default Condition when none is set,
	 * and shows the resulting Page in msgrecord.jsp.
	 */
	public void msgRecord(HttpServletRequest req, HttpServletResponse resp){
		DbHelper hepler = null;
		Page page = null;
		
		try {
			User user = (User)req.getSession(true).getAttribute("user");
	
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
			
			if(condition == null){
				condition = new Condition();
			}
			
			page = hepler.findMsgByCondition(condition, user);
	
			req.setAttribute("page", page);
			findForward("/msgrecord.jsp", true, req, resp);
		}
		catch(Exception e){
			e.printStackTrace();
			if(condition==null)
				condition = new Condition();
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/msgrecord.jsp", true, req, resp);
		}
	}
	
	public void delRecord(HttpServletRequest request, HttpServletResponse response){
		DbHelper hepler = null;
		try{
			User user = (User)request.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
			
			// The record type comes from the "condition.type" parameter and is passed unchanged to
			// delRecord; with no ids selected nothing is deleted, but the list is still
			// redisplayed.
			String type = request.getParameter("condition.type");
			String[] msgIdArray = request.getParameterValues("selectFlag");
			if (msgIdArray != null) {
				hepler.delRecord(msgIdArray, user, type);
			}
			findForward("/smsAction?action=msgRecord", true, request, response);
		}
		catch(Exception e){
			e.printStackTrace();
			request.setAttribute("user", new User());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
							"settings.sending_failed_to_access_the_database"));
			findForward("/smsAction?action=msgRecord", true, request, response);
		}
	}

	/**
	 * Puts the selected messages back to status "U", the value insertEmail stores for a new row,
	 * then reruns the same search so the page shows the updated rows.
	 */
	public void reSendRecord(HttpServletRequest req, HttpServletResponse resp){
		DbHelper hepler = null;
		Page page = null;
		try{
			User user = (User)req.getSession(true).getAttribute("user");
	
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
	
			String[] msgIdArray = req.getParameterValues("selectFlag");
			if (msgIdArray != null) {
				hepler.updateFaultRecord(msgIdArray, user, "U");
			}
			
			if(condition == null){
				condition = new Condition();
			}
			page = hepler.findMsgByCondition(condition, user);
			
			req.setAttribute("page", page);
			findForward("/msgrecord.jsp", true, req, resp);
		}
		catch(Exception e){
			e.printStackTrace();
			if(condition==null)
				condition = new Condition();
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/msgrecord.jsp", true, req, resp);
		}
	}
	
	/**
	 * Exports every message matching the condition, not just one page: findAllMsgByCondition loads
	 * the whole list and GetFile.getSMSFile writes it to the response, with start and row count
	 * logged under the "xls" tag.
	 */
	public void outSMS(HttpServletRequest req, HttpServletResponse resp) {
		DbHelper hepler = null;
		Page page = null;
		try{
			User user = (User)req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
			
			if(condition == null){
				condition = new Condition();
			}
			JDSMSServer.getInstance().userConsolePrintByTime("xls","开始短信数据库查找");
			List msges = hepler.findAllMsgByCondition(condition, user);
			JDSMSServer.getInstance().userConsolePrintByTime("xls","短信记录数据库查找数:"+msges.size());
			GetFile.getSMSFile(req, resp, msges, condition);
		}
		catch(Exception e){
			e.printStackTrace();
			if(condition==null)
				condition = new Condition();
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.sending_failed_to_access_the_database"));
			findForward("/msgrecord.jsp", true, req, resp);
		}
	}
	
	/**
	 * Chooses the default channel mark: "*" for device, "#" for gateway, "$" for phone.
	 * settings.using_sorted picks one of six orders (0 to 5) and the first enabled channel in that
	 * order wins; any other number keeps "*", and a non-numeric value makes parseInt throw out of
	 * Init.
	 */
	private String getSortFlag(){
		String flag="*";
		int isorted = Integer.parseInt(JDSMSServer.getInstance().getProperties()
				.getString("settings.using_sorted", "0")); 
		String device_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.gateway_using", "yes");
		String lora_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.lora_using", "no");
		String nbiot_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.nbiot_using", "no");
		String bd_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.bd_using", "no");
		
		// 按排序方式选出第一个启用的通道
		switch(isorted){
			// Example: using_sorted 3 with gateway off and phone on gives "$"; with all three off
			// no branch matches and flag stays "*".
			case 0:
				if(device_using.equals("yes"))
					flag="*";
				else if(gateway_using.equals("yes"))
					flag="#";
				else if(phone_using.equals("yes"))
					flag="$";
				break;
			case 1:
				if(device_using.equals("yes"))
					flag="*";
				else if(phone_using.equals("yes"))
					flag="$";
				else if(gateway_using.equals("yes"))
					flag="#";
				break;
			case 2:
				if(gateway_using.equals("yes"))
					flag="#";
				else if(device_using.equals("yes"))
					flag="*";
				else if(phone_using.equals("yes"))
					flag="$";
				break;
			case 3:				 
				if(gateway_using.equals("yes"))
					flag="#";
				else if(phone_using.equals("yes"))
					flag="$";
				else if(device_using.equals("yes"))
					flag="*";
				break;
			case 4:
				if(phone_using.equals("yes"))
					flag="$";
				else if(device_using.equals("yes"))
					flag="*";
				else if(gateway_using.equals("yes"))
					flag="#";
				break;
			case 5:
				if(phone_using.equals("yes"))
					flag="$";
				else if(gateway_using.equals("yes"))
					flag="#";
				else if(device_using.equals("yes"))
					flag="*";
				break;
			default : 
		}			
		// Only when device, phone and gateway are all off do the other channels count, in the
		// order bd "-", NB-IoT "~", LoRa "@". Example: only nbiot_using "yes" gives "~".
		if (device_using.equals("yes") || phone_using.equals("yes") || gateway_using.equals("yes"))
			;
		else if(bd_using.equals("yes"))
			flag = "-";
		else if(nbiot_using.equals("yes"))
			flag = "~";
		else if(lora_using.equals("yes"))
			flag = "@";
		return flag;
	}

	public void email(HttpServletRequest req, HttpServletResponse resp) {
		findForward("/sendMail.jsp", true, req, resp);
	}		

	/**
	 * Queues one e-mail row per recipient: "recipient" is split on ';', ',' or ':' ("a@x;b@y"
	 * gives two rows), subject and body are packed as a JSON object into the text column, and
	 * insertion stops at the first failed row, leaving earlier rows queued. The recipient
	 * parameter must be present, or split throws.
	 */
	public void emailAdd(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String error="";
		ArrayList<String> err=new ArrayList<String>();

		String szRecvs = req.getParameter("recipient");
        String szSubj = req.getParameter("subject");
        String szBody = req.getParameter("message");
        String szTxt = null;

        JDSMSServer.getInstance().userConsolePrint("x", "want addemail: recv="+szRecvs+",subj="+szSubj+",body="+szBody);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("subject", szSubj);
        jsonObj.put("body", szBody);
        szTxt = jsonObj.toString();

        JDSMSServer.getInstance().userConsolePrint("x", "want addemail:"+szTxt);

		String splitStr = "[;,:]+";
		String ss[] = szRecvs.split(splitStr);

		boolean bOk = true;
		for (int i=0;bOk && i<ss.length;i++) {
			long nId = insertEmail(ss[i], szTxt, "admin");
			if (nId < 0) { bOk = false; }
		}

		if (!bOk) {
			error=ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.mail_add_fail");
		} else {
			error=ResourceManager.getInstance().getBykey(
					ResourceManager.getInstance().m_sDefault).getString(
					"settings.mail_added");
		}

		req.setAttribute("error", error);
		req.setAttribute("errlist", err);
		email(req, resp);
	}

    /**
     * Creates the shared pool on first use, then borrows a connection; the caller must hand it
     * back through releaseConnection.
     */
    private Connection acquireConnection() throws Exception {
		Connection conn = null;

		ConnectionPool connPool = ConnectionPool.getInstance();
		if (!connPool.isPoolCreate()) {
			connPool.createPool();
		}

		conn = connPool.getConnection();
		return conn;
	}

	/**
	 * Errors while returning the connection are only printed, so callers in finally blocks never
	 * see them.
	 */
	private void releaseConnection(Connection conn) {
		ConnectionPool connPool = ConnectionPool.getInstance();
		try {
			connPool.returnConnection(conn);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Inserts one outgoing row and returns its generated id, or -1 when the insert or the id
     * lookup fails or gives no row. The id query must run on the same connection right after the
     * insert, which is why both statements share conn.
     */
    private long insertEmail(String szReceiver, String szTxt, String szUserId)
    {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        long nRet = -1;

		try {
			conn = this.acquireConnection();

			String sql = "insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// The table name from db1.tables.sms_out goes into %s through String.format, because
			// JDBC cannot bind a table name as a parameter.
			sql = String.format(sql, props.getProperty("db1.tables.sms_out"));

			pstmt = conn.prepareStatement(sql);
			// Only recipient, text, create_date and user_id vary per row; every other column gets
			// the fixed value set here, such as type "O", status "U" and gateway_id "@M".
			pstmt.setString(1, "O"); //out
			pstmt.setString(2, szReceiver);
			pstmt.setString(3, szTxt);
			pstmt.setString(4, "");
			pstmt.setTimestamp(5, null); /* wap_expiry_date*/
			pstmt.setString(6, null); /* wap_signal */
			pstmt.setTimestamp(7, new Timestamp(new Date().getTime())); /*create_date*/
			pstmt.setString(8, "");	/*originator*/
			pstmt.setString(9, "U"); /* encoding */
			pstmt.setInt(10, 0); /*status_report*/
			pstmt.setInt(11, 0); /*flash_sms*/
			pstmt.setInt(12, -1); /*dst_port*/
			pstmt.setInt(13, -1);  /*src_port*/
			pstmt.setTimestamp(14, null);  /*sent_date*/
			pstmt.setString(15, "");  /*ref_no*/
			pstmt.setInt(16, 0);  /*priority*/
			pstmt.setString(17, "U"); /* status = U(未发送) */ 
			pstmt.setInt(18, 0);  /*errors*/
			pstmt.setString(19, "@M");
			pstmt.setString(20, szUserId);

			pstmt.executeUpdate();
			// Closed before pstmt is reused for the id query; the finally block then closes only
			// the second statement.
			DbUtils.close(pstmt);

			String tmp = null;
			// For these four database types the id is the current value of sequence
			// smsserver_out_seq in this session; for any other type it is @@identity, the last
			// identity generated on this connection.
			if (props.getString("db1.type").equalsIgnoreCase("Oracle") ||
				props.getString("db1.type").equalsIgnoreCase("Dm7") ||
				props.getString("db1.type").equalsIgnoreCase("OSCAR7") ||
				props.getString("db1.type").equalsIgnoreCase("KINGBASE8")) {
				tmp = "select smsserver_out_seq.currval from dual";
			} else {
				tmp = "select @@identity";
			}

			pstmt = conn.prepareStatement(tmp);

			rs = pstmt.executeQuery();
			if (rs.next()) {
				nRet = rs.getLong(1);
			}
		} catch (Exception e) {
			// Errors are logged and give -1; finally still runs, so the statements are closed and
			// the connection goes back to the pool.
			log.error("emailAdd 插入数据库出错", e);
			return nRet;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(pstmt);
			releaseConnection(conn);
		}

        return nRet;
    }
}
