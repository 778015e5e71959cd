<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,cn.alvarex.jdsmsserver.web.SerialModemBean" %>
<%@ include file="esc.jspf" %>
<html><head><title>短信设备</title><%@ include file="devsel.jspf" %></head><body>
<h3>短信设备</h3>
<p><a href="main.jsp">首页</a> | <a href="device-config?action=refresh">刷新</a> | <a href="phoneInfoPage?action=refreshTest">手机</a>
 | <a href="loraInfoPage?action=refreshLoRa">LoRa</a> | <a href="nbiotInfoPage?action=refreshNbIoT">NB-IoT</a> | <a href="bigdipperInfo?action=refreshBD">北斗</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("needSaveConfig") != null) { %><p class="needSaveConfig">设备已检测，请保存配置</p><% } %>
<form name="f" method="post" action="device-config">
<input type="hidden" name="action" value="refresh"/><input type="hidden" name="ids" value=""/>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>端口</th><th>网关ID</th><th>厂商</th><th>型号</th><th>波特率</th><th>信号</th><th>卡号</th><th>序列号</th><th>授权</th><th>状态</th><th></th></tr>
<%
	List devices = (List) request.getAttribute("devices");
	if (devices != null) for (Object o : devices) {
		SerialModemBean d = (SerialModemBean) o;
%>
<tr class="device" id="<%= h(d.getPort()) %>">
<td><input type="checkbox" name="sel" value="<%= h(d.getPort()) %>"/></td>
<td><%= h(d.getPort()) %></td><td><%= h(d.getGatewayID()) %></td><td><%= h(d.getManufacturer()) %></td><td><%= h(d.getModel()) %></td>
<td><%= d.getBaudrate() %></td><td><%= h(d.getCsq()) %></td><td><%= h(d.getCcid()) %></td><td><%= h(d.getSerialnum()) %></td>
<td><%= d.isValidate() ? "已注册" : "未注册" %></td>
<td class="status" title="<%= h(d.getDescription()) %>"><%= h(d.getStatus()) %></td>
<td><a href="device-config?action=details&amp;id=<%= h(java.net.URLEncoder.encode(d.getPort(), "UTF-8")) %>">详情</a>
 <a href="device-config?action=regDeviceInit&amp;id=<%= h(java.net.URLEncoder.encode(d.getPort(), "UTF-8")) %>">注册</a></td>
</tr>
<% } %>
</table>
<input type="button" value="检测设备" onclick="go(this.form,'checkDevice')"/>
<input type="button" value="启动" onclick="go(this.form,'start')"/>
<input type="button" value="停止" onclick="go(this.form,'stop')"/>
<input type="button" value="保存配置" onclick="go(this.form,'saveConfig')"/>
<input type="button" value="删除配置" onclick="go(this.form,'deleteConfig')"/>
</form>
<h4>网络设备</h4>
<form method="post" action="device-config">
<input type="hidden" name="action" value="addNetDevice"/>
IP <input name="deviceIp"/> 起始端口 <input name="startPort" size="6"/> 结束端口 <input name="endPort" size="6"/>
<input type="submit" value="添加"/>
</form>
<form method="post" action="device-config">
<input type="hidden" name="action" value="delNetDevice"/>
IP <input name="deviceIp"/> <input type="submit" value="删除"/>
</form>
</body></html>
