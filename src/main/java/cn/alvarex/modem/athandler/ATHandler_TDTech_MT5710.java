/*
 * Drives a modem that keeps messages on the SIM and empties that store on each poll. init turns on
 * numeric error codes, unsolicited registration reports, caller ID and new-message indications,
 * and selects the SIM for all three message stores. listMessages then reads every occupied slot
 * with AT+CMGR, returns the replies as +CMGL-style entries ending in OK, and deletes each slot it
 * read, so deleteMessage sends nothing. lastRefreshTime persists across polls and decides when the
 * radio is power-cycled before a scan.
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

public class ATHandler_TDTech_MT5710 extends ATHandler
{
    /**
     * Zero until the first listMessages call; after that, the time of the last power cycle or
     * delete attempt.
     */
    private long lastRefreshTime;

    public ATHandler_TDTech_MT5710(ModemGateway myGateway) {
        super(myGateway);
        this.setStorageLocations("SM");
    }

    @Override
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        // Every setup command waits AT_WAIT before its reply is read, and the replies are consumed
        // without being checked.
        this.getModemDriver().write("AT+CMEE=1\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        this.getModemDriver().write("AT+CREG=1\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        this.getModemDriver().write("AT+CLIP=1\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        this.getModemDriver().write("AT+CSMS=1\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        // 短信新消息指示
        this.getModemDriver().write("AT+CNMI=1,1,0,1,1\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        this.getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
    }

    @Override
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        // Only drains the driver's input buffer; no command is sent to the modem.
        this.getModemDriver().clearBuffer();
    }

    /**
     * 不发送任何指令
     */
    @Override
    public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
    }

    @Override
    public int findMatchingTerminator(String response)
    {
        // Any OK in the text returns 0 ahead of the pattern list, and each pattern in that list
        // must match the whole response.
        if (response.indexOf("OK") != -1) {
            return 0;
        }

        for (int i = 0; i < this.terminators.length; i++)
        {
            if (response.matches(this.terminators[i])) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        this.getModemDriver().write("AT^ICCID?\r");
        String response = this.getModemDriver().getResponse();
        return response;
    }

    @Override
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException
    {
        this.threadWait(2000);
        this.getModemDriver().write("AT+CREG?\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        return this.getModemDriver().getResponse();
    }


    @Override
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        long curTime = TimeChecker.currentMilliSeconds();
        // With this starting value the first call sits 870000 ms behind, under the 900000 ms
        // limit, so no cycle occurs. A call more than 30 s later cycles the radio if no delete has
        // happened since.
        if( lastRefreshTime<=0 ) lastRefreshTime = curTime-870000l;
        // 超过15分钟未刷新时，先离线再上线一次
        if( curTime-lastRefreshTime<0||curTime-lastRefreshTime>900000l ) {
            lastRefreshTime=curTime;
            this.getModemDriver().write(this.offlineCfun());
            this.threadWait(25000l);
            this.getModemDriver().write(this.onlineCfun());
            this.threadWait(30000l);
        }
        StringBuilder listMessage = new StringBuilder();
        this.getModemDriver().write("AT+CMGD=?\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = this.getModemDriver().getResponse();
        // The slot list is the text inside the first parentheses. A reply with "()" or with no
        // parentheses skips straight to the final OK.
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = "+indexstr, null, null);
        String parseStr = "";
        if( start+1<end ){
            String[] indexs = indexstr.substring(start+1, end).split(",");
            String[] delIndexs = new String[indexs.length];
            // An empty slot marks an index that must not be deleted.
            for(int iindex=0;indexs!=null&&iindex<delIndexs.length;iindex++)  delIndexs[iindex]="";
            PduParser pp = new PduParser();
            for(int iindex=0;this.getGateway().getStatus()==AGatewayHelper.GatewayStatuses.STARTED&&indexs!=null&&iindex<indexs.length;iindex++) {
                String index = indexs[iindex];
                try {
                    parseStr = "";
                    indexstr = "";
                    this.getModemDriver().write("AT+CMGR="+index+"\r");
                    this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = this.getModemDriver().getResponse();
                    // Replies without +CMGR are logged and left on the SIM.
                    if( indexstr.indexOf("+CMGR")>=0 ) {
                        indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
                        Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
                        if (matcher.find()) {
                            indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
                        }

                        String pduString = indexstr.trim();
                        Logger.getInstance().logInfo("收到短信:"+pduString, null, null);
                        int startIndex = pduString.indexOf("\n");
                        if(startIndex==-1) startIndex=pduString.indexOf("\r");
                        int endIndex = pduString.lastIndexOf("\nOK");
                        if(endIndex==-1) endIndex=pduString.lastIndexOf("\rOK");
                        // Cuts off the header line and the trailing OK, then drops the leading
                        // line breaks, leaving only the PDU text for checkNullPduParse.
                        pduString = pduString.substring(startIndex+1, endIndex).replaceFirst("[\r|\n]+", "");
                        parseStr = pduString;
                        Pdu pdu = this.checkNullPduParse(pduString);
                        if (null != pdu) {
                            String sendDate = "";
                            if (pdu instanceof SmsDeliveryPdu) {
                                sendDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(((SmsDeliveryPdu) pdu).getTimestamp());
                            }
                            // Renames the header to +CMGL and inserts the slot index, so for index
                            // 7 "+CMGR: 1,,25" becomes "+CMGL: 7, 1,,25". The OK line is stripped.
                            listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
                        }
                        // A readable reply is deleted even when its PDU failed to parse and was
                        // left out of the result.
                        delIndexs[iindex] = index;
                    } else {
                        Logger.getInstance()
                                .logError("读取" + index + "位置的短信异常: index: " + indexstr, null,
                                        this.getGateway().getGatewayId());
                    }
                }catch (Exception e){
                    // An exception, such as substring failing when no OK line follows, leaves the
                    // slot empty so it is not deleted.
                    Logger.getInstance().logError("读取"+index+"位置的短信时出错", e, this.getGateway().getGatewayId());
                    Logger.getInstance().logError("index : " + indexstr, null, this.getGateway().getGatewayId());
                    Logger.getInstance().logError("parse : " + parseStr, null, this.getGateway().getGatewayId());
                }
            }
            for(int iindex=0;this.getGateway().getStatus()==AGatewayHelper.GatewayStatuses.STARTED
                    &&indexs!=null&&iindex<delIndexs.length;iindex++)
            {
                String index = delIndexs[iindex];
                try {
                    if ( !index.isEmpty()) {
                        this.getModemDriver().write("AT+CMGD=" + index + "\r");
                        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                        // The delete reply is not read or checked; the window restarts as soon as
                        // the command is written and the wait ends.
                        lastRefreshTime = TimeChecker.currentMilliSeconds();
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("删除"+index+"位置的短信时错误", null, this.getGateway().getGatewayId());
                }
            }
        }
        // The result always ends with OK, even when there are no messages.
        listMessage.append("\nOK");
        return listMessage.toString();
    }

    @Override
    public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Returns true without sending a command, because deletion already happened in
        // listMessages.
        return true;    // 短信已在 listMessages 中删除
    }
}
