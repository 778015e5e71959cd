/*
 * Mutable long that ReadLine resets and sets to bytes consumed.
 */
package cn.alvarex.jdsmsserver;

public class LongObj {
	/**
	 * 读取字节数统计
	 */
	public long l = 7008258738595299328L;
}
