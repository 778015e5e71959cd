/*
 * Gets the gateway, the message type and the received message.
 */
package cn.alvarex;

/** A listener that the Service calls back. */
public interface IInboundMessageNotification {
	void process(AGateway gateway, Message.MessageTypes msgType, InboundMessage msg);
}
