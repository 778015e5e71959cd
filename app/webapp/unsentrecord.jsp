<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*"%>
<%@ include file="/WEB-INF/h.jspf" %>
<% Page pg = (Page) request.getAttribute("page"); %>
<html>
<head><title>短信服务器 - 待发送短信</title></head>
<body>
<p><a href="main.jsp">主页</a></p>
<h2>待发送短信</h2>
<p style="color:red"><%=h(request.getAttribute("message"))%> <%=h(request.getAttribute("global_info"))%></p>
<form method="post" action="smsAction">
<table border="1" cellspacing="0">
<tr><th></th><th>编号</th><th>接收人</th><th>内容</th><th>创建时间</th><th>通道</th><th>状态</th><th>类型</th></tr>
<% for (Object o : pg.getData()) { OutMessage m = (OutMessage) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%=m.getId()%>"></td><td><%=m.getId()%></td>
<td><%=h(m.getName())%> <%=h(m.getRecipient())%></td><td><%=h(m.getContent())%></td><td><%=h(m.getCreateTime())%></td>
<td><%=h(m.getGateway_id())%></td><td><%=m.getStatus() == 'Z' ? "已取消" : m.getStatus() == 'Q' ? "发送中" : "待发送"%></td>
<td><%=m.getType() == 'W' ? "WAP推送" : "短信"%></td></tr>
<% } %>
</table>
<p>共 <%=pg.getTotalNum()%> 条，第 <%=pg.getPageIndex()%>/<%=pg.getPageNum()%> 页
<% if (pg.getPageIndex() > 1) { %><a href="smsAction?action=unsentRecord&amp;pageIndex=<%=pg.getPageIndex() - 1%>">上一页</a><% } %>
<% if (pg.getPageIndex() < pg.getPageNum()) { %><a href="smsAction?action=unsentRecord&amp;pageIndex=<%=pg.getPageIndex() + 1%>">下一页</a><% } %></p>
<p>
<button type="submit" name="action" value="cancelWaitMsg">取消选中</button>
<button type="submit" name="action" value="cancelAllWaitMsg">取消全部</button>
<button type="submit" name="action" value="deleteCanceledMsg">删除选中的已取消短信</button>
<button type="submit" name="action" value="deleteAllCanceledMessage">删除全部已取消短信</button>
</p>
</form>
</body>
</html>
