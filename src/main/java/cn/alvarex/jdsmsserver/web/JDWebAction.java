/*
 * Base servlet for the console's actions. Each request checks for a logged-in user in the session,
 * copies request parameters into the concrete action's fields by reflection, then calls the
 * subclass method named by the "action" parameter with the request and response. Pages are reached
 * through findForward, which first copies the concrete class's declared fields into request
 * attributes so the JSP can read them. Because parameters land in instance fields that every
 * request to the servlet shares, doGet holds the instance lock for the whole request. Any
 * exception from binding onward ends on error.jsp with errCode 10000.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 请求响应类 jdsmsserver
 */
public class JDWebAction extends HttpServlet {

	private static final long serialVersionUID = -7268810629164578291L;
	protected String action = null;
	protected Logger log = Logger.getRootLogger();
	protected File uploadPath;
	protected File tempPath;

	public String getLogLevel() {
		return log.getLevel().toString();
	}

	private boolean checkLogin(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// getSession(true) creates a session when none exists, so a first visit reaches the user
		// check instead of failing on a null session.
		HttpSession session = req.getSession(true);
		User user = (User) session.getAttribute("user");
		try {
			if (user != null) {
				return true;
			}
		} catch (Exception e) {
		}
		// Without a "user" attribute the request goes to error.jsp with errCode 1. Returning false
		// makes doGet stop before any binding.
		req
				.setAttribute("error",
						"登录已失效或者没有登录，系统即将返回到登录页面");
		req.setAttribute("errCode", new Integer(1));
		findForward("error.jsp", true, req, resp);
		return false;
	}

	/**
	 * Synchronized so that one request's bound field values cannot be overwritten by another
	 * request between paramToField and invoke.
	 */
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// Set before any parameter is read, so paramToField decodes form values as GB2312.
			req.setCharacterEncoding("gb2312");
			if (!checkLogin(req, resp)) {
				return;
			}
			paramToField(req, resp);
			invoke(req, resp);
		} catch (Exception e) {
			log.error("请求出现异常", e);
			req.setAttribute("error", "系统繁忙，请稍后再试！");
			req.setAttribute("errCode", new Integer(10000));
			findForward("error.jsp", true, req, resp);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST follows the same path as GET.
		doGet(req, resp);
	}

	/**
	 * Boxes a primitive field type so paramToValue can look up a static valueOf(String). char maps
	 * to String, so paramToValue assigns value[0] directly. Other types come back unchanged.
	 */
	private Class<?> toWrapperClass(Field f) {
		Class<?> classType = f.getType();
		if (classType.equals(int.class)) {
			return Integer.class;
		} else if (classType.equals(float.class)) {
			return Float.class;
		} else if (classType.equals(long.class)) {
			return Long.class;
		} else if (classType.equals(double.class)) {
			return Double.class;
		} else if (classType.equals(byte.class)) {
			return Byte.class;
		} else if (classType.equals(char.class)) {
			return String.class;
		} else if (classType.equals(short.class)) {
			return Short.class;
		} else if (classType.equals(boolean.class)) {
			return Boolean.class;
		} else {
			return classType;
		}
	}

	protected void paramToField(HttpServletRequest req, HttpServletResponse resp) {
		// Reset on each request. A request without an "action" parameter then leaves it null and
		// invoke fails, instead of reusing the previous request's method name.
		action = null;
		Set<Map.Entry<String, String[]>> params = req.getParameterMap().entrySet();
		Iterator<Map.Entry<String, String[]>> iter = params.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) iter
					.next();
			if (!isBindableParam(entry.getKey())) {
				continue;
			}
			try {
				// A value that cannot be converted or assigned is skipped silently. That field
				// keeps whatever an earlier request left in it.
				paramToValue(this, entry.getKey(), entry.getValue());
			} catch (Exception e) {
			}
		}
		iter = null;
	}

	/**
	 * Returns false when the part before the first dot names a field declared on JDWebAction
	 * itself, except "action". For example "uploadPath" and "log.level" are ignored, while
	 * "pageIndex" and "condition.type" go on to paramToValue.
	 */
	private boolean isBindableParam(String param) {
		int index = param.indexOf('.');
		String name = index < 0 ? param : param.substring(0, index);
		if ("action".equals(name)) {
			return true;
		}
		try {
			JDWebAction.class.getDeclaredField(name);
			return false;
		} catch (NoSuchFieldException e) {
			return true;
		}
	}

	protected void fieldToAttr(HttpServletRequest req, HttpServletResponse resp) {
		// Only fields declared on the concrete class are exported, static ones such as
		// serialVersionUID included. Each is stored under its own field name.
		Field[] fields = this.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			String attrName = null;
			Field field = fields[i];
			try {
				field.setAccessible(true);
				attrName = field.getName();
				Object attrValue = field.get(this);
				req.setAttribute(attrName, attrValue);
			} catch (Exception e) {
				log.error("Action绑定属性失败：" + attrName, e);
			}
		}
	}

	protected void invoke(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		try {
			// getDeclaredMethod finds only methods declared on the concrete class with exactly the
			// (request, response) signature. A null or unknown action throws here; the exception
			// is logged and rethrown to doGet's error page.
			Method method = this.getClass().getDeclaredMethod(action,
					HttpServletRequest.class, HttpServletResponse.class);
			method.setAccessible(true);
			method.invoke(this, req, resp);
		} catch (Exception e) {
			log.error("Action调用方法失败：" + action, e);
			throw e;
		}
	}

	protected void findForward(String path, boolean flag,
			HttpServletRequest req, HttpServletResponse resp) {
		// Attributes are set before the forward or redirect, so the target page sees the current
		// field values.
		fieldToAttr(req, resp);
		try {
			// true forwards to path inside the server; false sends a redirect to it. Failures are
			// logged, not thrown.
			if (flag) {
				req.getRequestDispatcher(path).forward(req, resp);
			} else {
				resp.sendRedirect(path);
			}
		} catch (Exception e) {
			log.error("转发出现异常", e);
		}
	}

	/**
	 * 自动进行字符串转换，转换为属性
	 * 
	 * @param invoker
	 * @param field
	 * @param value
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 */
	protected void paramToValue(Object invoker, String field, Object[] value)
			throws SecurityException, IllegalArgumentException,IllegalAccessException, 
			InstantiationException, NoSuchMethodException,InvocationTargetException {
		Field f = null;
		int index = field.indexOf('.');
		// Example: "pageIndex" with {"2"} on an Integer field. toWrapperClass gives Integer, and
		// Integer.valueOf("2") is invoked and assigned. Only the first value is used, unless the
		// field type is an array, which receives the whole array.
		if (index < 0) {// 字段名中没有点，直接赋值
			try {
				f = invoker.getClass().getDeclaredField(field);
			} catch (NoSuchFieldException e) {
				// Only the class and its direct superclass are searched. A name found in neither
				// is ignored.
				try {
					// 可能是父类的域
					f = invoker.getClass().getSuperclass().getDeclaredField(
							field);
				} catch (NoSuchFieldException e1) {
					return;
				}
			}
			f.setAccessible(true);
			Class<?> classType = toWrapperClass(f);
			if (classType.isArray()) {
				f.set(invoker, value);
			} else if (classType.equals(String.class)) {
				f.set(invoker, value[0]);
			} else {
				Method method = classType.getDeclaredMethod("valueOf",
						String.class);
				f.set(invoker, method.invoke((Object) classType, value[0]));
			}
			return;
		}

		// 处理带点的属性
		String tmp1 = field.substring(0, index);
		// For "condition.type", tmp1 is "condition" and tmp2 is "type".
		String tmp2 = field.substring(index + 1);
		try {
			f = invoker.getClass().getDeclaredField(tmp1);
		} catch (NoSuchFieldException e) {
			try {
				// 可能是父类的域
				f = invoker.getClass().getSuperclass().getDeclaredField(tmp1);
			} catch (NoSuchFieldException e1) {
				return;
			}
		}

		f.setAccessible(true);
		Object newInvoker = f.get(invoker);
		// A null intermediate object is created with the field type's no-argument constructor and
		// stored, so "condition.type" works before condition exists. Deeper names such as "a.b.c"
		// recurse once per dot.
		if (newInvoker == null) {
			newInvoker = f.getType().newInstance();
			f.set(invoker, newInvoker);
		}
		paramToValue(newInvoker, tmp2, value);
	}

	/**
	 * Creates <user.dir>/infos with mkdir, which makes one level only, and a "temp" folder at the
	 * servlet context's real path, both before the superclass init.
	 */
	@Override
	public void init() throws ServletException {
		// 上传文件配置
		uploadPath = FileUtils.getFile(new String[] {
				System.getProperty("user.dir"), "infos" });
		if (!uploadPath.exists())// 创建目录
			uploadPath.mkdir();
		tempPath = new File(getServletContext().getRealPath("temp"));
		if (!tempPath.exists()) {
			tempPath.mkdir();
		}

		super.init();
	}
}
