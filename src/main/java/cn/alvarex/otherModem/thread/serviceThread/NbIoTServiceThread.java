/*
 * Binds the generic send task to the NB-IoT device lookup and the NbIoTModem sender.
 */
package cn.alvarex.otherModem.thread.serviceThread;

import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.modem.NbIoTModem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

public class NbIoTServiceThread extends ServiceThread  {
    /**
     * One getter instance is shared by all NbIoTServiceThread objects and is taken when the class
     * loads.
     */
    public static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter = NbIoTDeviceInfoGetter.getInstance();
    public NbIoTServiceThread(OutboundMessage msg){
        super(msg);
    }

    @Override
    public ModemBean findDeviceByPortID(String portID) {
        return nbiotDeviceInfoGetter.findDeviceByPortID(portID);
    }

    @Override
    public void sendMessage(OutboundMessage msg) {
        // Delegates to the NbIoTModem singleton. ServiceThread.run calls this only after the
        // port's device is found.
        NbIoTModem.getInstance().sendMessage(msg);
    }
}
