/*
 * Holds one balance-reminder setting: the threshold value, an upper limit, the number of reminders
 * sent, and the CCID, number and message text to use. It is a plain value holder with constructors
 * for defaults, full values and copying, plus getters and setters.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.ResourceManager;

/**
 * @ClassName: AlertInfo 
 * @Description: 余量提醒信息
 */
public class AlertInfo {
	private int m_nAlertNumber; // 提醒数值
	private int m_nMaxLimitNumber; // 最大上限提醒数值
	private int m_nSentNumber; // 已发送次数
	private String m_strCCID; // 提醒的ccid
	private String m_strCallNumber; // 提醒号码
	private String m_strAlertMsg; // 提醒信息

	// 初始化
	public AlertInfo() {
		m_nAlertNumber = 0;
		m_nSentNumber = 0;
		m_strCallNumber = "";
		m_strCCID = "";
		// 赋予默认值
		m_nMaxLimitNumber = 0;
		// The default message comes from the default-language resource bundle, so ResourceManager
		// must be ready before this constructor runs.
		m_strAlertMsg = ResourceManager.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.other_reminder_content");
	}

	// 初始化
	public AlertInfo(int nAlertNumber, int nSentNumber, String strCallNumber,
			String strCCID, String strAlertMsg, int nMaxLimitNumber) {
		m_nAlertNumber = nAlertNumber;
		m_nSentNumber = nSentNumber;
		m_strCallNumber = strCallNumber;
		m_strCCID = strCCID;
		m_strAlertMsg = strAlertMsg;
		m_nMaxLimitNumber = nMaxLimitNumber;
	}

	// 复制
	public AlertInfo(AlertInfo demo) {
		m_nAlertNumber = demo.m_nAlertNumber;
		m_nSentNumber = demo.m_nSentNumber;
		m_strCallNumber = demo.m_strCallNumber;
		m_strCCID = demo.m_strCCID;
		m_strAlertMsg = demo.m_strAlertMsg;
		m_nMaxLimitNumber = demo.m_nMaxLimitNumber;
	}

	// 获取提醒信息
	public String getAlertMsg() {
		return m_strAlertMsg;
	}

	// 设置提醒信息
	public void setAlertMsg(String strAlertMsg) {
		this.m_strAlertMsg = strAlertMsg;
	}

	// 获取最大提醒数值
	public int getMaxLimitNumber() {
		return m_nMaxLimitNumber;
	}

	// 设置最大提醒数值
	public boolean setMaxLimitNumber(int nMaxLimitNumber) {
		// Rejects zero and negative values by returning false and leaving the old limit in place.
		// The constructors accept any value, including the default of 0.
		if (nMaxLimitNumber <= 0)
			return false;
		this.m_nMaxLimitNumber = nMaxLimitNumber;
		return true;
	}

	// 获取提醒数值m_nAlertNumber
	public int getAlertNumber() {
		return m_nAlertNumber;
	}

	// 获取发送次数
	public int getSentNumber() {
		return m_nSentNumber;
	}

	// 获取CCID
	public String getCCID() {
		return this.m_strCCID;
	}

	// 获取号码
	public String getCallNumber() {
		return this.m_strCallNumber;
	}

	// 设置号码
	public void setCallNumber(String strCallNumber) {
		this.m_strCallNumber = strCallNumber;
	}

	// 设置CCID
	public void setCCID(String strCCID) {
		this.m_strCCID = strCCID;
	}

	// 设置发送次数
	public void setSentNumber(int nSentNumber) {
		this.m_nSentNumber = nSentNumber;
	}

	// 设置提醒数值
	public void setAlertNumber(int nAlertNumber) {
		this.m_nAlertNumber = nAlertNumber;
	}
}
