/*
 * Pushes received SMS messages and status reports to an external HTTP endpoint, and sends delivery
 * notices for outbound messages. messagesReceived ignores its argument and reloads pending rows
 * from the "db1" database, while pushMessages works on the collection it is given. For each
 * message, buildUrl fills the "get_url" template, and sendRequest sends it by POST or GET
 * according to the "method" property. The outcome is written back through DbHelper.updateProcess.
 * markMessage builds a notice from "dlr_url" and then evicts the message from the message cache.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.ExtStringBuilder;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DbHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.configuration.PropertiesConfiguration;

public class HttpPush extends Interface<Integer> {

    public HttpPush(String myInterfaceId, PropertiesConfiguration myProps, JDSMSServer myServer, InterfaceTypes myType) {
        super(myInterfaceId, myProps, myServer, myType);
        setDescription("Default HTTP interface.");
    }

    /**
     * The msgList1 parameter is never read; the messages come from getProcess(0,1), so this acts
     * on whatever the database marks as pending rather than on what the caller passed.
     */
    public void messagesReceived(Collection<InboundMessage> msgList1) throws Exception {

        String template = getProperty("get_url");
        getService().getLogger().logInfo("SMSServer: Interface HTTP: " + template, null, null);

        //取得数据库句柄
        DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(),"db1");
        // The same DbHelper handle serves both the read here and the status updates in the loop.
        List<InboundMessage> msgList=database.getProcess(0,1);

        for (int index = 0; index < msgList.size(); index++) {
            InboundMessage im = msgList.get(index);

            try {
                // Messages of any other type, or a missing get_url property, are skipped without a
                // database update, so they stay pending for the next call.
                if (template != null && (im.getType() == Message.MessageTypes.INBOUND || im.getType() == Message.MessageTypes.STATUSREPORT)) {
                    String getURL = buildUrl(template, im);
                    getService().getLogger().logInfo("SMSServer: Interface HTTP: " + getURL, null, null);
                    URL url = new URL(getURL);
                    boolean suss = sendRequest(url);
                    int i = 0;
                    // A failed first attempt is followed by up to three retries 10 ms apart, so at
                    // most four requests go out per message.
                    while (!suss && i < 3) {
                        Thread.sleep(10);
                        suss = sendRequest(url);
                        i++;
                    }
                    // i reaches 3 only after the third retry has run. If that last retry succeeds,
                    // this failure update (status 2) is written and then immediately overwritten
                    // by the success update below.
                    if(i>=3){//更新数据库,标识调用失败
                       database.updateProcess(im.getPushMsgId(),2,1);
                       getService().getLogger().logError("调用url:" + url + "失败,等待再次回调.", null, null);
                    }
                    if(suss){//成功后更新记录状态
                       database.updateProcess(im.getPushMsgId(),1 ,1);
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Unlike messagesReceived, this only writes status 1 on success. A message that fails all four
     * attempts is logged but left unchanged in the database.
     */
    public void pushMessages(Collection<InboundMessage> msgList) throws Exception {
        String template = getProperty("get_url");
        getService().getLogger().logInfo("SMSServer: Interface HTTP: " + template, null, null);
        Iterator<InboundMessage> imiterator = msgList.iterator();
        while (imiterator.hasNext()) {
            InboundMessage im = imiterator.next();
            try {
                if (template != null && (im.getType() == Message.MessageTypes.INBOUND || im.getType() == Message.MessageTypes.STATUSREPORT)) {
                    String getURL = buildUrl(template, im);
                    getService().getLogger().logInfo("SMSServer: Interface HTTP: " + getURL, null, null);
                    URL url = new URL(getURL);
                    boolean suss = sendRequest(url);

                    int i = 0;
                    while (!suss && i < 3) {
                        Thread.sleep(10);
                        suss = sendRequest(url);
                        i++;
                    }
                    if (i >= 3) {
                        getService().getLogger().logError("调用url:" + url + "失败,等待再次回调.", null, null);

                    }
                    if (suss) {//更新数据库
                        // The database handle is fetched inside the loop, once per successful
                        // message.
                        DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
                        database.updateProcess(im.getPushMsgId(), 1, 1);
                    }
                }
            } catch (Exception e) {
            }
        }
        imiterator = null;

    }

    @Override
    public void markMessage(OutboundMessage om) throws Exception {

        // When dlr_url is unset, no request is sent, but the message is still removed from the
        // cache below.
        String template = getProperty("dlr_url");
        if (template != null) {
            String dlrURL = buildUrl(template, om);
            URL url = new URL(dlrURL);
            // The boolean result is ignored, so a failed notice does not stop the cache eviction.
            sendRequest(url);
        }
        getMessageCache().remove(om.getId());

    }

    boolean sendRequest(URL url) throws IOException {
        // The comparison ignores case, so "post" also selects POST. A missing property or any
        // other value falls through to GET.
        if ("POST".equalsIgnoreCase(getProperty("method"))) {
            return postRequest(url);
        } else {
            return getRequest(url);
        }
    }

    /**
     * The query string is moved from the URL into the request body. Only 200 counts as success,
     * and a 308 response is followed by posting again to its Location header.
     */
    boolean postRequest(URL url) {
        OutputStreamWriter out=null;
        try {
            if (url.getProtocol().equalsIgnoreCase("https")) {
                URL cleanUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
                getService().getLogger().logInfo("HTTP POST: " + cleanUrl, null, null);
                HttpsURLConnection con = (HttpsURLConnection) cleanUrl.openConnection();
                con.setDoOutput(true);
                out = new OutputStreamWriter(con.getOutputStream());
                if (url.getQuery() != null) {
                    out.write(url.getQuery());//查询串作为请求体写出
                }
                out.flush();
               	// Reading the response code completes the request, and it is what sends the
               	// flushed body to the server.
               	int nRetCode = con.getResponseCode();
                if( HttpsURLConnection.HTTP_OK == nRetCode ){
                    getService().getLogger().logInfo("HTTPS POST RET HTTP_OK", null, null);
                    return true;
                }else if( 308 == nRetCode ){
                    getService().getLogger().logInfo("308 - " + con.getHeaderField("Location"), null, null);
                    return postRequest( new URL( con.getHeaderField("Location") ) );
                }
               	getService().getLogger().logInfo("HTTPS POST RET " + nRetCode, null, null);
            } else {
                URL cleanUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
                getService().getLogger().logInfo("HTTP POST: " + cleanUrl, null, null);
                HttpURLConnection con = (HttpURLConnection) cleanUrl.openConnection();
                con.setDoOutput(true);
                out = new OutputStreamWriter(con.getOutputStream());
                if (url.getQuery() != null) {
                    out.write(url.getQuery());
                }
                out.flush();
               	int nRetCode = con.getResponseCode();
                // The OK constant is 200 on both connection classes, so using the HTTPS class's
                // constant here gives the same check.
                if( HttpsURLConnection.HTTP_OK == nRetCode ){
                    getService().getLogger().logInfo("HTTP POST RET HTTP_OK", null, null);
                    return true;
                }else if( 308 == nRetCode ){
                    getService().getLogger().logInfo("308 - " + con.getHeaderField("Location"), null, null);
                    return postRequest( new URL( con.getHeaderField("Location") ) );
                }
               	getService().getLogger().logInfo("HTTP POST RET " + nRetCode, null, null);
            }
        } catch (Exception ex) {
        	// Any exception, including a failed connection or timeout, is logged at info level and
        	// turns into a false return.
        	getService().getLogger().logInfo("POST ERROR:" + ex.toString(), null, null);
        }
        // The writer is closed only on paths that reach this point, which are a non-200/308
        // response or an exception.
        if(out!=null){
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The full URL, query included, is requested as is. A 200 response returns true, a 308
     * redirect is followed recursively, and any other code or exception returns false.
     */
    boolean getRequest(URL url) {
        try {
            if (url.getProtocol().equalsIgnoreCase("https")) {
                getService().getLogger().logInfo("HTTPS GET: " + url, null, null);

                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                // On the HTTPS branch the connection is opened explicitly; on the HTTP branch
                // below, getResponseCode opens it implicitly.
                con.connect();
                int nRetCode = con.getResponseCode();
                if( HttpsURLConnection.HTTP_OK == nRetCode ){
                    getService().getLogger().logInfo("HTTPS GET RET HTTP_OK", null, null);
                    return true;
                }else if( 308 == nRetCode ){
                    getService().getLogger().logInfo("308 - " + con.getHeaderField("Location"), null, null);
                    return getRequest( new URL( con.getHeaderField("Location") ) );
                }
               	getService().getLogger().logInfo("HTTPS GET RET " + nRetCode, null, null);
                return false;
            } else {
                getService().getLogger().logInfo("HTTP GET: " + url, null, null);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setAllowUserInteraction(false);
               	int nRetCode = con.getResponseCode();
                if( HttpURLConnection.HTTP_OK == nRetCode ){
                    getService().getLogger().logInfo("HTTP GET RET HTTP_OK", null, null);
                    return true;
                }else if( 308 == nRetCode ){
                    getService().getLogger().logInfo("308 - " + con.getHeaderField("Location"), null, null);
                    return getRequest( new URL( con.getHeaderField("Location") ) );
                }
               	getService().getLogger().logInfo("HTTP GET RET " + nRetCode, null, null);
                return false;
            }
        } catch (Exception e) {
        	getService().getLogger().logInfo("GET ERROR:" + e.toString(), null, null);
        }
        return false;
    }

    /**
     * Placeholder values are URL-encoded with the "encoding" property, which defaults to UTF-8.
     * When the date is null, %date% stays in the URL as literal text.
     */
    private String buildUrl(String template, InboundMessage msg) throws UnsupportedEncodingException {
        ExtStringBuilder sb = new ExtStringBuilder(template);
        sb.replaceAll("%gatewayId%", URLEncoder.encode(msg.getGatewayId(), getProperty("encoding", "UTF-8")));
        // Maps the message encoding to a label: ENC7BIT gives "7-bit", ENC8BIT gives "8-bit", and
        // any other value gives "UCS2 (Unicode)".
        sb.replaceAll("%encoding%", (msg.getEncoding() == Message.MessageEncodings.ENC7BIT) ? "7-bit" : (msg.getEncoding() == Message.MessageEncodings.ENC8BIT) ? "8-bit" : "UCS2 (Unicode)");
        if (msg.getDate() != null) {
            sb.replaceAll("%date%", URLEncoder.encode(msg.getDate().toString(), getProperty("encoding", "UTF-8")));
        }
        sb.replaceAll("%text%", URLEncoder.encode(msg.getText(), getProperty("encoding", "UTF-8")));
        sb.replaceAll("%originator%", encodeParam(msg.getOriginator()));

        // The memory index values are inserted without URL encoding, unlike the text fields above.
        sb.replaceAll("%memIndex%", msg.getMemIndex());
        sb.replaceAll("%mpMemIndex%", msg.getMpMemIndex());
        return sb.toString();
    }

    /**
     * Same substitutions as the inbound variant, plus reference number, recipient, sender, failure
     * cause and status. %messageStatus% uses the enum name unencoded.
     */
    private String buildUrl(String template, OutboundMessage msg) throws UnsupportedEncodingException {
        ExtStringBuilder sb = new ExtStringBuilder(template);
        sb.replaceAll("%gatewayId%", URLEncoder.encode(msg.getGatewayId(), getProperty("encoding", "UTF-8")));
        sb.replaceAll("%encoding%", (msg.getEncoding() == Message.MessageEncodings.ENC7BIT) ? "7-bit" : (msg.getEncoding() == Message.MessageEncodings.ENC8BIT) ? "8-bit" : "UCS2 (Unicode)");
        if (msg.getDate() != null) {
            sb.replaceAll("%date%", URLEncoder.encode(msg.getDate().toString(), getProperty("encoding", "UTF-8")));
        }
        sb.replaceAll("%text%", URLEncoder.encode(msg.getText(), getProperty("encoding", "UTF-8")));
        sb.replaceAll("%refNo%", URLEncoder.encode(msg.getRefNo(), getProperty("encoding", "UTF-8")));
        sb.replaceAll("%recipient%", encodeParam(msg.getRecipient()));
        sb.replaceAll("%from%", encodeParam(msg.getFrom()));
        sb.replaceAll("%failureCause%", URLEncoder.encode(msg.getFailureCause().toString(), getProperty("encoding", "UTF-8")));
        sb.replaceAll("%messageStatus%", msg.getMessageStatus().toString());
        return sb.toString();
    }

    /**
     * Passes null through unchanged, where a direct URLEncoder.encode call would throw on a null
     * value.
     */
    private String encodeParam(String value) throws UnsupportedEncodingException {
        return (value == null) ? null : URLEncoder.encode(value, getProperty("encoding", "UTF-8"));
    }

    //测试方法
    @Override
    public void callDebug(int nType, String szVal) {
        if (1 == nType) {
            if (null == szVal)
                return;
            try {
                sendRequest(new URL("https://" + szVal));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
