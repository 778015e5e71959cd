<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,cn.alvarex.otherModem.bean.NbIoTBean" %>
<%@ include file="esc.jspf" %>
<html><head><title>NB-IoT</title><%@ include file="devsel.jspf" %></head><body>
<h3>NB-IoT 设备</h3>
<p><a href="main.jsp">首页</a> | <a href="nbiotInfoPage?action=refreshNbIoT">刷新</a> | <a href="device-config?action=refresh">短信设备</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("needSaveConfig") != null) { %><p class="needSaveConfig">设备已检测，请保存配置</p><% } %>
<form method="post" action="nbiotInfoPage">
<input type="hidden" name="action" value="refreshNbIoT"/><input type="hidden" name="ids" value=""/>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>端口</th><th>网关ID</th><th>类型</th><th>通信ID</th><th>信号</th><th>序列号</th><th>授权</th><th>状态</th><th></th></tr>
<%
	List list = (List) request.getAttribute("NbIoTs");
	if (list != null) for (Object o : list) {
		NbIoTBean b = (NbIoTBean) o;
		String id = java.net.URLEncoder.encode(String.valueOf(b.getPortID()), "UTF-8");
%>
<tr class="device">
<td><input type="checkbox" name="sel" value="<%= h(b.getPortID()) %>"/></td>
<td><%= h(b.getPortID()) %></td><td><%= h(b.getGatewayID()) %></td><td><%= h(b.getDeviceType()) %></td><td><%= h(b.getCommunicationID()) %></td><td><%= h(b.getSignal()) %></td>
<td><%= h(b.getSerialNumber()) %></td><td><%= b.isValidate() ? "已注册" : "未注册" %></td>
<td class="status"><%= "0".equals(b.getUsingStatus()) ? "停止" : "启动" %></td>
<td><a href="nbiotInfoPage?action=regNbIoTDeviceInit&amp;id=<%= h(id) %>">注册</a>
<% if (b.isValidate()) { %> <a href="nbiotInfoPage?action=cancellNbIoTDevice&amp;ids=<%= h(id) %>&amp;serialnum=<%= h(java.net.URLEncoder.encode(String.valueOf(b.getSerialNumber()), "UTF-8")) %>">注销</a><% } %></td>
</tr>
<% } %>
</table>
<input type="button" value="检测设备" onclick="go(this.form,'checkDeviceNbIoT')"/>
<input type="button" value="添加虚拟设备" onclick="go(this.form,'addVitualNbIoTDevice')"/>
<input type="button" value="启动" onclick="go(this.form,'startNbIoTs')"/>
<input type="button" value="停止" onclick="go(this.form,'stopNbIoTs')"/>
<input type="button" value="保存配置" onclick="go(this.form,'saveNbIoTConfig')"/>
<input type="button" value="删除配置" onclick="go(this.form,'deleteNbIoTConfig')"/>
</form>
</body></html>
