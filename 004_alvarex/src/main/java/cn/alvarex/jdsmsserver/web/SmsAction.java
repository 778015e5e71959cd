/*
 * Handles the message pages of the web interface. sendMessage checks the optional push address and
 * queues one database row per phone number, then hands off to Init, which puts the enabled
 * channels and device lists into request attributes and forwards to the send page. The other
 * actions read or change stored messages through DbHelper and forward to the unsent-record or
 * record pages. The four cancel and delete actions wait on SysLock until it can be used, and they
 * release its busy flag on both their success and failure paths. The fields hold the request
 * inputs that the actions read.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.SysLock;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.util.GetFile;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each public method taking a request and response is one action; every action ends by forwarding
 * to a JSP or to another smsAction action.
 */
public class SmsAction extends JDWebAction {
	private static final long serialVersionUID = 1L;
	/**
	 * 是否为推送信息
	 */
	private boolean isPush=false;

	/**
	 * 输入的手机号码,多个以分隔符隔开
	 */
	private String mobiles;

	/**
	 * 输入的信息
	 */
	private String content;
	/**
	 * 选择的短信通道
	 */
	private String sendport;
	/**
	 * 推送地址
	 */
	private String pushUrl;

	/**
	 * Page number passed to waitForSendMsgList by unsentRecord; the cancel and delete actions
	 * forward with pageIndex=1, so the list restarts at the first page.
	 */
	private int pageIndex;
	/**
	 * 查询参数
	 */
	private Condition condition;

	/**
	 * Queues content once per number in mobiles, always created by "admin", and always finishes
	 * through Init so the send page is shown again. A failure on one number is logged, and that
	 * number goes into errlist while the loop continues. A failure to get the database helper ends
	 * the whole request with a queue-failure message.
	 */
	public  void sendMessage(HttpServletRequest req,HttpServletResponse resp) throws Exception{
		String error = "";
		// Any run of whitespace, semicolons, commas, periods or pipes separates numbers, so "138
		// 139;;140" yields three entries; a leading separator yields an empty first entry, which
		// is still passed on.
		String splitStr="[\\s;,.|]+";
		String matchStr="\\d{1,16}";
		String phones[]=mobiles.split(splitStr);
		ArrayList<String> err=new ArrayList<String>();
		try{
			// Obtained once before the loop, so all numbers share one helper; if this call throws,
			// the outer catch reports that nothing was queued.
			final DbHelper database=DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			for(int i=0;i<phones.length;i++){
				String phone=phones[i];
				try {
					// The push address is checked inside the loop, so an invalid address returns
					// on the first number before any row has been inserted.
					if (isPush) {
						if (!pushUrl.startsWith("http://") && !pushUrl.startsWith("https://")) {
							error = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
									.getString("settings.sending_please_start_a_push_address_as_http");
							req.setAttribute("error", error);
							Init(req, resp);
							return;
						} else {
							try {
								// The URL is built only to check its syntax and is then discarded;
								// constructing it opens no connection.
								new URL(pushUrl);
							} catch (Exception e) {
								error = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
										.getString("settings.sending_invalid_push_address_format");
								req.setAttribute("error", error);
								Init(req, resp);
								return;
							}
						}
					}
					// pushUrl is passed even when isPush is false, so the stored row gets whatever
					// pushUrl holds.
					database.insertMessage(isPush,phone, content,sendport,pushUrl,"admin");
				}catch(Exception e){
					log.error("手机号："+phone+"插入数据库失败，请检查数据库连接，手机号码格式是否有误",e);
					// The collected numbers reach the page as errlist, next to the success text.
					err.add(phone);
				}
			}
		}catch(Exception e){
			log.error("send message failed", e);
			error = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
			req.setAttribute("error", error);
			Init(req, resp);
			return;
		}

		// The success text is set even when every number failed; only errlist shows which numbers
		// were not queued.
		error = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
		req.setAttribute("error", error);
		req.setAttribute("errlist", err);
		Init(req, resp);
	}

	/**
	 * forward to sendMessage.jsp
	 *
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	public void Init(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Device, phone and gateway channels default to enabled, and LoRa, NB-IoT and BeiDou
		// default to disabled, matching the defaults getSendFlag uses.
		String device_using = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
		String lora_using=JDSMSServer.getInstance().getProperties().getString("settings.lora_using", "no");
		String nbiot_using=JDSMSServer.getInstance().getProperties().getString("settings.nbiot_using", "no");
		String bd_using=JDSMSServer.getInstance().getProperties().getString("settings.bd_using", "no");

		// 发送标号
		String flag = getSendFlag();
		// 查询出GateWayMg网关列表
		ArrayList<String> gateways = new ArrayList<String>();
		// The "md" entry stands for the surplus-based gateway channel and is offered only while
		// getSurplusNumber is above zero and that channel is enabled.
		if (GatewayClientSms.getSurplusNumber() > 0 && "yes".equals(gateway_using)) {
			gateways.add("md");
		}
		if ("yes".equals(device_using)) {
			// Collects the id of every registered gateway and skips null entries.
			Iterator<AGateway> iter = Service.getInstance().getGateways().iterator();
			while (iter.hasNext()) {
				AGateway gateway = iter.next();
				if (gateway != null) {
					gateways.add(gateway.getGatewayId());
				}
			}
			iter=null;
		}
    //查询出连接的手机SIM卡列表
		ArrayList<String> phones=new ArrayList<String>();
		if("yes".equals(phone_using)){
			// Copies the list by index; getInstance and getUsingPhoneNos are called again on every
			// pass, and the same holds for the LoRa, NB-IoT and BeiDou loops below.
			for(int i=0;i<PhoneInfoCache.getInstance().getUsingPhoneNos().size();i++){
				phones.add(PhoneInfoCache.getInstance().getUsingPhoneNos().get(i));
			}
		}
		req.setAttribute("phones", phones);
		//查询LoRa设备列表
		ArrayList<String> loraList=new ArrayList<String>();
		if("yes".equals(lora_using)){
			for(int i=0;i<LoRaDriver.getInstance().getUsingLoraList().size();i++){
				loraList.add(LoRaDriver.getInstance().getUsingLoraList().get(i));
			}
		}
		req.setAttribute("loralist", loraList);
		//查询nbiot设备列表
		ArrayList<String> nbiotList=new ArrayList<String>();
		if("yes".equals(nbiot_using)){
			for(int i=0;i<NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size();i++){
				nbiotList.add(NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().get(i));
			}
		}
		req.setAttribute("nbiotlist", nbiotList);
		
		//查询北斗设备列表
		ArrayList<String> bdList=new ArrayList<String>();
		if("yes".equals(bd_using)){
			for(int i=0;i<BDDeviceInfoGetter.getInstance().getUsingBDList().size();i++){
				bdList.add(BDDeviceInfoGetter.getInstance().getUsingBDList().get(i));
			}
		}
		req.setAttribute("bdlist", bdList);
		//电话号码字符串处理
		String telephone = req.getParameter("telephone");
		if (telephone == null) {
			telephone = "";
		}
		req.setAttribute("telephone", telephone);
		
		GatewayClientSms.getInstance();
		// A surplus of -1 is shown as 0; any other value is shown as returned.
		req.setAttribute("gatewaynum", GatewayClientSms.getSurplusNumber()==-1?0:GatewayClientSms.getSurplusNumber());
		req.setAttribute("gateways", gateways);
		req.setAttribute("flag", flag);

		// The session must already hold a User. When the servlet context maps this user's id to
		// "true", the user is reloaded from the database and stored back in the session, and the
		// mark is reset to "false", so the reload happens once per marking. Errors during the
		// reload are ignored, and the old session user is kept.
		User currentUser = (User) req.getSession(true).getAttribute("user");
		String currentUserId = currentUser.getUserId();
		if ("true".equals(req.getSession(true).getServletContext().getAttribute(currentUserId))) {
			DbHelper hepler = null;
			try {
				hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				currentUser = hepler.findUserById(currentUserId);
				req.getSession(true).setAttribute("user", currentUser);
				req.getSession(true).getServletContext().setAttribute(currentUserId, "false");
			} catch (Exception e) {}
		}
		this.findForward("/sendMessage.jsp", true, req, resp);
	}

	/**
	 * Shows the session user's messages that are waiting to be sent, at page pageIndex. On any
	 * failure it shows an empty Page and a database-error message on the same JSP.
	 */
	public void unsentRecord(HttpServletRequest req, HttpServletResponse resp) {
		Page page = null;
		DbHelper hepler = null;
		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			page = hepler.waitForSendMsgList(pageIndex, user);
			req.setAttribute("page", page);
			this.findForward("/unsentrecord.jsp", true, req, resp);
		}
		catch (Exception e) {
			e.printStackTrace();
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/unsentrecord.jsp", true, req, resp);
		}
	}

	/**
	 * Cancels the selected waiting messages by setting them to "Z", except those that isSending
	 * reports are already sending. The reply text lists the skipped ids after the error head and
	 * the cancelled ids after the success text.
	 */
	public void cancelWaitMsg(HttpServletRequest req, HttpServletResponse resp) {
		DbHelper hepler = null;

		// Busy-waits in 50 ms steps until SysLock reports it can be used; both exit paths below
		// call setbusy(false) before forwarding.
		while(!SysLock.getInstance().canUse()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// celList starts as every selected id and sendList gathers the ids already sending; the
		// difference between them is what gets cancelled.
		List<String> sendList = new ArrayList<String>();
		List<String> celList = new ArrayList<String>();

		String info = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.cancel_msg_error_head");
		String successInfo = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.cancel_msg_success");
		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String [] msgIdArray = req.getParameterValues("selectFlag");
			for(int i = 0; i < msgIdArray.length; i++) {
				celList.add(msgIdArray[i]);
			}
			for(int i = 0; i < msgIdArray.length; i++) {
				//如果想要删除的消息已经在发送状态做记录
				if(hepler.isSending(msgIdArray[i])) {
					sendList.add(msgIdArray[i]);
					// Each skipped id is appended to the error text; for example, with 7 sending
					// the text becomes the error head followed by " 7".
					info += " " + msgIdArray[i];
				}
			}
			// Removes every sending id from celList. For example, selected [5,7] with 7 sending
			// leaves celList [5]. List.remove(Object) drops one equal entry per match.
			for(int i = 0; i < msgIdArray.length; i++) {
				for (int j = 0; j < sendList.size(); j++) {
					String mId = sendList.get(j);
					if (mId.equals(msgIdArray[i])) {
						celList.remove(mId);
					}
				}
			}
			for (int i = 0; i < celList.size(); i++) {
				successInfo += " " + celList.get(i);
			}
			if (msgIdArray != null) {
				// Marks the remaining ids with state "Z", the same state cancelAllWaitMsg uses.
				hepler.updateFaultRecord(celList,user,"Z");
			}
			info += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.cancel_msg_error_tail") + ".";
			successInfo += ".";
			if (celList.size() != 0) {
				// The success part is appended only when at least one id was actually cancelled.
				info += "\\r\\n"+ successInfo;
			}
			if (sendList.size() == 0) {
				// When nothing was sending, all the composed text is replaced by a fixed success
				// message.
				info = "取消成功!";
			}
		}
		catch (Exception e) {
			SysLock.getInstance().setbusy(false);
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		SysLock.getInstance().setbusy(false);
		req.setAttribute("global_info", info);
		// Forwards to the unsentRecord action, not the JSP, so the list is queried again after the
		// change.
		this.findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}


	/**
	 * Sets all of the session user's waiting messages to "Z" with one updateFaultRecord call that
	 * takes no id list, under the same SysLock wait-and-release pattern as cancelWaitMsg.
	 */
	public void cancelAllWaitMsg(HttpServletRequest req, HttpServletResponse resp) {
		DbHelper hepler = null;

		while(!SysLock.getInstance().canUse()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String successInfo = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.cancel_all_msg_success");

		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");

			hepler.updateFaultRecord(user,"Z");
		}
		catch (Exception e) {
			SysLock.getInstance().setbusy(false);
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		SysLock.getInstance().setbusy(false);
		req.setAttribute("global_info", successInfo);
		this.findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}

	/**
	 * Removes the session user's cancelled messages with a single deleteCanceledMsg call, under
	 * the same SysLock pattern, and then reports a fixed success text.
	 */
	public void deleteAllCanceledMessage(HttpServletRequest req,HttpServletResponse resp) {
		DbHelper hepler = null;

		while(!SysLock.getInstance().canUse()) {
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String successInfo = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.delete_all_canceled_msg_success");
		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");

			hepler.deleteCanceledMsg(user);
		}
		catch (Exception e) {
			SysLock.getInstance().setbusy(false);
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		SysLock.getInstance().setbusy(false);
		req.setAttribute("global_info", successInfo);
		this.findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}

	/**
	 * Deletes the selected ids through delRecord with type "0" while holding SysLock; unlike
	 * cancelWaitMsg, it does not consult isSending and sets no global_info.
	 */
	public void deleteCanceledMsg(HttpServletRequest req, HttpServletResponse resp) {
		DbHelper hepler = null;

		while(!SysLock.getInstance().canUse()) {
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		List<String> sendList = new ArrayList<String>();
		List<String> delList = new ArrayList<String>();

		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String [] msgIdArray = req.getParameterValues("selectFlag");

			for(int i=0; i<msgIdArray.length; i++) {
					for(int j=0; j<sendList.size(); j++) {
						String mId = sendList.get(j);
						if (mId.equals(msgIdArray[i])) {
							delList.remove(mId);
						}
					}
			}

			if (msgIdArray != null) {
				hepler.delRecord(msgIdArray, user, "0");
			}
		}
		catch (Exception e) {
			SysLock.getInstance().setbusy(false);
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/unsentrecord.jsp", true, req, resp);
			return;
		}
		SysLock.getInstance().setbusy(false);
		this.findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}

	/**
	 * Searches the message records using condition, which is created empty when absent so that
	 * findMsgByCondition always gets a filter. Errors show an empty Page with a database-error
	 * message.
	 */
	public void msgRecord(HttpServletRequest req, HttpServletResponse resp) {
			DbHelper hepler = null;
			Page page = null;
			try {
				//加载系统用户对象
				User user = (User) req.getSession(true).getAttribute("user");
				hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");

				if(condition == null){
					condition = new Condition();
				}
				page = hepler.findMsgByCondition(condition, user);
				req.setAttribute("page", page);
				this.findForward("/msgrecord.jsp", true, req, resp);
			}
			catch (Exception e) {
				e.printStackTrace();
				if(condition == null){
					condition = new Condition();
				}
				req.setAttribute("page", new Page());
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.sending_failed_to_access_the_database"));
				this.findForward("/msgrecord.jsp", true, req, resp);
			}
	}

	/**
	 * Deletes the selected records using the record type from the condition.type parameter, then
	 * forwards to the msgRecord action so the list is reloaded. With nothing selected, no row is
	 * deleted and the list still reloads.
	 */
	public void delRecord(HttpServletRequest request, HttpServletResponse response) {
			DbHelper hepler = null;

			try {
				//加载系统用户对象
				User user = (User) request.getSession(true).getAttribute("user");
				hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				String type = request.getParameter("condition.type");
				String [] msgIdArray = request.getParameterValues("selectFlag");

				if (msgIdArray != null) {
					hepler.delRecord(msgIdArray, user, type);
				}
				this.findForward("/smsAction?action=msgRecord", true, request, response);
			}
			catch (Exception e) {
				e.printStackTrace();
				// On failure the request gets a blank User and the error message before the same
				// forward to msgRecord.
				request.setAttribute("user", new User());
				request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.sending_failed_to_access_the_database"));
				this.findForward("/smsAction?action=msgRecord", true, request, response);
			}
	}

	/**
	 * Marks the selected records with state "U", then runs the same search as msgRecord, so the
	 * page shows the records after the change.
	 */
	public void reSendRecord(HttpServletRequest req, HttpServletResponse resp)  {
			DbHelper hepler = null;
			Page page = null;
			try {
				User user = (User) req.getSession(true).getAttribute("user");
				hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				String [] msgIdArray = req.getParameterValues("selectFlag");

				if (msgIdArray != null) {
					hepler.updateFaultRecord(msgIdArray,user,"U");
				}

				if(condition == null){
					condition = new Condition();
				}
				page = hepler.findMsgByCondition(condition, user);
				req.setAttribute("page", page);
				this.findForward("/msgrecord.jsp", true, req, resp);
			}
			catch (Exception e) {
				e.printStackTrace();
				if(condition == null){
					condition = new Condition();
				}
				req.setAttribute("page", new Page());
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.sending_failed_to_access_the_database"));
				this.findForward("/msgrecord.jsp", true, req, resp);
			}
	}

	public void outSMS(HttpServletRequest req, HttpServletResponse resp) {
			DbHelper hepler = null;
			Page page = null;
			try {
				User user = (User) req.getSession(true).getAttribute("user");
				hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				if(condition == null){
					condition = new Condition();
				}
				// Uses the unpaged findAllMsgByCondition so the export holds every match; GetFile
				// then writes the file response, and no forward happens on success.
				List msges = hepler.findAllMsgByCondition(condition, user);
				GetFile.getSMSFile(req, resp, msges, condition);
			}
			catch (Exception e) {
				e.printStackTrace();
				if(condition == null){
					condition = new Condition();
				}
				req.setAttribute("page", new Page());
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.sending_failed_to_access_the_database"));
				this.findForward("/msgrecord.jsp", true, req, resp);
			}
	}

	/**
	 * 获取发送标号
	 */
	private String getSendFlag() {
		// Returns the mark of the channel to send on by default: "*" for devices, "#" for the
		// gateway and "$" for phones.
		String flag = "*";
		// settings.using_sorted picks one of six priority orders for the three channels; any other
		// number leaves "*" in place, and a non-numeric value makes parseInt throw. For example,
		// with value 3, the gateway off and phones on, the result is "$".
		int isorted = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.using_sorted", "0"));
		String device_using = JDSMSServer.getInstance().getProperties().getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties().getString("settings.phone_using","yes");
		String gateway_using = JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "yes");
		String lora_using=JDSMSServer.getInstance().getProperties().getString("settings.lora_using", "no");
		String nbiot_using=JDSMSServer.getInstance().getProperties().getString("settings.nbiot_using", "no");
		String bd_using=JDSMSServer.getInstance().getProperties().getString("settings.bd_using", "no");
		switch (isorted) {
		case 0:
			if (device_using.equals("yes")) {
				flag = "*";
			} else if (gateway_using.equals("yes")) {
				flag = "#";
			} else if (phone_using.equals("yes")) {
				flag = "$";
			}
			break;

		case 1:
			if (device_using.equals("yes")) {
				flag = "*";
			} else if (phone_using.equals("yes")) {
				flag = "$";
			} else if (gateway_using.equals("yes")) {
				flag = "#";
			}
			break;

		case 2:
			if (gateway_using.equals("yes")) {
				flag = "#";
			} else if (device_using.equals("yes")) {
				flag = "*";
			} else if (phone_using.equals("yes")) {
				flag = "$";
			}
			break;

		case 3:
			if (gateway_using.equals("yes")) {
				flag = "#";
			} else if (phone_using.equals("yes")) {
				flag = "$";
			} else if (device_using.equals("yes")) {
				flag = "*";
			}
			break;

		case 4:
			if (phone_using.equals("yes")) {
				flag = "$";
			} else if (device_using.equals("yes")) {
				flag = "*";
			} else if (gateway_using.equals("yes")) {
				flag = "#";
			}
			break;

		case 5:
			if (phone_using.equals("yes")) {
				flag = "$";
			} else  if (gateway_using.equals("yes")) {
				flag = "#";
			} else if (device_using.equals("yes")){
				flag = "*";
			}
			break;

		default:
			break;
		}

		// Only when devices, phones and the gateway are all off do the other kinds count, in the
		// order BeiDou "-", NB-IoT "~", LoRa "@". With everything off, the flag stays "*".
		if ( !device_using.equals("yes") && ! phone_using.equals("yes") && !gateway_using.equals("yes")){
			if(bd_using.equals("yes")) {
				flag="-";
			}else if(nbiot_using.equals("yes")) {
				flag="~";
			}else if(lora_using.equals("yes")) {
				flag="@";
			}
		}

		return flag;
	}

}
