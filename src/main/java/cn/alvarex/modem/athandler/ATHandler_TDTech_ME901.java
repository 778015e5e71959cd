package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;

/**
 * Handler for the ME901 modem, using SIM storage and index notifications for new messages.
 */
public class ATHandler_TDTech_ME901 extends ATHandler {
    
    public ATHandler_TDTech_ME901(ModemGateway myGateway) {
        super(myGateway);
        this.setStorageLocations("SM");
    }
 
    /**
     * Initializes the modem for use with SMSLib.
     *
     */     
    public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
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
        // All three storage areas are set to SIM, so indexes given to deleteMessage refer to the
        // SIM.
        this.getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r"); // prefer SIM memory
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        this.getModemDriver().getResponse();
    }
    
    /**
     * Resets the modem.
     *
     */     
    public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // The reset here is only the online CFUN command, a wait, and clearing leftover output.
        this.getModemDriver().write(this.onlineCfun());
        threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
        this.getModemDriver().clearBuffer();
    }

    /**
     * Looks for supported termination strings in the response.
     * Any response containing "OK" counts as the first terminator.
     *
     * @return  The position of the found terminator, -1 if not found.
     */    
    public int findMatchingTerminator(String response) {
        // Any "OK" anywhere counts as terminator 0. Otherwise a pattern must match the whole
        // response.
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
     * Despite the name, this asks for network registration status and returns the raw reply.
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
     * Deletes an SMS message from the phone/SIM card using the message indexes.
     *
     * @param   memLocation The storage area to be used, will be either "SM" or "ME"
     * @param   memIndex    The actual message location in the selected memory.
     *
     * @return  True is message is successfully deleted, false otherwise.
     */
    public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
        // memLocation is ignored, and memIndex 3 sends "AT+CMGD=3\r". The reply is not read or
        // checked.
        this.getModemDriver().write("AT+CMGD=_1_\r".replaceAll("_1_", memIndex+""));
        threadWait(Service.getInstance().getSettings().AT_WAIT);
        //Always consider that message is deleted.
        return true;
    }
    
    /**
     * Keeping the link open is not needed for this modem.
     *
     */     
    public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
        // DO NOTHING!
    }
    
     /**
     * Returns the AT command for Offline Mode.
     *
     */     
    public String offlineCfun() {
        return "AT+CFUN=0\r";
    }
    
     /**
     * Returns the AT command for Online Mode.
     *
     */     
    public String onlineCfun() {
        return "AT+CFUN=1\r";
    }
}
