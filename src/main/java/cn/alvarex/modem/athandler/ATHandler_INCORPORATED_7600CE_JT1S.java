/*
 * Drives a 7600CE JT1S modem over AT commands with SMS storage pinned to the SIM. listMessages
 * reads each stored message with +CMGR, rewrites it as a +CMGL line and deletes it afterwards, so
 * deleteMessage has nothing left to do. The handler also places outgoing voice calls: doExRing
 * dials and hangs up, while doExVoice dials, plays a text-to-speech message once the call is
 * answered, then hangs up. Both call paths poll the modem with AT every two seconds and scan the
 * gathered replies for start, end or failure markers. Exceptions in the call and listing paths are
 * printed or logged, not rethrown.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.helper.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

/**
 * AT handler for 7600CE JT1S modems.
 */
public class ATHandler_INCORPORATED_7600CE_JT1S extends ATHandler {
    /**
     * getStorageLocations is overridden to return SM regardless of what is stored here.
     */
    public ATHandler_INCORPORATED_7600CE_JT1S(ModemGateway myGateway) {
        super(myGateway);
        setStorageLocations("SM");
    }

    @Override
    public String getStorageLocations() {
        return "SM";
    }

    /**
     * Reads right after the write with no wait and returns the reply unparsed.
     */
    @Override
    public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
        getModemDriver().write("AT+CICCID\r");
        String response = getModemDriver().getResponse();
        return response;
    }

    /**
     * The driver buffer is cleared after the base reset so leftover output is not read as the
     * reply to the next command.
     */
    @Override
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.reset();
        getModemDriver().clearBuffer();
    }

    /**
     * The command is written exactly as given, so the caller must supply the trailing carriage
     * return. The raw reply after one AT_WAIT is returned.
     */
    @Override
    public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
        getModemDriver().write(atCommand);
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return getModemDriver().getResponse();
    }

    /**
     * Only waits AT_WAIT_AFTER_RESET; no command is sent.
     */
    @Override
    public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
        threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
    }

    /**
     * Waits two seconds after the base init before the first command. Only ATE0 and AT&W are
     * followed by AT_WAIT; the replies to the commands between them are read back without a wait.
     */
    @Override
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.init();
        threadWait(2000);
        getModemDriver().write("ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();
        getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
        getModemDriver().getResponse();
        getModemDriver().write("AT+CDTAM=1\r");
        getModemDriver().getResponse();
        getModemDriver().write("AT+MORING=1\r");
        getModemDriver().getResponse();
        getModemDriver().write("AT+CTTSPARAM=2,2,0,1,0\r");//设置UCS2编码
        getModemDriver().getResponse();
        getModemDriver().write("AT&W\r");              //改变内存状态后，保存当前操作到内存中。
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();
    }

    /**
     * Pauses two seconds first, then returns the raw +CMGF? reply.
     */
    @Override
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
        threadWait(2000);
        getModemDriver().write("AT+CMGF?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return getModemDriver().getResponse();
    }

    /**
     * Any reply containing OK anywhere counts as terminator 0. Otherwise, the index of the first
     * inherited terminators regex that matches the whole reply is returned, or -1 when none does.
     */
    @Override
    public int findMatchingTerminator(String response) {
        if (response.indexOf("OK") != -1) {
            return 0;
        }
        for (int i = 0; i < terminators.length; i++) {
            if (response.matches(terminators[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * messageClass is ignored. AT+CMGD=? lists the indices in use, each is read in turn, and every
     * message that was read successfully is deleted afterwards. Example: a reply "+CMGD:
     * (1,3),(0-4)" yields indices 1 and 3 from the first bracket pair. Reading and deleting stop
     * once the gateway is no longer STARTED. The result always ends with a newline and OK, even
     * when nothing was found.
     */
    @Override
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
        StringBuilder listMessage = new StringBuilder();
        getModemDriver().write("AT+CMGD=?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = getModemDriver().getResponse();//需要读取的索引
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
        String parseStr = "";
        // Runs only when the first bracket pair holds something; for "()" or a reply with no
        // brackets, start+1 is not below end.
        if (start + 1 < end) {
            String[] indexs = indexstr.substring(start + 1, end).split(",");
            // delIndexs parallels indexs: an entry stays empty unless its message was read, and
            // only non-empty entries are deleted later.
            String[] delIndexs = new String[indexs.length];
            for(int iindex = 0; indexs != null &&iindex<delIndexs.length; iindex ++)
            {
                delIndexs[iindex] = "";
            }
            for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && iindex<indexs.length; iindex++) {
                String index = indexs[iindex];
                try {
                    parseStr = "";
                    indexstr = "";
                    // ATE0 is re-sent before each read; its reply is not read on its own.
                    getModemDriver().write("ATE0\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    getModemDriver().write("AT+CMGR=" + index + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = getModemDriver().getResponse();
                    if (indexstr.indexOf("+CMGR") >= 0) {
                        // Anything before +CMGR is cut away before the header pattern is applied.
                        indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
                        // 适应+CMGR: "REC UNREAD","02222222222",,2012/12/04,08:30:31+32\r\n
                        Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
                        if (matcher.find()) {
                            indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r"); //去掉换行
                        }
                        // pduString is the body between the first line break and the final OK
                        // line, and it only feeds parseStr for the error log. If no OK line is
                        // found, substring throws, the catch logs it, and that index is neither
                        // listed nor deleted.
                        String pduString = indexstr.trim();
                        Logger.getInstance().logInfo("收到短信:" + pduString, null, null);
                        int startIndex = pduString.indexOf("\n");
                        if (startIndex == -1){
                            startIndex = pduString.indexOf("\r");
                        }
                        int endIndex = pduString.lastIndexOf("\nOK");
                        if (endIndex == -1){
                            endIndex = pduString.lastIndexOf("\rOK");
                        }
                        pduString = pduString.substring(startIndex + 1, endIndex);
                        pduString = pduString.replaceFirst("[\r|\n]+", "");
                        parseStr = pduString;
                        // Rewrites the reply as a listing line. For index 3, "+CMGR: ..." becomes
                        // "+CMGL: 3, ...", and the final OK line is dropped together with the newlines
                        // before it.
                        listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*\\s*$", ""));
                        // The index is recorded for deletion only after its listing line has been
                        // appended.
                        delIndexs[iindex]=index;
                    } else {
                        Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + indexstr, null, getGateway().getGatewayId());
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, getGateway().getGatewayId());
                    Logger.getInstance().logError("index : " + indexstr, null, getGateway().getGatewayId());
                    Logger.getInstance().logError("parse : " + parseStr, null, getGateway().getGatewayId());

                }
            }

            //删除已经读取的短信
            for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && iindex<delIndexs.length; iindex++) {
                String index = delIndexs[iindex];
                try {
                    if(!index.isEmpty())
                    {
                        getModemDriver().write("AT+CMGD=" + index + "\r");
                        threadWait(Service.getInstance().getSettings().AT_WAIT);
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
                }
            }
        }
        // The closing OK lets the caller treat the rebuilt listing like a real +CMGL reply.
        listMessage.append("\nOK");
        return listMessage.toString();

    }

    @Override
    public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // 短信在listMessages中读取后已删除
        return true;
    }

    /**
     * Numbers of five characters or fewer are refused. The call is hung up whether or not it was
     * answered, so the number only rings for up to nRingLen polls.
     */
    @Override
    public void doExRing(String szPhone, int nRingLen) {
        Logger.getInstance().logInfo("External want call phone:" + szPhone + ", ringlen=" + nRingLen, null, getGateway().getGatewayId());
        if (szPhone.length() <= 5) {
            Logger.getInstance().logInfo("phone length <= 5, no call", null, null);
            return;
        }
        dialAndWaitForAnswer(szPhone, nRingLen);
        hangUpCall();
    }

    /**
     * Besides the number check, a message under two characters is refused. Speech plays only when
     * dialAndWaitForAnswer reports the call started, and AT+CHUP is sent whenever both checks
     * pass.
     */
    @Override
    public void doExVoice(String szPhone, String szMsg, int nRingLen) {
        Logger.getInstance().logInfo("External want voice notify:" + szPhone + ", ringlen=" + nRingLen, null, getGateway().getGatewayId());

        if (szPhone.length() <= 5) {
            Logger.getInstance().logInfo("phone length <= 5, no call", null, null);
            return;
        }
        if (szMsg.length() < 2) {
            Logger.getInstance().logInfo("message length< 2, no call", null, null);
            return;
        }

        if (dialAndWaitForAnswer(szPhone, nRingLen))
        {
            playTtsMessage(szMsg, 25);
        }
        hangUpCall();
    }

    /**
     * Sends the message as UTF-16BE hex to AT+CTTS, then polls up to nWaitSeconds times at about
     * two seconds each, so 25 allows roughly 50 seconds. The outcome is only logged.
     */
    private void playTtsMessage(String szMsg, int nWaitSeconds)
    {
        try {
            String szTTS = encodeUtf16BeHex(szMsg);
            // 508 hex digits are 254 bytes, that is 127 UTF-16 units; longer text is cut there.
            if(szTTS.length() > 508)
            {
                szTTS = szTTS.substring(0, 508);
            }
            getModemDriver().write("AT+CTTS=1,\"" + szTTS + "\"\r");                   //播放用户想要播放的内容
            threadWait(1000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        String szRes = "";
        try {
            szRes += getModemDriver().getResponse();
        } catch (GatewayException | TimeoutException | IOException | InterruptedException e1) {
            e1.printStackTrace();
        }

        boolean bOk = true;
        int nTick = 0;
        boolean isEnd = false;
        // Each AT poll appends its reply to szRes, so the markers are searched in everything
        // gathered since the command. END or a +CTTS 0 report ends playback, while ERROR, NO
        // CARRIER, NO DIALTONE or NO ANSWER stop it as a failure; the end markers are checked
        // first.
        while(bOk && nTick < nWaitSeconds&&!isEnd)
        {
            try {
                getModemDriver().writeNoClear("AT\r");
                threadWait(2000);
                szRes += getModemDriver().getResponse();
            } catch (GatewayException | TimeoutException | IOException | InterruptedException e) {
                e.printStackTrace();
            }
            nTick ++;
            if (szRes.indexOf("END") != -1) { isEnd = true; break; }    //播放结束
            if (szRes.indexOf("+CTTS:0") != -1) { isEnd = true; break; }
            if (szRes.indexOf("+CTTS: 0") != -1) { isEnd = true; break; }
            if (szRes.indexOf("ERROR") != -1) { bOk = false; break; }
            if (szRes.indexOf("NO CARRIER") != -1) { bOk = false; break; }
            if (szRes.indexOf("NO DIALTONE") != -1) { bOk = false; break; }
            if (szRes.indexOf("NO ANSWER") != -1) { bOk = false; break; }
        }
        Logger.getInstance().logInfo("ctts result: " + szRes, null, null);
    }

    /**
     * Returns true only when BEGIN or CONNECT shows up within nRingLen polls of about two seconds
     * each, after a first two-second wait; nRingLen 10 allows about 22 seconds. With nRingLen 0 or
     * less, no poll runs and the result is false even if the first reply held a start marker.
     */
    private boolean dialAndWaitForAnswer(String szPhone, int nRingLen)
    {
        if (!isDialString(szPhone)) {
            Logger.getInstance().logInfo("phone contains invalid characters, no call", null, null);
            return false;
        }
        try {
            Logger.getInstance().logInfo("ex voice calling...", null, null);
            // The trailing semicolon makes ATD place a voice call rather than a data call.
            getModemDriver().write("ATD" + szPhone + ";\r");           //拨打手机号码
            threadWait(2000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        String szRes = "";
        try {
            szRes += getModemDriver().getResponse();
        } catch (GatewayException | TimeoutException | IOException | InterruptedException e1) {
            e1.printStackTrace();
        }

        boolean bOk = true;
        int nTick = 0;
        boolean isBegin = false;
        // A failure marker ends the wait with false; a polling exception is printed and does not
        // end the loop.
        while(bOk && nTick < nRingLen&&! isBegin)
        {
            try {
                getModemDriver().writeNoClear("AT\r");
                threadWait(2000);
                szRes += getModemDriver().getResponse();
            } catch (GatewayException | TimeoutException | IOException | InterruptedException e) {
                e.printStackTrace();
            }
            nTick ++;
            if (szRes.indexOf("BEGIN") != -1) { isBegin = true; break; }
            if (szRes.indexOf("CONNECT") != -1) { isBegin = true; break; }
            if (szRes.indexOf("ERROR") != -1) { bOk = false; break; }
            if (szRes.indexOf("NO CARRIER") != -1) { bOk = false; break; }
            if (szRes.indexOf("NO DIALTONE") != -1) { bOk = false; break; }
            if (szRes.indexOf("NO ANSWER") != -1) { bOk = false; break; }
        }
        Logger.getInstance().logInfo("ex call wait result: " + szRes, null, null);

        return isBegin;
    }

    /**
     * Rejects ';' and control characters such as CR and LF, which would end the ATD command early
     * or start another line.
     */
    private boolean isDialString(String szPhone)
    {
        for (int i = 0; i < szPhone.length(); i++) {
            char c = szPhone.charAt(i);
            if (c == ';' || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends AT+CHUP and waits two seconds; the reply is not read.
     */
    private void hangUpCall()
    {
        try {
            getModemDriver().write("AT+CHUP\r");
            threadWait(2000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each UTF-16BE byte into two uppercase hex digits, so "Hi" becomes "00480069"; an empty
     * string gives "". bytes stays null only if the charset lookup throws, which Java's required
     * UTF-16BE support rules out.
     */
    private String encodeUtf16BeHex(String src){
        byte[] bytes = null;
        try {
            bytes = src.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (bytes == null){
            return "";
        }

        StringBuffer reValue = new StringBuffer();
        StringBuffer tem = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            tem.delete(0, tem.length());
            tem.append(Integer.toHexString(bytes[i]&0xFF));
            // toHexString drops a leading zero, so byte 0x0A comes back as "a" and is padded to
            // "0a" before upper-casing.
            if (tem.length() == 1){
                tem.insert(0, '0');
            }
            reValue.append(tem);
        }
        return reValue.toString().toUpperCase();
    }
 }
