/*
 * Drives a modem with AT commands. It sets the modem up for SMS on SIM storage, and on each
 * listMessages call it reads every stored message, returns them as one +CMGL-style listing and
 * deletes those it read. Before reading, listMessages may switch the modem's function mode offline
 * and back online. lastCfunTime records when that last happened or when a delete was last sent, so
 * the switch runs only after a configured stretch without deletions. Indexes come from AT+CMGD=?,
 * each is read with AT+CMGR, and deletion follows once all reads are done.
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

public class ATHandler_MEIG_SLM770A extends ATHandler {
	/**
	 * TimeChecker time in ms of the last function-mode switch or delete command. It is 0 until the
	 * first listMessages call sets it.
	 */
	private long lastCfunTime;
	
    /**
     * Sets SM through the base setter. getStorageLocations returns SM whatever was set.
     */
    public ATHandler_MEIG_SLM770A(ModemGateway myGateway) {
        super(myGateway);
        setStorageLocations("SM");
    }

    public String getStorageLocations() {
        return "SM";
    }

    /**
     * Returns the reply to AT+ICCID unparsed.
     */
    public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
        this.getModemDriver().write("AT+ICCID\r");
        String response = this.getModemDriver().getResponse();
        return response;
    }

    /**
     * Clears the driver buffer after the base reset, so leftover output is not read as the next
     * reply.
     */
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.reset();
        this.getModemDriver().clearBuffer();
    }

    /**
     * atCommand is written as given, so the caller supplies the trailing carriage return. The
     * reply is collected after AT_WAIT.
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
     * Does not call the base init. It sends echo off, calling line identification (AT+CLIP=1), SMS
     * service, new-message reporting and SIM storage in that order, and reads and ignores each
     * reply.
     */
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // 1、关闭回显
        this.getModemDriver().write("ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        this.getModemDriver().write("AT+CLIP=1\r");
        this.getModemDriver().getResponse();

        // 2、 选择短信服务
        this.getModemDriver().write("AT+CSMS=1\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        // 3、新消息自动上报,AT+CNMI=1,1,0,1,1
        this.getModemDriver().write("AT+CNMI=1,1,0,1,1\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        // 4、 选择存储器AT+CPMS=“SM”,“SM”,“SM”
        this.getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
    }

    @Override
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
    	// Pauses 200 ms, then returns the raw reply to AT+CMGF? for the caller to parse.
    	threadWait(200);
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

    @Override
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException,
            InterruptedException {
    	// On the first call lastCfunTime is backdated by getCheckTimeCfun(true), so whether the
    	// switch runs at once depends on how that value compares with getCheckTimeCfun(false). For
    	// example, if both returned 600000, the elapsed 600000 is not greater, and no switch runs
    	// yet.
    	long curTime = TimeChecker.currentMilliSeconds();
    	if(this.lastCfunTime <= 0) {
    		this.lastCfunTime = curTime - this.getCheckTimeCfun(true);
    	}
    	
    	// 超过检查间隔（或时钟回拨）时，切换一次离线/在线功能模式
    	if(curTime - this.lastCfunTime < 0 ||curTime - this.lastCfunTime > this.getCheckTimeCfun(false)) {
    		// The timestamp is taken before switching. The off and on commands are written without
    		// reading their replies, with getWaitTimeCfun0 and getWaitTimeCfun1 as the pauses.
    		this.lastCfunTime = curTime;
			this.getModemDriver().write( this.offlineCfun());
			threadWait(this.getWaitTimeCfun0());
			this.getModemDriver().write( this.onlineCfun());
			threadWait(this.getWaitTimeCfun1());
    	}
    	
        StringBuilder listMessage = new StringBuilder();

        this.getModemDriver().write("AT+CMGD=?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = this.getModemDriver().getResponse();

        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
        String parseStr = "";
        // Only the first parenthesised group is used: "(1,2,5),(0-4)" gives indexes 1, 2 and 5.
        // Empty parentheses skip reading, and the result is just the closing OK.
        if (start+1 < end) {
            String[] indexs = indexstr.substring(start+1,end).split(",");
            // Only slots that are filled in below are deleted, so a read that throws leaves its
            // message on the SIM.
            String[] delIndexs = new String[indexs.length];
            for (int iindex = 0; indexs != null && iindex < delIndexs.length; iindex++) {
                delIndexs[iindex] = "";
            }
            PduParser pduParser = new PduParser();
            
            // Reading stops once the gateway is no longer STARTED.
            for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null
                && iindex < indexs.length; iindex++) {
                String index = indexs[iindex];
                try {
                    parseStr = "";
                    indexstr = "";

                    this.getModemDriver().write("AT+CMGR=" + index + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);

                    indexstr = this.getModemDriver().getResponse();
                    if(indexstr.indexOf("+CMGR") >=0){
                        indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));

                        Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
                        if (matcher.find()) {
                            indexstr = indexstr.replace(matcher.group(), matcher.group(1) +"\r");
                        }

                        String pduString = indexstr.trim();
                        
                        Logger.getInstance().logInfo("收到短信:" + pduString, null, null);

                        int startIndex = pduString.indexOf("\n");
                        if(startIndex == -1){
                            startIndex = pduString.indexOf("\r");
                        }

                        int endIndex = pduString.lastIndexOf("\nOK");
                        if(endIndex == -1){
                            endIndex = pduString.lastIndexOf("\rOK");
                        }

                        // If no OK follows a line break, endIndex is -1 and substring throws. The
                        // catch logs it, and the index is neither listed nor deleted.
                        pduString = pduString.substring(startIndex+1, endIndex).replaceFirst("[\r|\n]+", "");
                        parseStr = pduString;
                        // A message is added to the listing only when checkNullPduParse returns a
                        // Pdu. "CMGR:" becomes "CMGL: <index>," and the first OK line is removed.
                        Pdu pdu = checkNullPduParse(pduString);
                        if(null != pdu){
                            String sendDate = "";
                            if(pdu instanceof SmsDeliveryPdu){
                                sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                                    ((SmsDeliveryPdu)pdu).getTimestamp()
                                    );
                            }
                            // 将 +CMGR 应答改写为 +CMGL 格式
                            listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index +",").replaceFirst("\n*OK.*", ""));
                        }
                        // The index is marked whether or not the PDU parsed, so a message that
                        // gives null is deleted without being listed.
                        delIndexs[iindex] = index;
                    }else{
                        Logger.getInstance().logError("读取"+index +"位置的短信异常: index: " + indexstr, null, getGateway().getGatewayId());
                    }

                } catch (Exception e) {
                    Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, getGateway().getGatewayId());
                    Logger.getInstance().logError("index : " + indexstr, null, getGateway().getGatewayId());
                    Logger.getInstance().logError("parse : " + parseStr, null, getGateway().getGatewayId());
                }
            }

            // Deletion runs after all reads and stops when the gateway leaves STARTED. No reply to
            // AT+CMGD is read.
            for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null
                && iindex < delIndexs.length; iindex++) {
                String index = delIndexs[iindex];
                try {
                    if (!index.isEmpty()) {
                        this.getModemDriver().write((new StringBuilder(String.valueOf("AT+CMGD=")))
                            .append(index).append("\r").toString());
                        threadWait(Service.getInstance().getSettings().AT_WAIT);
                        
                        // Each delete command sent moves lastCfunTime to now, so while messages
                        // keep arriving the function-mode switch keeps being put off.
                        this.lastCfunTime = TimeChecker.currentMilliSeconds();
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
                }
            }
        }
        // Added even when nothing was read, so the caller always gets a terminated listing.
        listMessage.append("\nOK");

        return listMessage.toString();
    }

    /**
     * Sends nothing and reports success. Deletion happens in listMessages right after each read.
     */
    @Override
    public boolean deleteMessage(int memIndex, String memLocation)
            throws TimeoutException, GatewayException, IOException, InterruptedException {
        return true;
    }
}
