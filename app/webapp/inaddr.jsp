<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="esc.jspf" %>
<%
	String foldertype = request.getParameter("foldertype") == null ? "personal" : request.getParameter("foldertype");
	String curfoldertype = request.getParameter("curfoldertype") == null ? foldertype : request.getParameter("curfoldertype");
	String folderid = request.getParameter("folderid") == null ? "/" : request.getParameter("folderid");
%>
<html><head><title>导入通讯录</title></head><body>
<h3>导入通讯录</h3>
<p><a href="address?action=forwardjsp&amp;foldertype=<%= h(foldertype) %>&amp;curfoldertype=<%= h(curfoldertype) %>">返回通讯录</a></p>
<% if (request.getAttribute("status") != null) { %><p class="status"><%= h(request.getAttribute("status")) %></p><% } %>
<form method="post" action="address?action=inaddr" enctype="multipart/form-data">
<input type="hidden" name="foldertype" value="<%= h(foldertype) %>"/><input type="hidden" name="curfoldertype" value="<%= h(curfoldertype) %>"/>
<input type="hidden" name="folderid" value="<%= h(folderid) %>"/>
文件 <input type="file" name="file"/><br/>
格式 <select name="inoutformat"><option value="xml">xml</option><option value="csv">csv (Outlook)</option><option value="xml_rtx">RTX</option></select>
字符集 <select name="incharset"><option>GBK</option><option>UTF-8</option></select>
方式 <select name="intype"><option value="add">追加</option><option value="replace">替换</option></select><br/>
<input type="submit" value="导入"/>
</form>
</body></html>
