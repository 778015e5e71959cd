/*
 * Holds an outgoing message's settings, keeping the validity period format and the status report
 * request as bits of the Pdu first octet rather than as fields. Setting a relative period or an
 * absolute timestamp rewrites bits 0x18 of that octet, so the last call with a usable value
 * decides the format, while both stored values remain.
 */
package cn.welrenix.pduUtils.gsm3040;

import java.util.Calendar;
import java.util.Date;

/**
 * SMS-SUBMIT: a message to send. Built with the setters and encoded by PduGenerator.
 */
public class SmsSubmitPdu extends Pdu {
	public static final int TP_VPF_RELATIVE = 0x10;

	public static final int TP_VPF_ABSOLUTE = 0x18;

	private int validityPeriod;

	private Calendar validityTimestamp;

	public SmsSubmitPdu() {
		// First octet 0x01 has bits 0x18 and 0x20 clear, so a new message has no validity format
		// and no report request.
		this(0x01);
	}

	public SmsSubmitPdu(int firstOctet) {
		super(firstOctet);
	}

	/** Validity period format: 0 none, 16 relative, 24 absolute. */
	public int getTpVpf() {
		return getFirstOctet() & 0x18;
	}

	/** Relative validity in hours; a positive value selects the relative format. */
	public void setValidityPeriod(int hours) {
		this.validityPeriod = hours;
		if (hours > 0) {
			// Clears both format bits before setting 0x10; for example, first octet 0x21 becomes
			// 0x31. Zero or negative hours leave the format bits as they were.
			setFirstOctet((getFirstOctet() & ~0x18) | TP_VPF_RELATIVE);
		}
	}

	public int getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityTimestamp(Calendar validityTimestamp) {
		this.validityTimestamp = validityTimestamp;
		if (validityTimestamp != null) {
			setFirstOctet((getFirstOctet() & ~0x18) | TP_VPF_ABSOLUTE);
		}
	}

	public Date getValidityTimestamp() {
		return validityTimestamp == null ? null : validityTimestamp.getTime();
	}

	/** TP-SRR: asks the service centre for a status report. */
	public void setStatusReportRequest(boolean request) {
		setFirstOctet(request ? getFirstOctet() | 0x20 : getFirstOctet() & ~0x20);
	}

	public boolean isStatusReportRequest() {
		return (getFirstOctet() & 0x20) != 0;
	}
}
