<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ include file="esc.jspf" %>
<html><head><title>手机注册</title></head><body>
<h3>手机注册</h3>
<p><a href="phoneInfoPage?action=refreshTest">返回手机列表</a></p>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= h(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("info") != null) { %><p class="info"><%= h(request.getAttribute("info")) %></p><% } %>
<% if (request.getAttribute("error") != null) { %><p class="error"><%= h(request.getAttribute("error")) %></p><% } %>
<form method="post" action="phoneInfoPage">
<input type="hidden" name="action" value="regPhoneDevice"/>
<input type="hidden" name="phoneNo" value="<%= h(request.getAttribute("phoneNo")) %>"/>
<table>
<tr><td>号码</td><td><%= h(request.getAttribute("phoneNo")) %></td></tr>
<tr><td>IMEI</td><td><input name="serialnum" readonly="readonly" value="<%= h(request.getAttribute("serialnum")) %>"/></td></tr>
<tr><td>注册码</td><td><input name="regcode" size="32" value="<%= h(request.getAttribute("regcode")) %>"/></td></tr>
</table>
<input type="submit" value="注册"/>
</form>
</body></html>
