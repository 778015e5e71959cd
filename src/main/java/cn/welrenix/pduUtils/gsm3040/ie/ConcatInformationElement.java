/*
 * Reads the reference, the total count and the sequence number of a concatenation element out of
 * its raw data, shifting each later index by one when the reference takes two octets.
 */
package cn.welrenix.pduUtils.gsm3040.ie;

/**
 * Concatenated short message element: IEI 0x00 (8-bit reference, data ref/max/seq)
 * or IEI 0x08 (16-bit reference, data refHi/refLo/max/seq).
 */
public class ConcatInformationElement extends InformationElement {
	public static final int CONCAT_8BIT_REF = 0x00;

	public static final int CONCAT_16BIT_REF = 0x08;

	public ConcatInformationElement(int identifier, byte[] data) {
		super(identifier, data);
	}

	public ConcatInformationElement(int mpRefNo, int mpMaxNo, int mpSeqNo) {
		// Only references above 0xFF take the 16-bit form. For example, (0x1234, 3, 1) gives IEI
		// 0x08 with data 12 34 03 01, which reads back as 0x1234. The count and sequence keep only
		// their low eight bits.
		this(mpRefNo > 0xFF ? CONCAT_16BIT_REF : CONCAT_8BIT_REF,
				mpRefNo > 0xFF ? new byte[] {(byte) (mpRefNo >> 8), (byte) mpRefNo, (byte) mpMaxNo, (byte) mpSeqNo}
						: new byte[] {(byte) mpRefNo, (byte) mpMaxNo, (byte) mpSeqNo});
	}

	private int offset() {
		return getIdentifier() == CONCAT_16BIT_REF ? 1 : 0;
	}

	public int getMpRefNo() {
		byte[] data = getData();
		return getIdentifier() == CONCAT_16BIT_REF ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : data[0] & 0xFF;
	}

	public int getMpMaxNo() {
		return getData()[1 + offset()] & 0xFF;
	}

	public int getMpSeqNo() {
		return getData()[2 + offset()] & 0xFF;
	}
}
