<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,cn.alvarex.addressbook.Address" %>
<%@ include file="esc.jspf" %>
<%
	String foldertype = String.valueOf(request.getAttribute("foldertype"));
	String curfoldertype = String.valueOf(request.getAttribute("curfoldertype"));
	String folderid = String.valueOf(request.getAttribute("folderid"));
	String showsuball = String.valueOf(request.getAttribute("showsuball"));
	String q = "&amp;foldertype=" + h(foldertype) + "&amp;curfoldertype=" + h(curfoldertype) + "&amp;folderid=" + h(folderid) + "&amp;showsuball=" + h(showsuball);
	boolean editable = "true".equals(request.getAttribute("tempEditable"));
%>
<html><head><title>通讯录</title>
<script type="text/javascript">
function del(f) {
	var ids = [];
	var boxes = f.getElementsByTagName("input");
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].type == "checkbox" && boxes[i].name == "sel" && boxes[i].checked) ids.push(boxes[i].value);
	f.elements["addressid"].value = ids.join(";");
	f.elements["action"].value = "del";
	f.submit();
}
</script></head><body>
<h3>通讯录 (<%= h(request.getAttribute("username")) %>)</h3>
<p><a href="main.jsp">首页</a> | <a href="address?action=forwardjsp&amp;foldertype=personal&amp;curfoldertype=personal">个人通讯录</a>
 | <a href="address?action=forwardjsp&amp;foldertype=public&amp;curfoldertype=public">公共通讯录</a>
<% if (editable) { %> | <a href="address?action=forwardeditjsp<%= q %>">新增联系人</a> | <a href="inaddr.jsp?x=1<%= q %>">导入</a><% } %></p>
<% if (request.getAttribute("status") != null) { %><p class="status"><%= h(request.getAttribute("status")) %></p><% } %>
<form method="get" action="address">
<input type="hidden" name="action" value="forwardjsp"/><input type="hidden" name="showtype" value="find"/>
<input type="hidden" name="foldertype" value="<%= h(foldertype) %>"/><input type="hidden" name="curfoldertype" value="<%= h(curfoldertype) %>"/>
姓名 <input name="s_name" value="<%= h(request.getAttribute("sname")) %>"/> 电话 <input name="s_tel" value="<%= h(request.getAttribute("stel")) %>"/>
邮箱 <input name="s_email" value="<%= h(request.getAttribute("semail")) %>"/> <input type="submit" value="查找"/>
</form>
<form method="post" action="address">
<input type="hidden" name="action" value="saveOrder"/><input type="hidden" name="addressid" value=""/>
<input type="hidden" name="foldertype" value="<%= h(foldertype) %>"/><input type="hidden" name="curfoldertype" value="<%= h(curfoldertype) %>"/>
<input type="hidden" name="folderid" value="<%= h(folderid) %>"/><input type="hidden" name="showsuball" value="<%= h(showsuball) %>"/>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>姓名</th><th>电话</th><th>邮箱</th><th>单位</th><th>部门</th><th>排序</th><th></th></tr>
<%
	List addrs = (List) request.getAttribute("addrs");
	if (addrs != null) for (Object o : addrs) {
		Address a = (Address) o;
%>
<tr class="address">
<td><input type="checkbox" name="sel" value="<%= h(a.getFullId()) %>"/></td>
<td class="name"><%= h(a.Name) %></td><td class="tel"><%= h(a.Telephone) %></td><td><%= h(a.EmailAddress) %></td><td><%= h(a.Organization) %></td><td><%= h(a.Department) %></td>
<td><input name="ruleNum_<%= h(a.m_id) %>" size="4" value="<%= h(a.Orderrule) %>"/></td>
<td><a href="address?action=forwardeditjsp&amp;foldertype=<%= h(foldertype) %>&amp;curfoldertype=<%= h(curfoldertype) %>&amp;showsuball=<%= h(showsuball) %>&amp;folderid=<%= h(java.net.URLEncoder.encode(a.m_parentFolder == null ? folderid : a.m_parentFolder.getFullId(), "UTF-8")) %>&amp;addressid=<%= h(java.net.URLEncoder.encode(a.m_id, "UTF-8")) %>&amp;editable=<%= editable %>">详情</a></td>
</tr>
<% } %>
</table>
<% if (editable) { %><input type="submit" value="保存排序"/> <input type="button" value="删除" onclick="del(this.form)"/><% } %>
</form>
<form method="get" action="address">
<input type="hidden" name="action" value="outaddr"/>
<input type="hidden" name="foldertype" value="<%= h(foldertype) %>"/><input type="hidden" name="folderid" value="<%= h(folderid) %>"/>
<input type="hidden" name="showsuball" value="<%= h(showsuball) %>"/>
导出 <select name="format"><option value="xml">xml</option><option value="csv">csv (Outlook)</option></select>
<select name="charset"><option>GBK</option><option>UTF-8</option></select> <input type="submit" value="导出"/>
</form>
</body></html>
