/*
 * Plain bean for one received SMS as shown in the console. The fields are only stored and
 * returned, with the dates kept as ready-made strings rather than date types.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 接收表中的一条短信
 */
public class InMessage {

	private long id;

	private String content;

	private String gateway_id;

	/**
	 * A char fits the one-letter type codes ('I' or 'S') that Database writes to the received
	 * table.
	 */
	private char type;

	private String msgDate;

	private String recvDate;

	/**
	 * Kept apart from originator, so a display name and the sending number can both be shown.
	 */
	private String name;

	private String originator;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGateway_id() {
		return gateway_id;
	}

	public void setGateway_id(String gateway_id) {
		this.gateway_id = gateway_id;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public void setMsgDate(String msgDate) {
		this.msgDate = msgDate;
	}

	public String getRecvDate() {
		return recvDate;
	}

	public void setRecvDate(String recvDate) {
		this.recvDate = recvDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}
}
