/*
 * Service.sendQueuedMessage calls it after every queued send, with a null gateway when there was
 * no route.
 */
package cn.alvarex;

/** A listener that the Service calls back. */
public interface IOutboundMessageNotification {
	void process(AGateway gateway, OutboundMessage msg);
}
