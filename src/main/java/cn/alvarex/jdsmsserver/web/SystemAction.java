/*
 * Runs the service-management settings page by loading the server's shared configuration
 * (JDSMSServer.getInstance().getProperties()) into instance fields and writing edited values back
 * with an explicit save. Init reads every displayed value and applies fallbacks. On non-Windows
 * hosts it also reads network settings from system files, then forwards to serviceManager.jsp.
 * Nearly every save method ends by calling Init, so the page is rebuilt from what was just stored,
 * with a localized result text from ResourceManager in the request attribute "message". Several
 * saves write this instance's current field values rather than request parameters, so those fields
 * must already hold the intended values when a save runs. Host-level changes go through scripts
 * under user.dir and through files under /etc and /tmp.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.interfaces.Interface;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

/**
 * State is per instance. The fields are both what serviceManager.jsp shows after Init and, in
 * saveSystem, saveHttpServer, saveNbIoTSettings, saveLoRaSettings, saveBDSettings, saveIpSetting
 * and saveSysInfo, the values that get written. Reading a field after a save therefore shows what
 * Init reloaded, not what was submitted.
 */
public class SystemAction extends JDWebAction {

	/**
	 * Yes/no flags held as strings. The save methods write "yes" whenever the matching request
	 * parameter is present at all and "no" when it is absent, so the submitted value of a checkbox
	 * is never inspected.
	 */
	private String delete_after_processing;
	private String get_from_title;
	private String get_from_content;
	private String get_from_conf;  //从conf文件获取收件人
	private String recipients; //收件人
	private String get_content_from_mail_title; //从mail内容title中获取手机号
	private String get_content_from_mail_content; //从mail内容中获取手机号
	private String send_mode;
	private String reg_gsm;
	private String device_mode;
	private String device_mode_sort;
	private String log_level;
	/**
	 * Numeric settings parsed by Init with Integer.parseInt. saveSystem writes them back with
	 * toString, so a null field raises a NullPointerException there and ends in its failure
	 * branch.
	 */
	private Integer inbound_interval;
	private Integer outbound_interval;
	private Integer outbound_interval4Phone;
	private Integer outbound_interval4Gateway;
	private Integer send_speed;
	private Integer app_send_count;
	private Integer phone_overtime;
	private Integer port;
	private String use_ssl;
	private String mqttServer;
	private String mqttPort;
	private String mqttUser;
	private String mqttPassword;
	/**
	 * NB-IoT/MQTT values read by Init with getInt defaults and written back as they stand by
	 * saveNbIoTSettings. Only the connection values up to mqttQOS take part in
	 * isMqttSettingChanged; the three intervals do not.
	 */
	private int mqttQOS;
	private int mqttOSI;
	private int mqttOI;
	private int mqttII;
	/**
	 * LoRa values persisted by saveLoRaSettings under settings.secretkey and the lora_* interval
	 * keys.
	 */
	private String loraSecretKey;
	private int loraOI;
	private int loraII;
	private int loraOSI;
	/**
	 * Values persisted by saveBDSettings. bdSTS is stored under settings.resend_times, the others
	 * under the bd_* interval keys.
	 */
	private int bdSTS;
	private int bdOI;
	private int bdOSI;
	private int bdII;
	/**
	 * HTTP interface passwords. Init reads them and saveHttpServer writes them back as plain
	 * strings, with no encPwd/decPwd step, unlike the mailbox password and WeChat token.
	 */
	private String password_send;
	private String password_read;
	/**
	 * Text for the page taken from the default resource bundle, not from the server properties,
	 * and never written back.
	 */
	private String sendURL;
	private String readURL;
	private String queryURL;
	private String signature;
	private String device_signature;
	private String system_suffix;
	private String device_using;
	private String phone_using;
	private String gateway_using;
	/**
	 * A digit from 0 to 5 that fixes which of device, gateway and phone saveSystem tries first.
	 * When every service flag is "no", Init may replace it with "1" or "2" for display.
	 */
	private String using_sorted;

	private String lora_using;
	private String nbiot_using;
	private String bd_using;
	private String sendfirst;
	/**
	 * Network values shown on the page. Init fills them from /etc files on non-Windows hosts, and
	 * saveIpSetting writes them back after rejecting any value that holds a line break.
	 */
	private String subnet_mask;
	private String default_gateway;
	private String ipAddr;
	private String autoIp;
	private String preferred_dns;
	private String alternate_dns;
	private String chooseip;// 0表示自动获取IP
	private String chooseDNS;// 0表示自动获取DNS

	/**
	 * Kept as a string and copied back verbatim; the default "0" applies only when the key is
	 * missing.
	 */
	private String phone_msg_max_count;

	/**
	 * Settlement window parts, kept as strings and copied back unchanged. The empty default
	 * applies only when a key is missing, and saveSystem never validates them.
	 */
	private String settlement_interval_day_begin;
	private String settlement_interval_hour_begin;
	private String settlement_interval_min_begin;
	private String settlement_interval_second_begin;

	private String settlement_interval_day_end;
	private String settlement_interval_hour_end;
	private String settlement_interval_min_end;
	private String settlement_interval_second_end;


	/**
	 * Kept as strings. The defaults 3600 and 14 are used only when the keys are absent, and
	 * saveSystem writes the texts back as they are.
	 */
	private String push_messages_interval;
	private String push_fail_interval;
	
	private String exnotify_mode;
	/**
	 * Init replaces any stored length outside 3 to 30 with 10, so the page never shows an
	 * out-of-range value.
	 */
	private Integer ring_length;
	private String exback_protocol_type;

	/**
	 * Filled by loadSysInfo from /tmp/jd-sys-info and written back by saveSysInfo. A stored type
	 * of 2 corresponds to the choose value "11" for IP or "12" for DNS, and any other type to "0".
	 */
	private Integer sys_info_ip_type;
    private Integer sys_info_dns_type;
	private String sys_info_choose_ip;
	private String sys_info_choose_dns;
	private String sys_info_ip_address;
	private String sys_info_ip_netmask;
	private String sys_info_ip_gateway;
	private String sys_info_dns_address1;
	private String sys_info_dns_address2;
	
	/**
	 * Mailbox polling settings. monmail_mailbox_password holds the plain form for the page, while
	 * the stored key holds whatever saveMailbox produced with encPwd.
	 */
	private String monmail_enable;
	private String monmail_mailbox_protocol;
	private String monmail_mailbox_host;
	private String monmail_mailbox_port;
	private String monmail_mailbox_user;
	private String monmail_mailbox_password;
	private String monmail_mailbox_name;
	
	/**
	 * WeChat forwarding settings. The token field holds the decrypted form; the match content and
	 * template are stored with their commas escaped by saveWechat.
	 */
	private String monwechat_enable;
	private String monwechat_match_phone;
	private String monwechat_match_content;
	private String monwechat_token;
	private String monwechat_time_start;
	private String monwechat_time_end;
	private String monwechat_towxid;
	private String monwechat_template;

	/**
	 * Rebuilds every field from the current configuration and forwards to serviceManager.jsp. The
	 * save methods call it last, so any value they stored is read back here, and its fallbacks
	 * decide what the page shows. Errors other than ConfigurationException, such as a
	 * NumberFormatException from a non-numeric stored integer or an IOException from running
	 * uname, leave this method before the forward happens.
	 */
	@SuppressWarnings("unchecked")
	public void Init(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.delete_after_processing = JDSMSServer.getInstance()
				.getProperties()
				.getString("settings.delete_after_processing", "");
		
		// 服务开关
		this.device_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_using", "no");
		this.phone_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.phone_using", "no");
		this.gateway_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.gateway_using", "no");

		this.lora_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.lora_using", "no");
		this.nbiot_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.nbiot_using", "no");
		this.bd_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.bd_using", "no");
		
		// The empty default means the page shows no order until one is saved, unless the all-"no"
		// fallback below sets one.
		this.using_sorted = JDSMSServer.getInstance().getProperties()
				.getString("settings.using_sorted", "");
		
		// getString returns its default only when the key is missing. An explicitly stored empty
		// value arrives as "" and needs the separate check below to become "1".
		this.sendfirst = JDSMSServer.getInstance().getProperties()
				.getString("settings.sendfirst", "1");
		if ("".equals(this.sendfirst)) {
			this.sendfirst = "1";
		}
		this.device_mode_sort = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_mode_sort", "");
		
		

		this.send_mode = JDSMSServer.getInstance().getProperties()
				.getString("settings.send_mode", "");
		
		this.reg_gsm = JDSMSServer.getInstance().getProperties().getString(
				"settings.register_GSM", "no");
		
		this.device_mode = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_mode", "");

		// Fallback when every channel flag is "no": the older device_mode decides what the page
		// shows. Mode "0" or "2" turns on device with order "1", and mode "1" or "3" turns on
		// gateway with order "2". This only changes the fields; nothing is saved here.
		if (("no".equals(this.device_using)) && ("no".equals(this.phone_using))
				&& ("no".equals(this.gateway_using))
				&& ("no".equals(this.lora_using))
				&& ("no".equals(this.nbiot_using)) && ("no".equals(this.bd_using))) {
			if (("0".equals(this.device_mode)) || ("2".equals(this.device_mode))) {
				this.device_using = "yes";
				this.using_sorted = "1";
			}
			if (("1".equals(this.device_mode)) || ("3".equals(this.device_mode))) {
				this.gateway_using = "yes";
				this.using_sorted = "2";
			}
		}

		// Same pattern as sendfirst: the default covers a missing key and the check below covers
		// an empty stored value, so the mode is always at least "0".
		this.exnotify_mode = JDSMSServer.getInstance().getProperties().getString("settings.exnotify_mode", "0");
		if ("".equals(this.exnotify_mode)) {
			this.exnotify_mode = "0";
		}
		// Parses first, then clamps. A stored 45 or 2 becomes 10, 3 and 30 are kept, and a
		// non-numeric value throws before the clamp is reached.
		this.ring_length = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.ring_length", "10"));
		if ((ring_length < 3) || (ring_length > 30)) {
			this.ring_length = 10;
		}
		this.exback_protocol_type = JDSMSServer.getInstance().getProperties().getString("settings.exback_protocol_type", "0");
		if ("".equals(this.exback_protocol_type)) {
			this.exback_protocol_type = "0";
		}
		
		// Each parse reads the stored text. A non-numeric value throws NumberFormatException,
		// which Init does not catch, so the settings page cannot be shown until that stored value
		// changes.
		this.inbound_interval = Integer.parseInt(JDSMSServer
				.getInstance().getProperties().getString("settings.inbound_interval", "0"));
		this.outbound_interval = Integer
				.parseInt(JDSMSServer.getInstance().getProperties()
						.getString("settings.outbound_interval", "0"));
		this.outbound_interval4Phone = Integer
				.parseInt(JDSMSServer.getInstance().getProperties()
						.getString("settings.outbound_interval4Phone", "0"));
		this.outbound_interval4Gateway = Integer
				.parseInt(JDSMSServer.getInstance().getProperties()
						.getString("settings.outbound_interval4Gateway", "0"));
		this.send_speed = Integer.parseInt(JDSMSServer.getInstance()
				.getProperties().getString("settings.send_speed", "0"));
		this.app_send_count = Integer.parseInt(JDSMSServer.getInstance()
				.getProperties().getString("settings.app_send_count", "20"));
		this.phone_overtime = Integer.parseInt(JDSMSServer.getInstance()
				.getProperties().getString("settings.phone_overtime", "0"));
		
		// The signature is echoed to the user console under the "wechat" channel, and saveSystem
		// prints the value it stores the same way, so the two lines can be compared.
		this.signature = JDSMSServer.getInstance().getProperties()
				.getString("settings.signature", "");
		JDSMSServer.getInstance().userConsolePrint("wechat",
				                                   "signature read:"+signature);
		this.device_signature = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_signature", "");
		this.system_suffix = JDSMSServer.getInstance().getProperties().getString("settings.system_suffix", "");
		
		// The level comes from the running logger, not from debug.conf, so the page shows what is
		// in effect even if the file was edited by hand.
		this.log_level = super.log.getLevel().toString();
		
		// Parsed with Integer.parseInt; saveHttpServer later compares its toString form with the
		// stored text to decide whether the HTTP interface must restart.
		this.port = Integer.parseInt(JDSMSServer.getInstance().getProperties()
				.getString("httpServer.port", "0"));
		
		this.use_ssl = JDSMSServer.getInstance().getProperties()
				.getString("httpServer.use_ssl", "no");
		
		this.password_send = JDSMSServer.getInstance().getProperties()
				.getString("httpServer.password.send", "");
		this.password_read = JDSMSServer.getInstance().getProperties()
				.getString("httpServer.password.read", "");

		this.get_from_title = JDSMSServer
				.getInstance().getProperties().getString("settings.get_from_title", "");
		this.get_from_content = JDSMSServer
				.getInstance().getProperties().getString("settings.get_from_content", "");
		
		this.get_from_conf = JDSMSServer
				.getInstance().getProperties().getString("settings.get_from_conf", "");
		
		// Default mail recipient source: when none of the three keys has ever been saved, the
		// title is chosen. Once saveSystem has stored "no" for all three, the values are no longer
		// empty and this default stops applying.
		if ("".equals(this.get_from_title) && "".equals(this.get_from_content) && "".equals(this.get_from_conf)) {
			this.get_from_title = "yes";
		}
		
		// 邮箱
		this.monmail_enable = JDSMSServer.getInstance().getProperties().getString("monmail.enable", "no");
		this.monmail_mailbox_protocol = JDSMSServer.getInstance().getProperties().getString("monmail.mailbox_protocol", "pop3");
		this.monmail_mailbox_host = JDSMSServer.getInstance().getProperties().getString("monmail.mailbox_host", "");
		this.monmail_mailbox_port = JDSMSServer.getInstance().getProperties().getString("monmail.mailbox_port", "");
		this.monmail_mailbox_user = JDSMSServer.getInstance().getProperties().getString("monmail.mailbox_user", "");
		
		// Stored values shorter than 32 characters are used as the plain password. Longer ones are
		// taken as the form written by saveMailbox and passed through decPwd.
		String szTmpPwd = JDSMSServer.getInstance().getProperties().getString("monmail.mailbox_password", "");
		if (szTmpPwd.length() < 32) {
			this.monmail_mailbox_password = szTmpPwd;
		}
		else {
			this.monmail_mailbox_password = cn.alvarex.crypto.PwdConf.decPwd(szTmpPwd);
		}
		
		this.monmail_mailbox_name = JDSMSServer.getInstance().getProperties().getString("monmail.mailbox_name", "INBOX");
		
		// 微信
		this.monwechat_enable = JDSMSServer.getInstance().getProperties().getString("monwechat.enable", "no");
		this.monwechat_match_phone = JDSMSServer.getInstance().getProperties().getString("monwechat.phone", "");
		this.monwechat_match_content = JDSMSServer.getInstance().getProperties().getString("monwechat.sms", "");
		// Same length test as the mailbox password, but a stored token shorter than 32 characters
		// is replaced by a fixed literal instead of being shown.
		String szTmpToken = JDSMSServer.getInstance().getProperties().getString("monwechat.token", "");
		if (szTmpToken.length() < 32) {
			this.monwechat_token = "o123456";
		}
		else {
			this.monwechat_token = cn.alvarex.crypto.PwdConf.decPwd(szTmpToken);
		}
		this.monwechat_time_start = JDSMSServer.getInstance().getProperties().getString("monwechat.timestart", "00:00");
		this.monwechat_time_end = JDSMSServer.getInstance().getProperties().getString("monwechat.timeend", "00:00");
		this.monwechat_towxid = JDSMSServer.getInstance().getProperties().getString("monwechat.towxid", "");
		this.monwechat_template = JDSMSServer.getInstance().getProperties().getString("monwechat.template", "");
		// An empty stored template is replaced by a built-in template that uses the $from, $stime
		// and $text placeholders.
		if (this.monwechat_template.isEmpty()) {
			this.monwechat_template = "from:$from,time:$stime,text:$text";
		}
		
		this.get_content_from_mail_title = JDSMSServer
				.getInstance().getProperties().getString("settings.get_content_from_mail_title", "");
		this.get_content_from_mail_content = JDSMSServer
				.getInstance().getProperties().getString("settings.get_content_from_mail_content", "");

		// Same rule as the recipient source: if neither mail content source was ever saved, the
		// mail title is chosen.
		if ("".equals(this.get_content_from_mail_title) && "".equals(this.get_content_from_mail_content)) {
			this.get_content_from_mail_title = "yes";
		}
		
		this.recipients = JDSMSServer
				.getInstance().getProperties().getString("settings.recipients", "");
		
		this.phone_msg_max_count = JDSMSServer.getInstance()
				.getProperties().getString("settings.phone_msg_max_count", "0");
		
		this.settlement_interval_day_begin = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_day_begin", "");
		this.settlement_interval_hour_begin = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_hour_begin", "");
		this.settlement_interval_min_begin = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_min_begin", "");
		this.settlement_interval_second_begin = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_second_begin", "");
		
		this.settlement_interval_day_end = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_day_end", "");
		this.settlement_interval_hour_end = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_hour_end", "");
		this.settlement_interval_min_end = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_min_end", "");
		this.settlement_interval_second_end = JDSMSServer.getInstance()
				.getProperties().getString("settings.settlement_interval_second_end", "");
		
		
		
		this.push_messages_interval = JDSMSServer.getInstance()
				.getProperties().getString("settings.push_messages_interval", "3600");
		
		
		this.push_fail_interval = JDSMSServer.getInstance()
				.getProperties().getString("settings.push_fail_interval", "14");
		
		
		
		// The three URL texts are looked up in the bundle picked by ResourceManager's m_sDefault
		// key, so they follow the default language, not the configuration.
		this.sendURL = ResourceManager
				.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.system_send_url_info");
		
		this.readURL = ResourceManager
				.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.system_get_url_info");
		
		this.queryURL = ResourceManager
				.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.system_query_url_info");
		
		// These defaults are the same as those in isMqttSettingChanged, so a key that was never
		// saved compares as unchanged when the page is saved again.
		this.mqttServer = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_server", "broker.example");
		this.mqttPort = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_port", "1883");
		this.mqttUser = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_user", "0000");
		this.mqttPassword = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_password", "0000");
		this.mqttQOS = JDSMSServer.getInstance().getProperties()
				.getInt("settings.mqtt_qos", 1);
		
		// NB-IoT intervals share the mqtt* fields. Their defaults are 2 for the slip interval and
		// 12 for each of the other two.
		this.mqttOSI = JDSMSServer.getInstance().getProperties()
				.getInt("settings.nbiot_outbound_slip_interval", 2);
		this.mqttOI = JDSMSServer.getInstance().getProperties()
				.getInt("settings.nbiot_outbound_interval", 12);
		this.mqttII = JDSMSServer.getInstance().getProperties()
				.getInt("settings.nbiot_inbound_interval", 12);

		this.loraSecretKey = JDSMSServer.getInstance().getProperties()
				.getString("settings.secretkey", "");
		this.loraOI = JDSMSServer.getInstance().getProperties()
				.getInt("settings.lora_outbound_interval", 12);
		this.loraII = JDSMSServer.getInstance().getProperties()
				.getInt("settings.lora_inbound_interval", 12);
		this.loraOSI = JDSMSServer.getInstance().getProperties()
				.getInt("settings.lora_outbound_slip_interval", 3);
		
		// Defaults here are 0 resends, 12 for the in and out intervals and 65 for the slip
		// interval.
		this.bdSTS = JDSMSServer.getInstance().getProperties()
				.getInt("settings.resend_times", 0);
		this.bdOI = JDSMSServer.getInstance().getProperties()
				.getInt("settings.bd_outbound_interval", 12);
		this.bdOSI = JDSMSServer.getInstance().getProperties()
				.getInt("settings.bd_outbound_slip_interval", 65);
		this.bdII = JDSMSServer.getInstance().getProperties()
				.getInt("settings.bd_inbound_interval", 12);
		
		// Runs the system-info script first, so the sys_info_* fields are set even on Windows,
		// where loadSysInfo only resets them.
		loadSysInfo();
		//得到网络配置
		if (!JDSMSServer.getInstance().isWindows()) {
			try {
				// The kernel description from uname -a picks which file layout to read. All output
				// lines are joined without separators into one string that is searched below.
				Process process = Runtime.getRuntime().exec("uname -a");
				InputStreamReader reader = new InputStreamReader(
						process.getInputStream());
				LineNumberReader line = new LineNumberReader(reader);
				String strTmp = "";
				String str = "";
				while ((strTmp = line.readLine()) != null) {
					log.info(strTmp);
					str += strTmp;
				}
				log.info("done !!!");
				//树莓派
				if (str.indexOf("raspberrypi") != -1) {
					PropertiesConfiguration props = new PropertiesConfiguration(
							"/etc/network/interfaces");
					this.ipAddr = props.getString("address");
					this.subnet_mask = props.getString("netmask");
					this.default_gateway = props.getString("gateway");
					// Starts as dhcp and becomes static only if a trimmed line begins with "iface
					// eth0 inet static", so interfaces other than eth0 never affect the result.
					this.autoIp = "dhcp";
					reader = new FileReader("/etc/network/interfaces");
					BufferedReader br = new BufferedReader(reader);
					str = null;
					while ((str = br.readLine()) != null) {
						if (str.trim().indexOf("iface eth0 inet static") == 0) {
							this.autoIp = "static";
							break;
						}
					}
					br.close();
					reader.close();
					// Missing keys come back as null and are turned into empty strings so the page
					// and the later line-break check see "" rather than null.
					if (this.ipAddr == null) {
						this.ipAddr = "";
					}
					if (this.subnet_mask == null) {
						this.subnet_mask = "";
					}
					if (this.default_gateway == null) {
						this.default_gateway = "";
					}
					
					// Reads nameserver entries from resolv.conf. The static setDelimiter(' ')
					// changes the default list delimiter of commons-configuration for the whole
					// process.
					props = new PropertiesConfiguration("/etc/resolv.conf");
					PropertiesConfiguration.setDelimiter(' ');
					List dnsLst = props.getList("nameserver");
					if (dnsLst.size() > 0) {
						// With three or more nameservers the last two are shown. For [a, b, c],
						// preferred is b and alternate is c; with [a] alternate becomes "".
						if (dnsLst.size() > 2) {
							this.preferred_dns = dnsLst.get(dnsLst.size()-2).toString();
							this.alternate_dns = dnsLst.get(dnsLst.size()-1).toString();
						}
						else  {
						  this.preferred_dns = dnsLst.get(0).toString();
						  if (dnsLst.size() > 1)
						    this.alternate_dns = dnsLst.get(1).toString();
						  else
							this.alternate_dns = "";
						}
					}
					else {
						this.preferred_dns = "";
						this.alternate_dns = "";
					}
				}
				//电脑
				else {
					// Non-Raspberry layout: the Red Hat style ifcfg-eth0 file, whose keys IPADDR,
					// NETMASK, GATEWAY and BOOTPROTO map directly to the fields.
					PropertiesConfiguration props = new PropertiesConfiguration(
							"/etc/sysconfig/network-scripts/ifcfg-eth0");
					this.ipAddr = props.getString("IPADDR");
					this.subnet_mask = props.getString("NETMASK");
					this.default_gateway = props.getString("GATEWAY");
					// BOOTPROTO is copied as is and may stay null; unlike the three address fields
					// it gets no empty-string fallback.
					this.autoIp = props.getString("BOOTPROTO");
					if (this.ipAddr == null) {
						this.ipAddr = "";
					}
					if (this.subnet_mask == null) {
						this.subnet_mask = "";
					}
					if (this.default_gateway == null) {
						this.default_gateway = "";
					}
					
					props = new PropertiesConfiguration("/etc/resolv.conf");
					PropertiesConfiguration.setDelimiter(' ');
					// Here the first two nameserver entries are shown, whereas the Raspberry
					// branch takes the last two once there are more than two.
					List dnsLst = props.getList("nameserver");
					if (dnsLst.size() > 0) {
					  this.preferred_dns = dnsLst.get(0).toString();
					  if (dnsLst.size() > 1)
					    this.alternate_dns = dnsLst.get(1).toString();
					  else
						this.alternate_dns = "";
					}
					else {
						this.preferred_dns = "";
						this.alternate_dns = "";
					}
				}
			} catch (ConfigurationException e) {
				e.printStackTrace();
				this.ipAddr = "";
				this.subnet_mask = "";
				this.default_gateway = "";
				this.preferred_dns = "";
				this.alternate_dns = "";
			}
		}
		
		// Forwarding is the last step, so every field above is set before the page reads them.
		findForward("serviceManager.jsp", true, req, resp);
	}
	
	/**
	 * Persists the main service settings from a mix of request parameters and current field
	 * values. It marks the outbound queue with a channel marker through DbHelper and saves the
	 * configuration. If channel selections changed, it asks DbHelper to update messages, then
	 * rewrites the root logger line in conf/debug.conf and applies the level at once. Any
	 * exception anywhere leads to the failure message and a fresh Init.
	 */
	public void saveSystem(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		try {			
            // 判断用户是否更改了 设备、手机，网关的设置
			boolean update = false;
			// Raw parameter values kept for the change test after saving. They are compared
			// against stored "yes"/"no" texts, not against the previous stored state.
			String device_using = req.getParameter("device_using");
			String phone_using = req.getParameter("phone_using");
			String gateway_using = req.getParameter("gateway_using");
			String using_sorted = req.getParameter("using_sorted");
			
			JDSMSServer.getInstance().setChangeFlag(true);
			// This local stream is named log and hides the inherited logger inside the try block,
			// which is why the level change below goes through super.log. It is opened before any
			// setting is changed and read only after the save.
			FileInputStream log = FileUtils.openInputStream(FileUtils.getFile(new String[] {
					System.getProperty("user.dir"), "conf", "debug.conf" }));
			
			// Checkbox convention: presence of the parameter means "yes" and absence means "no",
			// whatever value the form sends.
			if (req.getParameter("delete_after_processing") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.delete_after_processing", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.delete_after_processing", "no");
			}
			
			if (req.getParameter("get_from_title") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_from_title", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_from_title", "no");
			}
			
			if (req.getParameter("get_from_content") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_from_content", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_from_content", "no");
			}
			
			if (req.getParameter("get_from_conf") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_from_conf", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_from_conf", "no");
			}
			
			// 邮箱功能
			if (req.getParameter("get_content_from_mail_title") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_content_from_mail_title", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_content_from_mail_title", "no");
			}
			
			if (req.getParameter("get_content_from_mail_content") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_content_from_mail_content", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.get_content_from_mail_content", "no");
			}
			// Stores the raw text of the recipients parameter; a missing parameter stores "".
			if (req.getParameter("recipients") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.recipients", req.getParameter("recipients"));
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.recipients", "");
			}

			// These keys are written from the instance fields, not from the request, so the
			// request can't change them here.
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.send_mode", this.send_mode);
			JDSMSServer.getInstance().getProperties()
			.setProperty("settings.register_GSM", this.reg_gsm);
			
			
			//语音通知
			JDSMSServer.getInstance().getProperties()
			.setProperty("settings.exnotify_mode", this.exnotify_mode);
			JDSMSServer.getInstance().getProperties()
			.setProperty("settings.ring_length", this.ring_length.toString());
			JDSMSServer.getInstance().getProperties()
			.setProperty("settings.exback_protocol_type", this.exback_protocol_type);
						
			//服务开关
			if (req.getParameter("device_using") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.device_using", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.device_using", "no");
			}
			
			if (req.getParameter("phone_using") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.phone_using", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.phone_using", "no");
			}
			
			if (req.getParameter("gateway_using") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.gateway_using", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.gateway_using", "no");
			}
			
			
			if (req.getParameter("lora_using") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.lora_using", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.lora_using", "no");
			}
			
			
			if (req.getParameter("nbiot_using") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.nbiot_using", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.nbiot_using", "no");
			}
			
			if (req.getParameter("bd_using") != null) {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.bd_using", "yes");
			} else {
				JDSMSServer.getInstance().getProperties()
						.setProperty("settings.bd_using", "no");
			}
			
			// Stored exactly as submitted and parsed as an integer only further down, so a
			// non-numeric value is set here but the explicit save is never reached.
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.using_sorted", using_sorted);
			
			//设备数据类型
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.device_mode", this.device_mode);
			
			//微信主动回复
			this.signature = req.getParameter("signature");
			JDSMSServer.getInstance().userConsolePrint("wechat",
					"signature to save:"+signature);
			this.device_signature = req.getParameter("device_signature");
			if (this.signature == null) {
				this.signature = "";
			}
			if (this.device_signature == null) {
				this.device_signature = "";
			}
			
			//收件人
			this.recipients = req.getParameter("recipients");
			if (this.recipients == null) {
				this.recipients = "";
			}
			
			
			
			// system_suffix is written from the field, which Init loaded from the same key, so
			// this rewrites the stored value unless the field was changed in between.
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.system_suffix", this.system_suffix);
			
			//微信服务
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.signature", this.signature);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.device_signature", this.device_signature);
			
			//手机,网关优先级
			JDSMSServer.getInstance().getProperties()
			        .setProperty("settings.sendfirst", this.sendfirst);
			
			//设备参数设置
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.inbound_interval",
							this.inbound_interval.toString());
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.outbound_interval",
							this.outbound_interval.toString());
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.outbound_interval4Phone",
							this.outbound_interval4Phone.toString());
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.outbound_interval4Gateway",
							this.outbound_interval4Gateway.toString());
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.send_speed",
							this.send_speed.toString());
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.app_send_count",
							this.app_send_count.toString());
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.phone_overtime",
							this.phone_overtime.toString());

			
			// The string fields are copied back through toString, which returns the same text; a
			// null field throws here and the whole save fails.
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.phone_msg_max_count",
							this.phone_msg_max_count.toString());
			
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_day_begin",
							this.settlement_interval_day_begin.toString());
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_hour_begin",
							this.settlement_interval_hour_begin.toString());
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_min_begin",
							this.settlement_interval_min_begin.toString());
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_second_begin",
							this.settlement_interval_second_begin.toString());

			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_day_end",
							this.settlement_interval_day_end.toString());
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_hour_end",
							this.settlement_interval_hour_end.toString());
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_min_end",
							this.settlement_interval_min_end.toString());
			JDSMSServer.getInstance()
					.getProperties()
					.setProperty("settings.settlement_interval_second_end",
							this.settlement_interval_second_end.toString());
			
			
			
			
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.push_messages_interval",
							this.push_messages_interval.toString());
			
			JDSMSServer.getInstance().getProperties()
			.setProperty("settings.push_fail_interval",
					this.push_fail_interval.toString());
			
		
			
			
			//发送短信，判断信息的优先级
			
			DbHelper helper = null;
				helper = DbHelper.getDbHelper(JDSMSServer.getInstance()
						.getProperties(), "db1");
			
			// A missing or non-numeric order throws NumberFormatException, which reaches the
			// catch. Values outside 0 to 5 match no case, so no marker is written for the three
			// main channels.
			int isorted = Integer.parseInt(using_sorted);
			// Each case tries the three main channels in a fixed order and passes the first
			// enabled one's marker to modifySendTable: * for device, # for gateway, $ for phone.
			// The orders are 0 device-gateway-phone, 1 device-phone-gateway, 2
			// gateway-device-phone, 3 gateway-phone-device, 4 phone-device-gateway, 5
			// phone-gateway-device. For example, order 3 with only phone and device checked gives
			// $.
			switch(isorted) {
			case 0:
				if (req.getParameter("device_using") != null) {
					helper.modifySendTable("*");//保存成功后例行检查修改为保存后例行条件的第一个值
				} else if (req.getParameter("gateway_using") != null) {
					helper.modifySendTable("#");
				} else if (req.getParameter("phone_using") != null) {
					helper.modifySendTable("$");
				}
				break;
			case 1:
				if (req.getParameter("device_using") != null) {
					helper.modifySendTable("*");
				} else if (req.getParameter("phone_using") != null) {
					helper.modifySendTable("$");
				} else if (req.getParameter("gateway_using") != null) {
					helper.modifySendTable("#");
				} 
				break;
			case 2:
				if (req.getParameter("gateway_using") != null) {
					helper.modifySendTable("#");
				}else if (req.getParameter("device_using") != null) {
					helper.modifySendTable("*");
				}  else if (req.getParameter("phone_using") != null) {
					helper.modifySendTable("$");
				} 
				break;
			case 3:
				if (req.getParameter("gateway_using") != null) {
					helper.modifySendTable("#");
				} else if (req.getParameter("phone_using") != null) {
					helper.modifySendTable("$");
				} else if (req.getParameter("device_using") != null) {
					helper.modifySendTable("*");
				}
				break;
			case 4:
				if (req.getParameter("phone_using") != null) {
					helper.modifySendTable("$");
				} else if (req.getParameter("device_using") != null) {
					helper.modifySendTable("*");
				} else if (req.getParameter("gateway_using") != null) {
					helper.modifySendTable("#");
				}
				break;
			case 5:
				if (req.getParameter("phone_using") != null) {
					helper.modifySendTable("$");
				} else if (req.getParameter("gateway_using") != null) {
					helper.modifySendTable("#");
				} else if (req.getParameter("device_using") != null) {
					helper.modifySendTable("*");
				}
				break;
			}
			// Only when none of the three main channels is checked, the others are tried in the
			// fixed order bd (-), nbiot (~), lora (@). With nothing checked at all,
			// modifySendTable is never called.
			if (req.getParameter("device_using") == null
					&& req.getParameter("phone_using") == null
					&& req.getParameter("gateway_using") == null) {
				if (req.getParameter("bd_using") != null) {
					helper.modifySendTable("-");
				} else if (req.getParameter("nbiot_using") != null) {
					helper.modifySendTable("~");
				} else if (req.getParameter("lora_using") != null) {
					helper.modifySendTable("@");
				}
			}
			// The single explicit save for everything set above. An exception before this line
			// means none of this call's changes were saved by it.
			JDSMSServer.getInstance().getProperties().save();
			// Compares stored flags with the raw parameters. An unchecked box sends no parameter,
			// and equals(null) is false, so any unchecked main channel counts as a change. A
			// checked box counts as unchanged only if its submitted value is exactly "yes".
			if(!JDSMSServer.getInstance().getProperties().getString("settings.device_using", "").equals(device_using)
					||!JDSMSServer.getInstance().getProperties().getString("settings.phone_using", "").equals(phone_using)
					||!JDSMSServer.getInstance().getProperties().getString("settings.gateway_using", "").equals(gateway_using)
					||!JDSMSServer.getInstance().getProperties().getString("settings.using_sorted", "").equals(using_sorted)){
				update = true;
			}
			if(update){
				DbHelper database = DbHelper.getDbHelper(JDSMSServer
						.getInstance().getProperties(), "db1");
				database.updateMessages();
			}
			
			// Rewrites conf/debug.conf through java.util.Properties with the root logger set to
			// "<level>, A1, A2". The logger level is then changed at once, with no restart.
			// Level.toLevel turns an unrecognized name into DEBUG.
			Properties lp = new Properties();
			lp.load(log);
			log.close();
			lp.setProperty("log4j.rootLogger", log_level + ", A1, A2");

			FileOutputStream lo = FileUtils.openOutputStream(FileUtils.getFile(new String[] {
					System.getProperty("user.dir"), "conf", "debug.conf" }));
			lp.store(lo, "");
			lo.flush();
			lo.close();
			
			//修改立即生效
			super.log.setLevel(Level.toLevel(log_level));	
		} catch (Exception e) {
			// Failure path: logs through the inherited logger, sets the localized failure text and
			// rebuilds the page with Init. Settings already stored before the failure stay as they
			// are.
			this.log.error("系统设置失败", e);
			req.setAttribute(
					"message",
					ResourceManager
							.getInstance()
							.getBykey(ResourceManager.getInstance().m_sDefault)
							.getString("settings.system_failure"));
			Init(req, resp);
			return;
		}
		
		// Success path: sets the localized success text, then Init reloads every field from the
		// saved configuration.
		req.setAttribute(
				"message",
				ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.system_success"));
		Init(req, resp);
	}
	
	/**
	 * 描述：保存所有配置的项目，用于各模块保存自定义配置
	 * */
	public void saveConfigItem(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		// Generic save used by other pages. It reads pairs key-1/value-1 through key-N/value-N,
		// where N comes from "count", sets each non-empty key, saves once, and forwards to the
		// page named by "jump". A missing or non-numeric count throws, and the message becomes
		// that exception's text.
		boolean  bOk = true;
		String   szMsg = "";
		String   szPage = "";
		try {
			// Integer.valueOf fails on a missing count, which then counts as an error. A count of
			// 0 or less skips both the loop and the save, yet still reports "OK".
			int nCount = Integer.valueOf( req.getParameter("count") );
			szPage = req.getParameter("jump");
			if (nCount > 0) {
				for(int i=1; i<=nCount; i++) {
					String szKey   = req.getParameter("key-" + i);
					String szValue = req.getParameter("value-" + i);
					// Pairs with a missing or empty key are skipped without ending the loop. The
					// value is passed as it is, even when its parameter is missing.
					if (szKey != null && !szKey.isEmpty()) {
						JDSMSServer.getInstance().getProperties()
						   .setProperty(szKey, szValue);
					}
				}
				// Saved once after all pairs are set; an exception in the loop skips the save,
				// though keys set before it keep their new values.
				JDSMSServer.getInstance().getProperties().save();
			}
		} catch (Exception e) {
			bOk = false;
			szMsg = "" + e;
		}
		// Without a "jump" parameter nothing is forwarded and nothing is written to the response,
		// so the message attribute is set but never shown.
		if (!bOk) {
			req.setAttribute("message", szMsg);
		} else {
			req.setAttribute("message", "OK");
		}
		if (szPage != null && !szPage.isEmpty())
			findForward(szPage, true, req, resp);
	}
	
	
	
	/**
	 * Saves the HTTP interface port, SSL flag and passwords. Port and passwords come from the
	 * instance fields and the SSL flag from the request. When the port or SSL flag differs from
	 * what was stored, every interface whose id is "httpServer" is stopped and started again after
	 * the save.
	 */
	public void saveHttpServer(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// Computed before the new values are set, because afterwards the stored and new values
			// would always match.
			boolean needRestart = !JDSMSServer.getInstance().getProperties()
					.getString("httpServer.port", "0").equals(this.port.toString());
			// A missing use_ssl parameter means unchecked and is stored as "no", the same as
			// Init's default.
			String szTmp = req.getParameter("use_ssl");
			if (szTmp == null) {
				szTmp = "no"; // 判断是否改变SSL设置
			}
			if (!needRestart) {
				needRestart = !JDSMSServer.getInstance().getProperties()
						.getString("httpServer.use_ssl", "no").equals(szTmp);
			}
			
			JDSMSServer.getInstance().getProperties()
					.setProperty("httpServer.port", this.port.toString());
			JDSMSServer.getInstance().getProperties()
					.setProperty("httpServer.use_ssl", szTmp);
			JDSMSServer.getInstance().getProperties()
					.setProperty("httpServer.password.read", this.password_read);
			JDSMSServer.getInstance().getProperties()
					.setProperty("httpServer.password.send", this.password_send);

			// Saved before any restart, so an interface started afterwards finds the new values
			// stored.
			JDSMSServer.getInstance().getProperties().save();

			this.use_ssl = szTmp;

			// Stops then starts each matching interface in list order. An exception from either
			// call reaches the catch after the settings have already been saved.
			if (needRestart) {
				for (int i = 0; i < JDSMSServer.getInstance().getInfList()
						.size(); ++i) {
					Interface inf = (Interface) JDSMSServer.getInstance()
							.getInfList().get(i);
					if (inf.getId().equals("httpServer")) {
						inf.stop();
						inf.start();
					}
				}
			}
		} catch (Exception e) {
			req.setAttribute(
					"message",
					ResourceManager
							.getInstance()
							.getBykey(ResourceManager.getInstance().m_sDefault)
							.getString("settings.system_httpserver_failure"));

			this.log.error("设置HttpServer接口失败！", e);
			Init(req, resp);
			return;
		}

		req.setAttribute(
				"message",
				ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.system_httpserver_success"));
		Init(req, resp);
	}

	/**
	 * Saves NB-IoT/MQTT settings from the instance fields. While any NB-IoT device is in use, a
	 * change to the MQTT connection values is refused with a tip message and nothing is stored.
	 * Interval-only changes still go through in that case.
	 */
	public void saveNbIoTSettings(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		
		// Both conditions must hold to refuse; with no device in use every change is saved.
		if (!NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTs().isEmpty()
				&& isMqttSettingChanged()) {
			req.setAttribute(
					"message",
					ResourceManager
							.getInstance()
							.getBykey(ResourceManager.getInstance().m_sDefault)
							.getString("settings.system_mqttserver_tip"));

			Init(req, resp);
			return;
		}

		// getProperties().setProperty receives the int fields directly, so they are stored without
		// string conversion here.
		try {
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.mqtt_server", this.mqttServer);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.mqtt_port", this.mqttPort);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.mqtt_user", this.mqttUser);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.mqtt_password", this.mqttPassword);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.mqtt_qos", this.mqttQOS);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.nbiot_outbound_slip_interval", this.mqttOSI);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.nbiot_outbound_interval", this.mqttOI);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.nbiot_inbound_interval", this.mqttII);
			JDSMSServer.getInstance().getProperties().save();
		} catch (Exception e) {
			req.setAttribute(
					"message",
					ResourceManager
							.getInstance()
							.getBykey(ResourceManager.getInstance().m_sDefault)
							.getString("settings.system_mqttserver_failure"));

			this.log.error("NbIoT参数设置失败！", e);
			Init(req, resp);
			return;
		}

		req.setAttribute(
				"message",
				ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.system_mqttserver_success"));
		Init(req, resp);
	}

	/**
	 * True when any of the five connection values (server, port, user, password, QOS) differs from
	 * the stored one, checked in that order. The defaults used for missing keys match Init's, so
	 * an unset key and an untouched field compare equal. A null string field always counts as
	 * changed, because equals(null) is false.
	 */
	private boolean isMqttSettingChanged() {
		String mqttServerNow = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_server", "broker.example");
		String mqttPortNow = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_port", "1883");
		String mqttUserNow = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_user", "0000");
		String mqttPasswordNow = JDSMSServer.getInstance().getProperties()
				.getString("settings.mqtt_password", "0000");
		int mqttQOSNow = JDSMSServer.getInstance().getProperties()
				.getInt("settings.mqtt_qos", 1);

		if (!mqttServerNow.equals(this.mqttServer)) {
			return true;
		}
		if (!mqttPortNow.equals(this.mqttPort)) {
			return true;
		}
		if (!mqttUserNow.equals(this.mqttUser)) {
			return true;
		}
		if (!mqttPasswordNow.equals(this.mqttPassword)) {
			return true;
		}
		if (mqttQOSNow != this.mqttQOS) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the four LoRa fields, saves and reloads the page. Any exception shows the LoRa
	 * failure text and still calls Init.
	 */
	public void saveLoRaSettings(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		try {
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.secretkey", this.loraSecretKey);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.lora_outbound_interval", this.loraOI);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.lora_inbound_interval", this.loraII);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.lora_outbound_slip_interval", this.loraOSI);
			JDSMSServer.getInstance().getProperties().save();
		} catch (Exception e) {
			req.setAttribute(
					"message",
					ResourceManager
							.getInstance()
							.getBykey(ResourceManager.getInstance().m_sDefault)
							.getString("settings.system_lora_failure"));
             
			this.log.error("lora系统设备失败！", e);
			Init(req, resp);
			return;
		}

		req.setAttribute(
				"message",
				ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.system_lora_success"));
		Init(req, resp);
	}
	
	/**
	 * Writes the four BD fields, including the resend count under settings.resend_times, saves and
	 * reloads the page. A failure sets the BD failure text.
	 */
	public void saveBDSettings(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		try {
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.resend_times", this.bdSTS);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.bd_outbound_interval", this.bdOI);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.bd_outbound_slip_interval", this.bdOSI);
			JDSMSServer.getInstance().getProperties()
					.setProperty("settings.bd_inbound_interval", this.bdII);
			JDSMSServer.getInstance().getProperties().save();
		} catch (Exception e) {
			req.setAttribute(
					"message",
					ResourceManager
							.getInstance()
							.getBykey(ResourceManager.getInstance().m_sDefault)
							.getString("settings.system_bd_failure"));
             
			this.log.error("lora系统设备失败！", e);
			Init(req, resp);
			return;
		}

		req.setAttribute(
				"message",
				ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.system_bd_success"));
		Init(req, resp);
	}

	/**
	 * Runs bin/restart.cmd under user.dir and blocks until it exits. It then writes the plain text
	 * "OK", or "ERROR" if the run or the wait threw, straight to the response with no forward.
	 */
	public void callRestart(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		boolean bOk = true;
		String szMsg = "OK";
		try {
			// The exit code is not checked; only an exception while starting or waiting turns the
			// reply into "ERROR".
			Process proc = Runtime.getRuntime().exec(
					System.getProperty("user.dir") + File.separator + "bin"
							+ File.separator + "restart.cmd");
			proc.waitFor();
		} catch (Exception e) {
			bOk = false;
			szMsg = "ERROR";
		}
		OutputStream outputStream = resp.getOutputStream();
		resp.setHeader("content-type", "text/html; charset=UTF-8");		
		outputStream.write(szMsg.getBytes("UTF-8"));

	}

	/**
	 * Writes the network settings to host files and runs a restart script. The uname output
	 * decides the layout: the interfaces file plus reAppSerivce.sh, or ifcfg-eth0 plus resolv.conf
	 * plus reAppSerivceRed.sh. The fields ipAddr, subnet_mask, default_gateway, preferred_dns,
	 * alternate_dns, chooseip and chooseDNS supply all values. Any exception, including a null
	 * chooseip or chooseDNS, shows the failure text with the exception appended.
	 */
	public void saveIpSetting(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// Same detection as Init, but here the process is waited for before the text is
			// searched.
			Process processGetSystem = Runtime.getRuntime().exec("uname -a");
			InputStreamReader reader = new InputStreamReader(
					processGetSystem.getInputStream());
			LineNumberReader line = new LineNumberReader(reader);
			String strTmp = "";
			String str = "";
			while ((strTmp = line.readLine()) != null) {
				log.info(strTmp);
				str += strTmp;
			}
			log.info("done !!!");
			processGetSystem.waitFor();
			// The values go unescaped into /etc/network/interfaces or /etc/resolv.conf.
			if (hasLineBreak(this.ipAddr) || hasLineBreak(this.subnet_mask)
					|| hasLineBreak(this.default_gateway)
					|| hasLineBreak(this.preferred_dns)
					|| hasLineBreak(this.alternate_dns)) {
				throw new IOException("invalid network setting value");
			}
			
		//树莓派
			if (str.indexOf("raspberrypi") != -1 || str.indexOf("MN1604") != -1) {
				// Matches "raspberrypi" or "MN1604" in the joined uname text. The interfaces file
				// is then replaced completely, so any other stanza in it is lost.
				FileWriter writer = new FileWriter("/etc/network/interfaces");
				BufferedWriter bw = new BufferedWriter(writer);
				StringBuffer sb = new StringBuffer("");
				if (this.chooseip.equals("0")) {
					sb
							.append("auto lo\niface lo inet loopback\niface eth0 inet dhcp\n");
				} else if ((this.default_gateway != null)
						&& (!this.default_gateway.isEmpty())) {
					sb
							.append("auto lo\niface lo inet loopback\nauto eth0\niface eth0 inet static\naddress "
									+ this.ipAddr
									+ "\nnetmask "
									+ this.subnet_mask
									+ "\ngateway "
									+ this.default_gateway + "\n");
				} else {
					sb
							.append("auto lo\niface lo inet loopback\nauto eth0\niface eth0 inet static\naddress "
									+ this.ipAddr
									+ "\nnetmask "
									+ this.subnet_mask + "\n");
				}
				String strDns = "";
				// chooseDNS "2" writes no DNS lines. Otherwise each non-blank server adds its own
				// dns-nameservers line, preferred first.
				if (chooseDNS.equals("2")) {
					strDns = "";
				} else {
					strDns = "";
					if (this.preferred_dns != null && !this.preferred_dns.trim().equals("")) {
						strDns += "dns-nameservers " + this.preferred_dns + "\n";
					}
					if (this.alternate_dns != null && !this.alternate_dns.trim().equals("")) {
						strDns += "dns-nameservers " + this.alternate_dns + "\n";
					}
					log.info("DNS---" + strDns);
				}
				// The address stanza and DNS lines go out in a single write, then the writer is
				// closed before the restart script runs.
				bw.write(sb.toString() + strDns);
				bw.close();
				writer.close();

				// The script's output is read to its end and logged line by line, then its exit is
				// awaited.
				Process process = Runtime.getRuntime().exec(
						System.getProperty("user.dir") + File.separator + "reAppSerivce.sh");
				reader = new InputStreamReader(process.getInputStream());
				line = new LineNumberReader(reader);
				str = null;
				while ((str = line.readLine()) != null) {
					log.info(str);
				}
				log.info("done !!!");
				process.waitFor();
				log.info("done !!!");
			}
			//电脑
			else {
					// Edits ifcfg-eth0 in place through PropertiesConfiguration, so keys not
					// touched here are kept.
					PropertiesConfiguration props = new PropertiesConfiguration(
							"/etc/sysconfig/network-scripts/ifcfg-eth0");
					props.setEncoding("UTF-8");
					
					// DHCP sets only BOOTPROTO, so IPADDR and the other static keys stay in the
					// file.
					if (this.chooseip.equals("0")) {
						props.setProperty("BOOTPROTO", "dhcp");
						
					} else {
						log.info("device=" + props.getProperty("DEVICE")
								+ " HWADDR=" + props.getProperty("HWADDR")
								+ " NM_CONTROLLED=" + props.getProperty("NM_CONTROLLED")
								+ " ONBOOT=" + props.getProperty("ONBOOT"));
						// Quotes are stripped from the kept keys before they are written back. A
						// missing DEVICE key makes the cast value null, so replaceAll throws and
						// the catch reports failure.
						String device = ((String) props.getProperty("DEVICE")).replaceAll("\"", "");
						String hwaddr = ((String) props.getProperty("HWADDR")) == null ? null : ((String) props.getProperty("HWADDR")).replaceAll("\"", "");
						// NM_CONTROLLED and ONBOOT default to "yes" when absent; HWADDR is written
						// only if it was present.
						String nm_control = ((String) props.getProperty("NM_CONTROLLED")) == null ? "yes" : ((String)props.getProperty("NM_CONTROLLED")).replaceAll("\"", "");
						String onboot = ((String) props.getProperty("ONBOOT")) == null ? "yes" : ((String)props.getProperty("ONBOOT")).replaceAll("\"", "");
						
						props.setProperty("DEVICE", device);
						if (hwaddr != null) {
							props.setProperty("HWADDR", hwaddr);
						}
						props.setProperty("NM_CONTROLLED", nm_control);
						props.setProperty("ONBOOT", onboot);
						props.setProperty("IPADDR", this.ipAddr);
						props.setProperty("NETMASK", this.subnet_mask);
						props.setProperty("GATEWAY", this.default_gateway);
						props.setProperty("BOOTPROTO", "static");
						
						
						log.info("network restart done !!!");
					}
					props.save();
					
					// chooseDNS "2" truncates resolv.conf to empty. Otherwise it writes up to two
					// nameserver lines, and the second one has no trailing newline.
					if (chooseDNS.equals("2")) {
						String strDns = "";
						FileOutputStream fos = new FileOutputStream(
								FileUtils.getFile(new String[] { "/etc/resolv.conf" }), false);
						BufferedWriter bw = new BufferedWriter(
								new OutputStreamWriter(fos));
						bw.write(strDns);
						bw.flush();
						bw.close();
						fos.close();
					} else {
						String strDns = "";
						if (this.preferred_dns != null && !this.preferred_dns.trim().equals("")) {
							strDns += "nameserver " + this.preferred_dns + "\n";
						}
						if (this.alternate_dns != null && !this.alternate_dns.trim().equals("")) {
							strDns += "nameserver " + this.alternate_dns;
						}
						FileOutputStream fos = new FileOutputStream(
								FileUtils.getFile(new String[] { "/etc/resolv.conf" }), false);
						BufferedWriter bw = new BufferedWriter(
								new OutputStreamWriter(fos));
						bw.write(strDns);
						bw.flush();
						bw.close();
						fos.close();
					}
					
					// Unlike the Raspberry branch there is no waitFor here; reading the output
					// until end of stream is what holds this request until the script closes it.
					Process process = Runtime.getRuntime().exec(
							System.getProperty("user.dir") + File.separator + "reAppSerivceRed.sh");
					reader = new InputStreamReader(process.getInputStream());
					line = new LineNumberReader(reader);
					str = null;
					while ((str = line.readLine()) != null) {
						log.info(str);
					}
					log.info("network restart done !!!");
					log.info("restart-jdsms done !!!");
				}
			
		} catch (Exception e) {
			// The failure text has the exception's string form appended, so the page shows its
			// class and message.
			req.setAttribute(
					"message",
					ResourceManager
					.getInstance().getBykey(
							ResourceManager.getInstance().m_sDefault)
					.getString("settings.system_ip_failuer")
					+ e);
			this.log.error("设置一体机IP地址失败！", e);
			Init(req, resp);
			return;
		}

		req.setAttribute(
				"message",
				ResourceManager.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.system_ip_success"));
		Init(req, resp);
	}
	
	/**
	 * Parses "type" as a base-10 integer, with 0 when it is missing or non-numeric since
	 * Integer.parseInt throws NumberFormatException for both. A missing "val" becomes "". The pair
	 * is passed to callDebug on every interface in list order, and the summary line is echoed
	 * straight to the response.
	 */
	public void jdLocalDebug(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String szRespMessage = "OK";
		String szType = req.getParameter("type");
		int nType = 0;
		try {
		  nType = Integer.parseInt(szType, 10);
		} catch(NumberFormatException e) {}
		String szVal = req.getParameter("val");
		if (szVal == null) {
			szVal = "";
		}
		szRespMessage = "jdLocalDebug : type = " + nType + ", val = " + szVal;
		for (int i = 0; i < JDSMSServer.getInstance().getInfList().size(); ++i) {
			Interface inf = (Interface) JDSMSServer.getInstance().getInfList()
					.get(i);
			inf.callDebug(nType, szVal);
		}
		// getBytes() without a charset encodes the summary with the platform default charset,
		// whatever the content-type header says.
		OutputStream outputStream = resp.getOutputStream();
		resp.setHeader("content-type", "text/html; charset=UTF-8");		
		outputStream.write(szRespMessage.getBytes());
	}
	
	
	/**
	 * A null string counts as having no line break, so null fields pass the check in
	 * saveIpSetting.
	 */
	private static boolean hasLineBreak(String s) {
		return s != null && (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0);
	}
	
	/**
	 * Resets every sys_info_* field to its default first, so Windows hosts and any failure below
	 * leave known values: type 0, choose "0" and empty addresses. Then it runs
	 * bin/jd_sys_read.cmd, waits for it, and reads /tmp/jd-sys-info.
	 */
	private void loadSysInfo() {
		this.sys_info_ip_type = 0;
		this.sys_info_dns_type = 0;
		this.sys_info_choose_ip = "0";
		this.sys_info_choose_dns = "0";
		this.sys_info_ip_address = "";
		this.sys_info_ip_netmask  = "";
		this.sys_info_ip_gateway  = "";
		this.sys_info_dns_address1 = "";
		this.sys_info_dns_address2 = "";

		if (JDSMSServer.getInstance().isWindows()) {
			return;
		}
		try {
			// Script errors are only logged. The file is read afterwards either way, so a failed
			// run may leave older file contents to be shown.
			Process proc = Runtime.getRuntime().exec(
					System.getProperty("user.dir") + File.separator + "bin"
					+ File.separator + "jd_sys_read.cmd");
			proc.waitFor();
		} catch (IOException e1) {
			log.error("进程执行异常(jd_sys_read.cmd):", e1);
        } catch (InterruptedException e) {
        	log.error("进程等待异常(jd_sys_read.cmd):", e);
		}
		try {
			// Missing keys fall back to 0 or "", and a configuration error is only logged, keeping
			// the values read before it.
			PropertiesConfiguration props = new PropertiesConfiguration("/tmp/jd-sys-info");
			this.sys_info_ip_type = props.getInteger("ip_type", 0);
			this.sys_info_ip_address = props.getString("ip_address", "");
			this.sys_info_ip_netmask = props.getString("ip_netmask", "");
			this.sys_info_ip_gateway = props.getString("ip_gateway", "");
			
			this.sys_info_dns_type = props.getInteger("dns_type", 0);
			this.sys_info_dns_address1 = props.getString("dns_address1", "");
			this.sys_info_dns_address2 = props.getString("dns_address2", "");
			
			// Type 2 maps to choose value "11" for IP and "12" for DNS; any other type keeps "0".
			if (this.sys_info_ip_type == 2) {
				this.sys_info_choose_ip = "11";
			}
			if (this.sys_info_dns_type == 2) {
				this.sys_info_choose_dns = "12";
			}
		} catch (ConfigurationException e) {
			log.error("配置读取异常(jd-sys-info):", e);
		}
	}
	
	/**
	 * Inverse of loadSysInfo. Choose "11" becomes IP type 2 and "12" becomes DNS type 2, anything
	 * else type 1. All sys_info_* fields go to /tmp/jd-sys-info before bin/jd_sys_write.cmd runs.
	 * A null choose field throws NullPointerException, which the ConfigurationException handler
	 * does not catch.
	 */
	private void saveSysInfo() {
		if (JDSMSServer.getInstance().isWindows()) {
			return;
		}
		log.info("write-choose_ip:"+this.sys_info_choose_ip
				+",choose_dns:"+this.sys_info_choose_dns);
		try {
			PropertiesConfiguration props = new PropertiesConfiguration("/tmp/jd-sys-info");
			if (this.sys_info_choose_ip.equals("11")) {
				this.sys_info_ip_type = 2;
			}
			else {
				this.sys_info_ip_type = 1;
			}
			if (this.sys_info_choose_dns.equals("12")) {
				this.sys_info_dns_type = 2;
			}
			else {
				this.sys_info_dns_type = 1;
			}
			props.setProperty("ip_type", this.sys_info_ip_type);
			props.setProperty("ip_address", this.sys_info_ip_address);
			props.setProperty("ip_netmask", this.sys_info_ip_netmask);
			props.setProperty("ip_gateway", this.sys_info_ip_gateway);
			
			props.setProperty("dns_type", this.sys_info_dns_type);
			props.setProperty("dns_address1", this.sys_info_dns_address1);
			props.setProperty("dns_address2", this.sys_info_dns_address2);
			
			// The file is saved before the script starts, and configuration and process errors are
			// only logged.
			props.save();
		} catch (ConfigurationException e) {
			log.error("配置写入异常(jd-sys-info):", e);
		}
		
		try {
			Process proc = Runtime.getRuntime().exec(
					System.getProperty("user.dir") + File.separator + "bin"
					+ File.separator + "jd_sys_write.cmd");
			proc.waitFor();
		} catch (IOException e1) {
			log.error("进程执行异常(jd_sys_write.cmd):", e1);
        } catch (InterruptedException e) {
        	log.error("进程等待异常(jd_sys_write.cmd):", e);
		}
	}
	
	
	/**
	 * Always reports the IP success text, because saveSysInfo logs its configuration and process
	 * errors instead of throwing.
	 */
	public void saveSysInfoSetting(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		saveSysInfo();
		req.setAttribute(
				"message",
				ResourceManager.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.system_ip_success"));
		Init(req, resp);
	}
	
	/**
	 * Stores the mailbox polling settings straight from request parameters. The password is passed
	 * through encPwd before storing, and Init later decrypts stored passwords of 32 or more
	 * characters. Only the save itself is guarded, and its ConfigurationException gives the
	 * failure text.
	 */
	public void saveMailbox(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		String sz_enable="no";
		// Presence of the parameter means enabled, the same checkbox rule as saveSystem.
		if ( req.getParameter("monmail_enable") != null ) {
			sz_enable = "yes";
		}

		String sz_proto = req.getParameter("monmail_mailbox_protocol");
		String sz_host = req.getParameter("monmail_mailbox_host");
		String sz_port = req.getParameter("monmail_mailbox_port");
		String sz_user = req.getParameter("monmail_mailbox_user");
		String sz_pwd = req.getParameter("monmail_mailbox_password");
		String sz_inbox = req.getParameter("monmail_mailbox_name");
		
		JDSMSServer.getInstance().getProperties()
		.setProperty("monmail.enable", sz_enable);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monmail.mailbox_protocol", sz_proto);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monmail.mailbox_host", sz_host);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monmail.mailbox_port", sz_port);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monmail.mailbox_user", sz_user);
		
		//保存时加密
		String szEncPwd = cn.alvarex.crypto.PwdConf.encPwd(sz_pwd);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monmail.mailbox_password", szEncPwd);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monmail.mailbox_name", sz_inbox);
				
		try {
			JDSMSServer.getInstance().getProperties().save();
		} catch (ConfigurationException e) {
			 req.setAttribute(
				    		"message",
				    		ResourceManager
				    		.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
			    		    .getString("settings.device_sava_failure_info"));
			 Init(req, resp);
			 return;
		}

	    req.setAttribute(
	    		  "message",
	    		  ResourceManager
	    		  .getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
	    		  .getString("settings.device_sava_success_info"));
	    Init(req, resp);		
	}
	
	/**
	 * Stores the WeChat settings from request parameters, encrypting the token with encPwd before
	 * storing. A missing monwechat_match_content or monwechat_template parameter throws
	 * NullPointerException at replace, which is not caught here. The success text uses its own
	 * key, settings.device_sava_success_info1.
	 */
	public void saveWechat(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		String sz_enable="no";
		if ( req.getParameter("monwechat_enable") != null ) {
			sz_enable = "yes";
		}

		String sz_match_phone = req.getParameter("monwechat_match_phone");
		String sz_match_content = req.getParameter("monwechat_match_content");
		String sz_token = req.getParameter("monwechat_token");
		String sz_time_start = req.getParameter("monwechat_time_start");
		String sz_time_end = req.getParameter("monwechat_time_end");
		String sz_wxid = req.getParameter("monwechat_towxid");
		String sz_template = req.getParameter("monwechat_template");
		
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.enable", sz_enable);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.phone", sz_match_phone);
		// Commas are escaped because commons-configuration splits unescaped commas into a list.
		// With this step "138,139" reads back as one string instead of two values.
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.sms", sz_match_content.replace(",", "\\,"));
		
		//保存时加密
		String szEncToken = cn.alvarex.crypto.PwdConf.encPwd(sz_token);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.token", szEncToken);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.timestart", sz_time_start);
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.timeend", sz_time_end);
		
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.towxid", sz_wxid);
		
		// Same escaping as the match content, so a template like "from:$from,text:$text" keeps its
		// commas when read back.
		JDSMSServer.getInstance().getProperties()
		.setProperty("monwechat.template", sz_template.replace(",", "\\,"));
		
		try {
			JDSMSServer.getInstance().getProperties().save();
		} catch (ConfigurationException e) {
			 req.setAttribute(
				    		"message",
				    		ResourceManager
				    		.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
			    		    .getString("settings.device_sava_failure_info"));
			 Init(req, resp);
			 return;
		}

	    req.setAttribute(
	    		  "message",
	    		  ResourceManager
	    		  .getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
	    		  .getString("settings.device_sava_success_info1"));
	    Init(req, resp);		
	}

}
