<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*"%>
<%@ include file="/WEB-INF/h.jspf" %>
<%
	Page pg = (Page) request.getAttribute("page");
	Condition c = (Condition) request.getAttribute("condition");
	if (c == null) {
		c = new Condition();
	}
%>
<html>
<head><title>短信服务器 - 短信查询</title></head>
<body>
<p><a href="main.jsp">主页</a></p>
<h2>短信查询</h2>
<p style="color:red"><%=h(request.getAttribute("message"))%></p>
<form method="post" action="smsAction?action=msgRecord">
<input type="hidden" name="condition.pageIndex" value="1">
类型 <select name="condition.type">
<option value="1"<%=c.getType() == 1 ? " selected" : ""%>>已发送</option>
<option value="2"<%=c.getType() != 1 && c.getType() != 3 ? " selected" : ""%>>发送失败</option>
<option value="3"<%=c.getType() == 3 ? " selected" : ""%>>已接收</option>
</select>
排序 <select name="condition.order"><option value="0">时间倒序</option><option value="1"<%=c.getOrder() == 1 ? " selected" : ""%>>时间正序</option></select><br>
日期从 <input type="text" name="condition.sendDate" size="10" value="<%=h(c.getSendDate())%>">
到 <input type="text" name="condition.endDate" size="10" value="<%=h(c.getEndDate())%>"> (yyyy-MM-dd)<br>
号码或联系人 <input type="text" name="condition.telephone" value="<%=h(c.getTelephone())%>">
用户 <input type="text" name="condition.sendContent" value="<%=h(c.getSendContent())%>">
关键字 <input type="text" name="condition.keyWord" value="<%=h(c.getKeyWord())%>">
<input type="submit" value="查询">
</form>
<form method="post" action="smsAction">
<input type="hidden" name="condition.type" value="<%=c.getType()%>">
<table border="1" cellspacing="0">
<% if (c.getType() == 3) { %>
<tr><th></th><th>编号</th><th>发送人</th><th>内容</th><th>发送时间</th><th>接收时间</th><th>通道</th></tr>
<% for (Object o : pg.getData()) { InMessage m = (InMessage) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%=m.getId()%>"></td><td><%=m.getId()%></td>
<td><%=h(m.getName())%> <%=h(m.getOriginator())%></td><td><%=h(m.getContent())%></td><td><%=h(m.getMsgDate())%></td>
<td><%=h(m.getRecvDate())%></td><td><%=h(m.getGateway_id())%></td></tr>
<% } %>
<% } else { %>
<tr><th></th><th>编号</th><th>接收人</th><th>内容</th><th>发送时间</th><th>通道</th><th>用户</th><th>状态</th></tr>
<% for (Object o : pg.getData()) { OutMessage m = (OutMessage) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%=m.getId()%>"></td><td><%=m.getId()%></td>
<td><%=h(m.getName())%> <%=h(m.getRecipient())%></td><td><%=h(m.getContent())%></td><td><%=h(m.getCreateTime())%></td>
<td><%=h(m.getGateway_id())%></td><td><%=h(m.getUserId())%></td><td><%=m.getStatus() == 'S' ? "已发送" : "失败"%></td></tr>
<% } %>
<% } %>
</table>
<p>共 <%=pg.getTotalNum()%> 条，第 <%=pg.getPageIndex()%>/<%=pg.getPageNum()%> 页
<% if (pg.getPageIndex() > 1) { %><a href="smsAction?action=msgRecord&amp;condition.pageIndex=<%=pg.getPageIndex() - 1%>">上一页</a><% } %>
<% if (pg.getPageIndex() < pg.getPageNum()) { %><a href="smsAction?action=msgRecord&amp;condition.pageIndex=<%=pg.getPageIndex() + 1%>">下一页</a><% } %></p>
<p>
<button type="submit" name="action" value="delRecord">删除选中</button>
<% if (c.getType() != 1 && c.getType() != 3) { %><button type="submit" name="action" value="reSendRecord">重发选中</button><% } %>
<button type="submit" name="action" value="outSMS">导出Excel</button>
</p>
</form>
</body>
</html>
