/*
 * Carries the filters, sort order and page of a message search. It has only getters, so whatever
 * fills it sets the fields directly.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 短信查询条件，由请求参数 condition.* 填充
 */
public class Condition {

	/** 1 已发送，3 已接收，其它 发送失败 */
	private int type;

	/** 0 按时间倒序 */
	private int order;

	/**
	 * Pages count from 1, which is also the value when no page is given.
	 */
	private int pageIndex = 1;

	private String sendDate;

	private String endDate;

	private String telephone;

	private String sendContent;

	private String keyWord;

	public int getType() {
		return type;
	}

	public int getOrder() {
		return order;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public String getSendDate() {
		return sendDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getSendContent() {
		return sendContent;
	}

	public String getKeyWord() {
		return keyWord;
	}
}
