<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"%>
<%@ include file="/WEB-INF/h.jspf" %>
<html>
<head><title>短信服务器 - 修改密码</title></head>
<body>
<p><a href="main.jsp">主页</a></p>
<h2>修改密码</h2>
<p style="color:red"><%=h(request.getAttribute("message"))%></p>
<form method="post" action="modify-password?action=modifyPwd">
<table>
<tr><td>原密码</td><td><input type="password" name="oldpwd"></td></tr>
<tr><td>新密码</td><td><input type="password" name="newpwd"></td></tr>
<tr><td>确认新密码</td><td><input type="password" name="confirmpwd"></td></tr>
<tr><td></td><td><input type="submit" value="修改"></td></tr>
</table>
</form>
</body>
</html>
