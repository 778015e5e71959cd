/*
 * AGateway inherits these enums, so its subclasses use them unqualified.
 */
package cn.alvarex.helper;

/** The states and protocols of a gateway. */
public abstract class AGatewayHelper {
	public enum GatewayStatuses {
		STOPPED, STOPPING, STARTING, STARTED, RESTART, FAILURE, NOPORT, OCCUPY
	}

	public enum Protocols {
		PDU, TEXT
	}
}
