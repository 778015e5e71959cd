<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*" %>
<%@ include file="esc.jspf" %>
<html><head><title>设备详情</title></head><body>
<h3>设备详情</h3>
<p><a href="device-config?action=refresh">返回设备列表</a></p>
<% if (request.getAttribute("global_info") != null) { %><p class="global_info"><%= h(request.getAttribute("global_info")) %></p><% } %>
<%
	SerialModemBean d = (SerialModemBean) request.getAttribute("device");
	AlertInfo a = d == null ? null : d.getAlert();
	if (d != null) {
%>
<table border="1" cellspacing="0" cellpadding="3">
<tr><td>端口</td><td><%= h(d.getPort()) %></td></tr>
<tr><td>网关ID</td><td><%= h(d.getGatewayID()) %></td></tr>
<tr><td>厂商 / 型号</td><td><%= h(d.getManufacturer()) %> <%= h(d.getModel()) %></td></tr>
<tr><td>波特率</td><td><%= d.getBaudrate() %></td></tr>
<tr><td>信号</td><td><%= h(d.getCsq()) %></td></tr>
<tr><td>卡号</td><td><%= h(d.getCcid()) %></td></tr>
<tr><td>序列号</td><td><%= h(d.getSerialnum()) %></td></tr>
<tr><td>状态</td><td><%= h(d.getStatus()) %> <%= h(d.getDescription()) %></td></tr>
</table>
<h4>发送量报警</h4>
<form method="post" action="device-config">
<input type="hidden" name="action" value="save"/>
<table>
<tr><td>报警阈值</td><td><input name="device.alert_number" value="<%= a == null ? 0 : a.getAlertNumber() %>"/></td></tr>
<tr><td>发送上限</td><td><input name="device.MaxLimitNumber" value="<%= a == null ? 0 : a.getMaxLimitNumber() %>"/></td></tr>
<tr><td>已发送</td><td><input name="device.sent_number" value="<%= a == null ? 0 : a.getSentNumber() %>"/></td></tr>
<tr><td>接收手机</td><td><input name="device.administrator_phone" value="<%= h(a == null ? "" : a.getCallNumber()) %>"/></td></tr>
<tr><td>报警内容</td><td><textarea name="device.AlertMsg" rows="3" cols="40"><%= h(a == null ? "" : a.getAlertMsg()) %></textarea></td></tr>
</table>
<input type="submit" value="保存"/>
</form>
<% } %>
</body></html>
