/*
 * Adapts the generic AT handler to a modem that stores messages on the SIM ("SM") and empties that
 * store on each poll. init sends a fixed setup sequence. listMessages gets the occupied indexes
 * from AT+CMGD=?, reads each one with AT+CMGR, rewrites the replies as +CMGL-style entries and
 * then deletes every slot it read, so deleteMessage has nothing left to do. lastRefreshTime
 * carries over between polls: confirmed deletes advance it, and when it falls 15 minutes behind,
 * listMessages power-cycles the radio before reading.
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

public class ATHandler_TDTech_MH5000 extends ATHandler
{
    /**
     * Time in milliseconds of the last power cycle or confirmed delete; it stays zero until the
     * first listMessages call sets it.
     */
    private long lastRefreshTime;

    public ATHandler_TDTech_MH5000(ModemGateway myGateway) {
        super(myGateway);
        this.setStorageLocations("SM");
    }

    @Override
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        // Each reply is read only to consume it, and its content is never checked.
        this.getModemDriver().write("AT^CURC=0\r");
        this.getModemDriver().getResponse();
        this.getModemDriver().write("AT+CLIP=1\r");
        this.getModemDriver().getResponse();
        this.getModemDriver().write("AT+CSMS=1\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        // 短信新消息指示
        this.getModemDriver().write("AT+CNMI=1,1,0,1,0\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        this.getModemDriver().write("AT+CREG=0\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();

        this.getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
    }

    @Override
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        this.getModemDriver().clearBuffer();
    }

    @Override
    public int findMatchingTerminator(String response)
    {
        // A response with OK anywhere in it returns index 0 before any pattern is tried. The other
        // patterns are tested with String.matches, so each must match the whole response, and -1
        // means none did.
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
        // Sets the clock 870000 ms back, 30 s short of the limit. A first call at T causes no
        // cycle, but a call at T+40000 sees a 910000 ms gap and cycles unless a delete succeeded
        // in between.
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
        // Only the first list in parentheses is used, so "+CMGD: (1,3,5),(0-4)" gives "1", "3" and
        // "5". An empty "()" makes start+1 equal end, so reading is skipped and only OK is
        // returned.
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        Logger.getInstance().logInfo("listMessages = "+indexstr, null, null);
        String parseStr = "";
        if( start+1<end ){
            String[] indexs = indexstr.substring(start+1, end).split(",");
            // Slots stay empty unless their message was read, so the delete loop skips indexes
            // that failed or were never reached.
            String[] delIndexs = new String[indexs.length];
            for(int iindex=0;indexs!=null&&iindex<delIndexs.length;iindex++)  delIndexs[iindex]="";
            PduParser pp = new PduParser();
            // Reading and deleting both stop once the gateway leaves STARTED, and any remaining
            // messages stay on the SIM.
            for(int iindex=0;this.getGateway().getStatus()==AGatewayHelper.GatewayStatuses.STARTED&&indexs!=null&&iindex<indexs.length;iindex++) {
                String index = indexs[iindex];
                try {
                    parseStr = "";
                    indexstr = "";
                    this.getModemDriver().write("AT+CMGR="+index+"\r");
                    this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = this.getModemDriver().getResponse();
                    if( indexstr.indexOf("+CMGR")>=0 ) {
                        indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
                        Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
                        if (matcher.find()) {
                            indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
                        }

                        String pduString = indexstr.trim();
                        Logger.getInstance().logInfo("收到短信:"+pduString, null, null);
                        // The PDU lies between the first line break, which ends the header, and
                        // the last break before OK. With no OK line, endIndex is -1 and substring
                        // throws, so the catch leaves that slot undeleted.
                        int startIndex = pduString.indexOf("\n");
                        if(startIndex==-1) startIndex=pduString.indexOf("\r");
                        int endIndex = pduString.lastIndexOf("\nOK");
                        if(endIndex==-1) endIndex=pduString.lastIndexOf("\rOK");
                        pduString = pduString.substring(startIndex+1, endIndex).replaceFirst("[\r|\n]+", "");
                        parseStr = pduString;
                        Pdu pdu = this.checkNullPduParse(pduString);
                        if (null != pdu) {
                            String sendDate = "";
                            if (pdu instanceof SmsDeliveryPdu) {
                                sendDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(((SmsDeliveryPdu) pdu).getTimestamp());
                            }
                            // For index 3, "+CMGR: 0,,23" becomes "+CMGL: 3, 0,,23", and the
                            // trailing OK line is stripped so the entries join into one list.
                            listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
                        }
                        // Set whenever a +CMGR reply arrived, even if the PDU did not parse and
                        // nothing was appended.
                        delIndexs[iindex] = index;
                    } else {
                        Logger.getInstance()
                                .logError("读取" + index + "位置的短信异常: index: " + indexstr, null,
                                        this.getGateway().getGatewayId());
                    }
                }catch (Exception e){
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
                        String delResponse = this.getModemDriver().getResponse();
                        if (delResponse.indexOf("OK") != -1) {
                            // A confirmed delete restarts the 15-minute window before the next
                            // power cycle.
                            lastRefreshTime = TimeChecker.currentMilliSeconds();
                        } else {
                            Logger.getInstance().logError("删除"+index+"位置的短信时错误: " + delResponse, null, this.getGateway().getGatewayId());
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("删除"+index+"位置的短信时错误", null, this.getGateway().getGatewayId());
                }
            }
        }
        // An empty or fully failed scan returns just "\nOK".
        listMessage.append("\nOK");
        return listMessage.toString();
    }

    @Override
    public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // Sends nothing, because listMessages has already issued AT+CMGD for each message it read.
        return true;    // 短信已在 listMessages 中删除
    }
}
