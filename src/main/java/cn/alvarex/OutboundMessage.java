/*
 * Tracks a message to send and its outcome. It starts UNSENT with NO_ERROR and no dispatch date.
 * Service or a gateway then writes the status, failure cause and reference back into it, so
 * callers read the result here and not only from a boolean return. messageID is both the table row
 * and, through getId, the cache key. The channel fields (port, phone number, send flag, handle
 * time, try count) are plain storage set by whoever handles the message.
 */
package cn.alvarex;

import java.util.Date;

/**
 * A message to send. messageID is its row in the outbound table; the using port, phone number, send
 * flag, handle time and try count serve the phone, LoRa, NB-IoT and BeiDou channels.
 */
public class OutboundMessage extends Message {
	private static final long serialVersionUID = 1L;

	public enum MessageStatuses {
		UNSENT, SENT, FAILED
	}

	public enum FailureCauses {
		NO_ERROR, BAD_NUMBER, BAD_FORMAT, GATEWAY_FAILURE, NO_CREDIT, GATEWAY_AUTH, NO_ROUTE, UNKNOWN
	}

	private String recipient;

	private String from = "";

	/**
	 * 0 until setMessageID is called; this is not Message's sequence id.
	 */
	private int messageID;

	private MessageStatuses messageStatus = MessageStatuses.UNSENT;

	private FailureCauses failureCause = FailureCauses.NO_ERROR;

	private String refNo = "";

	private Date dispatchDate;

	/**
	 * 0 by default, meaning no delay is set.
	 */
	private long deliveryDelay;

	private boolean statusReport;

	private String usingPortID;

	private String usingPhoneNo;

	private boolean sendFlag;

	private long handleTime;

	private int tryTimes;

	public OutboundMessage(String recipient, String text) {
		super(MessageTypes.OUTBOUND, new Date(), text);
		this.recipient = recipient;
		// '*' replaces Message's empty default gateway id, so a new outbound message never carries
		// an empty one.
		setGatewayId("*");
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	/** The key of this message in an interface's message cache: its row id. */
	public Integer getId() {
		// Boxes the same int that getMessageID returns, so two messages with equal row ids map to
		// the same cache key.
		return messageID;
	}

	public MessageStatuses getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(MessageStatuses messageStatus) {
		this.messageStatus = messageStatus;
	}

	public FailureCauses getFailureCause() {
		return failureCause;
	}

	public void setFailureCause(FailureCauses failureCause) {
		this.failureCause = failureCause;
	}

	public String getRefNo() {
		return refNo;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public Date getDispatchDate() {
		return dispatchDate;
	}

	public void setDispatchDate(Date dispatchDate) {
		this.dispatchDate = dispatchDate;
	}

	/** Milliseconds until the message may be sent. */
	public long getDeliveryDelay() {
		return deliveryDelay;
	}

	public void setDeliveryDelay(long deliveryDelay) {
		this.deliveryDelay = deliveryDelay;
	}

	public boolean getStatusReport() {
		return statusReport;
	}

	public void setStatusReport(boolean statusReport) {
		this.statusReport = statusReport;
	}

	public String getUsingPortID() {
		return usingPortID;
	}

	public void setUsingPortID(String usingPortID) {
		this.usingPortID = usingPortID;
	}

	public String getUsingPhoneNo() {
		return usingPhoneNo;
	}

	public void setUsingPhoneNo(String usingPhoneNo) {
		this.usingPhoneNo = usingPhoneNo;
	}

	public boolean getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(boolean sendFlag) {
		this.sendFlag = sendFlag;
	}

	public long getHandleTime() {
		return handleTime;
	}

	public void setHandleTime(long handleTime) {
		this.handleTime = handleTime;
	}

	public int getTryTimes() {
		return tryTimes;
	}

	/**
	 * tryTimes starts at 0 and changes only by adding n here; there is no setter to reset it.
	 */
	public void addTryTimes(int n) {
		this.tryTimes += n;
	}

	@Override
	public String toString() {
		// Shows the row id, not the sequence id from getMessageId.
		return "OutboundMessage[" + messageID + ", " + recipient + ", " + getText() + ", " + messageStatus + "]";
	}
}
