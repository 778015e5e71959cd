/*
 * Carries a received message or a status report, along with the storage location it was read from
 * and per-channel flags. The first constructor makes an ordinary INBOUND message. The second makes
 * a STATUSREPORT with the reference and the original receipt time. The third makes an empty
 * INBOUND placeholder keyed by messageKey, whose originator and gateway id stay unset until
 * setters are called. Service.deleteMessage finds the owning gateway through the gateway id stored
 * here.
 */
package cn.alvarex;

import java.util.Date;

/**
 * A message received from a modem or a device. memIndex/memLocation say where it sits in the modem's
 * storage, so that it can be deleted there.
 */
public class InboundMessage extends Message {
	private static final long serialVersionUID = 1L;

	public enum MessageClasses {
		ALL, UNREAD, READ
	}

	private String originator;

	private String messageID;

	/**
	 * -1, like the empty memLocation and mpMemIndex, means no storage slot has been set.
	 */
	private int memIndex = -1;

	private String memLocation = "";

	private String mpMemIndex = "";

	private boolean error;

	private int pushMsgId;

	private String userid;

	private boolean cdmaFlag;

	private boolean tmpDeleteFlag;

	/**
	 * true unless a caller clears it; the getter is getStoreFlag, not isStoreFlag.
	 */
	private boolean storeFlag = true;

	/**
	 * refNo and originalReceiveDate have no setters: only the status-report constructor fills
	 * them, so on other messages they are null.
	 */
	private String refNo;

	private Date originalReceiveDate;

	public InboundMessage(Date date, String originator, String text, String gatewayId) {
		super(MessageTypes.INBOUND, date, text);
		this.originator = originator;
		// Service.deleteMessage uses this id to find the gateway that should delete the message.
		setGatewayId(gatewayId);
	}

	/**
	 * A status report: originator is the recipient of the sent message, refNo its reference and
	 * originalReceiveDate the time the service centre received it; date is the time of delivery.
	 */
	public InboundMessage(Date date, String originator, String text, String gatewayId, String refNo, Date originalReceiveDate) {
		super(MessageTypes.STATUSREPORT, date, text);
		this.originator = originator;
		this.refNo = refNo;
		this.originalReceiveDate = originalReceiveDate;
		setGatewayId(gatewayId);
	}

	/** A message put together from slices: messageKey identifies it until it is whole. */
	public InboundMessage(String messageKey) {
		// The date is the moment of construction and the text is empty; gatewayId keeps Message's
		// empty default because it is not set here.
		super(MessageTypes.INBOUND, new Date(), "");
		this.messageID = messageKey;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public int getMemIndex() {
		return memIndex;
	}

	public void setMemIndex(int memIndex) {
		this.memIndex = memIndex;
	}

	public String getMemLocation() {
		return memLocation;
	}

	public void setMemLocation(String memLocation) {
		this.memLocation = memLocation;
	}

	public String getMpMemIndex() {
		return mpMemIndex;
	}

	public void setMpMemIndex(String mpMemIndex) {
		this.mpMemIndex = mpMemIndex;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getPushMsgId() {
		return pushMsgId;
	}

	public void setPushMsgId(int pushMsgId) {
		this.pushMsgId = pushMsgId;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public boolean isCdmaFlag() {
		return cdmaFlag;
	}

	public void setCdmaFlag(boolean cdmaFlag) {
		this.cdmaFlag = cdmaFlag;
	}

	public boolean isTmpDeleteFlag() {
		return tmpDeleteFlag;
	}

	public void setTmpDeleteFlag(boolean tmpDeleteFlag) {
		this.tmpDeleteFlag = tmpDeleteFlag;
	}

	public boolean getStoreFlag() {
		return storeFlag;
	}

	public void setStoreFlag(boolean storeFlag) {
		this.storeFlag = storeFlag;
	}

	public String getRefNo() {
		return refNo;
	}

	public Date getOriginalReceiveDate() {
		return originalReceiveDate;
	}

	@Override
	public String toString() {
		// Unlike OutboundMessage.toString, no id is shown, and the whole text is included.
		return "InboundMessage[" + getGatewayId() + ", " + originator + ", " + getText() + "]";
	}
}
