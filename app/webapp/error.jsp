<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"%>
<%@ include file="/WEB-INF/h.jspf" %>
<html>
<head><title>短信服务器 - 提示</title></head>
<body>
<p style="color:red"><%=h(request.getAttribute("error"))%></p>
<% if (Integer.valueOf(1).equals(request.getAttribute("errCode"))) { %>
<p><a href="<%=request.getContextPath()%>/logon.jsp">登录</a></p>
<% } else { %>
<p><a href="<%=request.getContextPath()%>/main.jsp">返回主页</a></p>
<% } %>
</body>
</html>
