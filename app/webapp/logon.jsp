<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.ResourceManager,java.net.URLEncoder"%>
<%@ include file="/WEB-INF/h.jspf" %>
<html>
<head><title>短信服务器 - 登录</title></head>
<body>
<h2>短信服务器控制台</h2>
<p style="color:red"><%=h(request.getAttribute("global_info"))%></p>
<form method="post" action="login">
<table>
<tr><td>用户名</td><td><input type="text" name="username"></td></tr>
<tr><td>密码</td><td><input type="password" name="password"></td></tr>
<tr><td>验证码</td><td><input type="text" name="randomCode" size="6"> <img src="validateCode" alt="验证码"></td></tr>
<tr><td></td><td><input type="submit" value="登录"></td></tr>
</table>
</form>
<p>语言：
<% for (String lang : ResourceManager.getInstance().getLanguages()) { %>
<a href="language?action=languageChange&amp;language=<%=URLEncoder.encode(lang, "GBK")%>"><%=h(lang.split(";")[0])%></a>
<% } %>
</p>
</body>
</html>
