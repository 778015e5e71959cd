/*
 * Servlet base class that sends each GET or POST request to a subclass method named by the
 * "action" request parameter, after checking the session login. Request parameters are first
 * copied by reflection into the subclass's fields. Dotted names reach into nested objects, which
 * are created when null. The chosen method takes the request and response. findForward copies
 * every field the subclass declares into request attributes before it forwards or redirects. Since
 * action and the bound fields are instance state on one shared servlet, doGet is synchronized and
 * clears action before it binds.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class WebAction extends HttpServlet {

	private static final long serialVersionUID = -7268810629164578291L;

	/**
	 * 请求参数：操作名称
	 */
	protected String action = null;
	
	/**
	 * Log日志
	 */
	protected Logger log = Logger.getRootLogger();
	
	/**
	 * 判断用户是否登录
	 * 
	 * @param req
	 * @param resp
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	private boolean checkLogin(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		// getSession(true) creates a session when none exists, so a missing "user" attribute, not
		// a missing session, is what marks a visitor as not logged in.
		HttpSession session=req.getSession(true);
		User user=(User)session.getAttribute("user");
		try {  
			if(user!=null )
			{
				return true;
			}
		}catch(Exception e){}
		// Forwards to error.jsp with errCode 1 and returns false, so doGet stops before it binds
		// or invokes anything.
		req.setAttribute("error", "登录已失效或者没有登录，系统即将返回到登录页面");
		req.setAttribute("errCode", new Integer(1));
		findForward("error.jsp", true, req, resp);
		return false;
	}
	
	/**
	 * Synchronization keeps one request's field binding and method call from interleaving with
	 * another's on this shared instance.
	 */
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try{
			req.setCharacterEncoding("UTF8");
		if(checkLogin(req, resp)){
		}else{
			return;
		}	
		// Without this reset, a request with no action parameter would reuse the previous
		// request's action. With it, getDeclaredMethod receives null, throws, and the request ends
		// on the errCode 10000 page.
		action = null;
		paramToField(req, resp);
		invoke(req, resp);
		}catch(Exception e){
			req.setAttribute("error", "系统繁忙，请稍后再试！");
			req.setAttribute("errCode", new Integer(10000));
			findForward("error.jsp", true, req, resp);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
	
	/**
	 * Maps primitive field types to wrappers so that paramToValue can look up a static
	 * valueOf(String), e.g. int becomes Integer.valueOf.
	 */
	private Class<?> toWrapperType(Field f) {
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

	/**
	 * 静态、final字段及本基类的内部字段（action除外）不参与绑定
	 */
	private boolean isBindable(Field f) {
		int mod = f.getModifiers();
		if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
			return false;
		// The log field declared here is never bound from a request, while action is, since that
		// is how the route name arrives.
		return f.getDeclaringClass() != WebAction.class || "action".equals(f.getName());
	}

	/**
	 * 页面参数自动列映射到Action
	 * 
	 * @param req
	 * @param resp
	 */
	protected void paramToField(HttpServletRequest req, HttpServletResponse resp) {
		// One failing parameter, such as "age=abc" on an int field, is swallowed so that the
		// others still bind.
		Set<Map.Entry<String, String[]>> params = req.getParameterMap().entrySet();
		Iterator<Map.Entry<String, String[]>> iter = params.iterator();

		Map.Entry<String, String[]> entry = null;
		while (iter.hasNext()) {
			entry = iter.next();
			try {
				paramToValue(this, entry.getKey(), entry.getValue());
			} catch (Exception e) {

			}
		}
		entry = null;
		iter = null;
	}

	/**
	 * Action属性绑定到页面
	 * 
	 * @param req
	 * @param resp
	 */
	protected void fieldToAttr(HttpServletRequest req, HttpServletResponse resp) {

		// Only fields of the runtime class are exported, including private ones. Inherited fields
		// such as action and log are not.
		Field[] fields = (this).getClass().getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {
			String attrName = null;
			Field field = fields[i];
			try {
				field.setAccessible(true);
				attrName = field.getName();
				Object attrValue = field.get(this);
				req.setAttribute(attrName, attrValue);
			} catch (Exception e) {
				log.error("Action绑定属性失败："+attrName, e);
			}
		}
	}

	/**
	 * 利用反射执行某个方法
	 * 
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	protected void invoke(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		
		try {
			// The method must be declared on the concrete class itself with exactly (request,
			// response) parameters. setAccessible lets it be private. Failures are logged and
			// rethrown to doGet.
			Method method = (this).getClass().getDeclaredMethod(action, new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class });
			method.setAccessible(true);
			method.invoke(this, new Object[]{req, resp});
		} catch (Exception e) {
			log.error("Action调用方法失败："+action, e);
			throw e;
		}
	}

	/**
	 * 跳转到一个新页面
	 * 
	 * @param path
	 * @param flag
	 * @param req
	 * @param resp
	 */
	protected void findForward(String path, boolean flag, HttpServletRequest req, HttpServletResponse resp){
		
		fieldToAttr(req, resp);
		try{
			// A forward keeps the attributes just set. A redirect starts a new browser request, so
			// those attributes do not reach the target.
			if (flag) {
				req.getRequestDispatcher(path).forward(req, resp);
			} else {
				resp.sendRedirect(path);
			}
		}catch (Exception e) {
		}
	}


	/**
	 * 递归调用 实现对象赋值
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
	protected void paramToValue(Object invoker, String field, Object[] value) throws SecurityException, IllegalArgumentException, IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {

		Field f = null;
		// The name is split at the first dot: "user.address.city" gives "user" plus
		// "address.city", recursing one level for each dot.
		int index = field.indexOf('.');
		if (index < 0) {
			try {
				// Only the runtime class and its direct superclass are searched. An unknown name
				// is ignored without error.
				f = invoker.getClass().getDeclaredField(field);
			} catch (NoSuchFieldException e) {
				try {
					f = invoker.getClass().getSuperclass().getDeclaredField(field);
				} catch (NoSuchFieldException e1) {
					return;
				}
			}
			if (!isBindable(f))
				return;
			f.setAccessible(true);
			Class<?> classType = toWrapperType(f);// 转成包装类型

			// Array fields take the whole value array. Every other field uses only the first
			// value, e.g. "5" becomes Integer.valueOf("5").
			if (classType.isArray()) {
				f.set(invoker, value);
			} else {
				if (classType.equals(String.class)) {
					f.set(invoker, value[0]);
				} else {
					Method method = classType.getDeclaredMethod("valueOf", String.class);
					f.set(invoker, method.invoke(classType, value[0]));
				}
			}
		} else {
			String tmp1 = field.substring(0, index);
			String tmp2 = field.substring(index + 1);
			try {
				f = invoker.getClass().getDeclaredField(tmp1);
			} catch (NoSuchFieldException e) {
				try {
					f = invoker.getClass().getSuperclass().getDeclaredField(tmp1);
				} catch (NoSuchFieldException e1) {
					return;
				}
			}
			if (!isBindable(f))
				return;
			f.setAccessible(true);

			Object newInvoker = f.get(invoker);
			if (newInvoker == null) {
				// Needs an accessible no-arg constructor. Any exception propagates up to
				// paramToValue's caller.
				newInvoker = f.getType().newInstance();
				f.set(invoker, newInvoker);
			}

			paramToValue(newInvoker, tmp2, value);
		}
	}

	/**
	 * Adds nothing to HttpServlet's own initialization.
	 */
	@Override
	public void init() throws ServletException {
		super.init();
	}

}
