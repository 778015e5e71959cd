<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,cn.alvarex.otherModem.bean.LoraBean" %>
<%@ include file="esc.jspf" %>
<html><head><title>LoRa</title><%@ include file="devsel.jspf" %></head><body>
<h3>LoRa 设备</h3>
<p><a href="main.jsp">首页</a> | <a href="loraInfoPage?action=refreshLoRa">刷新</a> | <a href="device-config?action=refresh">短信设备</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("needSaveConfig") != null) { %><p class="needSaveConfig">设备已检测，请保存配置</p><% } %>
<form method="post" action="loraInfoPage">
<input type="hidden" name="action" value="refreshLoRa"/><input type="hidden" name="ids" value=""/>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>端口</th><th>网关ID</th><th>类型</th><th>地址</th><th>信道</th><th>序列号</th><th>授权</th><th>状态</th><th></th></tr>
<%
	List list = (List) request.getAttribute("LoRas");
	if (list != null) for (Object o : list) {
		LoraBean b = (LoraBean) o;
%>
<tr class="device">
<td><input type="checkbox" name="sel" value="<%= h(b.getPortID()) %>"/></td>
<td><%= h(b.getPortID()) %></td><td><%= h(b.getGatewayID()) %></td><td><%= h(b.getDeviceType()) %></td><td><%= h(b.getAddress()) %></td><td><%= h(b.getChannel()) %></td>
<td><%= h(b.getSerialNumber()) %></td><td><%= b.isValidate() ? "已注册" : "未注册" %></td>
<td class="status"><%= "0".equals(b.getUsingStatus()) ? "停止" : "启动" %></td>
<td><a href="loraInfoPage?action=regLoraDeviceInit&amp;id=<%= h(java.net.URLEncoder.encode(String.valueOf(b.getPortID()), "UTF-8")) %>">注册</a></td>
</tr>
<% } %>
</table>
<input type="button" value="检测设备" onclick="go(this.form,'checkDeviceLoRa')"/>
<input type="button" value="启动" onclick="go(this.form,'startLoras')"/>
<input type="button" value="停止" onclick="go(this.form,'stopLoras')"/>
<input type="button" value="保存配置" onclick="go(this.form,'saveLoraConfig')"/>
<input type="button" value="删除配置" onclick="go(this.form,'deleteLoraConfig')"/>
</form>
</body></html>
