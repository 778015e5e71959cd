/*
 * Plain bean for one entry in a list of log or export files: the name, creation date as text and
 * file size.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 日志（或导出）文件的列表项
 */
public class LogBean {

	private String name;

	private String logname;

	private String createdate;

	/**
	 * A double, so the size can hold a fraction, for example a size given in kilobytes.
	 */
	private double logsize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogname() {
		return logname;
	}

	public void setLogname(String logname) {
		this.logname = logname;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public double getLogsize() {
		return logsize;
	}

	public void setLogsize(double logsize) {
		this.logsize = logsize;
	}
}
