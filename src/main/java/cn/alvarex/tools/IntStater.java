/*
 * Holds one int in a volatile field, so a value set by one thread is seen by readers in others.
 */
package cn.alvarex.tools;

/**
 * A state value shared between threads, e.g. the break request (>= JDApp.TYPE_BREAK) that waits check.
 */
public class IntStater {
	private volatile int val;

	public IntStater(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}

	public void setVal(int val) {
		this.val = val;
	}
}
