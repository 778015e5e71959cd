/*
 * The only listener that returns a value, a boolean, to its caller.
 */
package cn.alvarex;

/** A listener that the Service calls back. */
public interface IOrphanedMessageNotification {
	boolean process(AGateway gateway, InboundMessage msg);
}
