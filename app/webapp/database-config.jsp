<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.DataSourceBean" %>
<%@ include file="esc.jspf" %>
<%
	DataSourceBean ds = (DataSourceBean) request.getAttribute("datasource");
	if (ds == null) ds = new DataSourceBean();
	String type = "mssql".equalsIgnoreCase(ds.getType()) ? ds.getMssqltype() : ds.getType();
	String[] types = {"mysql", "mysql8", "mssql2000", "mssql2005-2017", "oracle", "oracle-rac", "postgresql",
			"DM7", "OSCAR7", "KINGBASE8", "GBASE8A", "HIGHGO45"};
%>
<html><head><title>数据源</title></head><body>
<h3>数据源</h3>
<p><a href="main.jsp">首页</a></p>
<% if (request.getAttribute("global_info") != null) { %><p class="global_info"><%= h(request.getAttribute("global_info")) %></p><% } %>
<form method="post" action="database-config">
<table>
<tr><td>数据库类型</td><td><select name="datasource.type" onchange="this.form.elements['action'][0].checked=true;this.form.submit()">
<% for (String t : types) { %><option value="<%= t %>"<%= t.equalsIgnoreCase(type) ? " selected=\"selected\"" : "" %>><%= t %></option><% } %>
</select></td></tr>
<tr><td>服务器</td><td><input name="datasource.ip" value="<%= h(ds.getIp()) %>"/></td></tr>
<tr><td>端口</td><td><input name="datasource.port" value="<%= ds.getPort() %>"/></td></tr>
<tr><td>数据库名</td><td><input name="datasource.databaseName" value="<%= h(ds.getDatabaseName()) %>"/></td></tr>
<tr><td>用户名</td><td><input name="datasource.username" value="<%= h(ds.getUsername()) %>"/></td></tr>
<tr><td>密码</td><td><input type="password" name="datasource.password" value="<%= h(ds.getPassword()) %>"/></td></tr>
<tr><td>Oracle RAC URL</td><td><input name="datasource.racurl" size="60" value="<%= h(ds.getUrlRac()) %>"/></td></tr>
<tr><td>上行表</td><td><input name="datasource.tablesIn" value="<%= h(ds.getTablesIn()) %>"/></td></tr>
<tr><td>发送表</td><td><input name="datasource.tablesOut" value="<%= h(ds.getTablesOut()) %>"/></td></tr>
<tr><td>来电表</td><td><input name="datasource.tablesCall" value="<%= h(ds.getTablesCall()) %>"/></td></tr>
<tr><td>批量</td><td><input name="datasource.batch_size" value="<%= ds.getBatch_size() %>"/></td></tr>
<tr><td>重试次数</td><td><input name="datasource.retries" value="<%= ds.getRetries() %>"/></td></tr>
<tr><td>状态报告更新发送表</td><td><select name="datasource.update_outbound_on_statusreport">
<option value="yes"<%= "yes".equals(ds.getUpdate_outbound_on_statusreport()) ? " selected=\"selected\"" : "" %>>yes</option>
<option value="no"<%= "no".equals(ds.getUpdate_outbound_on_statusreport()) ? " selected=\"selected\"" : "" %>>no</option>
</select></td></tr>
</table>
<label><input type="radio" name="action" value="Init"/>重新载入</label>
<label><input type="radio" name="action" value="test" checked="checked"/>测试连接</label>
<label><input type="radio" name="action" value="save"/>保存</label>
<label><input type="radio" name="action" value="initDatabase"/>创建数据表</label>
<input type="submit" value="执行"/>
</form>
</body></html>
