/*
 * Holds the card number and password of a gateway recharge card as two plain bean properties, with
 * no checks.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 网关充值卡：卡号和密码
 */
public class Charge {

	private String sn;

	private String pwd;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
