/*
 * Reports an event about an outgoing message: Notification keeps the gateway and this subclass
 * holds the OutboundMessage concerned.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

public class OutboundMessageNotification extends Notification {

    private OutboundMessage msg;

    public OutboundMessageNotification(AGateway gateway, OutboundMessage msg) {
        super(gateway);
        setMsg(msg);
    }

    public OutboundMessage getMsg() {
        return msg;
    }

    public void setMsg(OutboundMessage msg) {
        this.msg = msg;
    }

}
