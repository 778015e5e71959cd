/*
 * Base for reading one port's device details. A subclass implements handler() to fill the public
 * serialmodem field, which starts as null.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 端口信息读取的基类：handler() 读取设备信息并填入 serialmodem
 */
public abstract class GetPortInfo {

	public SerialModemBean serialmodem = null;

	public abstract void handler();

	/**
	 * The key of an AT^CPBR phonebook reply: the field between the last comma at or before
	 * length-3 and the last comma; a reply without a comma gives "".
	 */
	protected static String phonebookKey(String result) {
		// Example: for "1,\"123\",129,0" the last comma is at 11 and the last comma at or before
		// 10 is at 7, so the key is "129".
		return result.lastIndexOf(',') == -1 ? "" : result.substring(result.lastIndexOf(',', result.length() - 3) + 1, result.lastIndexOf(','));
	}
}
