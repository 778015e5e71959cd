/*
 * Plain bean for one queued or sent SMS as shown in the console, with the dates kept as ready-made
 * strings.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 发送表中的一条短信
 */
public class OutMessage {

	private long id;

	private String content;

	private String createTime;

	private String gateway_id;

	private String name;

	private String recipient;

	/**
	 * A char fits the one-letter status codes that Database writes to the send table ('U', 'Q',
	 * 'S' or 'F').
	 */
	private char status;

	/**
	 * A char, like status, so the type column's one-letter code is held as it is.
	 */
	private char type;

	private String wap_url;

	private String userId;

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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getGateway_id() {
		return gateway_id;
	}

	public void setGateway_id(String gateway_id) {
		this.gateway_id = gateway_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public char getStatus() {
		return status;
	}

	public void setStatus(char status) {
		this.status = status;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	public String getWap_url() {
		return wap_url;
	}

	public void setWap_url(String wap_url) {
		this.wap_url = wap_url;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
