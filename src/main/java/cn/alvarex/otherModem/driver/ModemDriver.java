/*
 * Base for modem drivers: subclasses supply start, stop, restart, signal and serial-number logic,
 * while the static helpers here write AT commands to a jssc serial port and read its replies. Each
 * helper locks on the SerialPort object itself, so reads and writes from different threads do not
 * interleave on one port, and nested calls re-enter the same monitor. execAtCommand is normally
 * followed by getStrResponse or getBytesResponse, with serialportConnected gating both sides. A
 * failed write flags the device with usingStatus "2" and interrupts the WatchDog thread.
 */
package cn.alvarex.otherModem.driver;

import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.thread.WatchDog;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

/**
 * 设备驱动类，所有设备的驱动类需要继承该类
 */
public abstract class ModemDriver {
	

	private static Logger log = Logger.getRootLogger();

	/**
	 * 启动设备
	 * @param portID
	 * @return 
	 */
	public abstract boolean startDevice(String portID);
	
	public abstract boolean stopDevice(String portID);
	
	public abstract boolean restartDevice(String portID);
	
	public abstract String getSignal(SerialPort serialPort);
	
	public abstract String getSerialNumber(SerialPort serialPort);
	
	public abstract boolean connectionOK(String portID);
	
	/**
	 * 从端口读取消息
	 * @param serialport
	 * @return
	 */
	public static final byte[] getBytesResponse(SerialPort serialport,String encodingType){
		// Returns null, not an empty array, when the port is not connected or the read throws;
		// readBytes takes only what is already buffered, so callers must pause after a write
		// before calling this.
		synchronized (serialport) {
			//初始化待返回变量
			byte[] response = null;
			//检查端口时候可用
			if (!serialportConnected(serialport)) {
				//端口断开连接
				return response;
			}

			//从端口读取数据
			try {
				if(serialport.isOpened())
					response = serialport.readBytes();
			} catch (SerialPortException e) {
				log.error("读串口"+serialport.getPortName()+"失败。。。",e);
			}
			
			if (response!=null && response.length != 0) {
				log.info("从端口"+serialport.getPortName()+"读到消息(字节)：【" + Utils.getString(response,encodingType) + "】");
			}
			return response;

		}
	}

	/**
	 * 从串口读取消息
	 * @param serialport
	 * @param isRawResponse
	 * @param expectResponse
	 * @return
	 */
	public static final String getStrResponse(SerialPort serialport,
			boolean isRawResponse,String expectResponse,String encodingType) {
		// Unlike getBytesResponse, every failure path yields an empty string, never null, so
		// callers can call indexOf or endsWith on the result directly.
		synchronized (serialport) {
			//初始化读取字符串
			String response = "";

			if (!serialportConnected(serialport)) {
				log.error("端口"+serialport.getPortName()+"未打开。。");
				return response;
			}
			
			//读消息存入返回字符串
			try {
				response = Utils.getString(serialport.readBytes(),encodingType);
			} catch (SerialPortException e) {
				log.error("读串口"+serialport.getPortName()+"失败。。。",e);
			}
			
			if(response==null)
				response = "";

			//如果不是原始返回，则删除消息中的换行符
			if (!isRawResponse) {
				// With line breaks removed, a reply such as "\r\nOK\r\n" becomes "OK", so the
				// suffix and regex tests below see one continuous line.
				response = response.replace("\r", "");
				response = response.replace("\n", "");
			}
			
			//未指定期望消息，直接返回本次消息
			if(expectResponse==null || expectResponse.equals("")) {
				return response;
			}
			
			//如果收到错误消息，则直接返回错误消息
			if("ERROR".equals(response.toUpperCase()))
				return response;

			//收到的消息不是期望的内容，继续接收，最多空等40次
			int waitTimes = 0;
			// expectResponse is tried both as a literal suffix and as a whole-string regular
			// expression, so "\\S+OK" never matches as a suffix but does match "ABCOK" as a regex.
			// Only empty reads count toward the limit: 40 empty polls of 300 ms give up after
			// about 12 s, while a port that keeps sending other data keeps the loop going.
			while (serialportConnected(serialport) && !response.endsWith(expectResponse)) {
				//已收到期望的内容，立即退出
				boolean expectFind = false;
				try {
					expectFind = response.matches(expectResponse);
				}catch(Exception e) {
					//期望内容不是合法的正则表达式时会抛异常，在此忽略
				}
				if(expectFind)
					break;
				//等待超时，立即退出
				if (waitTimes >= 40)
					break;
				
				//等待消息
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}

				//试接收是否有后续消息
				String moreResponse = "";
				try {
					moreResponse = Utils.getString(serialport.readBytes(),encodingType);
				} catch (SerialPortException e) {
					log.error("读串口"+serialport.getPortName()+"失败。。。",e);
				}
				
				//检查本次是否读到合法消息，如果非法则等待下一次重试
				if (moreResponse == null || moreResponse.equals("")) {
					waitTimes++;
					continue;
				}

				//合法消息则加入返回
				response += moreResponse;
				
				//如果不是原始返回，则去掉换行符
				if (!isRawResponse) {
					response = response.replace("\r", "");
					response = response.replace("\n", "");
				}
			}
			
			log.info("从端口"+serialport.getPortName()+"读到消息(字符)：【" + response + "】");
			//返回消息
			return response;
		}
	}
	
	/**
	 * 读取串口输入缓冲区中剩余字节数
	 * @param serialport
	 * @return
	 */
	public static final int readPortInputBufferUsedSize(SerialPort serialport){
		// Returns -1 for a closed port or a failed query, so callers can tell an unusable port
		// from an empty buffer, which gives 0.
		synchronized (serialport) {
			//检查串口是否打开
			if (!serialport.isOpened()) {
				return -1;
			}
			
			//获取剩余字节
			try {
				return serialport.getInputBufferBytesCount();
			} catch (SerialPortException e) {
				//串口已经断开
				return -1;
			}
			
		}
	}

	/**
	 * 向端口发送AT指令
	 * @param serialport
	 * @param cmd
	 * @return
	 */
	public static final boolean execAtCommand(ModemBean device,SerialPort serialport,String cmd,String encodingType) {
		// Returns true once the bytes are handed to the port; no reply is awaited or checked.
		// device may be null, as in checkAT, and then a failure only returns false without
		// touching any status.
		synchronized (serialport) {
			
			try {
				//端口未打开
				if (!serialport.isOpened() ) {
					return false;
				}
				
				//检测端口是否可用
				if(!serialportConnected(serialport)) {
					log.error("写串口"+serialport.getPortName()+"失败。。。"+cmd);
					if(device!=null) {
						// A device already at status "0" whose port is closed is left as it is;
						// any other failure marks it "2" and interrupts the WatchDog thread so the
						// port gets reconnected.
						if("0".equals(device.getUsingStatus()) && !serialport.isOpened()) {
							return false;
						}else {
							//串口断开，置标志为重连
							device.setUsingStatus("2");
							log.info(device.getGatewayID()+"即将重启。。。");
							WatchDog.getInstance().interrupt();
						}
					}
					return false;
				}
				
				//向端口写入指令
				log.info(serialport.getPortName()+"即将执行的指令："+cmd);
				serialport.writeBytes(cmd.getBytes(encodingType));
				return true;
			} catch (Exception e) {
				log.error("写串口"+serialport.getPortName()+"失败。。。"+cmd,e);
				if(device!=null) {
					if("0".equals(device.getUsingStatus()) && !serialport.isOpened()) {
						return false;
					}else {
						//写的时候发生异常，串口断开，置标志为重连
						device.setUsingStatus("2");
						log.info(device.getGatewayID()+"即将重启。。。");
						WatchDog.getInstance().interrupt();
					}
				}
				return false;
			}
			
		}
	}

	/**
	 * 检测端口是否可用
	 * @param serialport
	 * @return
	 */
	public static boolean serialportConnected(SerialPort serialport) {
		// Ports named like "Vitual-1-COM" are reported connected without touching hardware.
		if(serialport.getPortName().matches("Vitual-[0-9]+-COM"))
			return true;
		
		synchronized (serialport) {
			if(serialport.isOpened()) {
				//读取端口输入缓冲区中字节数,发生异常说明端口已断开
				try {
					// The count itself does not matter; only whether the query throws decides the
					// result.
					return (serialport.getInputBufferBytesCount()>=0);
				} catch (SerialPortException e) {
					log.error("端口"+serialport.getPortName()+"异常。。");
					return false;
				}
			}else {
				log.error("端口"+serialport.getPortName()+"已关闭。。");
				return false;
			}
		}
	}

}
