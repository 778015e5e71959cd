/*
 * Changes the logged-in user's password from the old, new and confirmation values, and always
 * forwards back to modify-password.jsp with a localized message from ResourceManager's default
 * bundle. The new value must match the confirmation and the old value must match the session
 * user's password before DbHelper stores the change; for the admin account the encrypted password
 * is also saved into the server properties.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 修改当前用户密码
 */
public class SecurityAction extends JDWebAction {
	private static final long serialVersionUID = 1L;

	/**
	 * Must be non-null before modifyPwd runs; a null newpwd throws NullPointerException at the
	 * first comparison.
	 */
	private String newpwd;

	private String oldpwd;

	private String confirmpwd;

	public void modifyPwd(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String message = null;
		if (!newpwd.equals(confirmpwd)) {
			message = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.modify_psw_not_same");
			req.setAttribute("message", message);
			findForward("modify-password.jsp", true, req, resp);
			return;
		}

		// A missing session user gets the same old-password error as a wrong old password.
		User user = (User) req.getSession(true).getAttribute("user");
		if (user == null || !user.getPassword().equals(oldpwd)) {
			message = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.modify_psw_old_error");
			req.setAttribute("message", message);
			findForward("modify-password.jsp", true, req, resp);
			return;
		}
		try {
			// The in-memory user is updated before it is persisted to the "db1" database.
			user.setPassword(newpwd);
			DbHelper helper = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			helper.modifyUserPassword(user);

			// For admin, matched case-insensitively, console.enc is set to 1 and the password is
			// stored encrypted before the properties are saved.
			if ("admin".equalsIgnoreCase(user.getUserId())) {
				JDSMSServer
						.getInstance()
						.getProperties()
						.setProperty("console.enc", "1");
				JDSMSServer
						.getInstance()
						.getProperties()
						.setProperty("console.password",
								PwdConf.encPwd(user.getPassword()));
				JDSMSServer.getInstance().getProperties().save();
			}
			req.getSession(true).setAttribute("user", user);
		} catch (Exception e) {
			// Any failure while persisting or saving properties reports the failure message
			// instead of success.
			message = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.modify_psw_failure_info");
			req.setAttribute("message", message);
			findForward("modify-password.jsp", true, req, resp);
			return;
		}
		message = ResourceManager.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.modify_psw_success_info");
		req.setAttribute("message", message);
		findForward("modify-password.jsp", true, req, resp);
	}

}
