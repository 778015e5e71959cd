<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*,java.net.URLEncoder"%>
<%@ include file="/WEB-INF/h.jspf" %>
<% Page pg = (Page) request.getAttribute("page"); %>
<html>
<head><title>短信服务器 - 用户导出文件</title></head>
<body>
<p><a href="main.jsp">主页</a></p>
<h2>用户导出文件</h2>
<table border="1" cellspacing="0">
<tr><th>文件</th><th>时间</th><th>大小(KB)</th><th></th></tr>
<% for (Object o : pg.getData()) { LogBean b = (LogBean) o; String n = h(URLEncoder.encode(b.getName(), "GBK")); %>
<tr><td><%=h(b.getName())%></td><td><%=h(b.getCreatedate())%></td><td><%=(long) b.getLogsize()%></td>
<td><a href="userInfo?action=download&amp;download=<%=n%>">下载</a>
<a href="userInfo?action=delete&amp;file=<%=n%>">删除</a></td></tr>
<% } %>
</table>
<p>共 <%=pg.getTotalNum()%> 个，第 <%=pg.getPageIndex()%>/<%=pg.getPageNum()%> 页
<% if (pg.getPageIndex() > 1) { %><a href="userInfo?action=init&amp;pageIndex1=<%=pg.getPageIndex() - 1%>">上一页</a><% } %>
<% if (pg.getPageIndex() < pg.getPageNum()) { %><a href="userInfo?action=init&amp;pageIndex1=<%=pg.getPageIndex() + 1%>">下一页</a><% } %></p>
</body>
</html>
