/*
 * Checked, so every device caller must catch or declare it.
 */
package cn.alvarex;

/** A device did not answer in time. */
public class TimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
