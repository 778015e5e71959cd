/*
 * Drives a modem over AT commands for receiving SMS from SIM storage. init turns echo off, selects
 * storage with AT+CPMS and saves settings with AT&W. listMessages gets the used storage indexes
 * from AT+CMGD=?, reads each one with AT+CMGR, and rewrites each reply as a +CMGL-style line
 * ending in OK. It deletes the read messages in a second pass, so deleteMessage only returns true.
 * The lastActivityTime field is shared between calls: when no deletion has happened for 15
 * minutes, listMessages power-cycles the radio with AT+CFUN before reading. checkMode switches the
 * network mode between 2 and 22 based on the current mode, the signal value and the operator.
 */
package cn.alvarex.modem.athandler;

import cn.welrenix.pduUtils.gsm3040.Pdu;
import cn.welrenix.pduUtils.gsm3040.PduParser;
import cn.welrenix.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.tools.TimeChecker;
import cn.alvarex.helper.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AT command handler for the Yuga CLM920_NC5 modem.
 *
 * AT+CPMS="SM","MT","SM"<br/>
 * where<br/>
 * SM - SMS messages stored on SIM<br/>
 * MT - refers to all messages stored for the module<br/>
 * AT+MMSMODE=1<br/>
 * 设置彩信指示方式（针对彩信接收）<br/>
 * <p>
 * Messages are read one by one with AT+CMGR; the read ones are deleted after all have been read.
 */
public class ATHandler_Yuga_CLM920_NC5 extends ATHandler {
    /**
     * Milliseconds timestamp of the last delete command or radio restart; it stays zero until the
     * first listMessages call seeds it.
     */
    private long lastActivityTime;

    /**
     * @param myGateway 设置通信
     */
    public ATHandler_Yuga_CLM920_NC5(ModemGateway myGateway) {
        super(myGateway);
        setStorageLocations("SM"); // "SM" - SMS message storage
    }

    /**
     * @see ATHandler#getStorageLocations()
     */
    @Override
    public String getStorageLocations() {
        // Returns "SM" whatever was passed to setStorageLocations.
        return "SM"; // "SM" - SMS message storage
    }

    @Override
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.reset();
        // The buffer is cleared after the base reset has finished, so that clear is the last step.
        getModemDriver().clearBuffer();
    }

    /**
     * Intentionally empty: this handler sends no keep-alive command.
     */
    @Override
    public void keepLinkOpen() throws TimeoutException, GatewayException, IOException,
    InterruptedException {
    }

    @Override
    public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
        // The command is written exactly as given, so the caller must include the terminating
        // carriage return; the reply is collected after one AT_WAIT pause.
        getModemDriver().write(atCommand);
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return getModemDriver().getResponse();
    }

    @Override
    public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Only pauses for AT_WAIT_AFTER_RESET; no command is sent.
        threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
    }

    @Override
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.init();

        // Wait a little bit for the modem
        threadWait(2000);
        // Echo is turned off so that later responses do not repeat the command text.
        getModemDriver().write("ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();

        // Selects SIM storage for reading and deleting, module storage for writing, and SIM for
        // received messages; unlike the other steps, the reply is read without an AT_WAIT pause.
        getModemDriver().write("AT+CPMS=\"SM\",\"MT\",\"SM\"\r");
        getModemDriver().getResponse();

        // AT&W stores the current settings in the modem's user profile.
        getModemDriver().write("AT&W\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();
    }

    @Override
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
        // Wait a little bit for the modem
        threadWait(2000);
        // The raw reply is returned for the caller to interpret; it is read after a fixed 2-second
        // wait plus AT_WAIT.
        getModemDriver().write("AT+CMGF?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return getModemDriver().getResponse();
    }

    @Override
    public int findMatchingTerminator(String response) {
        // This is a containment test, so any response with "OK" anywhere maps to terminator 0; the
        // regex terminators below must match the whole string, because String.matches is used, and
        // -1 means none matched.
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

    @Override
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Restart the radio when no message was deleted for 15 minutes (the first time 30 seconds after start)
        long curTime = TimeChecker.currentMilliSeconds();
        if(lastActivityTime <= 0)
        {
            // On the first call the field is seeded 870000 ms (14.5 minutes) in the past. The
            // difference of 870000 is below the 900000 limit, so no restart happens now; on a call
            // at least 30 seconds later with no deletion, the difference exceeds 900000 and the
            // radio is restarted.
            lastActivityTime = curTime - 870000;
        }
        // 900000 ms is 15 minutes; a negative difference, which happens when the clock goes
        // backwards, also forces a restart. The radio is switched off, then on, with 5- and
        // 10-second pauses, and the replies to both CFUN commands are not read here.
        if(curTime - lastActivityTime < 0 || curTime - lastActivityTime > 900000)
        {
        	// The timer is reset before the power cycle, so the next restart comes at least 15
        	// minutes later unless deletions keep pushing it back.
        	lastActivityTime = curTime;
			getModemDriver().write("AT+CFUN=0,0\r");
			threadWait(5000);
			getModemDriver().write("AT+CFUN=1,0\r");
			threadWait(10000);
        }

        StringBuilder listMessage = new StringBuilder();
        // AT+CMGD=? answers in the form "+CMGD: (1,3,5),(0-4)". Only the first parenthesised group
        // is used, so this reply gives the indexes "1", "3" and "5".
        getModemDriver().write("AT+CMGD=?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = getModemDriver().getResponse();
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
        String parseStr = "";
        // Without parentheses both positions are -1, and with "()" start+1 equals end; in either
        // case nothing is read or deleted and only "\nOK" is returned.
        if ((start + 1) < end) {
            String[] indexs = indexstr.substring(start + 1, end).split(",");
            // Parallel to indexs: an empty string means "do not delete", and a slot is filled only
            // when its read reply contained +CMGR.
            String[] delIndexs = new String[indexs.length];
            for(int iindex=0;(indexs != null) && (iindex < delIndexs.length); iindex++){
            	delIndexs[iindex] = "";
            }
            new PduParser();
            // Reading stops as soon as the gateway leaves STARTED status, and any index not yet
            // read stays unmarked.
            for (int iindex = 0; (getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED) && (indexs != null) && (iindex < indexs.length); iindex++) {
                String index = indexs[iindex];
                try {
                	parseStr = "";
                	indexstr = "";
                    // No response is read between ATE0 and AT+CMGR, which is why the reply is cut
                    // from "+CMGR" onwards below.
                    getModemDriver().write("ATE0\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);

                    getModemDriver().write("AT+CMGR=" + index + "\r");

                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = getModemDriver().getResponse();

	                // A reply without +CMGR is only logged, and its index is not marked, so the
	                // message stays in storage for the next call.
	                if(indexstr.indexOf("+CMGR") >= 0 ){
	                	indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));

	                    Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
	                    if (matcher.find()) {
	                        // The matched text is replaced by its first group followed by a single
	                        // carriage return, which joins the header and its line break into one
	                        // fixed form.
	                        indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
	                    }

	                    String pduString = indexstr.trim();
	                    Logger.getInstance().logInfo("收到短信:" + pduString, null , null);
	                    int startIndex = pduString.indexOf("\n");
	                    if (startIndex == -1) {
	                        startIndex = pduString.indexOf("\r");
	                    }
	                    // The PDU is the text between the first line break and the last line break
	                    // before OK. For "+CMGR: 0,\"\",26\n<pdu>\nOK", startIndex points at the
	                    // first \n and endIndex at the \n before OK, so the substring is "<pdu>";
	                    // replaceFirst then strips one leading run of CR/LF characters.
	                    int endIndex = pduString.lastIndexOf("\nOK");
	                    if (endIndex == -1) {
	                        endIndex = pduString.lastIndexOf("\rOK");
	                    }
	                    pduString = pduString.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
	                    parseStr = pduString;
	                    // When the parse result is null, no listing line is added, but the index
	                    // is still marked for deletion below.
	                    Pdu pdu = checkNullPduParse(pduString);
	                    if(null != pdu){
		                    String sendDate = "";
		                    if (pdu instanceof SmsDeliveryPdu) {
		                        sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
		                    }
		                    // With index 3, "+CMGR: 0,\"\",26" becomes "+CMGL: 3, 0,\"\",26". The
		                    // first OK and the rest of its line, plus any newlines before it, are
		                    // then removed, so the final OK is appended only once at the end.
		                    listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
	                    }
	                    // Remember the index; deletion happens after all messages are read
	                    delIndexs[iindex] = index;
	                }else{
	                	Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + indexstr, null, getGateway().getGatewayId());
	                }

                }catch(Exception e){
                	// An exception thrown before the marking step leaves the index unmarked; the
                	// raw reply and the extracted PDU text are logged to help diagnose the
                	// failure.
                	Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, getGateway().getGatewayId());
                	Logger.getInstance().logError("index : " + indexstr, null, getGateway().getGatewayId());
                	Logger.getInstance().logError("parse : " + parseStr, null, getGateway().getGatewayId());
	            }
            }
            // The second pass deletes only the marked indexes and stops if the gateway leaves
            // STARTED status. Each delete write refreshes lastActivityTime, which postpones the
            // next radio restart, and the CMGD replies are not read here.
            for (int iindex = 0; (getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED) && (indexs != null) && (iindex < delIndexs.length); iindex++) {
                String index = delIndexs[iindex];
                try {
                	if(!index.isEmpty()){
    	                getModemDriver().write("AT+CMGD=" + index + "\r");
    	                threadWait(Service.getInstance().getSettings().AT_WAIT);
    	                lastActivityTime = TimeChecker.currentMilliSeconds();
                	}
                }catch(Exception e){
	            	Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
	            }
            }
    	}
        // "\nOK" is always appended, even when no message was read, so the result ends like a
        // complete listing reply.
        listMessage.append("\nOK");

        return listMessage.toString();
    }

    /**
     * Does the same read and rewrite in a single pass, deleting each index right after it is read.
     * It has no radio restart and no gateway-status check. A reply without +CMGR makes substring
     * throw, and that exception is logged by the catch.
     */
    public String listMessagesOld(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
        StringBuilder listMessage = new StringBuilder();
        getModemDriver().write("AT+CMGD=?\r");

        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = getModemDriver().getResponse();
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        String parseStr = "";
        if ((start + 1) < end) {
            String[] indexs = indexstr.substring(start + 1, end).split(",");
            new PduParser();
            for (int iindex = 0; (indexs != null) && (iindex < indexs.length); iindex++) {
                String index = indexs[iindex];
                try {
                    getModemDriver().write("ATE0\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    getModemDriver().getResponse();

                    getModemDriver().write("AT+CMGR=" + index + "\r");

                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = getModemDriver().getResponse();
                    indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));

                    Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
	                if(matcher.find()){
	                    indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
	                }

                    String pduString = indexstr.trim();
                    Logger.getInstance().logInfo("收到短信:" + pduString, null , null);
                    int startIndex = pduString.indexOf("\n");
                    if (startIndex == -1) {
                        startIndex = pduString.indexOf("\r");
                    }
                    int endIndex = pduString.lastIndexOf("\nOK");
                    if (endIndex == -1) {
                        endIndex = pduString.lastIndexOf("\rOK");
                    }
                    pduString = pduString.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
                    parseStr = pduString;
                    Pdu pdu = checkNullPduParse(pduString);
                    if(null != pdu){
	                    String sendDate = "";
	                    if (pdu instanceof SmsDeliveryPdu) {
	                        sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
	                    }
	                    listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
                    }
                    getModemDriver().write("AT+CMGD=" + index + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    getModemDriver().getResponse();
                    // When the delete is not acknowledged, the thrown exception goes to the catch
                    // below and is logged; the listing line has already been appended by then.
                    if (!getModemDriver().isOk()) {
                        throw new RuntimeException("删除短信 " + indexstr + " : 位置" + index + "出错");
                    }
                }catch(Exception e){
                	Logger.getInstance().logError("读取" + index + "位置的短信" + parseStr + "时出错", e, getGateway().getGatewayId());
	            }
            }
        }
        listMessage.append("\nOK");

        return listMessage.toString();
    }

    @Override
    public boolean deleteMessage(int memIndex, String memLocation)
            throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Delete operation is performed after message read, to be able to handle errors.
        return true;
    }

    @Override
    public void modifyMMSRemindWay() throws IOException, InterruptedException {
        // Sets the MMS indication mode. A failure is only logged and never thrown; if getResponse
        // throws, the response stays "" and the ERROR check does not fire.
        getModemDriver().write("AT+MMSMODE=1\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String response = "";
        try {
            response = getModemDriver().getResponse();
        } catch (Exception ie) {
            Logger.getInstance().logError("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + response, ie, "");
        }

        if (response.contains("ERROR")) {
            Logger.getInstance().logInfo("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + response, null, null);
        }
    }

	/**
	 * Returns 0 when the reply is null, shorter than 2 characters, or has no "^MODECONFIG:"
	 * followed by one or two digits. For "^MODECONFIG: 22", the text after the colon is trimmed to
	 * "22", giving 22. The reply is read without an AT_WAIT pause.
	 */
	private int getModeConfig() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
		getModemDriver().write("AT^MODECONFIG?\r");
        String szMode = getModemDriver().getResponse();
        if(szMode == null)
        {
        	return 0;
        }

        if(szMode.length() < 2)
        {
        	return 0;
        }

        String matchStr = "\\^MODECONFIG:\\s*\\d{1,2}";
        Pattern signalPattern = Pattern.compile(matchStr);
        Matcher signalMatcher = signalPattern.matcher(szMode);
        if(!signalMatcher.find()){
            return 0;
        }
        String szTmp = signalMatcher.group(0);
        int n1 = szTmp.indexOf(":");
        String szVal = szTmp.substring(n1 + 1).trim();
        int nVal = Integer.parseInt(szVal);

        return nVal;
    }

    /**
     * Returns 1 only when the AT+COPS? reply contains CT" or TELECOM" after its first character,
     * and 0 otherwise, including for a null reply.
     */
    private int getOperatorType() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
    	String szCops = "";
        getModemDriver().write("AT+COPS?\r");
        szCops = getModemDriver().getResponse();

        if(szCops == null)
        {
        	return 0;

        }
        if(szCops.indexOf("CT\"") > 0 || szCops.indexOf("TELECOM\"") > 0)
        {
        	return 1;
        }

        return 0;
    }

    /**
     * The reply is read and discarded; callers pause 3 seconds after each change.
     */
    private void setModeConfig(int nVal) throws TimeoutException, GatewayException, IOException, InterruptedException
    {
    	getModemDriver().write("AT^MODECONFIG=" + nVal + "\r");

        getModemDriver().getResponse();
    }

    /**
     * Mode 22 drops to 2 when CSQ is 99 or more, since 99 is the AT+CSQ value for an unknown
     * signal. Mode 2 moves to 22 only when CSQ is 0 to 98 and getOperatorType returns 1. Any other
     * mode, including the 0 that getModeConfig returns when the read fails, is set to 2.
     */
    @Override
    public void checkMode() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
    	// Switch the network mode depending on the signal value and the operator
    	int nMode = getModeConfig();

    	int nCSQ = getCSQValue();

    	if(nMode == 22)
    	{
    		if(nCSQ >= 99)
    		{
            	setModeConfig(2);
            	threadWait(3000);
    		}
    	}
    	else if(nMode == 2)
    	{
    		if(nCSQ >= 0 && nCSQ < 99)
    		{
    			if(getOperatorType() == 1)
    			{
                	setModeConfig(22);
                	threadWait(3000);
    			}
    		}
    	}
    	else
    	{
        	setModeConfig(2);
        	threadWait(3000);
    	}
    }

}
