/*
 * Keeps the service centre time stamp of a received message as a Calendar on top of the first
 * octet held by Pdu, and hands it out as a Date.
 */
package cn.welrenix.pduUtils.gsm3040;

import java.util.Calendar;
import java.util.Date;

/**
 * SMS-DELIVER: a message received from the service centre.
 */
public class SmsDeliveryPdu extends Pdu {
	private Calendar timestamp;

	public SmsDeliveryPdu(int firstOctet) {
		super(firstOctet);
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	/** Service centre time stamp. */
	public Date getTimestamp() {
		return timestamp == null ? null : timestamp.getTime();
	}
}
