/*
 * Drives a Huawei MH5000-31 modem over AT commands. init turns off echo and several unsolicited
 * reports and sets SMS storage to the SIM; the other overrides query the ICCID, signal level,
 * message list and storage location. Each query writes a command and waits AT_WAIT. It then keeps
 * appending driver reads until the expected prefix appears and a completion check sees a final OK,
 * giving up after 16 extra reads. Both completion checks strip ^LENDC, ^HFREQINFO and +CMGS blocks
 * that end in OK, so that text mixed into a reply is not taken for its end.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AT handler for Huawei MH5000-31
 */
public class ATHandler_Huawei_MH5000_31 extends ATHandler {
    public ATHandler_Huawei_MH5000_31(ModemGateway myGateway) {
        super(myGateway);
    }

    /**
     * Returns the accumulated raw reply when it contains ^ICCID, otherwise an empty string. The
     * reply is not parsed, so the surrounding lines and the OK stay in it.
     */
    @Override
    public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // 读秒
        String response = "";
        getModemDriver().write("AT^ICCID?\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        int reReadTimes = 0;
        response = getModemDriver().getResponse();
        // At most 16 more reads happen: reReadTimes is raised before each read and the break comes
        // when it reaches 16, so the last read is not followed by a wait.
        while (!response.contains("^ICCID") || hasUnfinishedResponseBasic(response)) {
            reReadTimes++;
            response += getModemDriver().getResponse();
            if (reReadTimes > 15) {
                break;
            }
            threadWait(Service.getInstance().getSettings().AT_WAIT);
        }

        // When the retries give up, a partial reply without the prefix is dropped instead of being
        // returned.
        if (!response.contains("^ICCID")) {
            response = "";
        }

        return response;
    }

    /**
     * Gathers the reply the same way as getCCID but returns only the first "+CSQ: rssi,ber" match
     * plus a carriage return. For example, a reply holding "+CSQ: 23,99" and OK yields "+CSQ:
     * 23,99\r". With no match it returns an empty string.
     */
    @Override
    public String getCSQ() throws TimeoutException, GatewayException, IOException, InterruptedException {
        String response = "";
        getModemDriver().write("AT+CSQ\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        int reReadTimes = 0;
        response = getModemDriver().getResponse();
        while (!response.contains("+CSQ") || hasUnfinishedResponseBasic(response)) {
            reReadTimes++;
            response += getModemDriver().getResponse();
            if (reReadTimes > 15) {
                break;
            }
            threadWait(Service.getInstance().getSettings().AT_WAIT);
        }

        // \s* lets the space after the colon be absent; each field takes one or two digits, so a
        // three-digit value does not match.
        String matchStr = "\\+CSQ:\\s*\\d{1,2},\\d{1,2}";
        Pattern signalPattern = Pattern.compile(matchStr);
        Matcher signalMatcher = signalPattern.matcher(response);
        if (signalMatcher.find()) {
            response = signalMatcher.group(0);
            return response + "\r";
        }

        return "";
    }

    /**
     * Empty override: no keep-alive command is sent for this model.
     */
    @Override
    public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
    }

    /**
     * Picks the +CMGL argument from the gateway protocol. In PDU mode the numeric statuses 4, 0
     * and 1 select all, unread and read messages; in text mode the quoted names do. The first read
     * follows the write with no wait, and the reply is returned raw for the caller to parse.
     */
    @Override
    public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // 读秒
        if (getGateway().getProtocol() == AGatewayHelper.Protocols.PDU) {
            if (messageClass == InboundMessage.MessageClasses.ALL) {
                getModemDriver().write("AT+CMGL=4\r");
            } else if (messageClass == InboundMessage.MessageClasses.UNREAD) {
                getModemDriver().write("AT+CMGL=0\r");
            } else if (messageClass == InboundMessage.MessageClasses.READ) {
                getModemDriver().write("AT+CMGL=1\r");
            }
        } else if (getGateway().getProtocol() == AGatewayHelper.Protocols.TEXT) {
            if (messageClass == InboundMessage.MessageClasses.ALL) {
                getModemDriver().write("AT+CMGL=\"ALL\"\r");
            } else if (messageClass == InboundMessage.MessageClasses.UNREAD) {
                getModemDriver().write("AT+CMGL=\"REC UNREAD\"\r");
            } else if (messageClass == InboundMessage.MessageClasses.READ) {
                getModemDriver().write("AT+CMGL=\"REC READ\"\r");
            }
        }
        int reReadTimes = 0;
        String response = getModemDriver().getResponse();
        // Uses the stricter check that also strips "+CPMS ... OK", so a storage reply mixed into
        // the listing is not taken as its end.
        while (hasUnfinishedResponse(response)) {
            reReadTimes++;
            response += getModemDriver().getResponse();
            if (reReadTimes > 15) {
                break;
            }
            threadWait(Service.getInstance().getSettings().AT_WAIT);
        }

        return response;
    }

    /**
     * Returns false only when the reply still contains OK after each ^LENDC, ^HFREQINFO, +CMGS and
     * three-storage +CPMS block has been removed together with the OK after it. Null, empty and
     * OK-less replies count as unfinished. Example: "^LENDC: 0,0,0,0,1\r\nOK" alone is unfinished,
     * while the same text followed by "+CMGL: ...\r\nOK" is finished.
     */
    private boolean hasUnfinishedResponse(String response) {
        String needfilteredInfoRegex1 = "\\^LENDC: ([0-9]+,){4}([0-9]+)\\s*OK";
        String needfilteredInfoRegex2 = "\\^HFREQINFO: ([0-9]+,){8}([0-9]+)\\s*OK";
        String needfilteredInfoRegex3 = "\\+CMGS: [0-9]+\\s*OK";
        // Matches three used,total pairs whose storage names are two letters from S, M and E; a
        // count above two digits does not match and leaves its OK in place.
        String needfilteredInfoRegex4 = "\\+CPMS: (\"[SME]{2}\",[0-9]{1,2},[0-9]{1,2},){2}(\"[SME]{2}\",[0-9]{1,2},[0-9]{1,2})\\s*OK";// CPMS: "SM",1,5,"SM",1,5,"SM",24,50
        // 过滤后还含OK
        if (null != response && !response.equals("")) {
            if (response.contains("OK")) {
                if (response.replaceAll(needfilteredInfoRegex1, "")
                        .replaceAll(needfilteredInfoRegex2, "")
                        .replaceAll(needfilteredInfoRegex3, "")
                        .replaceAll(needfilteredInfoRegex4, "")
                        .contains("OK")) {
                    return false;
                }
                return true;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Same test without the +CPMS filter, so switchStorageLocation can treat its own +CPMS reply
     * followed by OK as complete.
     */
    private boolean hasUnfinishedResponseBasic(String response) {
        String needfilteredInfoRegex1 = "\\^LENDC: ([0-9]+,){4}([0-9]+)\\s*OK";
        String needfilteredInfoRegex2 = "\\^HFREQINFO: ([0-9]+,){8}([0-9]+)\\s*OK";
        String needfilteredInfoRegex3 = "\\+CMGS: [0-9]+\\s*OK";
        // 过滤后还含OK
        if (null != response && !response.equals("")) {
            if (response.contains("OK")) {
                if (response.replaceAll(needfilteredInfoRegex1, "")
                        .replaceAll(needfilteredInfoRegex2, "")
                        .replaceAll(needfilteredInfoRegex3, "")
                        .contains("OK")) {
                    return false;
                }
                return true;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * A location of "--" (any case) is accepted without touching the modem. Otherwise echo is
     * turned off and that reply discarded, then AT+CPMS selects mem and the reply is gathered like
     * the other queries. The boolean result comes from the driver's isOk().
     */
    @Override
    public boolean switchStorageLocation(String mem) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // 读秒
        if (mem.equalsIgnoreCase("--")) {
            return true;
        }
        getModemDriver().write("ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        getModemDriver().getResponse(); // 清除
        getModemDriver().write("AT+CPMS=\"" + mem + "\"" + "\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        int reReadTimes = 0;
        String response1 = getModemDriver().getResponse();
        while (!response1.contains("+CPMS:") || hasUnfinishedResponseBasic(response1)) {
            reReadTimes++;
            response1 += getModemDriver().getResponse();
            if (reReadTimes > 15) {
                break;
            }
            threadWait(Service.getInstance().getSettings().AT_WAIT);
        }

        // Only when all 16 retries ran and no +CPMS: arrived is a plain AT sent; the loop after it
        // reads more only while the gathered text still holds +CPMS:.
        if ((reReadTimes > 15) && !response1.contains("+CPMS:")) {
            getModemDriver().write("AT\r");
            reReadTimes = 0;
            response1 = getModemDriver().getResponse();
            while (response1.contains("+CPMS:")) {
                reReadTimes++;
                response1 += getModemDriver().getResponse();
                if (reReadTimes > 15) {
                    break;
                }
                threadWait(Service.getInstance().getSettings().AT_WAIT);
            }
            return getModemDriver().isOk();
        } else {
            return getModemDriver().isOk();
        }
    }

    /**
     * memLocation is not used; for memIndex 7 the command becomes "AT+CMGD=7\r".
     */
    @Override
    public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // 不检查回应，总是返回成功
        getModemDriver().write("AT+CMGD=_1_\r".replaceAll("_1_", "" + memIndex));
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        return true;
    }

    /**
     * Runs after the base init. Each command is followed by AT_WAIT and a read that discards the
     * reply, so it does not mix into the next one.
     */
    @Override
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
        super.init();
        getModemDriver().write("ATE0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        String response = getModemDriver().getResponse();
        getModemDriver().write("AT^CURC=0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
        // Asks for new-message indications rather than direct delivery, so received messages stay
        // in storage for listMessages.
        getModemDriver().write("AT+CNMI=1,1,0,1,0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
        // 屏蔽常规发短信时受到的不相关信息
        getModemDriver().write("AT^LENDC=0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
        getModemDriver().write("AT^HFREQINFO=0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
        // Setting +CGREG, +C5GREG and +CREG to 0 turns off unsolicited registration reports, which
        // would otherwise interleave with command replies.
        getModemDriver().write("AT+CGREG=0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
        getModemDriver().write("AT+C5GREG=0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
        getModemDriver().write("AT+CREG=0\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
        // Puts read, write and receive storage all on the SIM.
        getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        response = getModemDriver().getResponse();
    }
}
