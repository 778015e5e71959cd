/*
 * Servlet base that binds request parameters onto fields of the concrete subclass by reflection,
 * then calls the subclass method named by the "action" parameter. doPost delegates to doGet, which
 * is synchronized, so requests to one instance run one at a time over its shared fields.
 * findForward copies the subclass's fields into request attributes before forwarding or
 * redirecting. Any failure sends the user to error.jsp with code 10000. init() creates an "infos"
 * folder under the working directory and a "temp" folder under the web application root.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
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

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class JDLanguageWebAction extends HttpServlet {

    private static final long serialVersionUID = -7268810629164578291L;

    /**
     * Request-scoped state kept on the servlet instance: it is reset at the start of each binding
     * pass and is the only field of this class that a parameter may set.
     */
    protected String action = null;

    protected Logger log = Logger.getRootLogger();

    protected File uploadPath;

    protected File tempPath;

    public String getLogLevel() {
        return log.getLevel().toString();
    }

    /**
     * Always returns true, so every request goes on to binding and invocation.
     */
    private boolean checkRequest(HttpServletRequest req,
                                 HttpServletResponse resp) throws ServletException, IOException {
        return true;
    }

    /**
     * The encoding is set before anything reads the parameters, as the servlet API applies it only
     * then. Binding must come before invoke because invoke looks up the method by the freshly
     * bound action.
     */
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        try {
            req.setCharacterEncoding("gb2312");
            //验权
            if (!checkRequest(req, resp)) {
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
        doGet(req, resp);
    }

    /**
     * 将基本数据类型Field的类型置换为类类型<br>
     * 如：int -> Integer
     */
    private Class<?> wrapperTypeOf(Field f) {
        // Maps primitives to wrapper types so that paramToValue can find a valueOf(String) method.
        // char maps to String, which sends it down the String branch.
        Class<?> classType = f.getType();
        if (classType.equals(int.class))
            return Integer.class;
        else if (classType.equals(float.class))
            return Float.class;
        else if (classType.equals(long.class))
            return Long.class;
        else if (classType.equals(double.class))
            return Double.class;
        else if (classType.equals(byte.class))
            return Byte.class;
        else if (classType.equals(char.class))
            return String.class;
        else if (classType.equals(short.class))
            return Short.class;
        else if (classType.equals(boolean.class))
            return Boolean.class;
        else
            return classType;
    }

    /**
     * 判断字段是否可由请求参数赋值<br>
     * 静态、final字段及本基类的内部字段（action除外）不参与绑定
     */
    private boolean isBindable(Field f) {
        int mod = f.getModifiers();
        if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
            return false;
        return f.getDeclaringClass() != JDLanguageWebAction.class
                || "action".equals(f.getName());
    }

    /**
     * Each entry is bound on its own, and a failure is swallowed. A non-numeric value for an int
     * field therefore leaves that field as it was, and the other parameters are still bound.
     */
    protected void paramToField(HttpServletRequest req, HttpServletResponse resp) {
        // 将用户请求参数绑定到类字段上
        action = null;
        Set<Map.Entry<String, String[]>> params = req.getParameterMap().entrySet();
        Iterator<Map.Entry<String, String[]>> iter = params.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String[]> entry = iter.next();
            try {
                paramToValue(this, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                //忽略
            }

        }
        iter = null;
    }

    /**
     * Only fields declared by the runtime class are copied, whatever their modifiers, under their
     * own names; fields of this base class are not.
     */
    protected void fieldToAttr(HttpServletRequest req, HttpServletResponse resp) {
        // 将类字段绑定键值对到request作用域上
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

    /**
     * Looks only at methods declared by the runtime class, of any access, that take (request,
     * response). An unknown or null action is logged and rethrown, so doGet shows the error page.
     */
    protected void invoke(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        try {
            Method method = this.getClass().getDeclaredMethod(action,
                    HttpServletRequest.class, HttpServletResponse.class);
            method.setAccessible(true);
            method.invoke(this, req, resp);
        } catch (Exception e) {
            log.error("Action调用方法失败：" + action, e);
            throw e;
        }
    }

    /**
     * true forwards on the server, so the copied attributes reach the target. false redirects,
     * which starts a new request without them.
     */
    protected void findForward(String path, boolean flag,
                               HttpServletRequest req, HttpServletResponse resp) {
        fieldToAttr(req, resp);
        try {
            if (flag)
                req.getRequestDispatcher(path).forward(req, resp);
            else
                resp.sendRedirect(path);
        } catch (Exception e) {
            log.error("转发出现异常", e);
        }
    }

    /**
     * 给字段赋值
     */
    protected void paramToValue(Object invoker, String field, Object[] value)
            throws SecurityException, IllegalArgumentException,
            IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // Fields are looked up in the object's class and its direct superclass only. For
        // "body.title", "body" is found, created with its no-arg constructor if null, and "title"
        // is set on it recursively. Array fields get the whole value array, and other fields use
        // only value[0].
        Field f = null;

        // 处理表单对象间接字段，如body.title
        int index = field.indexOf('.');

        // 字段不存在异常忽略掉
        if (index < 0) {
            try {
                f = invoker.getClass().getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                try {
                    f = invoker.getClass().getSuperclass()
                            .getDeclaredField(field);
                } catch (NoSuchFieldException e1) {
                    return;
                }
            }
            if (!isBindable(f))
                return;
            f.setAccessible(true);
            Class<?> classType = wrapperTypeOf(f);

            // 如果字段类型为数组类型则附加值类型也是数组类型
            if (classType.isArray())
                f.set(invoker, value);

                // 单值
            else if (classType.equals(String.class))
                f.set(invoker, value[0]);
            else {
                // For an int field and the value "12", Integer.valueOf gives 12, which set()
                // unboxes. Types without a String valueOf throw here, and paramToField ignores
                // that.
                Method method = classType.getDeclaredMethod("valueOf",
                        new Class[]{String.class});
                f.set(invoker, method.invoke(classType, value[0]));
            }
        }

        // 具体表单对象中的字段处理
        else {
            String tmp1 = field.substring(0, index);
            String tmp2 = field.substring(index + 1);
            try {
                f = invoker.getClass().getDeclaredField(tmp1);
            } catch (NoSuchFieldException e) {
                try {
                    f = invoker.getClass().getSuperclass()
                            .getDeclaredField(tmp1);
                } catch (NoSuchFieldException e1) {
                    return;
                }
            }
            if (!isBindable(f))
                return;
            f.setAccessible(true);
            Object newInvoker = f.get(invoker);
            if (newInvoker == null) {
                newInvoker = f.getType().newInstance();
                f.set(invoker, newInvoker);
            }
            paramToValue(newInvoker, tmp2, value);
        }
    }

    @Override
    public void init() throws ServletException {
        // mkdir creates only the last folder, so the parent must already exist. Both paths are
        // ready before super.init() completes.
        uploadPath = FileUtils.getFile(System.getProperty("user.dir"), "infos");
        if (!uploadPath.exists())
            uploadPath.mkdir();
        tempPath = new File(getServletContext().getRealPath("temp"));
        if (!tempPath.exists())
            tempPath.mkdir();
        super.init();
    }
}
