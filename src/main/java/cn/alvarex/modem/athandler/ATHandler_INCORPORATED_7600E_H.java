/*
 * Drives a modem over AT commands to read SMS and to place outgoing voice calls that either only
 * ring or speak a text through the modem's text-to-speech. init turns echo off and selects SIM
 * storage. listMessages reads each SIM slot with +CMGR, rewrites the replies into a +CMGL-style
 * listing that ends with OK, and then deletes the slots it read. doExRing and doExVoice check the
 * number and then share dialCall, playTts and hangUp; each step writes a command and polls the
 * collected replies in 2-second ticks.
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

public class ATHandler_INCORPORATED_7600E_H extends ATHandler {
    
     /**
      * Sets storage to SIM memory ("SM"), the same memory that init selects with +CPMS.
      */
     public ATHandler_INCORPORATED_7600E_H(ModemGateway myGateway) {
        super(myGateway);
        this.setStorageLocations("SM");
    }
    
    /**
     * Returns the storage location used by this modem.
     *
     * @return Phone storage settings as a string.
     *
     */     
    public String getStorageLocations() {
    	// Returns a constant rather than the stored setting, so it reports "SM" even if
    	// setStorageLocations is called later with another value.
    	return "SM";
    }
    
    public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // The whole +CICCID reply is returned unparsed and read at once with no AT_WAIT pause, so
        // callers must pick the ICCID out of the text themselves.
        this.getModemDriver().write("AT+CICCID\r");
        String response = this.getModemDriver().getResponse();

        return response;
    }
    
    /**
     * Resets the modem.
     *
     */     
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Clearing the buffer after the base reset stops output printed during the reset from
        // being read as the reply to the next command.
        super.reset();
        getModemDriver().clearBuffer();
    }
    
    public String sendCustomATCommand (String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
       
      // The command is written exactly as given, with no "\r" added, so the caller must supply the
      // terminator; the reply is read after an AT_WAIT pause.
      getModemDriver().write(atCommand);
      threadWait(Service.getInstance().getSettings().AT_WAIT);
      return this.getModemDriver().getResponse();
    
    }
    
    /**
     * Waits the configured time after a reset.
     *
     */     
    public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Only pauses for AT_WAIT_AFTER_RESET; no command is sent.
        threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
    }
    
    /**
     * Initializes the modem for use with SMSLib.
     *
     */       
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // The base setup runs first and this modem's settings go on top; each write is followed by
        // getResponse so its reply is consumed before the next command goes out.
        super.init();
        // Sleep for a while to let the modem complete its boot process.
        threadWait(2000);

        // Turn off device response echo.
        this.getModemDriver().write("ATE0\r");

        threadWait(Service.getInstance().getSettings().AT_WAIT);
        // Try to clean modem buffer
        this.getModemDriver().getResponse();
        
        // SIM is chosen for all three +CPMS storage areas, so the slot numbers used by +CMGD=? and
        // +CMGR in listMessages refer to the SIM.
        this.getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r"); // prefer SIM memory
        this.getModemDriver().getResponse();
        this.getModemDriver().write("AT+CDTAM=1\r");
        this.getModemDriver().getResponse();
        this.getModemDriver().write("AT+MORING=1\r");
        this.getModemDriver().getResponse();
        // Configure text-to-speech parameters
        this.getModemDriver().write("AT+CTTSPARAM=2,2,0,1,1\r");
        this.getModemDriver().getResponse();
        // Store parameters in modem memory
        this.getModemDriver().write("AT&W\r");
        // Pausing for AT_WAIT before the read lets the reply to &W be collected here rather than
        // by whatever command comes next.
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        // Try to clean modem buffer
        this.getModemDriver().getResponse();
    }
    
    /**
     * Returns the raw +CMGF? reply after a fixed 2-second pause plus AT_WAIT, without parsing it.
     */
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
        // Sleep for a while to let the modem complete its boot process.
        threadWait(2000);
        // Query the message format.
        this.getModemDriver().write("AT+CMGF?\r"); 
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return this.getModemDriver().getResponse();
    }

    /**
     * Looks for supported termination strings in the response.
     * Any response containing "OK" counts as the first terminator.
     *
     * @return  The position of the found terminator, -1 if not found.
     */    
    @Override
    public int findMatchingTerminator(String response) {
        // Any occurrence of "OK" counts and maps to index 0, even one inside a message body. Only
        // when there is none is each inherited terminators pattern tried. String.matches needs the
        // whole response to fit the pattern, and the index of the first pattern that fits is
        // returned.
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
    
   /**
     * Reads every message on the modem, returns them in CMGL form and then
     * deletes the read messages from storage.
     *
     */ 
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
        StringBuilder listMessage = new StringBuilder();
        this.getModemDriver().write("AT+CMGD=?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = this.getModemDriver().getResponse();
        // The valid slots are taken from the first pair of parentheses in the +CMGD=? reply; e.g.
        // "+CMGD: (1,2,5),(0-4)" gives start 7 and end 13, so substring "1,2,5" splits into
        // ["1","2","5"]. A range such as "1-5" stays a single entry.
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
        String parseStr = "";
        // With no parentheses (both -1) or empty ones such as "()", where start+1 equals end,
        // nothing is read or deleted and the result is just "\nOK".
        if(start+1<end){
        	final String[] indexs = indexstr.substring(start+1, end).split(",");
        	// delIndexs runs parallel to indexs. An entry stays "" unless its slot gave a +CMGR
        	// reply that was processed without an exception, and only non-empty entries are
        	// deleted later.
        	final String[] delIndexs = new String[indexs.length];
        	for(int ii = 0; indexs!=null && ii < delIndexs.length; ii++){
        		delIndexs[ii] = "";
        	}
        	
    		// Reading stops as soon as the gateway leaves STARTED; the remaining slots are neither
    		// read nor deleted.
    		for(int iindex = 0; getGateway().getStatus()==AGatewayHelper.GatewayStatuses.STARTED && indexs!=null && iindex<indexs.length; iindex++){
    			final String index = indexs[iindex];
                try {
                    parseStr = "";
                    indexstr = "";
                    // Echo is turned off again before each read so that the reply does not contain
                    // the echoed +CMGR command.
                    this.getModemDriver().write("ATE0\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    
                    this.getModemDriver().write("AT+CMGR=" + index + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = this.getModemDriver().getResponse();
                    // A reply without +CMGR is only logged, and the slot is not marked for
                    // deletion.
                    if(indexstr.indexOf("+CMGR")>=0){
                        // Text before +CMGR is cut off, and then the first match of the inherited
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
                        // The PDU text lies between the first line break and the last "\nOK" (or
                        // "\rOK" when there is no "\nOK"). With no OK line, endIndex is -1,
                        // substring throws, and the catch below logs the slot, which is then kept.
                        int endIndex = pduString.lastIndexOf("\nOK");
                        if(endIndex==-1){
                            endIndex = pduString.lastIndexOf("\rOK"); 
                        }
                        // replaceFirst removes the first run of CR/LF characters in the extracted
                        // text; parseStr keeps the result only for the error log.
                        pduString = pduString.substring(startIndex+1, endIndex).replaceFirst("[\r|\n]+", "");
                        parseStr = pduString;
                        // Each listing entry is the reply with "CMGR:" turned into "CMGL:
                        // <index>," and the first OK line removed; e.g. for slot 3, "+CMGR: 0,,23"
                        // becomes "+CMGL: 3, 0,,23".
                        listMessage.append(indexstr.replace("CMGR:", "CMGL: "+index+ ",")
                                .replaceFirst("\n*OK.*", ""));
                        // The slot is marked for deletion only after its entry is appended, so a
                        // slot whose handling threw before this point stays on the SIM.
                        delIndexs[iindex] = index;
                    }else{
    					Logger.getInstance().logError("读取"+index+"位置的短信异常: index: " + indexstr, null, this.getGateway().getGatewayId());
                    }
                } catch (Exception e) {
    				// Any exception is logged together with the raw reply and the extracted text,
    				// and the loop moves on to the next slot.
    				Logger.getInstance().logError("读取"+index+"位置的短信时出错", e, this.getGateway().getGatewayId());
    				Logger.getInstance().logError("index : " + indexstr, null, this.getGateway().getGatewayId());
    				Logger.getInstance().logError("parse : " + parseStr, null, this.getGateway().getGatewayId());
        		}
    		}
    		
    		// Deletion starts only after every read and again runs only while the gateway stays
    		// STARTED; each +CMGD is sent without its reply being read here.
    		for(int ii = 0; getGateway().getStatus()==AGatewayHelper.GatewayStatuses.STARTED && indexs!=null && ii < delIndexs.length; ii++){
    			final String index = delIndexs[ii];
	            try {
	                if (!index.isEmpty()) {
	                    this.getModemDriver().write("AT+CMGD=" + index + "\r");
	                    threadWait(Service.getInstance().getSettings().AT_WAIT);
	                }
	            } catch (Exception e) {
    				Logger.getInstance().logError("删除"+index+"位置的短信时错误", null, this.getGateway().getGatewayId());
	            }
        	}
        }
        // The closing OK is always appended, so an empty SIM or a skipped read still produces
        // "\nOK".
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
    
    /*
     * simulate external ring
     * szPhone, call phone
     * nRingLen, number of 2-second waits for the call to connect
    */
    public void doExRing(String szPhone, int nRingLen) {
        Logger.getInstance().logInfo("External want call phone:"+szPhone+", ringlen=" + nRingLen, null, this.getGateway().getGatewayId());
        // Numbers of five characters or fewer are rejected, as is any number that isDialString
        // refuses; both cases only log and return.
        if(szPhone.length()<=5) {
            Logger.getInstance().logInfo("phone length <= 5, no call", null, null);
            return;
        }
        if(!isDialString(szPhone)) {
            Logger.getInstance().logInfo("phone contains invalid characters, no call", null, null);
            return;
        }
        // Hang-up follows dialCall whether the call connected, failed or ran out of ticks; e.g.
        // nRingLen 10 allows up to 10 waits of 2000 ms after the first 2-second pause.
        dialCall(szPhone, nRingLen);
        hangUp();
    }
    
    /*
     * dial call, play tts
     * szPhone, call phone
     * szMsg, play voice message text content
     * nRingLen, number of 2-second waits for the call to connect
    */
    public void doExVoice(String szPhone, String szMsg, int nRingLen){
        Logger.getInstance().logInfo("External want voice notify:"+szPhone+", ringlen=" + nRingLen, null, this.getGateway().getGatewayId());
        // Besides the number checks, the message must have at least two characters, or no call is
        // made.
        if(szPhone.length()<=5) {
            Logger.getInstance().logInfo("phone length <= 5, no call", null, null);
            return;
        }
        if(szMsg.length()<2) {
            Logger.getInstance().logInfo("message length< 2, no call", null, null);
            return;
        }
        if(!isDialString(szPhone)) {
            Logger.getInstance().logInfo("phone contains invalid characters, no call", null, null);
            return;
        }
        // Speech is tried only when dialCall saw BEGIN or CONNECT. The 25 is playTts's tick limit,
        // and each tick waits 2000 ms, so playback is polled for up to 50 seconds of waits.
        if(dialCall(szPhone, nRingLen)) {
            playTts(szMsg, 25);
        }
        // Hang-up runs on every path that reaches dialing, including a failed or unanswered call.
        hangUp();
    }
    
    private void playTts(String szMsg, int nWaitSeconds) {
        try {
            String szTTS = toUcs2Hex(szMsg);
            // toUcs2Hex yields four hex digits per UTF-16 unit, so the 508-digit cap keeps 127
            // units; e.g. 200 characters give 800 digits, which are cut to those of the first 127.
            if(szTTS.length()>508) {
                szTTS = szTTS.substring(0, 508);
            }
            // The hex text is sent in quotes as the second +CTTS parameter, and the 1-second pause
            // lets the first reply arrive before it is read.
            this.getModemDriver().write("AT+CTTS=1,\""+szTTS+"\"\r");
            threadWait(1000);
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
        String szRes = "";
        try {
            szRes = szRes + this.getModemDriver().getResponse();
        } catch (GatewayException | TimeoutException | IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
        
        // szRes collects every reply, including the first one, so a marker that appeared in any
        // earlier reply ends the loop at the next check.
        boolean bOk = true;        
        int nTick = 0;
        boolean isEnd = false;
        while(bOk && nTick<nWaitSeconds && !isEnd) {
            try {
                // Each tick sends a bare AT through writeNoClear and waits 2000 ms, so whatever
                // the modem printed since the last read comes back with its reply.
                this.getModemDriver().writeNoClear("AT\r");
                threadWait(2000);
                szRes = szRes + this.getModemDriver().getResponse();                  
            } catch (GatewayException | TimeoutException | IOException | InterruptedException ex) {
                ex.printStackTrace();
            }
            
            nTick ++;
            
            // END, "+CTTS:0" or "+CTTS: 0" count as finished speech and are checked before the
            // failure strings. Neither outcome is returned to the caller; the collected text is
            // only logged.
            if(szRes.indexOf("END")!=-1) {
                isEnd = true;
                break;
            }
            
            if(szRes.indexOf("+CTTS:0")!=-1) {
                isEnd = true;
                break;
            }
            if(szRes.indexOf("+CTTS: 0")!=-1) {
                isEnd = true;
                break;
            }
            
            // These are substring tests on all text so far, so an ERROR already present in the
            // first +CTTS reply ends polling on the first tick.
            if(szRes.indexOf("ERROR")!=-1 ) {
                bOk = false;
                break;
            }
            if(szRes.indexOf("NO CARRIER")!=-1 ) {
                bOk = false;
                break;
            }
            if(szRes.indexOf("NO DIALTONE")!=-1 ) {
                bOk = false;
                break;
            }
            if(szRes.indexOf("NO ANSWER")!=-1 ) {
                bOk = false;
                break;
            }
        }
        Logger.getInstance().logInfo("ctts result: "+szRes, null, null);
    }
    
    private boolean dialCall(String szPhone, int nRingLen) {
        try {
            Logger.getInstance().logInfo("ex voice calling...", null, null);
            // The trailing semicolon in ATD makes this a voice call. Replies are collected and
            // polled as in playTts, and true is returned only when BEGIN or CONNECT appears within
            // nRingLen ticks.
            this.getModemDriver().write("ATD"+szPhone+";\r");            
            threadWait(2000);
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
        String szRes = "";
        try {
            szRes = szRes + this.getModemDriver().getResponse();
        } catch (GatewayException | TimeoutException | IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
        
        boolean bOk = true;        
        int nTick = 0;
        boolean isBegin = false;
        // With nRingLen 0 or less the loop never runs, and false is returned even if the first
        // reply already showed a connection.
        while(bOk && nTick<nRingLen && !isBegin) {
            try {
                // Exceptions are printed and do not stop polling, so a failed tick still counts
                // toward nRingLen.
                this.getModemDriver().writeNoClear("AT\r");
                threadWait(2000);
                szRes = szRes + this.getModemDriver().getResponse();                  
            } catch (GatewayException | TimeoutException | IOException | InterruptedException ex) {
                ex.printStackTrace();
            }
            
            nTick ++;      
            
            if(szRes.indexOf("BEGIN")!=-1) {
                isBegin = true;
                break;
            }
            if(szRes.indexOf("CONNECT")!=-1) {
                isBegin = true;
                break;
            }
            if(szRes.indexOf("ERROR")!=-1 ) {
                bOk = false;
                break;
            }
            if(szRes.indexOf("NO CARRIER")!=-1 ) {
                bOk = false;
                break;
            }
            if(szRes.indexOf("NO DIALTONE")!=-1 ) {
                bOk = false;
                break;
            }
            if(szRes.indexOf("NO ANSWER")!=-1 ) {
                bOk = false;
                break;
            }
        }
        Logger.getInstance().logInfo("ex call wait result: "+szRes, null, null);
        return isBegin;
    }
    
    /**
     * Rejects control characters, semicolons and double quotes, which could break the ATD line or
     * add a second command to it. Every other character, letters included, passes, and an empty
     * string passes too.
     */
    private boolean isDialString(String szPhone) {
        for (int i = 0; i < szPhone.length(); i++) {
            char c = szPhone.charAt(i);
            if (Character.isISOControl(c) || c == ';' || c == '"') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The reply to AT+CHUP is not read; the 2-second wait is the only pause before the next
     * command.
     */
    private void hangUp() {
        try {
            this.getModemDriver().write("AT+CHUP\r");
            threadWait(2000);
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each UTF-16BE byte becomes two uppercase hex digits, so "A" gives "0041". If the bytes are
     * null the result is "", although every Java runtime supports UTF-16BE.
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

        final StringBuffer reValue = new StringBuffer();
        final StringBuffer tem = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            tem.delete(0, tem.length());
            // Masking with 0xFF turns the signed byte into the range 0 to 255, so a negative byte
            // gives two hex digits instead of a long run of f's.
            tem.append(Integer.toHexString(bytes[i] & 0xFF));
            if (tem.length() == 1) {
                // 单位数前面补0
                tem.insert(0, '0');
            }
            reValue.append(tem);
        }
        return reValue.toString().toUpperCase();
    }
}
