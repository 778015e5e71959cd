package cn.alvarex.jdsmsserver.web;

/**
 * 端口信息读取的基类：handler() 读取设备信息并填入 serialmodem
 */
public abstract class GetPortInfo {

	public SerialModemBean serialmodem = null;

	public abstract void handler();
}
