package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks the captcha first, then the configured console credentials.
 */
public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// A missing parameter throws here and ends in the "无效登录" page. Both values are trimmed
			// before comparison.
			String username = req.getParameter("username").trim();
			String password = req.getParameter("password").trim();
			String randcode = req.getParameter("randomCode");
			// A session with no stored code also throws and ends in the same page. The comparison
			// ignores case.
			String rand = (String) req.getSession().getAttribute("randomCode");
			if(!rand.equalsIgnoreCase(randcode)){
				req.setAttribute("global_info", "验证码错误！");
				req.getRequestDispatcher("logon.jsp").forward(req, resp);
				return;
			}
			if(JDSMSServer.getInstance().getProperties().get("console.username").equals(username)
					&&JDSMSServer.getInstance().getProperties().get("console.password").equals(password)){
				// Stored under the key that JDWebAction.validate checks.
				req.getSession(true).setAttribute("console.username", username);
				req.getSession(true).setAttribute("console.password", password);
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
