/*
 * Switches the interface language. It decodes the "language" parameter's bytes from the request
 * encoding as GBK, then reloads ResourceManager from the "language" folder and its resource.conf
 * under the working directory. It returns to logon.jsp whether the reload succeeds or fails, and a
 * failure is logged through log4j.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.ResourceManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LanguageAction extends JDLanguageWebAction {

	private static final long serialVersionUID = 1L;
	
	public void languageChange(HttpServletRequest req,
			HttpServletResponse resp){
		try{
			String language="";
			language = new String(req.getParameter("language").getBytes(req.getCharacterEncoding()),"GBK");
			System.out.println(language);
			ResourceManager.getInstance().load(
					FileUtils.getFile(new String[] {
							System.getProperty("user.dir"), "language" }).getAbsolutePath(),
					FileUtils.getFile(new String[] {
						System.getProperty("user.dir"), "language", "resource.conf" }).getAbsolutePath(),
					language);
			findForward("/logon.jsp", true, req, resp);
		}catch(Exception e){
			Logger.getRootLogger().error("language change error",e);
			e.printStackTrace();
			findForward("/logon.jsp", true, req, resp);
		}
	}
}
