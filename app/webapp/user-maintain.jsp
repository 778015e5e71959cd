<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.*"%>
<%@ include file="/WEB-INF/h.jspf" %>
<% Page pg = (Page) request.getAttribute("page"); %>
<html>
<head><title>短信服务器 - 用户管理</title>
<script>function callback(msg, n) { document.getElementById("importResult").innerHTML = msg + " (" + n + ")"; }</script>
</head>
<body>
<p><a href="main.jsp">主页</a></p>
<h2>用户管理</h2>
<p style="color:red"><%=h(request.getAttribute("message"))%></p>
<form method="post" action="systemManager">
<table border="1" cellspacing="0">
<tr><th></th><th>用户名</th><th>描述</th><th>可用条数</th><th>分配权限</th><th></th></tr>
<% for (Object o : pg.getData()) { User u = (User) o; %>
<tr><td><input type="checkbox" name="selectFlag" value="<%=h(u.getUserId())%>"></td><td><%=h(u.getUserId())%></td>
<td><%=h(u.getUserDesc())%></td><td><%=u.getSurplusNumber()%></td><td><%=u.getFlag() == 0 ? "否" : "是"%></td>
<td><a href="systemManager?action=showModifyUser&amp;userId=<%=h(java.net.URLEncoder.encode(u.getUserId(), "GBK"))%>">修改</a>
<a href="systemManager?action=showChargeInfo&amp;pageIndex=1&amp;userId=<%=h(java.net.URLEncoder.encode(u.getUserId(), "GBK"))%>">充值记录</a></td></tr>
<% } %>
</table>
<p>共 <%=pg.getTotalNum()%> 个用户，第 <%=pg.getPageIndex()%>/<%=pg.getPageNum()%> 页
<% if (pg.getPageIndex() > 1) { %><a href="systemManager?action=userList&amp;pageIndex=<%=pg.getPageIndex() - 1%>">上一页</a><% } %>
<% if (pg.getPageIndex() < pg.getPageNum()) { %><a href="systemManager?action=userList&amp;pageIndex=<%=pg.getPageIndex() + 1%>">下一页</a><% } %></p>
<p>
<button type="submit" name="action" value="delUser">删除选中</button>
<button type="submit" name="action" value="assignPermission">分配权限</button>
<button type="submit" name="action" value="revokePermission">撤销权限</button>
<button type="submit" name="action" value="usersetlimit">限制发送条数</button>
<button type="submit" name="action" value="nolimitsend">不限制发送条数</button>
</p>
</form>
<h3>添加用户</h3>
<form method="post" action="systemManager?action=addUser">
<input type="hidden" name="pageIndex" value="1">
用户名 <input type="text" name="userId"> 密码 <input type="password" name="password"> 描述 <input type="text" name="userDesc">
<input type="submit" value="添加">
</form>
<h3>充值</h3>
<form method="post" action="systemManager?action=userChargeUp">
用户名 <input type="text" name="userId"> 条数 <input type="text" name="addNumber" size="8">
<input type="submit" value="充值">
</form>
<h3>充值记录</h3>
<form method="post" action="systemManager?action=showChargeInfo">
<input type="hidden" name="pageIndex" value="1">
用户名 <input type="text" name="userId"> (空为全部) <input type="submit" value="查询">
</form>
<h3>导出 / 导入用户（.xls/.xlsx）</h3>
<p><a href="systemManager?action=storeUserInfo">导出用户</a>（文件见<a href="userInfo?action=init&amp;pageIndex1=1">用户导出文件</a>）</p>
<form method="post" action="systemManager?action=importUserInfo" enctype="multipart/form-data" target="importFrame">
<input type="file" name="file"> <input type="submit" value="导入">
</form>
<p id="importResult"></p>
<iframe name="importFrame" style="display:none"></iframe>
</body>
</html>
