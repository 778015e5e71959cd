<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,cn.alvarex.addressbook.Address" %>
<%@ include file="esc.jspf" %>
<html><head><title>选择联系人</title>
<script type="text/javascript">
// Adds the picked numbers to the "mobiles" field of the page that opened this one.
function fill(f) {
	var tels = [];
	var boxes = f.getElementsByTagName("input");
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].type == "checkbox" && boxes[i].checked) tels.push(boxes[i].value);
	var target = window.opener ? window.opener.document.getElementsByName("mobiles")[0] : null;
	if (target) target.value = (target.value ? target.value + "," : "") + tels.join(",");
	f.elements["picked"].value = tels.join(",");
}
</script></head><body>
<h3>选择联系人</h3>
<form method="get" action="address">
<input type="hidden" name="action" value="filljsp"/><input type="hidden" name="showtype" value="find"/>
<input type="hidden" name="foldertype" value="<%= h(request.getAttribute("foldertype")) %>"/><input type="hidden" name="curfoldertype" value="<%= h(request.getAttribute("curfoldertype")) %>"/>
姓名 <input name="name" value="<%= h(request.getAttribute("name")) %>"/> 电话 <input name="tel" value="<%= h(request.getAttribute("tel")) %>"/>
邮箱 <input name="email" value="<%= h(request.getAttribute("email")) %>"/> <input type="submit" value="查找"/>
</form>
<p><a href="address?action=filljsp&amp;foldertype=personal&amp;curfoldertype=personal">个人通讯录</a> | <a href="address?action=filljsp&amp;foldertype=public&amp;curfoldertype=public">公共通讯录</a></p>
<form action="#" onsubmit="fill(this); return false;">
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>姓名</th><th>电话</th><th>邮箱</th></tr>
<%
	List addrs = (List) request.getAttribute("addrs");
	if (addrs != null) for (Object o : addrs) {
		Address a = (Address) o;
%>
<tr class="address"><td><input type="checkbox" value="<%= h(a.Telephone) %>"/></td><td><%= h(a.Name) %></td><td><%= h(a.Telephone) %></td><td><%= h(a.EmailAddress) %></td></tr>
<% } %>
</table>
<input type="submit" value="确定"/> <input name="picked" size="40" readonly="readonly"/>
</form>
</body></html>
