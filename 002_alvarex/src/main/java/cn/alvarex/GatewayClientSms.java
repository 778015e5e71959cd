/*
 * Talks to an HTTP SMS gateway on port 8070 of a configured host to query the balance, recharge
 * with a card, apply for service, register, and post batches of outbound messages. Credentials,
 * host and the cached remaining count are static fields, so the single instance from getInstance
 * and every setter share one state. getInstance must run first, because it loads the user name,
 * password and host from the server properties that every request reads. Each request fills a URL
 * or form template with UTF-8 URL-encoded values, then returns the text of the last <error>
 * element in the reply. Failures are logged and returned as code strings that getErrorCodeDesc can
 * turn into messages.
 */
package cn.alvarex;

import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;

/**
 * 网关短信发送服务
 * 
 */
public class GatewayClientSms {
    // 产品注册信息

    private static String sn = "YOUR_SN";

    private static String pwd = "YOUR_PASSWORD";

    /**
     * Remaining message count, set by getInstance only when the md.register property is true; any
     * negative reply code from the balance query is stored as -1.
     */
    private static int surplusNumber = 0;

    private static String userName = "";

    private static String urlAddress = "relay.example";

    private static GatewayClientSms clientSms = null;

    /**
     * Maps the gateway's code strings to readable messages; codes not listed here give null from
     * getErrorCodeDesc.
     */
    private static Map<String, String> errorDesc = new HashMap<String, String>();
    static {
        errorDesc.put("-200", "远程数据库出错,请联系技术人员");
        errorDesc.put("-9004", "用户代码有误");
        errorDesc.put("-9003", "用户密码有误");
        errorDesc.put("-1", "网络异常,请检查网络连接");
        errorDesc.put("-3", "网关短信剩余条数不足,请及时充值...");
        errorDesc.put("-9001", "http接口参数丢失");
        errorDesc.put("-9005", "网关不存在");
        errorDesc.put("-4", "序列号已存在");
        errorDesc.put("-5", "网关服务申请失败");
        errorDesc.put("-6", "充值失败");
        errorDesc.put("-7", "卡号或密码错误");
    }

    public static int getSurplusNumber() {
        return surplusNumber;
    }

    public static void setSurplusNumber(int surplusNumber) {
        GatewayClientSms.surplusNumber = surplusNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        // The setter is an instance method but writes the static field, so every request made
        // afterwards, through any instance, uses the new user name.
        GatewayClientSms.userName = userName;
    }

    public String getPwd() {
        // An empty password is reloaded from the md.pwd property on each call, so clearing it
        // through setPwd("") falls back to the configured value.
        if ("".equals(pwd)) {
            pwd = JDSMSServer.getInstance().getProperties().getString("md.pwd");
        }
        return pwd;
    }

    public void setPwd(String pwd) {
        GatewayClientSms.pwd = pwd;
    }

    private boolean enabled = false;

    /**
     * 获取网关短信实例
     * 
     * @return
     */
    public static GatewayClientSms getInstance() {
        // Lazy singleton: only the first call loads properties and queries the balance, and later
        // calls return the same object without rereading configuration.
        if (clientSms != null) {
            return clientSms;
        }
        // 加载 产品注册信息
        userName = JDSMSServer.getInstance().getProperties().getString("md.userName");
        pwd = JDSMSServer.getInstance().getProperties().getString("md.pwd");

        clientSms = new GatewayClientSms();

        // The host defaults to the built-in name when service.ip is absent; compareToIgnoreCase
        // returning 0 means a case-insensitive match, so that one specific address is also
        // replaced by the default host.
        urlAddress = JDSMSServer.getInstance().getProperties().getString("service.ip", "relay.example");
        if (urlAddress.compareToIgnoreCase("203.0.113.86") == 0) {
            urlAddress = "relay.example";
        }

        // 如果网关已注册则在启动时查询网关剩余条数
        if (JDSMSServer.getInstance().getProperties().getBoolean("md.register", false)) {
            // 查询网关剩余发送条数
            String number = clientSms.getBalance();
            // getBalance returns either "-1" or the text inside <error>; any result starting with
            // "-" is an error code and is collapsed to -1 before parsing, so a balance reply of
            // "-3" gives surplusNumber = -1.
            surplusNumber = Integer.parseInt(number.startsWith("-") ? "-1" : number);
        }
        return clientSms;
    }

    public boolean isRegister() {
        try {
            // Any failure while reading the property is printed and treated as not registered.
            return JDSMSServer.getInstance().getProperties().getBoolean("md.register", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 余额查询
     * 
     * @return
     */
    public String getBalance() {
        // The [userId] and [password] placeholders are swapped for encoded values below, so a
        // password such as "a&b" is sent as "a%26b" and cannot split the query string.
        String urlStr = "http://" + urlAddress + ":8070/balance?" + "userId=[userId]&" + "password=[password]";
        String result = "-1";
        try {
            urlStr = urlStr.replace("[userId]", URLEncoder.encode(getUserName(), "UTF8"))
                    .replace("[password]", URLEncoder.encode(getPwd(), "UTF8"));
            URL url = new URL(urlStr);
            URLConnection URLconnection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
            int responseCode = httpConnection.getResponseCode();
            // A non-200 status never reads the body and returns "-1"; an exception anywhere in the
            // try block is logged and also yields "-1".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream urlStream = httpConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
                String sCurrentLine = "";
                while ((sCurrentLine = bufferedReader.readLine()) != null) {
                    Pattern pattern = Pattern.compile("<error>(.*)</error>");
                    Matcher matcher = pattern.matcher(sCurrentLine);
                    // Every line is searched, and a later match overwrites an earlier one, so the
                    // last <error> value in the reply wins; with no match the method keeps its
                    // initial "-1".
                    while (matcher.find()) {
                        result = matcher.group(1);
                    }
                }
            } else {
                result = "-1";
            }
        } catch (Exception e) {
            Logger.getInstance().logError("查询网关" + urlAddress + "短信剩余条数失败,错误原因: " + getErrorCodeDesc(result), e, null);
            result = "-1";
        }
        return result;
    }

    /**
     * 网关充值
     * 
     * @param cardNum
     * @param cardPassword
     * @return
     */
    public String chargeFee(String cardNum, String cardPassword) {
        String result = "-1";
        String urlStr = "http://" + urlAddress
                + ":8070/charge?cardNum=[cardNum]&cardPassword=[cardPassword]&serialnum=[serialnum]";
        try {
            // The [serialnum] parameter is filled from the user name, so the recharge is charged
            // to the account currently held in the static field.
            urlStr = urlStr.replace("[serialnum]", URLEncoder.encode(getUserName(), "UTF8"))
                    .replace("[cardNum]", URLEncoder.encode(cardNum, "UTF8"))
                    .replace("[cardPassword]", URLEncoder.encode(cardPassword, "UTF8"));
            URL url = new URL(urlStr);
            URLConnection URLconnection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream urlStream = httpConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
                String sCurrentLine = "";
                while ((sCurrentLine = bufferedReader.readLine()) != null) {
                    Pattern pattern = Pattern.compile("<error>(.*)</error>");
                    Matcher matcher = pattern.matcher(sCurrentLine);
                    while (matcher.find()) {
                        result = matcher.group(1);
                    }
                }
            } else {
                result = "-1";
            }
        } catch (Exception e) {
            Logger.getInstance().logError("网关充值失败", e, null);
            result = "-1";
        }
        return result;
    }

    /**
     * 网关服务申请
     * 
     * @param serialnum
     * @param pwd
     * @param telephone
     * @param companyName
     * @param userDesc
     * @return
     */
    public String gatewayApply(String serialnum, String pwd, String telephone, String companyName, String userDesc) {
        String result = "-1";
        String urlStr = "http://" + urlAddress
                + ":8070/apply?serialnum=[serialnum]&pwd=[pwd]&telephone=[telephone]&companyName=[companyName]&userDesc=[userDesc]";
        try {
            // All five values are encoded as passed in; a null argument makes URLEncoder throw,
            // which the catch below turns into "-1".
            urlStr = urlStr.replace("[serialnum]", URLEncoder.encode(serialnum, "UTF8"))
                    .replace("[pwd]", URLEncoder.encode(pwd, "UTF8"))
                    .replace("[telephone]", URLEncoder.encode(telephone, "UTF8"))
                    .replace("[companyName]", URLEncoder.encode(companyName, "UTF8"))
                    .replace("[userDesc]", URLEncoder.encode(userDesc, "UTF8"));
            URL url = new URL(urlStr);
            URLConnection URLconnection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream urlStream = httpConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
                String sCurrentLine = "";
                while ((sCurrentLine = bufferedReader.readLine()) != null) {
                    Pattern pattern = Pattern.compile("<error>(.*)</error>");
                    Matcher matcher = pattern.matcher(sCurrentLine);
                    while (matcher.find()) {
                        result = matcher.group(1);
                    }
                }
            } else {
                result = "-1";
            }
        } catch (Exception e) {
            Logger.getInstance().logError("网关服务申请失败", e, null);
            result = "-1";
        }
        return result;
    }

    /**
     * 网关注册
     * 
     * @return
     */
    public String register() {
        // Same request and parsing path as getBalance, against the register endpoint.
        String urlStr = "http://" + urlAddress + ":8070/register?" + "userId=[userId]&" + "password=[password]";
        String result = "-1";
        try {
            urlStr = urlStr.replace("[userId]", URLEncoder.encode(getUserName(), "UTF8"))
                    .replace("[password]", URLEncoder.encode(getPwd(), "UTF8"));
            URL url = new URL(urlStr);
            URLConnection URLconnection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream urlStream = httpConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
                String sCurrentLine = "";
                while ((sCurrentLine = bufferedReader.readLine()) != null) {
                    Pattern pattern = Pattern.compile("<error>(.*)</error>");
                    Matcher matcher = pattern.matcher(sCurrentLine);
                    while (matcher.find()) {
                        result = matcher.group(1);
                    }
                }
            } else {
                result = "-1";
            }
        } catch (Exception e) {
            Logger.getInstance().logError("网关服务注册失败", e, null);
            result = "-1";
        }
        return result;
    }

    /**
     * 发送消息
     * 
     * @param msgList
     * @return
     */
    public String SendMessage(List<OutboundMessage> msgList) {
        // "-30" stays the result when the reply is HTTP 200 but contains no <error> element, and
        // is also returned when building the message batch fails.
        String result = "-30";
        try {
            // 待发送的消息内容
            StringBuffer sbContent = new StringBuffer();
            StringBuffer sbRecipients = new StringBuffer();
            for (int i = 0; i < msgList.size(); i++) {
                OutboundMessage msg = msgList.get(i);
                // Recipients become one comma-separated list; the trailing comma is cut off later,
                // so for an empty list substring(0, -1) throws and the inner catch returns "-1".
                sbRecipients.append(msg.getRecipient() + ",");
                String text = msg.getText();

                // The signature property is reread for every message and appended in 【】 brackets,
                // and a missing or empty value falls back to the built-in default signature.
                String signature = JDSMSServer.getInstance().getProperties().getString("settings.signature", "");
                if (signature == null || signature.isEmpty()) {
                    // 默认签名
                    text += "【" + "示例" + "】";
                } else {
                    text += "【" + signature + "】";
                }

                String textTmp = text;
                textTmp = textTmp.replaceAll("%", "％");// 支持百分号显示
                // Each text has its own "~" characters removed and gets one "~" appended as a
                // separator before encoding. For two messages "Hi" and "Yo" signed X, the decoded
                // text parameter is "Hi【X】~Yo【X】~", lining up in order with recipients "a,b".
                sbContent.append(URLEncoder.encode(textTmp.replaceAll("~", "") + "~", "UTF8"));
            }
            String urlStr = "http://" + urlAddress + ":8070/send";
            String queryString = "userId=[userId]&password=[password]&recipient=[recipient]&text=[text]&gateway=md";
            try {
                queryString = queryString.replace("[userId]", URLEncoder.encode(getUserName(), "UTF8"))
                        .replace("[password]", URLEncoder.encode(getPwd(), "UTF8"))
                        .replace("[recipient]",
                                URLEncoder.encode(sbRecipients.substring(0, sbRecipients.length() - 1), "UTF8"))
                        .replace("[text]", sbContent);
                URL url = new URL(urlStr);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("POST");
                // A connect timeout of 0 means the connection attempt waits indefinitely.
                httpConnection.setConnectTimeout(0);
                httpConnection.setInstanceFollowRedirects(true);
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpConnection.setDefaultUseCaches(false);
                httpConnection.setDoOutput(true);
                // The form body must be written and the writer closed, which flushes it, before
                // getResponseCode, because asking for the status sends the request.
                PrintWriter out = new PrintWriter(httpConnection.getOutputStream());
                out.print(queryString);
                out.close();
                int responseCode = httpConnection.getResponseCode();
                // The response is read with the same last-<error>-wins rule as the other requests,
                // starting from "-30" rather than "-1".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream urlStream = httpConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
                    String sCurrentLine = "";
                    while ((sCurrentLine = bufferedReader.readLine()) != null) {
                        Pattern pattern = Pattern.compile("<error>(.*)</error>");
                        Matcher matcher = pattern.matcher(sCurrentLine);
                        while (matcher.find()) {
                            result = matcher.group(1);
                        }
                    }
                } else {
                    result = "-1";
                }
            } catch (Exception e) {
                // Network, encoding or empty-list errors from building and posting the request end
                // here with "-1", while the outer catch only covers failures in the message loop.
                Logger.getInstance().logError("GatewayClinetSms->SendMessage occur error", e, null);
                result = "-1";
            }
            return result;
        } catch (Exception e) {
            Logger.getInstance().logError("GatewayClientSms: sending messages4Gateway exception!", e, null);
            return "-30";
        }
    }

    public static String getErrorCodeDesc(String key) {
        return errorDesc.get(key);
    }

    public static void main(String[] args) throws UnsupportedEncodingException, ConfigurationException {
        new PropertiesConfiguration(
                FileUtils.getFile(System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));

        ArrayList<OutboundMessage> list = new ArrayList<OutboundMessage>();
        // Sends three identical test messages to one number in a single batch and prints the raw
        // result code.
        for (int i = 0; i < 3; i++) {

            OutboundMessage msg = new OutboundMessage("10000000000", "测试,#");
            list.add(msg);
        }
        System.out.println(GatewayClientSms.getInstance().SendMessage(list));
    }
}
