/*
 * Pairs an identifier with its data array, storing and returning that same array with no copy and
 * no length check.
 */
package cn.welrenix.pduUtils.gsm3040.ie;

/**
 * One information element of a user data header: identifier (IEI) and its data octets.
 */
public class InformationElement {
	private int identifier;

	private byte[] data;

	public InformationElement(int identifier, byte[] data) {
		this.identifier = identifier;
		this.data = data;
	}

	public int getIdentifier() {
		return identifier;
	}

	public byte[] getData() {
		return data;
	}
}
