/*
 * Drives a modem through the modem driver with AT commands. It sets the modem up for SIM storage,
 * reads and then deletes each stored SMS, and places outbound voice calls that can speak a text
 * through text-to-speech. listMessages gets the used indexes from AT+CMGD=?, reads each one with
 * AT+CMGR, rewrites each reply into +CMGL form for the caller, and deletes only the indexes it
 * read. doExRing and doExVoice share dialAndWait and hangUp, and doExVoice calls playTts only
 * after the call has connected. Each exchange writes a command, sleeps for a fixed or configured
 * time, then collects the reply.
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

public class ATHandler_INCORPORATED_7600G extends ATHandler {

    /**
     * Sets SM through the base setter. getStorageLocations below returns SM whatever was set.
     */
    public ATHandler_INCORPORATED_7600G(ModemGateway myGateway) {
        super(myGateway);
        setStorageLocations("SM");
    }

    public String getStorageLocations() {
        return "SM";
    }

    /**
     * Returns the reply to AT+CICCID unparsed, so pulling the ID out of it is left to the caller.
     */
    public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
        this.getModemDriver().write("AT+CICCID\r");
        String response = this.getModemDriver().getResponse();
        return response;
    }

    /**
     * Clears the driver buffer after the base reset, so leftover output is not read as the reply
     * to the next command.
     */
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.reset();
        this.getModemDriver().clearBuffer();
    }

    /**
     * atCommand is written exactly as given, so the caller must add the trailing carriage return.
     * The reply is collected after AT_WAIT.
     */
    public String sendCustomATCommand(String atCommand)
            throws GatewayException, TimeoutException, IOException, InterruptedException {
        this.getModemDriver().write(atCommand);
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return this.getModemDriver().getResponse();
    }

    /**
     * Sends nothing and only pauses for AT_WAIT_AFTER_RESET.
     */
    public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
        threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
    }

    /**
     * Runs the base init first, then after a 2 s pause sends this modem's setup commands in order,
     * ending with AT&W. Each reply is read and ignored.
     */
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.init();

        threadWait(2000);
        //关闭回显
        this.getModemDriver().write( "ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        // 选择存储器AT+CPMS=“SM”,“SM”,“SM”
        this.getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
        this.getModemDriver().getResponse();

        // 设置下行模型AT+CDTAM=1
        this.getModemDriver().write("AT+CDTAM=1\r");
        this.getModemDriver().getResponse();

        // 设置主动事件上报AT+MORING=1
        this.getModemDriver().write("AT+MORING=1\r");
        this.getModemDriver().getResponse();

        // AT+CTTSPARAM=2,2,0,1,1
        this.getModemDriver().write("AT+CTTSPARAM=2,2,0,1,1\r");
        this.getModemDriver().getResponse();

        //保存设置
        this.getModemDriver().write("AT&W\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
    }

    @Override
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
        threadWait(2000);
        this.getModemDriver().write("AT+CMGF?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return this.getModemDriver().getResponse();
    }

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
     * The returned text imitates an AT+CMGL reply: one +CMGL block for each message read, followed
     * by a closing OK. Every message listed is deleted from the modem before the method returns.
     */
    @Override
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException,
            InterruptedException {
        StringBuilder listMessage = new StringBuilder();

        this.getModemDriver().write("AT+CMGD=?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = this.getModemDriver().getResponse();

        // Only the first parenthesised group of the AT+CMGD=? reply is used. For example, "+CMGD:
        // (1,2,5),(0-4)" gives "1,2,5", so indexes 1, 2 and 5 are read. "()" or a reply with
        // neither parenthesis gives start+1 >= end, and the result is then just the closing OK.
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
        String parseStr = "";
        if (start + 1 < end) {
            String[] indexs = indexstr.substring(start + 1, end).split(",");
            // A slot stays empty unless its message is read and listed. Only non-empty slots are
            // deleted later, so a failed read leaves the message on the SIM for the next call.
            String[] delIndexs = new String[indexs.length];
            for (int iindex = 0; indexs != null && iindex < delIndexs.length; iindex++) {
                delIndexs[iindex] = "";
            }
            // The loop stops as soon as the gateway is no longer STARTED, and the remaining
            // indexes are left unread and undeleted.
            for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null
                    && iindex < indexs.length; iindex++) {
                String index = indexs[iindex];
                try {
                    parseStr = "";
                    indexstr = "";

                    // Echo is turned off again before each read, so the command text does not show
                    // up in the reply being parsed.
                    this.getModemDriver().write("ATE0\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);

                    this.getModemDriver().write("AT+CMGR=" + index + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);

                    indexstr = this.getModemDriver().getResponse();
                    if (indexstr.indexOf("+CMGR") >= 0) {
                        indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));

                        // delLineSeparatorAfterCMGR comes from the base class. Its first match is
                        // replaced by its first group followed by a carriage return.
                        Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
                        if (matcher.find()) {
                            indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
                        }

                        String pduString = indexstr.trim();

                        Logger.getInstance().logInfo("收到短信:" + pduString, null, null);

                        // The PDU is the text after the first line break and before the last line
                        // break that precedes OK. If no OK follows a line break, endIndex is -1
                        // and substring throws; the catch logs it, and the index is neither listed
                        // nor deleted.
                        int startIndex = pduString.indexOf("\n");
                        if (startIndex == -1) {
                            startIndex = pduString.indexOf("\r");
                        }

                        int endIndex = pduString.lastIndexOf("\nOK");
                        if (endIndex == -1) {
                            endIndex = pduString.lastIndexOf("\rOK");
                        }

                        // replaceFirst removes only the first run of characters in the class
                        // [\r|\n]. pduString and parseStr are used only by the error log in the
                        // catch.
                        pduString = pduString.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
                        parseStr = pduString;
                        // Example with index 3: "+CMGR: 0,,25\n<pdu>\nOK" becomes "+CMGL: 3,
                        // 0,,25\n<pdu>". The first OK and the rest of its line are removed,
                        // because the closing OK is added once at the end.
                        listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",")
                                .replaceFirst("\n*OK.*", ""));
                        delIndexs[iindex] = index;
                    } else {
                        Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + indexstr, null,
                                getGateway().getGatewayId());
                    }

                } catch (Exception e) {
                    Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, getGateway().getGatewayId());
                    Logger.getInstance().logError("index : " + indexstr, null, getGateway().getGatewayId());
                    Logger.getInstance().logError("parse : " + parseStr, null, getGateway().getGatewayId());
                }
            }

            // Deletion starts only after every read has finished, and it also stops when the
            // gateway leaves STARTED. No reply to AT+CMGD is read here, and a write error is
            // logged before the loop moves on.
            for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null
                    && iindex < delIndexs.length; iindex++) {
                String index = delIndexs[iindex];
                try {
                    if (!index.isEmpty()) {
                        this.getModemDriver().write("AT+CMGD=" + index + "\r");
                        threadWait(Service.getInstance().getSettings().AT_WAIT);
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
                }
            }
        }
        // The closing OK is added even when nothing was read, so the caller always gets a
        // terminated listing.
        listMessage.append("\nOK");
        return listMessage.toString();
    }

    /**
     * Sends nothing and reports success. Messages are deleted inside listMessages right after they
     * are read.
     */
    @Override//不支持删除指定消息
    public boolean deleteMessage(int memIndex, String memLocation)
            throws TimeoutException, GatewayException, IOException, InterruptedException {
        return true;
    }

    @Override
    public void doExRing(String szPhone, int nRingLen) {
        Logger.getInstance().logInfo(
                "External want call phone:" + szPhone + ", ringlen=" + nRingLen, null, getGateway().getGatewayId());
        if (szPhone.length() > 5) {
            dialAndWait(szPhone, nRingLen);
            hangUp();
        } else {
            Logger.getInstance().logInfo("phone length <= 5, no call", null, null);
        }
    }

    @Override
    public void doExVoice(String szPhone, String szMsg, int nRingLen) {
        Logger.getInstance().logInfo(
                "External want voice notify:" + szPhone + ", ringlen=" + nRingLen, null, getGateway().getGatewayId());

        if (szPhone.length() > 5) {
            if (szMsg.length() >= 2) {
                if (dialAndWait(szPhone, nRingLen) == true) {
                    playTts(szMsg, 25);
                }
                hangUp();
            } else {
                Logger.getInstance().logInfo("message length< 2, no call", null, null);
            }
        } else {
            Logger.getInstance().logInfo("phone length <= 5, no call", null, null);
        }
    }

    /**
     * Sends the text as upper-case UTF-16 hex in AT+CTTS=1, then polls with AT every 2 s and
     * collects the replies, for at most nWaitSeconds polls; 25 allows about 50 s after the first
     * second. It ends early on END or on +CTTS:0 with or without a space, and also on ERROR, NO
     * CARRIER, NO DIALTONE or NO ANSWER. The outcome is only logged, and exceptions are printed
     * without stopping the polling.
     */
    private void playTts(String szMsg, int nWaitSeconds) {
        try {
            String szTTS = toUcs2Hex(szMsg);
            // 508 hex digits are 127 UTF-16 units of four digits each, so a 200-character text
            // (800 digits) is cut to its first 127 characters.
            if (szTTS.length() > 508) {
                szTTS = szTTS.substring(0, 508);
            }
            this.getModemDriver().write("AT+CTTS=1,\"" + szTTS + "\"\r");
            threadWait(1000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        String szRes = "";
        try {
            szRes += this.getModemDriver().getResponse();
        } catch (GatewayException | TimeoutException | IOException | InterruptedException e1) {
            e1.printStackTrace();
        }
        boolean bOk = true;
        int nTick = 0;
        boolean isEnd = false;
        // szRes keeps growing, so a marker from any earlier reply still matches. End markers are
        // tested before failure markers.
        while (bOk && nTick < nWaitSeconds) {
            if (isEnd)
                break;
            try {
                this.getModemDriver().writeNoClear("AT\r");
                threadWait(2000);
                szRes += this.getModemDriver().getResponse();
            } catch (GatewayException | TimeoutException | IOException | InterruptedException e) {
                e.printStackTrace();
            }
            nTick++;
            if (szRes.indexOf("END") != -1) {
                isEnd = true;
                break;
            }
            if (szRes.indexOf("+CTTS:0") != -1) {
                isEnd = true;
                break;
            }
            if (szRes.indexOf("+CTTS: 0") != -1) {
                isEnd = true;
                break;
            }
            if (szRes.indexOf("ERROR") != -1) {
                bOk = false;
                break;
            }
            if (szRes.indexOf("NO CARRIER") != -1) {
                bOk = false;
                break;
            }
            if (szRes.indexOf("NO DIALTONE") != -1) {
                bOk = false;
                break;
            }
            if (szRes.indexOf("NO ANSWER") != -1) {
                bOk = false;
                break;
            }
        }
        Logger.getInstance().logInfo("ctts result: " + szRes, null, null);
    }

    /**
     * Dials a voice call with ATD<number>; and waits 2 s, then polls with AT every 2 s up to
     * nRingLen times; for example, nRingLen 15 allows about 30 s more. It returns true once the
     * collected replies contain BEGIN or CONNECT. It returns false on ERROR, NO CARRIER, NO
     * DIALTONE or NO ANSWER, or when the polls run out. Exceptions are printed, and a failed poll
     * still counts.
     */
    private boolean dialAndWait(String szPhone, int nRingLen) {
        try {
            Logger.getInstance().logInfo("ex voice calling...", null, null);
            this.getModemDriver().write("ATD" + szPhone + ";\r");
            threadWait(2000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        String szRes = "";
        try {
            szRes += this.getModemDriver().getResponse();
        } catch (GatewayException | TimeoutException | IOException | InterruptedException e1) {
            e1.printStackTrace();
        }
        boolean bOk = true;
        int nTick = 0;
        boolean isBegin = false;
        // The success markers are checked before the failure markers, so collected text that holds
        // both counts as connected.
        while (bOk && nTick < nRingLen) {
            if (isBegin)
                break;
            try {
                this.getModemDriver().writeNoClear("AT\r");
                threadWait(2000);
                szRes += this.getModemDriver().getResponse();
            } catch (GatewayException | TimeoutException | IOException | InterruptedException e) {
                e.printStackTrace();
            }
            nTick++;
            if (szRes.indexOf("BEGIN") != -1) {
                isBegin = true;
                break;
            }
            if (szRes.indexOf("CONNECT") != -1) {
                isBegin = true;
                break;
            }
            if (szRes.indexOf("ERROR") != -1) {
                bOk = false;
                break;
            }
            if (szRes.indexOf("NO CARRIER") != -1) {
                bOk = false;
                break;
            }
            if (szRes.indexOf("NO DIALTONE") != -1) {
                bOk = false;
                break;
            }
            if (szRes.indexOf("NO ANSWER") != -1) {
                bOk = false;
                break;
            }
        }
        Logger.getInstance().logInfo("ex call wait result: " + szRes, null, null);
        return isBegin;
    }

    /**
     * Sends AT+CHUP and waits 2 s without reading the reply. Write errors are only printed.
     */
    private void hangUp() {
        try {
            this.getModemDriver().write("AT+CHUP\r");
            threadWait(2000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each UTF-16BE byte becomes two upper-case hex digits, padded with a leading zero, so "A"
     * gives 0041. A character outside the Basic Multilingual Plane takes eight digits.
     */
    private String toUcs2Hex(String src) {
        byte[] bytes = null;
        try {
            bytes = src.getBytes("UTF-16BE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (bytes == null) {
            return "";
        }
        StringBuffer reValue = new StringBuffer();
        StringBuffer tem = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            tem.delete(0, tem.length());
            tem.append(Integer.toHexString(bytes[i] & 0xFF));
            if (tem.length() == 1) {
                tem.insert(0, '0');
            }
            reValue.append(tem);
        }
        return reValue.toString().toUpperCase();
    }
}
