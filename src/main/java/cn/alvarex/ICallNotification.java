/*
 * Service.notifyCall passes each incoming call's gateway and caller id here.
 */
package cn.alvarex;

/** A listener that the Service calls back. */
public interface ICallNotification {
	void process(AGateway gateway, String callerId);
}
