/*
 * Base of inbound and outbound messages. The type and a sequence id are fixed at construction,
 * while text, encoding, date and gateway id stay mutable. Subclasses pass the type through the
 * protected constructor, so a message never changes between inbound, outbound and status report.
 */
package cn.alvarex;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An SMS (or device) message: text, encoding, date and the gateway it went through.
 */
public abstract class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final AtomicLong SEQUENCE = new AtomicLong();

	public enum MessageEncodings {
		/** GSM 7-bit default alphabet */
		ENC7BIT,
		/** 8-bit binary */
		ENC8BIT,
		/** UCS2 (UTF-16) */
		ENCUCS2,
		/** plain string code, used by the BeiDou and NB-IoT devices */
		SC
	}

	public enum MessageTypes {
		INBOUND, OUTBOUND, STATUSREPORT, UNKNOWN
	}

	/**
	 * Taken from the shared AtomicLong as each object is built, so ids are distinct across threads
	 * within one run and start at 1. A deserialized message keeps the id it was written with.
	 */
	private final long messageId = SEQUENCE.incrementAndGet();

	private final MessageTypes type;

	private String text;

	private MessageEncodings encoding = MessageEncodings.ENC7BIT;

	/**
	 * Empty rather than null until a subclass or caller sets it; the encoding likewise starts as
	 * ENC7BIT.
	 */
	private String gatewayId = "";

	private Date date;

	protected Message(MessageTypes type, Date date, String text) {
		this.type = type;
		this.date = date;
		this.text = text;
	}

	public long getMessageId() {
		return messageId;
	}

	public MessageTypes getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public MessageEncodings getEncoding() {
		return encoding;
	}

	public void setEncoding(MessageEncodings encoding) {
		this.encoding = encoding;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
