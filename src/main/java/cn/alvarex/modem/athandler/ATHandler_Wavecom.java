/*
 * Runs a modem with SIM storage whose radio is switched on in reset and off in done with AT+CFUN=1
 * and AT+CFUN=0, but only when the settings.at.cfun property is not "0". switchStorageLocation
 * selects a message store and reports success only when the modem both answers OK and returns a
 * +CPMS line.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;

public class ATHandler_Wavecom extends ATHandler
{
    public ATHandler_Wavecom(ModemGateway myGateway)
    {
        super(myGateway);
        this.setStorageLocations("SM");
    }

    @Override
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        super.reset();

        // The property defaults to "0", which leaves the radio state untouched. The wait and
        // buffer clear run either way, discarding whatever the CFUN command replied.
        if (!JDSMSServer.getInstance().getProperties().getString("settings.at.cfun", "0").equals("0")) {
            this.getModemDriver().write(this.onlineCfun());
        }
        this.threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
        this.getModemDriver().clearBuffer();
    }

    @Override
    public void done() throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);

        if (!JDSMSServer.getInstance().getProperties().getString("settings.at.cfun", "0").equals("0")) {
            this.getModemDriver().write(this.offlineCfun());
        }
        this.threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
    }

    @Override
    public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException
    {
        this.threadWait(2000);
        this.getModemDriver().write("AT+CMGF?\r");
        this.threadWait(Service.getInstance().getSettings().AT_WAIT);
        return this.getModemDriver().getResponse();
    }


    @Override
    public boolean switchStorageLocation(String mem) throws TimeoutException, GatewayException, IOException, InterruptedException
    {
        // "--" means there is no store to select, so no command is sent.
        if (mem.equalsIgnoreCase("--")) {
            return true;
        } else
        {
            // Echo is turned off first, so later replies carry no echoed command text.
            this.getModemDriver().write("ATE0\r");
            this.threadWait(Service.getInstance().getSettings().AT_WAIT);
            this.getModemDriver().getResponse();

            this.getModemDriver().write("AT+CPMS=\""+mem+"\"\r");
            boolean doubleCheck = true;
            int waitTimes = 0;
            String response = this.getModemDriver().getResponse();
            // Reflects the driver's OK status right after the first read, before any further
            // replies are appended.
            boolean firstCheck = this.getModemDriver().isOk();
            // 等待 +CPMS 响应，最多重试50次
            while(response.indexOf("+CPMS")==-1) {
                // Gives up after 51 extra reads, each preceded by an AT_WAIT pause, and reports
                // failure.
                if( waitTimes>50 ) {
                    Logger.getInstance().logError("AT+CPMS超过10S未响应", null, this.getGateway().getGatewayId());
                    Logger.getInstance().logError("AT+CPMS响应值："+response, null, this.getGateway().getGatewayId());
                    doubleCheck = false;
                    break;
                }
                this.threadWait(Service.getInstance().getSettings().AT_WAIT);
                response += this.getModemDriver().getResponse();
                waitTimes++;
            }
            Logger.getInstance().logInfo(firstCheck+"", null, this.getGateway().getGatewayId());
            Logger.getInstance().logInfo(doubleCheck+"", null, this.getGateway().getGatewayId());
            // True only if the first reply was OK and a +CPMS line arrived within the retries.
            return firstCheck && doubleCheck;
        }
    }

    @Override
    public String offlineCfun() {
        return "AT+CFUN=0\r";
    }

    @Override
    public String onlineCfun() {
        return "AT+CFUN=1\r";
    }
}
