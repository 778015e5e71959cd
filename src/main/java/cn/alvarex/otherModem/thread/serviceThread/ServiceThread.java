/*
 * Abstract send task for the shared pool, where subclasses supply the device lookup and the actual
 * send and run ties them together. run sends only when the message names a using port whose device
 * is found. It then sets that device's send-idle flag and lets each outbound interface mark the
 * message.
 */
package cn.alvarex.otherModem.thread.serviceThread;

import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.interfaces.Interface;
import cn.alvarex.otherModem.bean.ModemBean;

/**
 * 实现线程的抽象类
 */
public abstract class ServiceThread implements Runnable {
    // 线程中运行的发送消息
    private OutboundMessage message;
    /**
     * Stored for callers only, since run never reads it.
     */
    private String threadName;

    public ServiceThread(OutboundMessage msg){
        this.message = msg;
    }

    /**
     * 抽象的：根据指定的portID寻找对应的设备
     * @param portID 指定的端口号
     * @return 设备详情
     */
    public abstract ModemBean findDeviceByPortID(String portID);

    /**
     * 抽象的：发送短息
     * @param msg 待发送短息
     */
    public abstract void sendMessage(OutboundMessage msg);

    /**
     * 实现：发送消息并通知所有出站接口标记该消息
     */
    @Override
    public void run() {
        // A null or empty port ID makes run do nothing.
        if(message.getUsingPortID() != null && !message.getUsingPortID().equals("")){
            ModemBean device = findDeviceByPortID(message.getUsingPortID());
            // For an unknown port the message is neither sent nor marked.
            if(device==null){
                return;
            }
            sendMessage(message);
            // Set only after sendMessage returns. If sendMessage throws, the flag stays unchanged
            // and no interface marks the message.
            device.setSendIdle(true);
            // Only the marking loop is guarded, and a failure logs one error and skips the
            // remaining interfaces.
            try {
                for(int i=0;i<(JDSMSServer.getInstance().getInfList().size());i++){
                    Interface<?> inf = (Interface<?>) JDSMSServer.getInstance().getInfList().get(i);
                    if(inf.isOutbound()){
                        ((Interface<?>)inf).markMessage(message);
                    }
                }
            }
            catch(Exception e)
            {
                Logger.getInstance().logError("JDSMSServer: sending messages exception!",e,null);
            }

            return;
        }
    }


    // getters and  setters
    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public OutboundMessage getMsg() {
        return message;
    }

    public void setMsg(OutboundMessage msg) {
        this.message = msg;
    }
}
