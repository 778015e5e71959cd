<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*,java.net.URLEncoder"%>
<%@ include file="/WEB-INF/h.jspf" %>
<%
	Page pg = (Page) request.getAttribute("page");
	String name = (String) request.getAttribute("name");
	String q = "systemlog?action=view&amp;name=" + h(URLEncoder.encode(name == null ? "" : name, "GBK")) + "&amp;pageIndex=";
%>
<html>
<head><title>短信服务器 - 日志 <%=h(name)%></title></head>
<body>
<p><a href="main.jsp">主页</a> <a href="systemlog?action=init&amp;pageIndex1=1">系统日志</a></p>
<h2><%=h(name)%></h2>
<p>第 <%=pg.getPageIndex()%>/<%=pg.getPageNum()%> 页
<% if (pg.getPageIndex() > 1) { %><a href="<%=q + (pg.getPageIndex() - 1)%>">上一页</a><% } %>
<% if (pg.getPageIndex() < pg.getPageNum()) { %><a href="<%=q + (pg.getPageIndex() + 1)%>">下一页</a><% } %></p>
<pre>
<% for (Object line : pg.getData()) { %><%=h(line)%>
<% } %></pre>
</body>
</html>
