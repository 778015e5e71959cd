/*
 * NbIoTBean variant that gives each new instance a random TCP connect ID and message ID, both
 * replaceable through setters.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.otherModem.common.Utils;

public class BC26NbIoTBean extends NbIoTBean {
    public int getTcpConnectID() {
        return tcpConnectID;
    }

    public void setTcpConnectID(int tcpConnectID) {
        this.tcpConnectID = tcpConnectID;
    }

    //取0-5的随机值
    private int tcpConnectID = Utils.getRandom(0, 5);

    /**
     * Chosen by Utils.getRandom between 1 and 65535 when the bean is created, independently for
     * each instance.
     */
    private int messageID = Utils.getRandom(1, 65535);

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }
}
