<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*"%>
<%@ include file="/WEB-INF/h.jspf" %>
<%
	// 推送测试地址（monback.get_url 的默认值）：显示收到的请求
	if (request.getCharacterEncoding() == null) {
		request.setCharacterEncoding("UTF-8");
	}
%>
<html>
<head><title>推送测试</title></head>
<body>
<h2>收到的推送</h2>
<p><%=h(request.getMethod())%> <%=h(request.getRequestURI())%>?<%=h(request.getQueryString())%></p>
<table border="1" cellspacing="0">
<tr><th>参数</th><th>值</th></tr>
<% for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) { %>
<tr><td><%=h(e.getKey())%></td><td><%=h(String.join(", ", e.getValue()))%></td></tr>
<% } %>
</table>
</body>
</html>
