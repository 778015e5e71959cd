<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="cn.alvarex.jdsmsserver.web.Charge" %>
<%@ include file="esc.jspf" %>
<%
	Charge charge = (Charge) request.getAttribute("charge");
	String sn = charge == null ? "" : charge.getSn();
%>
<html><head><title>网关账户</title></head><body>
<h3>网关账户</h3>
<p><a href="main.jsp">首页</a> | <a href="chargeUp?action=Init">刷新</a></p>
<p>账户 <span class="sn"><%= h(sn) %></span> 短信余量 <span class="surplusNumber"><%= h(request.getAttribute("surplusNumber")) %></span>
 微信余量 <span class="wechatNumber"><%= h(request.getAttribute("wechatNumber")) %></span></p>
<h4>申请账户</h4>
<form method="post" action="chargeUp"><input type="hidden" name="action" value="apply"/>
序列号 <input name="serialnum" value="<%= h(sn) %>"/> 密码 <input type="password" name="pwd"/><br/>
手机 <input name="telephone"/> 单位 <input name="companyname"/> 说明 <input name="userDesc"/>
<input type="submit" value="申请"/></form>
<h4>注册</h4>
<form method="post" action="chargeUp"><input type="hidden" name="action" value="register"/>
序列号 <input name="serialnum" value="<%= h(sn) %>"/> 密码 <input type="password" name="pwd"/>
<input type="submit" value="注册"/></form>
<h4>充值</h4>
<form method="post" action="chargeUp"><input type="hidden" name="action" value="chargefee"/>
卡号 <input name="cardNum"/> 卡密 <input type="password" name="cardPassword"/>
<input type="submit" value="充值"/></form>
<form method="post" action="chargeUp"><input type="hidden" name="action" value="balance"/><input type="submit" value="查询短信余量"/></form>
<form method="post" action="chargeUp"><input type="hidden" name="action" value="balance_wechat"/><input type="submit" value="查询微信余量"/></form>
<form method="post" action="chargeUp"><input type="hidden" name="action" value="logout"/><input type="submit" value="注销账户"/></form>
</body></html>
