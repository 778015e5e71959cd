<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="cn.alvarex.addressbook.*,cn.alvarex.jdsmsserver.web.User" %>
<%@ include file="esc.jspf" %>
<%
	String foldertype = request.getParameter("foldertype") == null ? "personal" : request.getParameter("foldertype");
	String curfoldertype = request.getParameter("curfoldertype") == null ? foldertype : request.getParameter("curfoldertype");
	String folderid = request.getParameter("folderid") == null ? "" : request.getParameter("folderid");
	String showsuball = request.getParameter("showsuball") == null ? "false" : request.getParameter("showsuball");
	String addressid = request.getParameter("addressid") == null ? "" : request.getParameter("addressid");
	Address a = null;
	User user = (User) session.getAttribute("user");
	if (user != null && addressid.length() > 0) {
		AddressList al = "public".equals(foldertype) ? user.getAddrBook().m_PublicAddress : user.getAddrBook().m_PersonalAddress;
		a = al.findAddress_idid(addressid, folderid);
	}
	if (a == null) a = new Address();
%>
<html><head><title>联系人</title></head><body>
<h3>联系人</h3>
<p><a href="address?action=forwardjsp&amp;foldertype=<%= h(foldertype) %>&amp;curfoldertype=<%= h(curfoldertype) %>">返回通讯录</a></p>
<% if (request.getAttribute("status") != null) { %><p class="status"><%= h(request.getAttribute("status")) %></p><% } %>
<form method="post" action="address">
<input type="hidden" name="action" value="edit"/>
<input type="hidden" name="foldertype" value="<%= h(foldertype) %>"/><input type="hidden" name="curfoldertype" value="<%= h(curfoldertype) %>"/>
<input type="hidden" name="folderid" value="<%= h(folderid) %>"/><input type="hidden" name="oldfolderid" value="<%= h(folderid) %>"/>
<input type="hidden" name="showsuball" value="<%= h(showsuball) %>"/>
<input type="hidden" name="addressid" value="<%= h(addressid) %>"/><input type="hidden" name="oldaddressid" value="<%= h(addressid) %>"/>
<input type="hidden" name="s_name" value=""/><input type="hidden" name="s_email" value=""/><input type="hidden" name="s_tel" value=""/>
<table>
<tr><td>姓名</td><td><input name="name" value="<%= h(a.Name) %>"/></td></tr>
<tr><td>电话</td><td><input name="telephone" value="<%= h(a.Telephone) %>"/></td></tr>
<tr><td>邮箱</td><td><input name="email" value="<%= h(a.EmailAddress) %>"/></td></tr>
<tr><td>单位</td><td><input name="organization" value="<%= h(a.Organization) %>"/></td></tr>
<tr><td>部门</td><td><input name="department" value="<%= h(a.Department) %>"/></td></tr>
<tr><td>职务</td><td><input name="employment" value="<%= h(a.Employment) %>"/></td></tr>
<tr><td>地址</td><td><input name="address" value="<%= h(a.Address) %>"/></td></tr>
<tr><td>邮编</td><td><input name="postalcode" value="<%= h(a.Postalcode) %>"/></td></tr>
<tr><td>排序</td><td><input name="orderrule" value="<%= h(a.Orderrule) %>"/></td></tr>
</table>
<% if (!"false".equals(request.getParameter("editable"))) { %><input type="submit" value="保存"/><% } %>
</form>
</body></html>
