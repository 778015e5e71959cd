<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"%>
<%@ include file="/WEB-INF/h.jspf" %>
<html>
<head><title>短信服务器 - 发送邮件</title></head>
<body>
<p><a href="main.jsp">主页</a></p>
<h2>发送邮件</h2>
<p style="color:red"><%=h(request.getAttribute("error"))%></p>
<form method="post" action="smsAction?action=emailAdd">
<table>
<tr><td>收件人</td><td><input type="text" name="recipient" size="50"> (多个用 ; 分隔)</td></tr>
<tr><td>主题</td><td><input type="text" name="subject" size="50"></td></tr>
<tr><td>内容</td><td><textarea name="message" rows="8" cols="50"></textarea></td></tr>
<tr><td></td><td><input type="submit" value="加入发送队列"></td></tr>
</table>
</form>
</body>
</html>
