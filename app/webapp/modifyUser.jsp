<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*"%>
<%@ include file="/WEB-INF/h.jspf" %>
<% User u = (User) request.getAttribute("user"); %>
<html>
<head><title>短信服务器 - 修改用户</title></head>
<body>
<p><a href="main.jsp">主页</a> <a href="systemManager?action=userList&amp;pageIndex=1">用户管理</a></p>
<h2>修改用户</h2>
<p style="color:red"><%=h(request.getAttribute("message"))%></p>
<% if (u != null) { %>
<form method="post" action="systemManager?action=modifyUser">
<input type="hidden" name="userId" value="<%=h(u.getUserId())%>">
<table>
<tr><td>用户名</td><td><%=h(u.getUserId())%></td></tr>
<tr><td>密码</td><td><input type="password" name="password" value="<%=h(u.getPassword())%>"></td></tr>
<tr><td>描述</td><td><input type="text" name="userDesc" value="<%=h(u.getUserDesc())%>"></td></tr>
<tr><td>可用条数</td><td><%=u.getSurplusNumber()%></td></tr>
<tr><td></td><td><input type="submit" value="保存"></td></tr>
</table>
</form>
<% } %>
</body>
</html>
