/*
 * Called just before a queued message is sent, only when a gateway was chosen.
 */
package cn.alvarex;

/** A listener that the Service calls back. */
public interface IQueueSendingNotification {
	void process(AGateway gateway, OutboundMessage msg);
}
