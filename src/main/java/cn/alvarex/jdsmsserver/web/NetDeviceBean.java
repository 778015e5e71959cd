/*
 * Plain bean for one network modem pool: its id, IP address, the first and last port of its range,
 * and a checking port. No range checks are made.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 网络设备（IP猫池）：地址和端口范围
 */
public class NetDeviceBean {

	private String id;

	private String deviceIp;

	private int startPort;

	private int endPort;

	private int checkingPort;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public int getStartPort() {
		return startPort;
	}

	public void setStartPort(int startPort) {
		this.startPort = startPort;
	}

	public int getEndPort() {
		return endPort;
	}

	public void setEndPort(int endPort) {
		this.endPort = endPort;
	}

	public int getCheckingPort() {
		return checkingPort;
	}

	public void setCheckingPort(int checkingPort) {
		this.checkingPort = checkingPort;
	}
}
