<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,cn.alvarex.jdsmsserver.web.SerialPhoneBean" %>
<%@ include file="esc.jspf" %>
<html><head><title>手机</title><%@ include file="devsel.jspf" %></head><body>
<h3>手机</h3>
<p><a href="main.jsp">首页</a> | <a href="phoneInfoPage?action=refreshTest">刷新</a> | <a href="device-config?action=refresh">短信设备</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>
<form method="post" action="phoneInfoPage">
<input type="hidden" name="action" value="refreshTest"/><input type="hidden" name="ids" value=""/>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>号码</th><th>IMEI</th><th>电量</th><th>充电</th><th>设备信息</th><th>连接</th><th>启用</th><th></th></tr>
<%
	List phones = (List) request.getAttribute("phones");
	if (phones != null) for (Object o : phones) {
		SerialPhoneBean p = (SerialPhoneBean) o;
%>
<tr class="phone">
<td><input type="checkbox" name="sel" value="<%= h(p.getPhoneNo()) %>"/></td>
<td><%= h(p.getPhoneNo()) %></td><td><%= h(p.getPhoneImei()) %></td><td><%= h(p.getBattery()) %></td><td><%= h(p.getChargingStatus()) %></td>
<td><%= h(p.getDeviceInfo()) %></td><td><%= "1".equals(p.getConnectStatus()) ? "已连接" : "未连接" %></td><td><%= "1".equals(p.getUsingStatus()) ? "已启用" : "未启用" %></td>
<td><a href="phoneInfoPage?action=regPhoneDeviceInit&amp;phoneNo=<%= h(java.net.URLEncoder.encode(String.valueOf(p.getPhoneNo()), "UTF-8")) %>">注册</a></td>
</tr>
<% } %>
</table>
<input type="button" value="启用" onclick="go(this.form,'startPhones')"/>
<input type="button" value="停用" onclick="go(this.form,'stopPhones')"/>
<input type="button" value="删除" onclick="go(this.form,'deletePhoneConfig')"/>
</form>
</body></html>
