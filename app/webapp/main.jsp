<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.User"%>
<%@ include file="/WEB-INF/h.jspf" %>
<%
	User user = (User) session.getAttribute("user");
	if (user == null) {
		response.sendRedirect("logon.jsp");
		return;
	}
%>
<html>
<head><title>短信服务器 - 主页</title></head>
<body>
<h2>短信服务器控制台</h2>
<p>当前用户：<%=h(user.getUserId())%>，可用条数：<%=user.getSurplusNumber()%></p>
<h3>短信</h3>
<ul>
<li><a href="smsAction?action=Init">发送短信</a></li>
<li><a href="smsAction?action=email">发送邮件</a></li>
<li><a href="smsAction?action=unsentRecord&amp;pageIndex=1">待发送短信</a></li>
<li><a href="smsAction?action=msgRecord&amp;condition.pageIndex=1">短信查询</a></li>
<li><a href="address?action=forwardjsp">通讯录</a></li>
</ul>
<h3>设备</h3>
<ul>
<li><a href="device-config?action=refresh">短信猫设备</a></li>
<li><a href="phoneInfoPage?action=refreshTest">手机</a></li>
<li><a href="loraInfoPage?action=refreshLoRa">LoRa设备</a></li>
<li><a href="nbiotInfoPage?action=refreshNbIoT">NB-IoT设备</a></li>
<li><a href="bigdipperInfo?action=refreshBD">北斗设备</a></li>
</ul>
<h3>系统</h3>
<ul>
<li><a href="systemManager?action=userList&amp;pageIndex=1">用户管理</a></li>
<li><a href="userInfo?action=init&amp;pageIndex1=1">用户导出文件</a></li>
<li><a href="modify-password.jsp">修改密码</a></li>
<li><a href="database-config?action=Init">数据源设置</a></li>
<li><a href="serviceManager?action=Init">系统设置</a></li>
<li><a href="chargeUp?action=Init">短信网关账户</a></li>
<li><a href="systemlog?action=init&amp;pageIndex1=1">系统日志</a></li>
<li><a href="logon.jsp">返回登录页</a></li>
</ul>
</body>
</html>
