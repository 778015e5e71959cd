<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ include file="esc.jspf" %>
<html><head><title>NB-IoT 设备注册</title></head><body>
<h3>NB-IoT 设备注册</h3>
<p><a href="nbiotInfoPage?action=refreshNbIoT">返回设备列表</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("info") != null) { %><p class="info"><%= h(request.getAttribute("info")) %></p><% } %>
<% if (request.getAttribute("error") != null) { %><p class="error"><%= h(request.getAttribute("error")) %></p><% } %>
<form method="post" action="nbiotInfoPage">
<input type="hidden" name="action" value="regNbIoTDevice"/>
<input type="hidden" name="gatewayid" value="<%= h(request.getAttribute("gatewayid")) %>"/>
<table>
<tr><td>设备</td><td><%= h(request.getAttribute("gatewayid")) %></td></tr>
<tr><td>序列号 / 通信ID</td><td><input name="serialnum" value="<%= h(request.getAttribute("serialnum")) %>"/></td></tr>
<tr><td>注册码</td><td><input name="regcode" size="32" value="<%= h(request.getAttribute("regcode")) %>"/></td></tr>
<tr><td>单位</td><td><input name="company" value="<%= h(request.getAttribute("company")) %>"/></td></tr>
<tr><td>联系人手机</td><td><input name="telephone" value="<%= h(request.getAttribute("telephone")) %>"/></td></tr>
<tr><td>用户ID</td><td><input name="userId" value="<%= h(request.getAttribute("userId")) %>"/></td></tr>
</table>
<input type="submit" value="注册"/>
</form>
</body></html>
