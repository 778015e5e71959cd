/*
 * Measures elapsed wall-clock milliseconds and blocks a thread by polling. The waits end early
 * when an IntStater value reaches JDApp.TYPE_BREAK. A null stater is never checked, and a timeout
 * below 1 counts as already expired, so a zero-length wait returns at once.
 */
package cn.alvarex.tools;

import java.util.Date;

/**
 * 时间戳检查
 */
public class TimeChecker {	
	/** 当前时间戳，精确到毫秒
	 */
	public static long currentMilliSeconds() {
		return (new Date()).getTime();
	}

	/** 检查是否超过设定的时间间隔了 
	 * @return true-则表示已超时了; false-则表示还未超时
	 */
	public static boolean checkTimeoutMillSeconds(long lastTime, long nTimeOut) {
		// 无效时间跳过检查
		if (nTimeOut < 1)
			return true;
		// The comparison is strict: with lastTime 1000 and nTimeOut 500, this first returns true
		// at 1501.
		return currentMilliSeconds() - lastTime > nTimeOut;
	}

	/** 检查该任务是否中断， 或者已超时 
	 * @return true-则表示已超时或者已中断; false-则表示还未超时或者未中断
	 */
	public static boolean checkTimeoutMillSeconds(long lastTime, long nTimeOut, IntStater stater) {
		// 先检查用户请求中断
		if (stater != null && stater.getVal() >= JDApp.TYPE_BREAK)
			return true;
		// 再检查超时
		return checkTimeoutMillSeconds(lastTime, nTimeOut);
	}

	/** 线程等待处理篇
	 * @param nTimeOut 等待时长
	 * @return 返回为false时, 表示等待被中断(线程中断或请求中断); 正常等待结束返回true
	 */
	public static boolean ThreadWait1(long nTimeOut, IntStater stater) {
		long nLastTime = currentMilliSeconds();
		boolean bOk = true;
		// Polls about once a millisecond until the timeout passes or a break is requested.
		while (!checkTimeoutMillSeconds(nLastTime, nTimeOut, stater)) {
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) {
				// An interrupt only records failure. The loop keeps sleeping until the timeout,
				// and catching the exception clears the thread's interrupt flag.
				bOk = false;
			}
		}

		// 检查是否中断
		if (stater != null && stater.getVal() >= JDApp.TYPE_BREAK)
			return false;
		return bOk;
	}
	
	/** 线程等待处理篇
	 * @param nTimeOut 等待时长
	 * @return 返回为false时, 表示等待被中断(线程中断或请求中断); 正常等待结束返回true
	 */
	public static boolean ThreadWait2(long nTimeOut, IntStater stater1, IntStater stater2) {
		long nLastTime = currentMilliSeconds();
		boolean bOk = true;
		// Stops as soon as either stater requests a break or the shared timeout passes.
		while (!checkTimeoutMillSeconds(nLastTime, nTimeOut, stater1) && !checkTimeoutMillSeconds(nLastTime, nTimeOut, stater2)) {
			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) {
				bOk = false;
			}
		}

		// 检查是否中断
		if (stater1 != null && stater1.getVal() >= JDApp.TYPE_BREAK)
			return false;
		// A break on either stater returns false, even when the full time elapsed.
		if (stater2 != null && stater2.getVal() >= JDApp.TYPE_BREAK)
			return false;
		return bOk;
	}
}
