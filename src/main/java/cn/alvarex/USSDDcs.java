/*
 * Wraps one int coding-scheme value that is fixed at construction and serializable.
 */
package cn.alvarex;

import java.io.Serializable;

/** The data coding scheme of a USSD datagram. */
public class USSDDcs implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int value;

	public USSDDcs(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
