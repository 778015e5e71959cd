/*
 * Queries a remote authorization server over HTTP. getAuthorizeInfoFromServer first checks the
 * configured host and port and its arguments, probes the server, and validates the action and
 * parameter pair. It then sends a GET in which the token, action, parameter and fixed password are
 * each encrypted with one shared DesUtils instance. It decrypts the <result> element of the
 * response and returns it. Every failure path logs and returns an empty string instead of
 * throwing. generatePara builds the bracketed parameter string from an AuthorizeInfo.
 */
package cn.alvarex.otherModem.nbiot.authorize;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.common.DesUtils;
import cn.alvarex.otherModem.common.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class NbIoTAuthorize {
    private static final String HTTP_TRANSFER_SECRET_KEY = "<HTTP_TRANSFER_SECRET_KEY>";

    private static final String HTTP_PASSWORD = "<HTTP_PASSWORD>";

    private static final String ACTION_IS_AUTHORIZED = "isAuthorized";

    private static final String ACTION_AUTHORIZE_SUCESS = "authorizeSucess";

    private static final String ACTION_CANCELL_SUCESS = "cancellSucess";

    /**
     * The only actions isActionAndParaLegal accepts; the double-brace form makes this an anonymous
     * HashSet subclass that is filled at class initialization.
     */
    private final static Set<String> LEGAL_ACTIONS = new HashSet<String>() {
        {
            add(ACTION_IS_AUTHORIZED);
            add(ACTION_AUTHORIZE_SUCESS);
            add(ACTION_CANCELL_SUCESS);
        }

    };

    /**
     * Created lazily by initHttPDesUtils; it stays null if the DesUtils constructor throws, and
     * later encrypt or decrypt calls then fail inside their callers' catch blocks, which return
     * "".
     */
    private static DesUtils HTTPDesUtils;

    /**
     * Read once, when the class loads, from the JDSMSServer singleton.
     */
    private static PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

    private static Logger log = Logger.getRootLogger();

    private static void initHttPDesUtils() {
        try {
            if (null == HTTPDesUtils) {
                HTTPDesUtils = new DesUtils(HTTP_TRANSFER_SECRET_KEY);
            }
        } catch (Exception e) {
            log.error("授权异常！");
        }
    }

    public static String getAuthorizeInfoFromServer(String token, String action, String para) {
        try {
            String urlStr = "";
            String authorizeServer = props.getString("settings.mqtt_authorize_server", "192.168.0.80");
            String authorizePort = props.getString("settings.mqtt_authorize_port", "8060");
            if (Utils.isEmptyStr(authorizeServer) || Utils.isEmptyStr(authorizePort)
                    || Utils.isEmptyStr(token) || Utils.isEmptyStr(action)
                    || Utils.isEmptyStr(para)) {
                log.error("设备授权服务器连接参数异常！");
                return "";
            } else {
                // Integer.valueOf throws NumberFormatException for a non-numeric port; the outer
                // catch turns that into "".
                if (!Utils.isConnectionOK(authorizeServer, Integer.valueOf(authorizePort))) {
                    log.error("授权服务器连接异常！");
                    return "";
                }
            }
            if (!isActionAndParaLegal(action, para)) {
                log.error("请求" + action + "或者参数" + para + "不合法！");
                return "";
            }
            initHttPDesUtils();
            // Must follow initHttPDesUtils, since every query value goes through HTTPDesUtils.
            urlStr = "http://" + authorizeServer + ":" + authorizePort + "/authorize?token="
                    + HTTPDesUtils.encrypt(token) + "&action=" + HTTPDesUtils.encrypt(action)
                    + "&para=" + HTTPDesUtils.encrypt(para) + "&password="
                    + HTTPDesUtils.encrypt(HTTP_PASSWORD);
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("content-type", "text/html");
            conn.setDoOutput(true);
            // Only status 200 reads the body; any other code returns "" without a log entry.
            if (conn.getResponseCode() == 200) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuffer sb = new StringBuffer();
                String s = "";
                while ((s = rd.readLine()) != null) {
                    sb.append(s);
                }
                // An empty body becomes "[]", which has no <result> tag, so getDecodedResult fails
                // on substring(7, -1) and returns "".
                if (sb.length() == 0) {
                    sb.append("[]");
                }
                String result = sb.toString();
                rd.close();
                conn.disconnect();
                return getDecodedResult(result);
            } else {
                return "";
            }
        } catch (Exception e) {
            log.error("请求异常！", e);
            return "";
        }
    }

    /**
     * isAuthorized and cancellSucess need only a non-empty first comma-separated piece, so
     * "abc,def" passes and ",def" fails. authorizeSucess needs brackets around the whole text and
     * at least three non-empty pieces; "[S1,R1,C1,U1,T1]" splits into "[S1", "R1", "C1", …, and
     * the first piece keeps its bracket.
     */
    public static boolean isActionAndParaLegal(String action, String para) {
        if (LEGAL_ACTIONS.contains(action)) {
            if (action.equals(ACTION_IS_AUTHORIZED) || action.equals(ACTION_CANCELL_SUCESS)) {
                String[] paraArray = para.split(",");
                if (paraArray.length >= 1) {
                    if (Utils.isEmptyStr(paraArray[0])) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            } else if (action.equals(ACTION_AUTHORIZE_SUCESS)) {
                if (!para.startsWith("[") || !para.endsWith("]")) {
                    return false;
                }
                String[] paraArray = para.split(",");
                if (paraArray.length >= 3) {
                    if (Utils.isEmptyStr(paraArray[0]) || Utils.isEmptyStr(paraArray[1]) ||
                            Utils.isEmptyStr(paraArray[2])) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The offset 8 is the length of "<result>"; for "<result>ABC</result>", startIndex is 0 and
     * lastIndex is 11, so "ABC" is decrypted. A missing tag makes substring throw, and the method
     * returns "".
     */
    private static String getDecodedResult(String encodedResult) {
        String decodeResult = "";
        try {
            int startIndex = encodedResult.indexOf("<result>");
            int lastIndex = encodedResult.indexOf("</result>");
            decodeResult = HTTPDesUtils.decrypt(encodedResult.substring(startIndex + 8, lastIndex));
        } catch (Exception e) {
            log.error("授权服务器返回结果解密失败：" + encodedResult);
        }
        return decodeResult;
    }

    /**
     * Unlike getDecodedResult, this method initializes the DES helper itself, so it works even
     * before any server request.
     */
    public static String HttpDecodeDes(String encodeStr) {
        initHttPDesUtils();
        String decodeStr = "";
        try {
            decodeStr = HTTPDesUtils.decrypt(encodeStr);
        } catch (Exception e) {
            log.error("授权服务器返回结果解密失败：" + encodeStr);
        }
        return decodeStr;
    }

    /**
     * Fields "S1", "R1", "C", "U", "T" give "[S1,R1,C,U,T]"; a comma inside a field adds extra
     * pieces when isActionAndParaLegal splits the string.
     */
    public static String generatePara(AuthorizeInfo authorizeInfo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(authorizeInfo.getSerialNum());
        buffer.append(",");
        buffer.append(authorizeInfo.getRegCode());
        buffer.append(",");
        buffer.append(authorizeInfo.getCompany());
        buffer.append(",");
        buffer.append(authorizeInfo.getUseId());
        buffer.append(",");
        buffer.append(authorizeInfo.getTelephone());
        buffer.append("]");
        return buffer.toString();
    }

    public static String generateToken() {
        return "AAAAAA";
    }
}
