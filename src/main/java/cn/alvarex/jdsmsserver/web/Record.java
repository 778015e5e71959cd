/*
 * Plain data holder for one top-up entry: record id, time added as a string, owning user id and
 * the count added, each with a getter and setter and no checks.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 用户充值记录
 */
public class Record {

	private String recordId;

	private String addTime;

	private String userId;

	private int addNumber;

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getAddNumber() {
		return addNumber;
	}

	public void setAddNumber(int addNumber) {
		this.addNumber = addNumber;
	}
}
