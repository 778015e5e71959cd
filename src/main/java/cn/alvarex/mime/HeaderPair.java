/*
 * Holds one header line as a key, its value decoded to trimmed text, and a private copy of the raw
 * value bytes; the constructor and setValue fill all three the same way, while clear resets them
 * but leaves strTemp untouched.
 */
package cn.alvarex.mime;

import cn.alvarex.util.SysConts;

/**
 * 
 * 一条头信息行
 * 
 */
public class HeaderPair
{
	/**
	 * 头域关键字
	 */
	public String m_pKey = "";

	/**
	 * 头域值（字符串）
	 */
	public String m_pValue = "";
	
	/**
	 * 头域临时变量
	 */
	public String strTemp = "";
	
	/** 
	 * 头域值内容 
	 * @see #m_pValue
	 */
	public byte[] m_bsValue = null;

	/**
	 * 清除所有值
	 */
	public void clear()
	{
		m_pKey = "";
		m_pValue = "";		
		m_bsValue = null;
	}	

	/**
	 * 构造方法
	 */
	public HeaderPair()
	{

	}
	
	/**
	 * 构造，可设置默认值
	 * 
	 * @param pKey
	 *            关键字
	 * @param bsValue
	 *            值
	 */
	public HeaderPair(String pKey, byte[] bsValue)
	{
		m_pKey = new String(pKey);
		try {
			// If decoding throws, for example on an unsupported charset, the text value falls back
			// to an empty string.
			m_pValue = new String(bsValue,SysConts.New_InCharSet).trim();
		} catch (Exception e) {
			m_pValue = "";			
		}		
		
		// The bytes are copied so that later changes to the caller's array do not alter the stored
		// value.
		m_bsValue = new byte[bsValue.length];
		System.arraycopy(bsValue, 0, m_bsValue, 0, bsValue.length);
	}

	/**
	 * 设置值
	 * 
	 * @param pKey
	 *            关键字
	 * @param bsValue
	 *            值
	 */
	public void setValue(String pKey, byte[] bsValue)
	{
		m_pKey = new String(pKey);
		try {
			m_pValue = new String(bsValue,SysConts.New_InCharSet).trim();
		} catch (Exception e) {
			m_pValue = "";			
		}		
		
		m_bsValue = new byte[bsValue.length];
		System.arraycopy(bsValue, 0, m_bsValue, 0, bsValue.length);
	}
}
