/*
 * Plain holder pairing a public string with a public integer index.
 */
package cn.alvarex.addressbook;

public class AddrPageCacheItem {
	public String m_String = null;
	public int m_iIndex = 0;
	public AddrPageCacheItem() {
	}
}
