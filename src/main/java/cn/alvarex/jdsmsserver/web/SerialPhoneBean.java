/*
 * Holds the reported state of one phone as serializable fields for the web layer: number,
 * identifiers, connection and use status, battery and charging. Statuses are kept as strings such
 * as "0" and "1", and showUsingStatus combines two of them into the state to display. The change
 * flags are plain booleans that callers set and read; no setter here raises them on its own.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.Serializable;

public class SerialPhoneBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String phoneNo;
	private String connectStatus;
	private String usingStatus;
	private String realUsingStatus;
	private String phoneImei;
	private String phoneKey;
	private String showFlag;
	/**
	 * Milliseconds since the epoch, matching System.currentTimeMillis as used by the constructor.
	 */
	private long lastShowTime;
	private String phoneID;

	private String batty;
	private String charging;

	private boolean chargingFlag; // 用于标识充电状态是否发生变化
	private boolean powerFlag; // 用于标识电量是否发生变化
	private String deviceInfo;
	private int requestInterval;
	private int left;

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String mydeviceInfo) {
		this.deviceInfo = mydeviceInfo;
	}

	public int getRequestInterval() {
		return requestInterval;
	}

	public void setRequestInterval(int myRequestInterval) {
		this.requestInterval = myRequestInterval;
	}

	public boolean getChargingStatusChanged() {
		return this.chargingFlag;
	}

	public void setChargingStatusChanged(boolean myChargingFlag) {
		this.chargingFlag = myChargingFlag;
	}

	public boolean getPowerChanged() {
		return this.powerFlag;
	}

	public void setPowerChanged(boolean myPowerFlag) {
		this.powerFlag = myPowerFlag;
	}

	public String getChargingStatus() {
		return charging;
	}

	public void setChargingStatus(String myCharging) {
		this.charging = myCharging;
	}

	public String getBattery() {
		return batty;
	}

	public void setBattery(String myBatty) {
		this.batty = myBatty;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String myphoneID) {
		this.phoneID = myphoneID;
	}

	public long getLastShowTime() {
		return lastShowTime;
	}

	public void setLastShowTime(long myLastShowTime) {
		this.lastShowTime = myLastShowTime;
	}

	public String getShowFlag() {
		return showFlag;
	}

	public void setShowFlag(String myShowFlag) {
		this.showFlag = myShowFlag;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String myPhoneNo) {
		this.phoneNo = myPhoneNo;
	}

	public String getUsingStatus() {
		return usingStatus;
	}

	public void setUsingStatus(String myUsingStatus) {
		this.usingStatus = myUsingStatus;
	}

	/**
	 * True only when usingStatus and connectStatus are both exactly "1". A null or any other
	 * string, such as "01", gives false. realUsingStatus is not consulted.
	 */
	public boolean showUsingStatus() {
		// 根据所用的状态和移动端连接状态确定实际的使用状态
		if ("1".equals(this.usingStatus) && "1".equals(this.connectStatus))
			return true;
		return false;
	}

	public String getRealUsingtStatus() {
		return realUsingStatus;
	}

	public void setRealUsingStatus(String myRealUsingStatus) {
		this.realUsingStatus = myRealUsingStatus;
	}

	public String getConnectStatus() {
		return connectStatus;
	}

	public void setConnectStatus(String myConnectStatus) {
		this.connectStatus = myConnectStatus;
	}

	public String getPhoneImei() {
		return phoneImei;
	}

	public void setPhoneImei(String myPhoneImei) {
		this.phoneImei = myPhoneImei;
	}

	public String getPhoneKey() {
		return phoneKey;
	}

	public void setPhoneKey(String myPhoneKey) {
		this.phoneKey = myPhoneKey;
	}

	/**
	 * Returns this same instance, not a copy; the declared exception is never thrown here.
	 */
	public SerialPhoneBean getMyself() throws CloneNotSupportedException {
		return (SerialPhoneBean) this;
	}

	/**
	 * Fills placeholder values. usingStatus starts at "0" while realUsingStatus starts at "1", and
	 * this class does not keep the two in step.
	 */
	public SerialPhoneBean() {
		this.setPhoneNo("phoneno");
		this.setConnectStatus("0");
		this.setUsingStatus("0");
		this.setPhoneImei("0123456789");
		this.setPhoneKey("1234567890");
		this.setShowFlag("0");
		// 2 * 60 * 60 * 1000 is 7,200,000 ms, so the last show time starts two hours before
		// construction. The product fits in an int before it is widened for the long subtraction.
		this.setLastShowTime(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		this.setPhoneID("0");
		this.setBattery("0");
		this.setChargingStatus("0");
		this.setChargingStatusChanged(false);
		this.setPowerChanged(false);
		this.setDeviceInfo("unknown");
		this.setRealUsingStatus("1");
		// left starts at -1, while requestInterval is never set here and stays 0.
		this.setLeft(-1);
	}

}
