/*
 * Shared start, restart and shutdown sequences for NB-IoT modems that talk to an MQTT server, with
 * the model-specific AT steps left abstract for each subclass. Devices and their SerialPort
 * objects are looked up by port ID through the NbIoTDeviceInfoGetter singleton, and usingStatus on
 * the NbIoTBean records the outcome: "1" after a successful subscribe, "0" after a close.
 * startDevice and restartDevice run the same order of echo off, MQTT disconnect, network wait,
 * signal read, server connect and subscribe. startDevice calls stopDevice when a later step fails,
 * while restartDevice only returns false. getNbIoTDriver maps a model string, such as the one
 * checkDeviceType reads with AT+CGMM, to the matching singleton driver.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;

import java.util.List;

import jssc.SerialPort;

import org.apache.log4j.Logger;

public abstract class NbIoTDriver extends ModemDriver{
	
	public static final Logger log = Logger.getRootLogger();
	public static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter = NbIoTDeviceInfoGetter.getInstance();
	public static NbIoTMessageHolder nbiotMessageHolder = NbIoTMessageHolder.getInstance();
	
	@Override
	public boolean startDevice(String portID) {
		
		//检查设备是否注册
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		
		//取串口对象
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		
		if(device==null) {
			log.error("端口"+portID+"对应 的设备未找到。。。");
			return false;
		}
		
		//打开端口
		if(!Utils.openPort(device.getBaudrate(), serialport)) {
			//打开失败
			device.setUsingStatus("0");
			return false;
		}else {
		
			//测试AT
			if(isDeviceAT(serialport)) {
				device.setAT(true);
			}else {
				log.error("设备【"+device.getGatewayID()+"不AT！");
				return false;
			}
			
			// Echo is switched off before the remaining commands, and any existing MQTT connection
			// is dropped before connectSucessed opens a new one.
			commandNotEcho(serialport);
			disconnectMQTTServer(serialport);
			
			//测试网络是否正常
			if(!isNetworkNormal(serialport)) {
				log.error("网络异常。。。");
				//网络不正常，断开连接
				stopDevice(device.getPortID());
				return false;
			}
			
			//获取信号参数
			device.setSignal(getSignal(serialport));
			
			//设置服务器地址
			if(!connectSucessed(portID)) {
				log.error("MQTT服务器连接失败...");
				//连接失败，断开连接
				stopDevice(device.getPortID());
				return false;
			}
			
			// When usingStatus is already 1, types other than SIM7020C and XYM110 return early;
			// those two types always subscribe again.
			//向服务器订阅通信ID
			if(!device.getDeviceType().equals("SIM7020C") && !device.getDeviceType().equals("XYM110") && "1".equals(device.getUsingStatus())) {
				log.info("已经订阅过，不再重复订阅！【启动】");
				return true;
			}
			
			if(!subSucessed(portID)) {
				log.error("订阅通信ID失败...");
				//订阅失败，断开连接
				stopDevice(device.getPortID());
				return false;
			}
			//设置端口状态，启动成功
			device.setUsingStatus("1");
			return true;
		}
	}
	
	
	@Override
	public boolean restartDevice(String portID) {
		//检查设备是否注册
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		if(device==null) {
			log.error("端口"+portID+"对应 的设备未找到。。。");
			return false;
		}
		
		//取串口对象
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		
		if(serialport==null) {
			log.error("端口"+portID+"未找到。。。");
			return false;
		}
		
		// The whole close, open, initialise and connect sequence holds the port's monitor, so the
		// static read and write helpers on other threads wait until the restart finishes.
		synchronized (serialport) {
			
			//关闭指定端口
			Utils.closePort(serialport);
			
			//打开端口失败
			if(!Utils.openPort(device.getBaudrate(), serialport)) {
				log.error("端口"+portID+"打开失败。。。");
				return false;
			}
			commandNotEcho(serialport);
			disconnectMQTTServer(serialport);
			
			//初始化MQTT设备基本信息
			initDevice(serialport);
			commandNotEcho(serialport);
			
			//测试网络是否正常
			if(!isNetworkNormal(serialport)) {
				log.error("网络异常。。。");
				return false;
			}
			
			//获取信号参数
			device.setSignal(getSignal(serialport));
			
			//设置服务器地址
			if(!connectSucessed(portID)) {
				log.error("重启设备时MQTT服务器连接失败");
				return false;
			}
			
			
			//向服务器订阅通信ID
			if(!device.getDeviceType().equals("SIM7020C") && !device.getDeviceType().equals("XYM110") && "1".equals(device.getUsingStatus())) {
				log.info("已经订阅过，不再重复订阅！【重连】");
				return true;
			}
			if(!subSucessed(portID)) {
				log.error("重启设备时订阅通信ID失败:");
				return false;
			}
			//设置端口状态，重连置启动成功标志
			device.setUsingStatus("1");
			return true;
		}
	}
	
	/**
	 * 检测MQTT服务器连接状态
	 * @param portID
	 * @return
	 */
	public abstract boolean connectSucessed(String portID);
	
	@Override
	public boolean stopDevice(String portID) {

		//根据端口Id获取设备对象
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		
		//未找到指定端口
		if(device==null) {
			// An unknown port counts as already stopped and returns true, so stopping twice gives
			// the same result.
			log.info("端口"+portID+"不存在。。。");
			return true;
		}
		
		//获取串口
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		
		if(serialport==null) {
			//端口未找到，直接返回
			device.setUsingStatus("0");
			return true;
		}
		
		synchronized (serialport) {
		
			disconnectMQTTServer(serialport);
			
			// When closePort reports failure, the port's actual open state decides: a port still
			// open keeps status "1" and returns false, and a port already closed is treated as a
			// success.
			if(Utils.closePort(serialport)) {
				//关闭成功
				device.setUsingStatus("0");
			}else {
				//关闭失败
				if(serialport.isOpened()) {
					log.error("端口"+portID+"关闭失败");
					device.setUsingStatus("1");
					return false;
				}else {
					log.info("端口"+portID+"关闭成功");
					device.setUsingStatus("0");
				}
			}
			return true;
		}
	}
	
	
	public abstract boolean isCompleteMessages(byte[] bytes,NbIoTBean device,List<String> messages,List<String> arrayStrMobiles);
	
	
	public abstract String getCommunicationID(String mobile);
	

	public abstract boolean sendMessage(String portID, String message, NbIoTBean device);
	
	
	/**
	 * 取消设备命令回显
	 * @param serialport
	 */
	public abstract void commandNotEcho(SerialPort serialport);
	
	public abstract boolean subSucessed(String portID);
	
	/**
	 * 断开MQTT服务器连接
	 * @param serialport
	 */
	public abstract void disconnectMQTTServer(SerialPort serialport);
	
	/**
	 * 检测网络是否正常
	 * @param serialport
	 * @return
	 */
	public abstract boolean networkNormal(SerialPort serialport);
	
	/**
	 * 初始化MQTT模块基本信息
	 * @param serialport
	 * @return
	 */
	public abstract boolean initDevice(SerialPort serialport);
	
	/**
	 * 检测命令测试 是否正常
	 * @param serialport
	 * @return
	 */
	public abstract boolean isDeviceAT(SerialPort serialport);
	
	/**
	 * Polls networkNormal until it passes, the port drops, or the retry limit is hit. retryTimes
	 * reaches 11 after the eleventh failed check, so at most 11 checks run with a 3 s sleep after
	 * each, about 33 s in all. An interrupted sleep is logged and the loop goes on.
	 */
	public boolean isNetworkNormal(SerialPort serialport) {
		boolean isNetworkOK = false;
		
		if(serialport==null)
			return isNetworkOK;
		
		int retryTimes = 0;
		while (serialportConnected(serialport)) {
			if (networkNormal(serialport)) {
				isNetworkOK = true;
				break;
			}
			
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				log.error("检测网络时，等待被中断了。。。");
			}
			retryTimes++;

			if (retryTimes > 10)
				break;
		}
		return isNetworkOK;
	}
	
	public abstract void getCompleteMessages(byte[] strResp, SerialPort serialport, NbIoTBean device, String mobile);
	
	/**
	 * Returns a shared singleton per model name. An unknown name gives null, and a null name
	 * throws NullPointerException.
	 */
	public static final NbIoTDriver getNbIoTDriver(String deviceType) {
		if(deviceType.equals("XYM110")) {
			return XYM110NBIoTDriver.getInstance();
		}else if(deviceType.equals("SIM7020C")) {
			return SIM7020CNbIoTDriver.getInstance();
		}else if(deviceType.equals("M5310-A")) {
			return M5310ANbIoTDriver.getInstance();
		}else if(deviceType.equals("Quectel_BC26")) {
			return BC26NbIoTDriver.getInstance();
		}else if(deviceType.equals("JD-VITUAL-NBIOT-DEVICE")) {
			return VirtualNbIoTDriver.getInstance();
		}else if(deviceType.equals("Quectel_BC32-B8")) {
			return QBC32NbIoTDriver.getInstance();
		}
		return null;
	}
	
	
	/**
	 * 检测设备是否响应AT指令
	 * @param serialPort 串口对象
	 * @return
	 */
    public static boolean checkAT(SerialPort serialPort) {
    	
    	// Ports named like "Vitual-1-COM" skip the hardware check.
    	if(serialPort.getPortName().matches("Vitual-[0-9]+-COM"))
			return true;
    	
    	//向端口写入AT指令
    	if(!execAtCommand(null,serialPort, "AT\r","UTF-8")) {
    		log.error("端口"+serialPort.getPortName()+"未打开。。");
    		return false;
    	}
    	
    	//等待反馈
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        	log.info("等待AT响应时被打断");
        }
        
        //接收反馈
        String response = ModemDriver.getStrResponse(serialPort, false,"","UTF-8");

        //收到OK，检测通过
        if (response.indexOf("OK") != -1) {
            return true;
        }
        else {
            log.info("AT异常, 返回:" + response);
        }
        
        //等待反馈
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            log.info("等待AT响应时被打断");
        }
        
        //第二次再发指令
        if(!execAtCommand(null,serialPort, "AT\r","UTF-8")) {
    		log.error("端口"+serialPort.getPortName()+"未打开。。");
    		return false;
    	}
    	
    	//等待反馈
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        	log.info("等待AT响应时被打断");
        }
        
        //接收反馈
        response = ModemDriver.getStrResponse(serialPort, false,"","UTF-8");

        //收到OK，检测通过
        if (response.indexOf("OK") != -1) {
            return true;
        }
        else {
            log.info("AT异常, 返回:" + response);
        }
        
        return false;
    }
    
    public static String checkDeviceType(SerialPort serialport) {
    	// Ports of this name pattern always report the model string that getNbIoTDriver maps to
    	// VirtualNbIoTDriver.
    	if(serialport.getPortName().matches("Vitual-[0-9]+-COM"))
			return "JD-VITUAL-NBIOT-DEVICE";
    	
    	//向端口发送AT指令，获取返回的型号
    	
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialport.getPortName());
    	
    	execAtCommand(device, serialport, "AT+CGMM\r","UTF-8");
	
    	// "\\S+OK" is matched as a whole-string regex on the reply with line breaks removed, so a
    	// reply such as "AT+CGMMXYM110OK" ends the wait. The trailing OK and the echoed command
    	// are then stripped to leave the model name.
    	String responseLine = ModemDriver.getStrResponse(serialport, false, "\\S+OK","UTF-8");
    	
    	responseLine = Utils.deleteSuffix(responseLine, "OK");
    	
    	responseLine = responseLine.replace("AT+CGMM", "");
    	
    	// An empty string is returned when nothing but the echo and OK came back.
    	if(Utils.isEmptyStr(responseLine)) {
	    	return "";
	    }
	    
    	return responseLine;
    }
    
}
