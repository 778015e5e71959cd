/*
 * Forwards pending inbound SMS messages from the db1 database to a chat gateway over HTTP or
 * HTTPS, driven by monwechat.* settings. onSmsReceived checks the enable flag, send quota,
 * time-of-day window, receiver id and token, then fetches pending messages through
 * DbHelper.getProcessExt. It fills the template for each message and hands it to sendMessage.
 * sendMessage applies the sender and content wildcard filters, then postJson sends a JSON body
 * with a Bearer header. Each send's result code decides, through updateProcessStatus, whether that
 * message row is updated.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.InboundMessage;
import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.web.DbHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * JSON模板支持变量:
 *
 * $from 发送者号码
 * $stime 短信的接收时间
 * $text 短信内容
 **/

public class ExWechatTransfer {

    /**
     * Supplies properties, console output and the logger; every setting is read afresh on each
     * call, so configuration changes apply on the next received SMS.
     */
    private JDSMSServer server;

    public ExWechatTransfer(JDSMSServer srv) {
        server = srv;
    }

    /**
     * Each guard logs its reason and returns before any database access, so a disabled or
     * misconfigured forwarder never touches message rows.
     */
    public void onSmsReceived() {
        if (!this.isEnabled()) {
            server.userConsolePrint("wechat", "wechat check is disabled.");
            return;
        }
        server.userConsolePrint("wechat", "wechat checking...");
        int nLeftCount = this.getLeftCount();
        if (nLeftCount < 1) {
            server.userConsolePrint("wechat", "wechat no left count.");
            return;
        }
        if (this.isInTimeWindow() == false) {
            server.userConsolePrint("wechat", "wechat time no match time.");
            return;
        }
        // The threshold here is 6 while getToWxId already blanks ids under 5 characters, so a
        // 5-character id passes that method but stops here.
        if (this.getToWxId().length() < 6) {
            server.userConsolePrint("wechat", "wechat wxid invalid.");
            return;
        }
        if (this.getToken().length() < 1) {
            server.userConsolePrint("wechat", "wechat bearer invalid.");
            return;
        }
        List<InboundMessage> msgList = this.getPendingMessages();
        if (msgList.size() < 1) {
            server.userConsolePrint("wechat", "wechat list is null.");
            return;
        }
        String szTemplate = this.getTemplate();
        server.userConsolePrint("wechat", "template:" + szTemplate);
        for (int index = 0; index < msgList.size(); ++index) {
            InboundMessage im = msgList.get(index);
            // Placeholders are replaced in the order $from, $stime, $text, and $stime is filled
            // from getUserid() of the message.
            String szUserMsg = szTemplate.replace("$from", im.getOriginator()).replace("$stime", im.getUserid()).replace("$text", im.getText());
            int nRet = this.sendMessage(im.getOriginator(), im.getText(), szUserMsg);
            // The status is written right after each send, so a failure on a later message does
            // not undo earlier updates.
            this.updateProcessStatus(im.getPushMsgId(), nRet);
        }

    }

    /**
     * Only code 1 (posted) and code 3 (filtered out) are persisted; the negative codes from
     * sendMessage leave the row as it was. Errors are printed or logged rather than thrown, so the
     * caller's loop carries on.
     */
    private void updateProcessStatus(int nId, int nStatus) {
        //nStatus 1 或者 nStatus 3 有效
        if (nStatus != 1 && nStatus != 3) return;
        DbHelper database = null;
        try {
            database = DbHelper.getDbHelper(server.getProperties(), "db1");
            database.updateProcess(nId, nStatus, 2);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            server.userConsolePrint("wechat", "wechat sql error:" + e.getMessage());
        } catch (IOException e) {
            server.userConsolePrint("wechat", "wechat io error:" + e.getMessage());
        }
    }

    private List<InboundMessage> getPendingMessages() {
        List<InboundMessage> msgList = null;
        DbHelper database = null;
        try {
            database = DbHelper.getDbHelper(server.getProperties(), "db1");
            msgList = database.getProcessExt(0, 2, 10);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any database failure yields an empty list, which makes onSmsReceived log and stop
        // instead of throwing.
        if (null == msgList) return (new ArrayList<InboundMessage>());
        return msgList;
    }

    /**
     * A HashSet keeps no order, so the entries of a normalized list may come back in a different
     * order than configured.
     */
    private String[] removeDuplicates(String[] szArray) {
        Set<String> un1 = new HashSet<String>();
        for (String str : szArray) {
            un1.add(str);
        }
        return un1.toArray(new String[0]);
    }

    /**
     * Splits on ';', drops exact duplicates, trims and skips blanks; for example "a; b;;a" becomes
     * "a;b" (in either order).
     */
    private String normalizeList(String szMatch) {
        String[] strs1 = this.removeDuplicates(szMatch.split(";"));
        String szNews = "";
        for (int i = 0; i < strs1.length; ++i) {
            String szTmp = strs1[i].trim();
            if (szTmp.length() > 0) {
                if (szNews.length() > 0) szNews += ";";
                szNews += szTmp;
            }
        }
        return szNews;
    }

    /**
     * Literal text is quoted and each '*' closes the quote, inserts .* and reopens it; "138*"
     * becomes (?s)^\Q138\E.*\Q\E$, matching any string starting with 138.
     */
    private String wildcardToRegex(String szReg) {
        return ("(?s)^" + Pattern.quote(szReg).replace("*", "\\E.*\\Q") + "$");
    }

    //xx:xx
    private int parseMinutes(String szTime) {
        // For example "08:30" gives 8*60+30 = 510, "8" or "8:30:00" gives -1, "24:00" gives -2 and
        // "08:75" gives -3; every negative result tells isInTimeWindow to ignore the window.
        String[] strs1 = szTime.split(":");
        if (strs1.length != 2) return -1;
        int nHour = -1;
        try {
            nHour = Integer.valueOf(strs1[0], 10);
        } catch (NumberFormatException exHr) {
            nHour = -1;
        }
        if (nHour < 0 || nHour > 23) return -2;
        int nMin = -1;
        try {
            nMin = Integer.valueOf(strs1[1], 10);
        } catch (NumberFormatException exMin) {
            nMin = -1;
        }
        if (nMin < 0 || nMin > 59) return -3;
        return (nHour * 60 + nMin);
    }

    //读取token并解密
    private String getToken() {
        String szToken;
        String szTmpToken = server.getProperties().getString("monwechat.token", "").trim();
        // Values shorter than 32 characters are not decrypted and a fixed fallback is used
        // instead; longer ones go through PwdConf.decPwd.
        if (szTmpToken.length() < 32)
            szToken = "o123456";
        else
            szToken = PwdConf.decPwd(szTmpToken);
        return szToken;
    }

    private String getToWxId() {
        String szWxId;
        szWxId = server.getProperties().getString("monwechat.towxid", "").trim();
        // Returns an empty string for ids under 5 characters so later length checks reject them.
        if (szWxId.length() < 5) {
            return "";
        }
        return szWxId;
    }

    private String getTemplate() {
        String szTemp;
        szTemp = server.getProperties().getString("monwechat.template", "").trim();
        if (szTemp.isEmpty()) {
            // Used whenever the setting is missing or blank after trimming.
            return "from:$from,time:$stime,text:$text";
        }
        return szTemp;
    }

    //规范
    private String getPhoneNumbers() {
        String szPhone;
        szPhone = server.getProperties().getString("monwechat.phone", "").trim();
        return this.normalizeList(szPhone);

    }

    //规范
    private String getSmsFilter() {
        String szSms;
        szSms = server.getProperties().getString("monwechat.sms", "").trim();
        return this.normalizeList(szSms);
    }

    private String getTimeStart() {
        String szTime;
        // Both bounds default to 00:00, which are equal, so an unset window lets messages through
        // at any time.
        szTime = server.getProperties().getString("monwechat.timestart", "00:00").trim();
        return szTime;
    }

    private String getTimeEnd() {
        String szTime;
        szTime = server.getProperties().getString("monwechat.timeend", "00:00").trim();
        return szTime;
    }

    /**
     * {"msg":"短信内容","aters":[],"receiver":"接收者wxid"}
     **/
    private String buildJsonBody(String szMsg) {
        // Reads the receiver id again; an empty result makes postJson return false, so sendMessage
        // reports -3.
        String szToken = getToWxId();
        if (szToken.length() < 6) {
            return "";
        }
        JSONObject jsonObj = new JSONObject();
        JSONArray atersArray = new JSONArray();
        jsonObj.put("aters", atersArray);
        jsonObj.put("msg", szMsg);
        jsonObj.put("receiver", szToken);
        return jsonObj.toString();
    }

    private int getLeftCount() {
        // Always returns 1, so both quota checks pass.
        return 1;
    }

    private boolean isEnabled() {
        // Only the exact, case-sensitive value "yes" enables forwarding; anything else, including
        // "Yes", disables it.
        if (server.getProperties().getString("monwechat.enable", "no").compareTo("yes") == 0)
            return true;
        return false;
    }

    private boolean isInTimeWindow() {
        int nTimeStart = parseMinutes(this.getTimeStart());
        // An unparsable bound disables the time check rather than blocking messages.
        if (nTimeStart < 0) return true;
        int nTimeEnd = parseMinutes(this.getTimeEnd());
        if (nTimeEnd < 0) return true;
        if (nTimeStart == nTimeEnd) return true;

        Calendar cal = Calendar.getInstance();
        int nNowTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Both ends are inclusive. With 22:00 to 06:00, start 1320 exceeds end 360, so the
        // wrap-around branch runs: 23:00 (1380) and 05:00 (300) pass, 12:00 (720) fails.
        if (nTimeStart < nTimeEnd) {
            //例如 nTimeStart=5 nNowTime=7 nTimeEnd=7
            if (nNowTime >= nTimeStart && nNowTime <= nTimeEnd) return true;
        } else {
            //时间段跨越午夜
            if (nNowTime >= nTimeStart || nNowTime <= nTimeEnd)
                return true;
        }
        return false;
    }

    /**
     * An empty number list accepts every sender; otherwise the sender must match one wildcard
     * entry over its whole length.
     */
    private boolean matchesNumber(String szRecvNumber) {
        String sz1 = this.getPhoneNumbers();
        if (sz1.isEmpty()) return true;
        String[] strs1 = sz1.split(";");
        boolean bFind = false;
        for (int i = 0; i < strs1.length; ++i) {
            String szReg = wildcardToRegex(strs1[i]);
            if (szRecvNumber.matches(szReg)) {
                bFind = true;
                break;
            }
        }
        return bFind;
    }

    /**
     * The (?s) flag from wildcardToRegex lets '*' span line breaks, so multi-line texts can still
     * match a pattern like "*code*".
     */
    private boolean matchesContent(String szRecvContent) {
        String sz1 = this.getSmsFilter();
        if (sz1.isEmpty()) return true;
        String[] strs1 = sz1.split(";");
        boolean bFind = false;
        for (int i = 0; i < strs1.length; ++i) {
            String szReg = wildcardToRegex(strs1[i]);
            if (szRecvContent.matches(szReg)) {
                bFind = true;
                break;
            }
        }
        return bFind;
    }

    /**
     * Result codes are -1 for an empty message, -2 for no quota, 3 for a sender or content
     * filtered out, 1 for an HTTP 200 reply and -3 for any failed post; updateProcessStatus
     * records only 1 and 3.
     */
    private int sendMessage(String szFrom, String szContent, String szMsg) {
        if (szMsg.length() < 1) return -1;
        if (getLeftCount() < 1) return -2;
        if (matchesNumber(szFrom) == false) {
            server.userConsolePrint("wechat", "NUMBER NO MATCH:" + szFrom);
            return 3;
        }

        if (matchesContent(szContent) == false) {
            server.userConsolePrint("wechat", "CONTENT NO MATCH:" + szContent);
            return 3;
        }

        // The gateway base URL comes from the wechatheader property, and the send path is appended
        // to it.
        String szHeader = server.getProperties().getString("wechatheader", "http://wechat-gateway.example:7600");
        String szUrl = szHeader + "/wcf/send_txt";
        if (postJson(szUrl, this.getToken(), this.buildJsonBody(szMsg)))
            return 1;
        return -3;
    }

    /**
     * Initialising with null key and trust managers makes the context use the platform defaults.
     * The previous factory is returned, and postJson discards it.
     */
    private static SSLSocketFactory useDefaultTrust(HttpsURLConnection connection) {
        SSLSocketFactory oldFactory = connection.getSSLSocketFactory();

        try {
            // Install the default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            SSLSocketFactory newFactory = sc.getSocketFactory();
            connection.setSSLSocketFactory(newFactory);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return oldFactory;
    }

    private boolean postJson(String szUrl, String szBearer, String szJson) {
        server.userConsolePrint("wechat", "DO POST URL    - " + szUrl);
        // The bearer token is masked in console output, while the URL and JSON body are printed in
        // full.
        server.userConsolePrint("wechat", "DO POST BEARER - ******");
        server.userConsolePrint("wechat", "DO POST JSON   - " + szJson);

        if (szJson.length() < 1) return false;
        try {
            URL url = new URL(szUrl);
            if (url.getProtocol().equalsIgnoreCase("https")) {
                server.userConsolePrint("wechat", "BEGIN HTTPS POST - " + szUrl);
                // Rebuilding from protocol, host, port and path drops any query string or
                // fragment; a port of -1 keeps the protocol's default port.
                URL cleanUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
                HttpsURLConnection con = (HttpsURLConnection) cleanUrl.openConnection();
                useDefaultTrust(con);
                // Delegates to whatever default verifier HttpsURLConnection holds at verification
                // time, not at connection creation.
                HostnameVerifier defaultVerifier = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                con.setHostnameVerifier(defaultVerifier);

                con.setRequestMethod("POST");
                con.setRequestProperty("accept", "application/json");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Authorization", "Bearer " + szBearer);
                con.setDoOutput(true);
                OutputStream ou = con.getOutputStream();
                ou.write(szJson.getBytes("UTF-8"));
                ou.close();
                int nRetCode = con.getResponseCode();
                server.getService().getLogger().logInfo("WECHAT HTTPS POST RET:" + nRetCode, null, null);
                // Only exactly 200 counts as success; other 2xx codes are treated as failures.
                if (200 != nRetCode) return false;
                return true;
            } else {
                server.userConsolePrint("wechat", "BEGIN HTTP POST - " + szUrl);
                URL cleanUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
                HttpURLConnection con = (HttpURLConnection) cleanUrl.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("accept", "application/json");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Authorization", "Bearer " + szBearer);
                con.setDoOutput(true);
                OutputStream ou = con.getOutputStream();
                ou.write(szJson.getBytes("UTF-8"));
                ou.close();
                int nRetCode = con.getResponseCode();
                server.getService().getLogger().logInfo("WECHAT HTTP POST RET:" + nRetCode, null, null);
                if (200 != nRetCode) return false;
                return true;

            }
        } catch (Exception ex) {
            // Malformed URLs, connection errors and I/O failures all end up here and make the
            // method return false.
            server.getService().getLogger().logInfo("WECHAT POST ERROR:" + ex.toString(), null, null);
        }
        return false;
    }
}
