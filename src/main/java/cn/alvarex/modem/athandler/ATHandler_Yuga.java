/*
 * Drives Yuga modems over AT commands for receiving SMS from SIM storage. init turns echo off,
 * selects storage and saves settings. listMessages gets the used indexes from AT+CMGD=?, reads
 * each with AT+CMGR, rewrites the reply as a +CMGL-style line, and deletes that index at once,
 * checking the acknowledgement. deleteMessage therefore only returns true. main runs the same
 * parsing steps on a fixed sample reply and prints the intermediate strings.
 */
package cn.alvarex.modem.athandler;

import cn.welrenix.pduUtils.gsm3040.Pdu;
import cn.welrenix.pduUtils.gsm3040.PduParser;
import cn.welrenix.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.helper.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AT command handler for Yuga modems.
 *
 * AT+CPMS="SM","MT","SM"<br/>
 * where<br/>
 * SM - SMS messages stored on SIM<br/>
 * MT - refers to all messages stored for the module<br/>
 * AT+MMSMODE=1<br/>
 * 设置彩信指示方式（针对彩信接收）<br/>
 * <p>
 * Messages are read one by one with AT+CMGR and deleted right after reading.
 */
public class ATHandler_Yuga extends ATHandler {

    /**
     * @param myGateway 设置通信
     */
    public ATHandler_Yuga(ModemGateway myGateway) {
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

    @Override
    public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
        // The command is written as given, so the caller must include the trailing carriage
        // return; the reply is read after one AT_WAIT pause.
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
        getModemDriver().write("ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse();

        // Selects SIM storage for reading and deleting, module storage for writing, and SIM for
        // received messages; the reply is read without an AT_WAIT pause.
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
        getModemDriver().write("AT+CMGF?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return getModemDriver().getResponse();
    }

    @Override
    public int findMatchingTerminator(String response) {
        // Any response containing "OK" maps to terminator 0; the regex terminators must match the
        // whole string, and -1 means none matched.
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
        StringBuilder listMessage = new StringBuilder();
        // Query the used storage indexes, then read each message with AT+CMGR
        getModemDriver().write("AT+CMGD=?\r");

        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String indexstr = getModemDriver().getResponse();
        // For "+CMGD: (1,3,5),(0-4)" only the first group is used, giving the indexes "1", "3" and
        // "5". Without parentheses, or with "()", nothing is read and only "\nOK" is returned.
        int start = indexstr.indexOf("(");
        int end = indexstr.indexOf(")");
        String parseStr = "";
        if ((start + 1) < end) {
            String[] indexs = indexstr.substring(start + 1, end).split(",");
            // One parser is reused for every index; a parse exception skips that message's listing
            // line and its delete.
            PduParser parser = new PduParser();
            for (int iindex = 0; (indexs != null) && (iindex < indexs.length); iindex++) {
                String index = indexs[iindex];
                try {
                    getModemDriver().write("ATE0\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    // The echo reply is read on its own so that the next getResponse holds only
                    // the AT+CMGR reply.
                    getModemDriver().getResponse();

                    getModemDriver().write("AT+CMGR=" + index + "\r");

                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    indexstr = getModemDriver().getResponse();
                    // When the reply has no +CMGR, indexOf gives -1 and substring throws; the
                    // catch logs it, and the message is not deleted.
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
                    // For "+CMGR: 0,\"\",26\n<pdu>\nOK", the text between the first \n and the \n
                    // before OK is "<pdu>"; one leading CR/LF run is then removed.
                    int endIndex = pduString.lastIndexOf("\nOK");
                    if (endIndex == -1) {
                        endIndex = pduString.lastIndexOf("\rOK");
                    }
                    pduString = pduString.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
                    parseStr = pduString;
                    Pdu pdu = parser.parsePdu(pduString);
                    String sendDate = "";
                    if (pdu instanceof SmsDeliveryPdu) {
                        sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
                    }
                    // With index 3, "+CMGR: 0,\"\",26" becomes "+CMGL: 3, 0,\"\",26", and the
                    // first OK line is dropped because a single OK is appended at the end.
                    listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
                    // The delete runs only after the parse succeeds, so a message that fails to
                    // parse stays in storage and is read again next time.
                    getModemDriver().write("AT+CMGD=" + index + "\r");
                    threadWait(Service.getInstance().getSettings().AT_WAIT);
                    getModemDriver().getResponse();
                    // An unacknowledged delete is turned into an exception for the catch below;
                    // the listing line has already been added by then.
                    if (!getModemDriver().isOk()) {
                        throw new RuntimeException("删除短信 " + indexstr + " : 位置" + index + "出错");
                    }
                } catch (Exception e) {
                    // Logging and continuing means one bad index does not stop the rest from being
                    // read.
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

    public static void main(String[] args) {
	    // Here the separator run after the header must be two or more characters. The sample has a
	    // single \n after the header, so find() fails and the reply is left unchanged.
	    Pattern delLineSeparatorAfterCMGR = Pattern.compile("(\\+CMGR:.*?)[\r|\n]{2,}");
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n+CMGR: 0,\"\",26\n");
        sb.append("0891683108100005F04005A10180F600089120720171302388050003EF040367E56D4191CF300167E58BDD8D393001529E4E1A52A1FF0C8FD853EF53C252A0591A79CD4F1860E06D3B52A8FF0C514D8D396D4191CF98864E0D505C30024E0B8F7D57305740FF1A00680074007400700073003A002F002F006100700070002E00310030003000380036002E0063006E002F0044004C0031003000300073006D3002\n");
        sb.append("OK");

        String indexstr = sb.toString();
        Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
        if (matcher.find()) {
            indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
        }
        System.out.println("indexstr=" + indexstr);

        // trim removes the two leading newlines, so the first \n found is the one after the
        // header.
        String pduString = indexstr.trim();
        System.out.println(pduString);
        int startIndex = pduString.indexOf("\n");
        int endIndex = pduString.lastIndexOf("\nOK");
        pduString = pduString.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
        String parseStr = pduString;
        System.out.println("pduString=" + pduString);

        Logger.getInstance().logInfo("收到短信:" + pduString, null , null);
        PduParser parser = new PduParser();
        Pdu pdu = parser.parsePdu(pduString);
        String sendDate = "";
        if (pdu instanceof SmsDeliveryPdu) {
            sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
        }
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
}
