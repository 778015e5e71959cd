/*
 * Handles the gateway setup wizard's HTTP actions: showing the recharge page, registering or
 * applying for an account, querying SMS and WeChat balances, recharging with a card, and clearing
 * the stored account. Each handler reads this object's fields (serialnum, pwd, cardNum and
 * others), works through the GatewayClientSms singleton and its static counters, and answers with
 * a small XML document. In that document, error is "0" on success or "-1" with a localized or
 * gateway-derived errorDesc. Any gateway reply starting with "-" is treated as an error code.
 * register saves credentials to JDSMSServer's properties only after the gateway accepts them, and
 * logout blanks both the properties and the in-memory client state.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.GatewayClient;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GatewayAction extends JDWebAction {
	
	//向导1参数
	private String serialnum;
	/**
	 * Plain wizard password. register stores only MD5(serialnum + pwd), while apply passes pwd
	 * unhashed to gatewayApply.
	 */
	private String pwd;
	
	//向导3参数
	private String cardNum;
	/**
	 * Together with cardNum, these are the recharge card details sent to chargeFee.
	 */
	private String cardPassword;
	
	//申请帐户参数
	private String telephone;
	/**
	 * These three fields are used only by apply, which forwards them to gatewayApply with
	 * serialnum and pwd.
	 */
	private String companyname;
	private String userDesc;
	
	//账户充值
	private Charge reqCharge;
	/**
	 * Builds a Charge from the client's current user name and hashed password and exposes it and
	 * the cached counters to chargeUp.jsp. It also keeps the Charge in reqCharge so logout can
	 * blank it later.
	 */
	public void Init(HttpServletRequest req, HttpServletResponse resp){
		Charge charge = new Charge();
		
		charge.setSn(GatewayClientSms.getInstance().getUserName());
		charge.setPwd(GatewayClientSms.getInstance().getPwd());
		
		// A cached count of exactly -1 is shown as 0. Any other value, including other negatives,
		// is passed through unchanged.
		req.setAttribute("surplusNumber", GatewayClientSms.getSurplusNumber()==-1?0:GatewayClientSms.getSurplusNumber());
		req.setAttribute("wechatNumber", GatewayClientSms.getWechatNumber()==-1?0:GatewayClientSms.getWechatNumber());
		req.setAttribute("charge", charge);
		
		// Only Init assigns reqCharge, so logout can clear the Charge only if Init ran on this
		// same object.
		reqCharge = charge;
		findForward("/chargeUp.jsp", true, req, resp);
	}
	
	/********************* 第三步查询余额  *************************/
	public void balance(HttpServletRequest request,HttpServletResponse response){
			// The reply always carries error, errorDesc and surplusNumber, starting from "0", ""
			// and "0".
			String errorcode = "0";
			String errorDesc = "";
			String surplusNumber = "0";
			if(!GatewayClientSms.getInstance().isRegister()){
				errorcode = "-1";
				errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.other_not_registered");
			}else{
				surplusNumber = GatewayClientSms.getInstance().getBalance();
			}
			// A reply starting with "-" is mapped to text by getErrorCodeDesc. When the client is
			// not registered, the default "0" passes this check, so the cached count is set to 0
			// while error stays "-1".
			if(surplusNumber.startsWith("-")){
				errorcode = "-1";
				errorDesc = GatewayClientSms.getErrorCodeDesc(surplusNumber);
			}else{
				//过申请短信剩余量
				int avilableNumber = GatewayClientSms.getSurplusNumber();
				//当返回值是数字,则更新短信数量 
				try{
					// A non-numeric reply throws here, and the catch writes back the count read
					// just before, so the cache only ever holds parsed values.
					GatewayClientSms.setSurplusNumber(Integer.parseInt(surplusNumber));
				}catch (Exception ex) {
					//还原过程变量
					GatewayClientSms.setSurplusNumber(avilableNumber);
				}
			}
			
			//生成xml
			Document doc=DocumentHelper.createDocument();
			Element rootElt=doc.addElement("result");
			Element error = rootElt.addElement("error");
			error.addText(errorcode);
			Element desc =  rootElt.addElement("errorDesc");
			desc.addText(errorDesc);
			Element surplus = rootElt.addElement("surplusNumber");
			surplus.addText(surplusNumber);
			// The document is serialized whole before any output, so the handler writes nothing
			// partial if building it fails.
			String xmlString = doc.asXML();
			response.setContentType("text/xml; charset=UTF-8");
			try {
				// An IOException is only printed, and the client then gets no body.
				response.getWriter().print(xmlString);
			} catch (IOException e) {
				e.printStackTrace();
			}	 
	}
	
	/********************* 第二步申请帐户  *************************/
	public void apply(HttpServletRequest request,HttpServletResponse response){
		
		String errorcode = "0";
		// errorDesc starts with the success text and is replaced on each error branch.
		String errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_successful");
		String beifenUserName = GatewayClientSms.getInstance().getUserName();
		// A repeat application is refused only for the serial number already registered. A
		// different serialnum is sent to the gateway even while registered.
		if(GatewayClientSms.getInstance().isRegister() && beifenUserName.equals(serialnum)){
			errorcode = "-1";
			errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_registered_please_do_not_repeat_the_operation");
		}else{
			String result = GatewayClientSms.getInstance().gatewayApply(serialnum, pwd, telephone, companyname, userDesc);
			// The gateway's reply is not stored anywhere; only its leading "-" decides success.
			if(result.startsWith("-")){
				errorcode = "-1";
				errorDesc = GatewayClientSms.getErrorCodeDesc(result);
			}
		}
		
		//生成xml
		Document doc=DocumentHelper.createDocument();
		Element rootElt=doc.addElement("result");
		Element error = rootElt.addElement("error");
		error.addText(errorcode);
		Element desc =  rootElt.addElement("errorDesc");
		desc.addText(errorDesc);
		String xmlString = doc.asXML();
		response.setContentType("text/xml; charset=UTF-8");
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/********************第一步注册帐号**************************/
	public void register(HttpServletRequest request,HttpServletResponse response){
		
		String errorcode = "0";
		String errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_successful");
		//备份用户名密码
		String beifenUserName = GatewayClientSms.getInstance().getUserName();
		// The current credentials are backed up so a rejected registration can restore them.
		String beifenPassword = GatewayClientSms.getInstance().getPwd();
		if(GatewayClientSms.getInstance().isRegister() && beifenUserName.equals(serialnum)){
			errorcode = "-1";
			errorDesc = "已注册,请不要重复注册";
			
		}else{
			// register() takes no arguments, so the new user name and hashed password must be set
			// on the client before it is called.
			GatewayClientSms.getInstance().setUserName(serialnum);
			//重新设置 密码
			String password = "";
			try {
				// For example, serialnum "A1" with pwd "x" hashes the string "A1x". That digest is
				// what goes into the client and into md.pwd.
				password = GatewayClient.getMD5(serialnum + pwd);
				GatewayClientSms.getInstance().setPwd(password);
			} catch (UnsupportedEncodingException e1) {
				errorcode = "-1";
				errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_abnormal_code_please_check_your_registration");
				password = "";
			}
			String result = GatewayClientSms.getInstance().register();
			if(result.startsWith("-")){
				errorcode = "-1";
				errorDesc = GatewayClientSms.getErrorCodeDesc(result);
				//还原注册前的数据
				GatewayClientSms.getInstance().setUserName(beifenUserName);
				// Restoring the backup means a failed attempt leaves the previously registered
				// account active.
				GatewayClientSms.getInstance().setPwd(beifenPassword);
			}else{
				
				//证实注册成功，则把用户的配置写进配置文件
				JDSMSServer.getInstance().getProperties().setProperty("md.userName", serialnum);
				
				// Credentials reach the configuration only after the gateway accepts them, and
				// md.register marks the account as registered.
				JDSMSServer.getInstance().getProperties().setProperty("md.pwd", password);
				//注册标志
				JDSMSServer.getInstance().getProperties().setProperty("md.register", "true");
				try {
					// If saving fails, the client keeps the new credentials in memory while the
					// response reports "-1".
					JDSMSServer.getInstance().getProperties().save();
				} catch (ConfigurationException e) {
					errorcode = "-1";
					errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_failed_registration_failed_to_save_the_configurations");
					e.printStackTrace();
				}
			}
		}
		//生成xml
		Document doc=DocumentHelper.createDocument();
		Element rootElt=doc.addElement("result");
		Element error = rootElt.addElement("error");
		error.addText(errorcode);
		Element desc =  rootElt.addElement("errorDesc");
		desc.addText(errorDesc);
		String xmlString = doc.asXML();
		response.setContentType("text/xml; charset=UTF-8");
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**下次向导**/
	public void logout(HttpServletRequest request,HttpServletResponse response){
		String errorcode = "0";
		String errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_successful");
		
		// Blanks the saved account and sets md.register to false. The in-memory client, counters
		// and Charge are reset even if the save below fails.
		JDSMSServer.getInstance().getProperties().setProperty("md.userName", "");
		
		JDSMSServer.getInstance().getProperties().setProperty("md.pwd", "");
		//注册标志
		JDSMSServer.getInstance().getProperties().setProperty("md.register", "false");
		
		//下次向导 内存数据全部清空
		GatewayClientSms.getInstance().setUserName("");
		GatewayClientSms.getInstance().setPwd("");
		GatewayClientSms.setSurplusNumber(0);
		GatewayClientSms.setWechatNumber(0);
		
		// A null reqCharge means Init has not run on this object, so there is no page Charge to
		// clear.
		if(reqCharge != null){
			reqCharge.setSn("");
			reqCharge.setPwd("");
		}
		try {
			JDSMSServer.getInstance().getProperties().save();
		} catch (ConfigurationException e) {
			errorcode = "-1";
			errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_failed_registration_failed_to_save_the_configurations");
		}
		//生成xml
		Document doc=DocumentHelper.createDocument();
		Element rootElt=doc.addElement("result");
		Element error = rootElt.addElement("error");
		error.addText(errorcode);
		Element desc =  rootElt.addElement("errorDesc");
		desc.addText(errorDesc);
		String xmlString = doc.asXML();
		response.setContentType("text/xml; charset=UTF-8");
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/***** 第三步 充值 ***/
	public void chargefee(HttpServletRequest request,HttpServletResponse response){
		String errorcode = "0";
		String errorDesc = "";
		// These "-1" defaults are returned as they are when the recharge reply is an error.
		String surplusNumber = "-1";
		String wechatNumber = "-1";
		String chargeResult = "";
		if(!GatewayClientSms.getInstance().isRegister()){
			errorcode = "-1";
			errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.gateway_no_registration_please_register_first");
		}else{
			chargeResult = GatewayClientSms.getInstance().chargeFee(cardNum,cardPassword);
		}
		//判断是否充值成功
		if(chargeResult.startsWith("-")){
			errorcode = "-1";
			errorDesc = GatewayClientSms.getErrorCodeDesc(chargeResult);
		}else{	
			
			
			surplusNumber = GatewayClientSms.getInstance().getBalance();
			// An error reply here is returned as-is in surplusNumber while error stays "0". Only
			// numeric replies update the cached count.
			if(surplusNumber.startsWith("-")){
			}else{
				//过申请短信剩余量
				int avilableNumber = GatewayClientSms.getSurplusNumber();
				//当返回值是数字,则更新短信数量 
				try{
					GatewayClientSms.setSurplusNumber(Integer.parseInt(surplusNumber));
				}catch (Exception ex) {
					//还原过程变量
					GatewayClientSms.setSurplusNumber(avilableNumber);
				}
			}
			// The WeChat balance is handled like the SMS balance above, but updates the separate
			// wechatNumber counter.
			wechatNumber = GatewayClientSms.getInstance().getBalance_wechat();
			if(wechatNumber.startsWith("-")){
			}else{
				//过申请微信剩余量
				int avilableNumber = GatewayClientSms.getWechatNumber();
				//当返回值是数字,则更新微信数量 
				try{
					GatewayClientSms.setWechatNumber(Integer.parseInt(wechatNumber));
				}catch (Exception ex) {
					//还原过程变量
					GatewayClientSms.setWechatNumber(avilableNumber);
				}
			}
		}
		//生成xml
		Document doc=DocumentHelper.createDocument();
		Element rootElt=doc.addElement("result");
		Element error = rootElt.addElement("error");
		error.addText(errorcode);
		Element desc =  rootElt.addElement("errorDesc");
		desc.addText(errorDesc);
		Element surplus = rootElt.addElement("surplusNumber");
		surplus.addText(surplusNumber);
		Element wechaturplus = rootElt.addElement("wechatNumber");
		wechaturplus.addText(wechatNumber);
		String xmlString = doc.asXML();
		response.setContentType("text/xml; charset=UTF-8");
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}	 
	}
	
	
	
	public static void main(String[] args) {
	}

	public void balance_wechat(HttpServletRequest request, HttpServletResponse response) {
		// Mirrors balance for the WeChat counter: the same defaults and the same "-" check, with
		// wechatNumber in place of surplusNumber.
		String errorcode = "0";
		String errorDesc = "";
		String wechatNumber = "0";
		if(!GatewayClientSms.getInstance().isRegister()){
			errorcode = "-1";
			errorDesc = ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.other_not_registered");
		}else{
			wechatNumber = GatewayClientSms.getInstance().getBalance_wechat();
		}
		// When not registered, the default "0" passes here too, so the cached WeChat count is set
		// to 0 while error stays "-1".
		if(wechatNumber.startsWith("-")){
			errorcode = "-1";
			errorDesc = GatewayClientSms.getErrorCodeDesc(wechatNumber);
		}else{
			//过申请微信剩余量
			int avilableNumber = GatewayClientSms.getWechatNumber();
			//当返回值是数字,则更新微信数量 
			try{
				// A non-numeric reply is caught, and the catch restores the WeChat count read just
				// before.
				GatewayClientSms.setWechatNumber(Integer.parseInt(wechatNumber));
			}catch (Exception ex) {
				//还原过程变量
				GatewayClientSms.setWechatNumber(avilableNumber);
			}
		}
		//生成xml
		Document doc=DocumentHelper.createDocument();
		Element rootElt=doc.addElement("result");
		Element error = rootElt.addElement("error");
		error.addText(errorcode);
		Element desc =  rootElt.addElement("errorDesc");
		desc.addText(errorDesc);
		Element wechaturplus = rootElt.addElement("wechatNumber");
		// Unlike the error code, wechatNumber is sent back exactly as the gateway returned it,
		// whether or not it parsed.
		wechaturplus.addText(wechatNumber);
		String xmlString = doc.asXML();
		response.setContentType("text/xml; charset=UTF-8");
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
