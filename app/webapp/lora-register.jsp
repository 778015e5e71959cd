<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ include file="esc.jspf" %>
<html><head><title>LoRa 设备注册</title></head><body>
<h3>LoRa 设备注册</h3>
<p><a href="loraInfoPage?action=refreshLoRa">返回设备列表</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("info") != null) { %><p class="info"><%= h(request.getAttribute("info")) %></p><% } %>
<% if (request.getAttribute("error") != null) { %><p class="error"><%= h(request.getAttribute("error")) %></p><% } %>
<form method="post" action="loraInfoPage">
<input type="hidden" name="action" value="regLoraDevice"/>
<input type="hidden" name="gatewayid" value="<%= h(request.getAttribute("gatewayid")) %>"/>
<table>
<tr><td>设备</td><td><%= h(request.getAttribute("gatewayid")) %></td></tr>
<tr><td>序列号</td><td><input name="serialnum" readonly="readonly" value="<%= h(request.getAttribute("serialnum")) %>"/></td></tr>
<tr><td>注册码</td><td><input name="regcode" size="32" value="<%= h(request.getAttribute("regcode")) %>"/></td></tr>
</table>
<input type="submit" value="注册"/>
</form>
</body></html>
