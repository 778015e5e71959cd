/*
 * Checked, so every gateway caller must catch or declare it.
 */
package cn.alvarex;

/** A gateway (modem, port) failed. */
public class GatewayException extends Exception {
	private static final long serialVersionUID = 1L;

	public GatewayException(String message) {
		super(message);
	}
}
