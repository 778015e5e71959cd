/*
 * Carries the fields of a status report beyond the first octet held by Pdu: two Calendar times,
 * read back as Date, and the raw status value. All of them are filled in by whoever decodes the
 * report.
 */
package cn.welrenix.pduUtils.gsm3040;

import java.util.Calendar;
import java.util.Date;

/**
 * SMS-STATUS-REPORT: the delivery outcome of a message sent earlier with the given reference.
 */
public class SmsStatusReportPdu extends Pdu {
	private Calendar timestamp;

	private Calendar dischargeTime;

	private int status;

	public SmsStatusReportPdu(int firstOctet) {
		super(firstOctet);
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	/** Time the service centre received the reported message. */
	public Date getTimestamp() {
		// Returns null while no Calendar has been set; otherwise a Date for the same instant,
		// taken from the stored Calendar on each call.
		return timestamp == null ? null : timestamp.getTime();
	}

	public void setDischargeTime(Calendar dischargeTime) {
		this.dischargeTime = dischargeTime;
	}

	/** Time of delivery (or of the last attempt). */
	public Date getDischargeTime() {
		return dischargeTime == null ? null : dischargeTime.getTime();
	}

	/** TP-ST: 0x00..0x1F delivered, 0x20..0x3F still trying, 0x40 and above failed. */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
