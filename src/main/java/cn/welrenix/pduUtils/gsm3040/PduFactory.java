/*
 * Maps the two low bits of a first octet to the matching PDU class, handing the whole octet on.
 */
package cn.welrenix.pduUtils.gsm3040;

public class PduFactory {
	/**
	 * Creates the PDU type named by the message type indicator of the first octet.
	 */
	public static Pdu createPdu(int firstOctet) {
		switch (firstOctet & 0x03) {
			case 0 :
				return new SmsDeliveryPdu(firstOctet);
			case 1 :
				return new SmsSubmitPdu(firstOctet);
			case 2 :
				return new SmsStatusReportPdu(firstOctet);
			default :
				// Value 3 is reserved, so e.g. 0x07 throws.
				throw new IllegalArgumentException("Unsupported message type indicator: " + (firstOctet & 0x03));
		}
	}
}
