/*
 * Modem bean at 115200 baud that tracks a card number, a signal value and the time of the last
 * send, and from that time works out how many seconds remain before another send is allowed.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.jdsmsserver.JDSMSServer;

import java.util.Date;

import org.apache.commons.configuration.PropertiesConfiguration;

public class BigDipperBean extends ModemBean {
    private String cardNumber;        //北斗卡号
    private String signal;            //信号值

    /**
     * Read and written only under the bean's lock in the methods shown, so getDiffTime sees the
     * time last stored by setLastSendTiming.
     */
    private volatile Date lastSendTiming; //最后发送时间

    public BigDipperBean() {
        super();
        setBaudrate(115200);
        setDeviceType("FB3154S");
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public synchronized Date getLastSendTiming() {
        return lastSendTiming;
    }

    public synchronized void setLastSendTiming(Date lastSendTiming) {
        this.lastSendTiming = lastSendTiming;
    }

    /**
     * Reads settings.bd_outbound_slip_interval (65 if unset) on every call. With no recorded send
     * it returns 0. Otherwise, for example, a send 20 s ago gives 65-20=45 and one 70 s ago gives
     * 0. Exactly 65 s also gives 0. Milliseconds are truncated, so 64.9 s counts as 64 and returns
     * 1.
     */
    public synchronized long getDiffTime() {
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        int interval = props.getInt("settings.bd_outbound_slip_interval", 65);
        if (lastSendTiming == null) {
            return 0; //第一次
        }
        Date now = new Date();
        long diffSeconds = (now.getTime() - lastSendTiming.getTime()) / 1000;
        if (diffSeconds > interval) {
            return 0; //大于卡发送间隔，表示可以发送
        } else {
            return interval - diffSeconds;
        }
    }
}
