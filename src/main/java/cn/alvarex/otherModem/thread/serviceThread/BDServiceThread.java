/*
 * Binds the generic send task to the BD device lookup and the BDModem sender.
 */
package cn.alvarex.otherModem.thread.serviceThread;

import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.modem.BDModem;

public class BDServiceThread extends ServiceThread{
    /**
     * One getter instance is shared by all BDServiceThread objects and is taken when the class
     * loads.
     */
    public static BDDeviceInfoGetter bdDeviceInfoGetter = BDDeviceInfoGetter.getInstance();

    public BDServiceThread(OutboundMessage msg) {
        super(msg);
    }


    @Override
    public ModemBean findDeviceByPortID(String portID) {
        return bdDeviceInfoGetter.findDeviceByPortID(portID);
    }

    @Override
    public void sendMessage(OutboundMessage msg) {
        // Delegates to the BDModem singleton. ServiceThread.run calls this only after the port's
        // device is found.
        BDModem.getInstance().sendMessage(msg);
    }
}
