<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ include file="esc.jspf" %>
<%!
	/** A text input showing the action field of the same name. */
	static String t(ServletRequest r, String n) {
		return n + " <input name=\"" + n + "\" value=\"" + h(r.getAttribute(n)) + "\"/><br/>";
	}
	/** A check box, ticked when the action field holds "yes". */
	static String c(ServletRequest r, String n) {
		return "<label><input type=\"checkbox\" name=\"" + n + "\" value=\"yes\"" + ("yes".equals(r.getAttribute(n)) ? " checked=\"checked\"" : "") + "/>" + n + "</label><br/>";
	}
	static String form(String act) {
		return "<form method=\"post\" action=\"serviceManager\"><input type=\"hidden\" name=\"action\" value=\"" + act + "\"/>";
	}
%>
<html><head><title>系统设置</title></head><body>
<h3>系统设置</h3>
<p><a href="main.jsp">首页</a> | <a href="serviceManager?action=Init">刷新</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>

<h4>系统</h4>
<%= form("saveSystem") %>
<% for (String n : new String[] {"device_using", "phone_using", "gateway_using", "lora_using", "nbiot_using", "bd_using",
		"delete_after_processing", "get_from_title", "get_from_content", "get_from_conf",
		"get_content_from_mail_title", "get_content_from_mail_content"}) { %><%= c(request, n) %><% } %>
using_sorted <select name="using_sorted"><% for (int i = 0; i <= 5; i++) { %><option<%= String.valueOf(i).equals(request.getAttribute("using_sorted")) ? " selected=\"selected\"" : "" %>><%= i %></option><% } %></select><br/>
log_level <select name="log_level"><% for (String l : new String[] {"DEBUG", "INFO", "WARN", "ERROR"}) { %><option<%= l.equals(request.getAttribute("log_level")) ? " selected=\"selected\"" : "" %>><%= l %></option><% } %></select><br/>
<% for (String n : new String[] {"recipients", "send_mode", "reg_gsm", "device_mode", "sendfirst", "exnotify_mode", "ring_length",
		"exback_protocol_type", "signature", "device_signature", "system_suffix", "inbound_interval", "outbound_interval",
		"outbound_interval4Phone", "outbound_interval4Gateway", "send_speed", "app_send_count", "phone_overtime",
		"phone_msg_max_count", "settlement_interval_day_begin", "settlement_interval_hour_begin",
		"settlement_interval_min_begin", "settlement_interval_second_begin", "settlement_interval_day_end",
		"settlement_interval_hour_end", "settlement_interval_min_end", "settlement_interval_second_end",
		"push_messages_interval", "push_fail_interval"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>HTTP 接口</h4>
<p><%= h(request.getAttribute("sendURL")) %><br/><%= h(request.getAttribute("readURL")) %><br/><%= h(request.getAttribute("queryURL")) %></p>
<%= form("saveHttpServer") %><%= t(request, "port") %><%= c(request, "use_ssl") %><%= t(request, "password_send") %><%= t(request, "password_read") %>
<input type="submit" value="保存"/></form>

<h4>NB-IoT</h4>
<%= form("saveNbIoTSettings") %>
<% for (String n : new String[] {"mqttServer", "mqttPort", "mqttUser", "mqttPassword", "mqttQOS", "mqttOSI", "mqttOI", "mqttII"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>LoRa</h4>
<%= form("saveLoRaSettings") %>
<% for (String n : new String[] {"loraSecretKey", "loraOI", "loraII", "loraOSI"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>北斗</h4>
<%= form("saveBDSettings") %>
<% for (String n : new String[] {"bdSTS", "bdOI", "bdOSI", "bdII"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>IP 地址</h4>
<%= form("saveIpSetting") %>
chooseip <select name="chooseip"><option value="0"<%= "dhcp".equals(request.getAttribute("autoIp")) ? " selected=\"selected\"" : "" %>>dhcp</option><option value="1"<%= "static".equals(request.getAttribute("autoIp")) ? " selected=\"selected\"" : "" %>>static</option></select><br/>
chooseDNS <select name="chooseDNS"><option value="1">manual</option><option value="2">auto</option></select><br/>
<% for (String n : new String[] {"ipAddr", "subnet_mask", "default_gateway", "preferred_dns", "alternate_dns"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>系统信息</h4>
<%= form("saveSysInfoSetting") %>
sys_info_choose_ip <select name="sys_info_choose_ip"><option value="0">dhcp</option><option value="11"<%= "11".equals(request.getAttribute("sys_info_choose_ip")) ? " selected=\"selected\"" : "" %>>static</option></select><br/>
sys_info_choose_dns <select name="sys_info_choose_dns"><option value="0">auto</option><option value="12"<%= "12".equals(request.getAttribute("sys_info_choose_dns")) ? " selected=\"selected\"" : "" %>>manual</option></select><br/>
<% for (String n : new String[] {"sys_info_ip_address", "sys_info_ip_netmask", "sys_info_ip_gateway", "sys_info_dns_address1", "sys_info_dns_address2"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>邮箱</h4>
<%= form("saveMailbox") %><%= c(request, "monmail_enable") %>
<% for (String n : new String[] {"monmail_mailbox_protocol", "monmail_mailbox_host", "monmail_mailbox_port", "monmail_mailbox_user", "monmail_mailbox_password", "monmail_mailbox_name"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>微信</h4>
<%= form("saveWechat") %><%= c(request, "monwechat_enable") %>
<% for (String n : new String[] {"monwechat_match_phone", "monwechat_match_content", "monwechat_token", "monwechat_time_start", "monwechat_time_end", "monwechat_towxid", "monwechat_template"}) { %><%= t(request, n) %><% } %>
<input type="submit" value="保存"/></form>

<h4>配置项</h4>
<%= form("saveConfigItem") %><input type="hidden" name="count" value="1"/><input type="hidden" name="jump" value="/serviceManager?action=Init"/>
key-1 <input name="key-1"/> value-1 <input name="value-1"/> <input type="submit" value="保存"/></form>

<h4>维护</h4>
<%= form("jdLocalDebug") %>type <input name="type" size="4"/> val <input name="val"/> <input type="submit" value="调试"/></form>
<%= form("callRestart") %><input type="submit" value="重启服务"/></form>
</body></html>
