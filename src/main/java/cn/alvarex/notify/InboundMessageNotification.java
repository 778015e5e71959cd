/*
 * Delivers a received-message event, pairing the InboundMessage with its message type next to the
 * gateway held by Notification.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message;

public class InboundMessageNotification extends Notification {
    private Message.MessageTypes msgType;
    private InboundMessage msg;

    /**
     * The type is passed separately and is not derived from msg, so the caller must keep the two
     * consistent.
     */
    public InboundMessageNotification(AGateway gateway, Message.MessageTypes msgType, InboundMessage msg) {
        super(gateway);
        setMsgType(msgType);
        setMsg(msg);
    }

    public Message.MessageTypes getMsgType() {
        return msgType;
    }

    public void setMsgType(Message.MessageTypes msgType) {
        this.msgType = msgType;
    }

    public InboundMessage getMsg() {
        return msg;
    }

    public void setMsg(InboundMessage msg) {
        this.msg = msg;
    }

}
