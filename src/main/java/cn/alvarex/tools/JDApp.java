/*
 * Keeps one shared instance whose IntStater, starting at 0, serves as an application-wide break
 * flag. threadWait blocks for the given time unless that value reaches TYPE_BREAK or higher.
 */
package cn.alvarex.tools;

/**
 * 整个应用的让工具
 */
public class JDApp {
	public static final int TYPE_BREAK = 99900;
	public static final int TYPE_BREAK_APP = 99901;
	public static final int TYPE_BREAK_THREAD = 99902;

	private static final JDApp theApp = new JDApp();
	public static JDApp app() { return theApp; }

	private IntStater stater = new IntStater(0);
	public IntStater stater() { return stater; }

	/** 线程等待函数
	 * @param nTimeOut 整个等待时间
	 */
	public boolean threadWait(long nTimeOut) {
		return TimeChecker.ThreadWait1(nTimeOut, stater());
	}
}
