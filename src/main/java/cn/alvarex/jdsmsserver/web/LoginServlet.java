/*
 * Handles the login form by checking the captcha held in the session, then the credentials against
 * either the console account from the server properties or a row of the db1 user table. On success
 * a User goes into the session and the browser is sent to main.jsp. Every failure, including an
 * exception anywhere in the flow, forwards back to logon.jsp with a message in global_info. POST
 * is handled exactly like GET.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Checks the captcha first, then the user and password: the console account (console.username /
 * console.password) or a user of the user table. The user's row goes into the session as "user".
 */
public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// A missing username or password parameter throws here and ends in the outer catch
			// with the invalid-login message.
			String username = req.getParameter("username").trim();
			String password = req.getParameter("password").trim();
			String randcode = req.getParameter("randomCode");
			String rand = (String) req.getSession().getAttribute("randomCode");
			// The code is removed before the comparison, so each captcha allows one attempt; a
			// session without a code leaves rand null, which also ends in the outer catch.
			req.getSession().removeAttribute("randomCode");
			if(!rand.equalsIgnoreCase(randcode)){
				req.setAttribute("global_info", "验证码错误！");
				req.getRequestDispatcher("logon.jsp").forward(req, resp);
				return;
			}
			PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
			String consolePassword = props.getString("console.password", "");
			if ("1".equals(props.getString("console.enc"))) {
				consolePassword = PwdConf.decPwd(consolePassword);
			}
			User user = null;
			try {
				user = DbHelper.getDbHelper(props, "db1").findUserById(username);
			} catch (Exception e) {
				// 数据库不可用时控制台账号仍可登录（以便配置数据源）
			}
			// The console branch is taken only for a non-empty username equal to console.username,
			// and its password is then checked against the console password even if the database
			// has that user.
			boolean console = username.length() > 0 && props.getString("console.username", "").equals(username);
			if (console ? consolePassword.equals(password) : user != null && password.equals(user.getPassword())) {
				// This can only happen in the console branch when the database had no row, so a
				// User is built from the entered credentials.
				if (user == null) {
					user = new User();
					user.setUserId(username);
					user.setPassword(password);
				}
				// Stored under the key that JDWebAction.checkLogin checks.
				req.getSession(true).setAttribute("user", user);
				resp.sendRedirect("main.jsp");return;
			}
			req.setAttribute("global_info", "用户名或密码错误！");
			req.getRequestDispatcher("logon.jsp").forward(req, resp);
		} catch (Exception e) {
			req.setAttribute("global_info", "无效登录！");
			req.getRequestDispatcher("logon.jsp").forward(req, resp);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req,resp);
	}

}
