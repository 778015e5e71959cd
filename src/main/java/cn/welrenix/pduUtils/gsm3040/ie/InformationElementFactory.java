/*
 * Chooses the element class from the identifier and the data length, so an element built here as
 * ConcatInformationElement always has the 3 or 4 octets that its fixed index reads expect.
 */
package cn.welrenix.pduUtils.gsm3040.ie;

public class InformationElementFactory {
	/**
	 * Builds the element for an IEI read from a user data header. Concatenation elements whose
	 * data has the wrong length are kept as plain elements.
	 */
	public static InformationElement createInformationElement(int iei, byte[] data) {
		if ((iei == ConcatInformationElement.CONCAT_8BIT_REF && data.length == 3)
				|| (iei == ConcatInformationElement.CONCAT_16BIT_REF && data.length == 4)) {
			return new ConcatInformationElement(iei, data);
		}
		return new InformationElement(iei, data);
	}
}
