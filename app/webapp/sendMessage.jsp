<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List"%>
<%@ include file="/WEB-INF/h.jspf" %>
<%!
	/** one option per entry of a channel list; the cloud gateway "md" sends through "#" */
	static String options(Object list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Object o : (List<?>) list) {
				String v = "md".equals(o) ? "#" : String.valueOf(o);
				sb.append("<option value=\"").append(h(v)).append("\">").append(h(o)).append("</option>");
			}
		}
		return sb.toString();
	}
%>
<%
	String ports = "<option value=\"" + h(request.getAttribute("flag")) + "\">自动（" + h(request.getAttribute("flag")) + "）</option>"
			+ options(request.getAttribute("gateways")) + options(request.getAttribute("phones"))
			+ options(request.getAttribute("loralist")) + options(request.getAttribute("nbiotlist"))
			+ options(request.getAttribute("bdlist"));
%>
<html>
<head><title>短信服务器 - 发送短信</title></head>
<body>
<p><a href="main.jsp">主页</a></p>
<h2>发送短信</h2>
<p style="color:red"><%=h(request.getAttribute("error"))%></p>
<% List<?> errlist = (List<?>) request.getAttribute("errlist");
   if (errlist != null && !errlist.isEmpty()) { %>
<p style="color:red">发送失败的号码：<%=h(errlist)%></p>
<% } %>
<p>短信网关可用条数：<%=h(request.getAttribute("gatewaynum"))%></p>
<form method="post" action="smsAction?action=sendMessage">
<table>
<tr><td>手机号码</td><td><textarea name="mobiles" rows="3" cols="50"><%=h(request.getAttribute("telephone"))%></textarea></td></tr>
<tr><td>内容</td><td><textarea name="content" rows="5" cols="50"></textarea></td></tr>
<tr><td>发送通道</td><td><select name="sendport"><%=ports%></select></td></tr>
<tr><td>类型</td><td><select name="isPush"><option value="false">普通短信</option><option value="true">WAP推送</option></select>
 推送地址 <input type="text" name="pushUrl" size="40" value="http://"></td></tr>
<tr><td></td><td><input type="submit" value="发送"></td></tr>
</table>
</form>
<h3>批量发送（文件 .xls/.xlsx/.txt）或定时发送</h3>
<form method="post" action="smsActionServlet" enctype="multipart/form-data" accept-charset="UTF-8">
<table>
<tr><td>手机号码</td><td><textarea name="mobiles" rows="3" cols="50"></textarea></td></tr>
<tr><td>内容</td><td><textarea name="content" rows="5" cols="50"></textarea></td></tr>
<tr><td>发送通道</td><td><select name="sendport"><%=ports%></select></td></tr>
<tr><td>定时发送</td><td><input type="text" name="sendDate" size="20"> (yyyy/MM/dd HH:mm，空为立即发送)</td></tr>
<tr><td>短信后缀</td><td><select name="sms_suffix"><option value="1">加系统后缀</option><option value="0">不加</option></select></td></tr>
<tr><td>号码文件</td><td><input type="file" name="file"></td></tr>
<tr><td></td><td><input type="submit" value="发送"></td></tr>
</table>
</form>
</body>
</html>
