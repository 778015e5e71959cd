/*
 * Bean for one console user: id, password, description, remaining count, flag and send limit, each
 * with a plain getter and setter, plus an address book built on first request.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.util.UserAddrBook;

/**
 * 控制台用户（短信用户表的一行），登录后存放在会话属性 user 中
 */
public class User {

	private String userId;

	private String password;

	private String userDesc;

	private int surplusNumber;

	private int flag;

	private int sendlimit;

	private UserAddrBook addrBook;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public int getSurplusNumber() {
		return surplusNumber;
	}

	public void setSurplusNumber(int surplusNumber) {
		this.surplusNumber = surplusNumber;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getSendlimit() {
		return sendlimit;
	}

	public void setSendlimit(int sendlimit) {
		this.sendlimit = sendlimit;
	}

	/**
	 * 用户的通讯录（公共+个人），第一次使用时加载
	 */
	public synchronized UserAddrBook getAddrBook() {
		// Synchronized so two threads asking at once create and init only one book; it is loaded
		// for userId as it stands at the first call, and a later setUserId does not reload it.
		if (addrBook == null) {
			addrBook = new UserAddrBook();
			addrBook.init(null, userId);
		}
		return addrBook;
	}
}
