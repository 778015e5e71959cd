/*
 * Drives a modem over AT commands to poll SMS. init selects SIM storage and message indications.
 * listMessages reads each slot listed by +CMGD=?, keeps the entries whose PDU parses, and returns
 * them as a +CMGL-style listing that ends with OK. It then deletes each slot whose +CMGR reply was
 * handled without an exception. lastResetTime, set at the start of listMessages and in its
 * deletion loop, triggers a CFUN power cycle after more than 15 minutes with neither a cycle nor a
 * deletion.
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

public class ATHandler_TDTech_ME909 extends ATHandler {
    /**
     * Time in milliseconds of the last CFUN cycle or message deletion; it is 0 until the first
     * listMessages call, which backdates it.
     */
    private long lastResetTime;
    
    public ATHandler_TDTech_ME909(ModemGateway myGateway) {
        super(myGateway);
        this.setStorageLocations("SM");
    }
 
    /**
     * Initializes the modem for use with SMSLib.
     *
     */     
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Each command is followed by getResponse so that its reply does not mix into the next
        // one; from +CSMS on, an AT_WAIT pause comes before each read.
        this.getModemDriver().write("AT^CURC=0\r");
        this.getModemDriver().getResponse();
        // Enable caller ID presentation
        this.getModemDriver().write("AT+CLIP=1\r");
        this.getModemDriver().getResponse();
        // Select message service
        this.getModemDriver().write("AT+CSMS=1\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
        // Enable Msg Indication
        this.getModemDriver().write("AT+CNMI=1,1,0,1,0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
        // Disable unsolicited network registration reports
        this.getModemDriver().write("AT+CREG=0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
        // SIM is chosen for all three storage areas, so the slot numbers read and deleted in
        // listMessages refer to the SIM.
        this.getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r"); // prefer SIM memory
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
    }
    
    /**
     * Resets the modem.
     *
     */     
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
       // Only clears pending input and sends no command; the CFUN power cycle is done in
       // listMessages instead.
       this.getModemDriver().clearBuffer();
    }

    /**
     * Looks for supported termination strings in the response.
     * Any response containing "OK" counts as the first terminator.
     *
     * @return  The position of the found terminator, -1 if not found.
     */    
    public int findMatchingTerminator(String response) {
        // A reply with "OK" anywhere returns 0 before the inherited terminators patterns are
        // tried, each as a whole-string match.
        if (response.indexOf("OK") != -1) {
            return 0;
        } else {
            for (int i = 0; i < terminators.length; i++) {
                if (response.matches(terminators[i])) {
                    return i;
                }
            }
            return -1;
        }
    } 
    
    public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // The whole ^ICCID? reply is returned unparsed and is read at once with no AT_WAIT pause.
        this.getModemDriver().write("AT^ICCID?\r");
        String response = this.getModemDriver().getResponse();

        return response;
    }
    
    /**
     * Returns the raw +CREG? reply, without parsing it, after a fixed 2-second pause plus AT_WAIT.
     */
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
        // Sleep for a while to let the modem complete its boot process.
        threadWait(2000);
        // Query network registration status.
        this.getModemDriver().write("AT+CREG?\r"); 
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return this.getModemDriver().getResponse();
    }
        
    /**
     * Reads every message on the modem, returns them in CMGL form and then
     * deletes the read messages from storage.
     *
     */ 
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // 如果15分钟没有收到短信, 就重启一次
        long curTime = TimeChecker.currentMilliSeconds();
        // On the first call the timer is set 870000 ms back, so the first power cycle comes after
        // about 30 more seconds with no deletion rather than after 15 minutes.
        if(lastResetTime<=0) {
            lastResetTime = curTime-870000;
        }
        // A negative difference, such as after the clock moves back, also triggers the cycle; e.g.
        // with lastResetTime 1,000,000, a call at 1,900,001 (difference 900,001) cycles and one at
        // 1,900,000 does not.
        if(curTime-lastResetTime < 0 || curTime-lastResetTime > 900000) { //15*60*1000
            lastResetTime = curTime;
            
            // The cycle blocks this call for 55 s of waits (25 s offline, 30 s online) before the
            // slot query. lastResetTime is updated first, so a write that throws still does not
            // trigger a new cycle on the next poll.
            getModemDriver().write(this.offlineCfun());
            threadWait(25000);
            getModemDriver().write(this.onlineCfun());
            threadWait(30000);
        }

        StringBuilder listMessage = new StringBuilder();
        this.getModemDriver().write("AT+CMGD=?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = this.getModemDriver().getResponse();
        // The slots come from the first pair of parentheses in the reply; e.g. "+CMGD:
        // (1,2,5),(0-4)" yields ["1","2","5"].
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
        String parseStr = "";
        // Empty or missing parentheses skip straight to the closing OK.
        if(start+1<end){
        	String[] indexs = indexstr.substring(start+1, end).split(",");
        	String[] delIndexs = new String[indexs.length];
        	for(int ii = 0; indexs!=null && ii < delIndexs.length; ii++){
        		delIndexs[ii] = "";
        	}
        	
        	final PduParser mPduParser = new PduParser();
        	// Slots are read one at a time, and reading stops once the gateway leaves STARTED,
        	// which leaves the rest unread and undeleted.
        	for(int iindex = 0; getGateway().getStatus()==AGatewayHelper.GatewayStatuses.STARTED && indexs!=null && iindex<indexs.length; iindex++){
       			final String index = indexs[iindex];
                try {
                    parseStr = "";
                    indexstr = "";
                    this.getModemDriver().write("AT+CMGR=" + index + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = this.getModemDriver().getResponse();
                    if(indexstr.indexOf("+CMGR")>=0){
                        // Text before +CMGR is dropped, and the first match of the inherited
                        // delLineSeparatorAfterCMGR pattern is replaced by its first group plus
                        // "\r".
                        indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
                        Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
                        if (matcher.find()) {
                            indexstr = indexstr.replace(matcher.group(), matcher.group(1)+"\r");
                        }

                        // 16进制PDU数据
                        String pduString = indexstr.trim();
                        Logger.getInstance().logInfo("收到短信:"+pduString,null,null);
                        // 去掉"CMGR:,0,XXX\n"
                        int startIndex = pduString.indexOf("\n");
                        if(startIndex==-1){
                        	startIndex = pduString.indexOf("\r"); 
                        }
                        // The PDU hex lies between the first line break and the last "\nOK" or
                        // "\rOK". Without an OK line, endIndex is -1, substring throws, and the
                        // catch logs the slot and keeps it.
                        int endIndex = pduString.lastIndexOf("\nOK");
                        if(endIndex==-1){
                        	endIndex = pduString.lastIndexOf("\rOK"); 
                        }
                        pduString = pduString.substring(startIndex+1, endIndex).replaceFirst("[\r|\n]+", "");
                        parseStr = pduString;
                        // checkNullPduParse is inherited. A null result keeps the entry out of the
                        // listing, but the slot is still marked for deletion below, so a message
                        // that does not parse is removed from the SIM.
                        Pdu pdu = this.checkNullPduParse(pduString);
                        if(null != pdu) {
                        	String sendDate = "";
                        	if(pdu instanceof SmsDeliveryPdu){
                        		sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu)pdu).getTimestamp());
                        	}
                        	// For slot 3, e.g., "+CMGR: 0,,23" becomes "+CMGL: 3, 0,,23", and the
                        	// first OK line is dropped.
                        	listMessage.append(indexstr.replace("CMGR:", "CMGL: "+index+ ",")
                            		.replaceFirst("\n*OK.*", ""));
                        }
                        delIndexs[iindex] = index;
                    }else{
    					Logger.getInstance().logError("读取"+index+"位置的短信异常: index: " + indexstr, null, this.getGateway().getGatewayId());
                    }
                } catch (Exception e) {
    				Logger.getInstance().logError("读取"+index+"位置的短信时出错", e, this.getGateway().getGatewayId());
    				Logger.getInstance().logError("index : " + indexstr, null, this.getGateway().getGatewayId());
    				Logger.getInstance().logError("parse : " + parseStr, null, this.getGateway().getGatewayId());
        		}
        	}
        	
        	// Deletions start only after all reads and run only while the gateway is STARTED; each
        	// one restarts the 15-minute timer, so messages that keep arriving prevent the power
        	// cycle.
        	for(int ii = 0; getGateway().getStatus()==AGatewayHelper.GatewayStatuses.STARTED && indexs!=null && ii < delIndexs.length; ii++){
        		final String index = delIndexs[ii];
	            try {
	                if (!index.isEmpty()) {
	                    this.getModemDriver().write("AT+CMGD=" + index + "\r");
	                    threadWait(Service.getInstance().getSettings().AT_WAIT);
	                    // 收到短信后重新计时
	                    lastResetTime = TimeChecker.currentMilliSeconds();
	                }
	            } catch (Exception e) {
    				Logger.getInstance().logError("删除"+index+"位置的短信时错误", null, this.getGateway().getGatewayId());
	            }
        	}
        }
        // The closing OK is appended even when nothing was read, which gives "\nOK".
        listMessage.append("\nOK");
        return listMessage.toString();
    }
    
    /**
     * Deletes an SMS message from the phone/SIM card using the message indexes.
     *
     * @param   memLocation The storage area to be used, will be either "SM" or "ME"
     * @param   memIndex    The actual message location in the selected memory.
     *
     * @return  True is message is successfully deleted, false otherwise.
     */
    public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
        //Always consider that message is deleted.
        return true;
    }
}
