<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*,cn.alvarex.jdsmsserver.web.Record,java.net.URLEncoder"%>
<%@ include file="/WEB-INF/h.jspf" %>
<%
	Page pg = (Page) request.getAttribute("page");
	String userId = request.getAttribute("userId") == null ? "" : (String) request.getAttribute("userId");
	String q = "systemManager?action=showChargeInfo&amp;userId=" + h(URLEncoder.encode(userId, "GBK")) + "&amp;pageIndex=";
%>
<html>
<head><title>短信服务器 - 充值记录</title></head>
<body>
<p><a href="main.jsp">主页</a> <a href="systemManager?action=userList&amp;pageIndex=1">用户管理</a></p>
<h2>充值记录 <%=h(userId)%></h2>
<p style="color:red"><%=h(request.getAttribute("message"))%></p>
<table border="1" cellspacing="0">
<tr><th>时间</th><th>用户</th><th>条数</th></tr>
<% for (Object o : pg.getData()) { Record r = (Record) o; %>
<tr><td><%=h(r.getAddTime())%></td><td><%=h(r.getUserId())%></td><td><%=r.getAddNumber()%></td></tr>
<% } %>
</table>
<p>共 <%=pg.getTotalNum()%> 条，第 <%=pg.getPageIndex()%>/<%=pg.getPageNum()%> 页
<% if (pg.getPageIndex() > 1) { %><a href="<%=q + (pg.getPageIndex() - 1)%>">上一页</a><% } %>
<% if (pg.getPageIndex() < pg.getPageNum()) { %><a href="<%=q + (pg.getPageIndex() + 1)%>">下一页</a><% } %></p>
</body>
</html>
