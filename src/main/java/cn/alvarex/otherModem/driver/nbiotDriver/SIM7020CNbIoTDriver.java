/*
 * Drives a SIM7020C NB-IoT modem over a serial port with AT commands, using it as an MQTT client.
 * It configures the broker (AT+CMQNEW), connects with the device's communication ID as client ID
 * (AT+CMQCON) and subscribes to a topic of that same ID (AT+CMQSUB). It publishes text as
 * hex-encoded UTF-8 (AT+CMQPUB) and polls the connection state; every MQTT command addresses
 * connection 0. Incoming +CMQPUB lines are drained by getCompleteMessages, filtered to the
 * device's ID, hex-decoded and handed to nbiotMessageHolder. sendMessage, connectionOK and
 * getCompleteMessages lock on the SerialPort object so that a command and its reply are not
 * interleaved with another thread's traffic.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.ComReadWriter;
import cn.alvarex.otherModem.common.ComReadWriterManager;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * NbIoT设备SIM7020C驱动程序
 *
 */
public class SIM7020CNbIoTDriver extends NbIoTDriver{
	
	/**
	 * Single shared instance returned by getInstance, so readWriterManager below is shared by
	 * every caller of the driver.
	 */
	private final static SIM7020CNbIoTDriver SIM7020C_DRIVER = new SIM7020CNbIoTDriver();
	
	public static final SIM7020CNbIoTDriver getInstance() {
		return SIM7020C_DRIVER;
	}
	
	/**
	 * Supplies the ComReadWriter for a port; each method fetches it by port ID or port name before
	 * sending.
	 */
	private ComReadWriterManager readWriterManager = new ComReadWriterManager();
	
	@Override
	public boolean connectSucessed(String portID) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(portID);
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		// 取得串口资源
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// Broker host, port and keepalive come from configuration; keepalive is read in seconds
		// and sent in milliseconds, so the default 10 becomes 10000.
		String mqttServer = props.getString("settings.mqtt_server", "mqtt-gateway.example");
		String mqttPort = props.getString("settings.mqtt_port", "1883");
		props.getString("settings.mqtt_user", "0000");
		props.getString("settings.mqtt_password", "0000");
		int mqttKeepalive = props.getInt("settings.mqtt_keepalive", 10);
		props.getInt("settings.mqtt_ack", 8);
		// With the default port and keepalive the command reads
		// AT+CMQNEW="<host>","1883",10000,1024 followed by a carriage return; every command in
		// this class ends in \r, which AT modems need to run it.
		String deviceConnectionConfigCmd = "AT+CMQNEW=\"" + mqttServer + "\",\"" + mqttPort + "\","+mqttKeepalive * 1000 +",1024\r";
		if(!thisReadWriter.send(serialport, deviceConnectionConfigCmd)) {
			log.error("端口"+serialport.getPortName()+"未打开。。");
			// Only this first failed send closes the port; later failures in this method return
			// false with the port left open.
			ComReadWriter.xClosePort(serialport);
			return false;
		}
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, 5000L); // 读取超时：5秒
		// A code of 1 is treated as success by every reply check in this class; any other code
		// aborts the connection attempt.
		if(ret.code != 1) {
			log.error(serialport.getPortName()+"配置MQTT服务器连接参数异常:"+ret.szValue);
			return false;
		}
		try{
			Thread.sleep(300);
		}catch(InterruptedException e){  
	        e.printStackTrace();
	     } 
		// The communication ID is used as the MQTT client ID here, and later as the subscribed
		// topic and as the topic filter in parseMessages.
		String communicationID = device.getCommunicationID();
		// 连接MQTT服务器
		String deviceConnectionServerCmd = "AT+CMQCON=0,3,\""+communicationID+"\",600,0,0\r";
		if(!thisReadWriter.send(serialport, deviceConnectionServerCmd)) {
			log.error("端口"+serialport.getPortName()+"未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult ret1 = thisReadWriter.recv(serialport, 5000L); // 读取超时：5秒
		if(ret1.code != 1) {
			log.error(serialport.getPortName()+"MQTT服务器连接异常:"+ret1.szValue);
			return false;
		}
		// 查询是否有返回的指令
		getCompleteMessages(null, serialport, device, "连接MQTT服务器");
		// Lines buffered after the connect reply, including any published messages, have just been
		// drained; the pause gives the modem 1.5 s before its next command.
		try{
			Thread.sleep(1500);
		}catch(InterruptedException e){  
	        e.printStackTrace();
	     } 
		return true;
	}

	/**
	 * 字节数组转16进制字符串
	 */
	public static String bytes2HexString(byte[] array) {
		// A null array yields an empty string; each byte is masked to 0..255 and padded to two
		// digits, so {0x0A,(byte)0xFF} becomes "0AFF".
		if (array == null)
			return "";
		StringBuilder builder = new StringBuilder();
		for (byte b : array) {
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			builder.append(hex);
		}
		return builder.toString().toUpperCase();

	}

	/**
	 * 16进制字符串转字节数组
	 */
	public static byte[] hexString2Bytes(String hex) {
		if (hex == null)
			return null;
		int m = 0, n = 0;
		// Characters are decoded in pairs; an odd trailing character is ignored, so "41424" gives
		// two bytes.
		int byteLen = hex.length() / 2; // 每两个字符描述一个字节
		byte[] ret = new byte[byteLen];
		for (int i = 0; i < byteLen; i++) {
			m = i * 2 + 1;
			n = m + 1;
			// Integer.decode accepts either letter case; a non-hex pair throws
			// NumberFormatException. Values above 127 wrap in the cast, so "FF" becomes -1.
			int intVal = Integer.decode("0x" + hex.substring(i * 2, m) + hex.substring(m, n));
			ret[i] = Byte.valueOf((byte) intVal);
		}
		return ret;
	}
	
	/**
	 * Takes the double-quoted alphanumeric field that ends the matched line and decodes it from
	 * hex to UTF-8 text; returns "" when the line does not end with such a field.
	 */
	private String decodeMessageContent(String subMessage) {
		String szRegex = "\\\"[0-9a-zA-Z]*?\\\"$";
		Pattern tailPattern = Pattern.compile(szRegex);
		Matcher tailMatcher = tailPattern.matcher(subMessage);
		if (!tailMatcher.find()) {
			return "";
		}
		String szHex = tailMatcher.group(0).replaceAll("\"", "");
		String szDec = "";
		try {
			szDec = new String(hexString2Bytes(szHex), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.info("消息内容解析错误:"+e);
		}
		return szDec;
	}
	
	private boolean parseMessages(String messages, NbIoTBean device, List<String> messageList) {
		String szCommID = device.getCommunicationID();
		// Expects a single-digit connection index, the quoted device ID as topic, three fields of
		// one or two digits, a length of up to four digits and a quoted hex payload; for the ID
		// ABCD1234, +CMQPUB: 0,"ABCD1234",1,0,0,4,"4142" yields "AB".
		String messageRegex = "\\+JINDIPUB2:\\s+[0-9],\\\"" + szCommID + "\\\",[0-9]{1,2},[0-9]{1,2},[0-9]{1,2},[0-9]{1,4},\\\"[0-9a-zA-Z]*?\\\"";
		Pattern messagePattern = Pattern.compile(messageRegex);
		
		/* 使用+JINDIPUB1:+JINDIPUB2: 替换+CMQPUB: 是为了将消息与其他指令分开，
		 * 再以+JINDIPUB1: 分割，逐条解析以+JINDIPUB2: 开头的消息。
		 * */
		String szJindi =  messages.replaceAll("\\+CMQPUB:", "\\+JINDIPUB1:\\+JINDIPUB2:");
		String[] szArray = szJindi.split("\\+JINDIPUB1:");
		boolean bComplete = true;
		for(String szItem : szArray) {
			// The segment before the first +CMQPUB: carries no marker and is skipped, as is the
			// empty segment when the input begins with it.
			if(szItem.indexOf("+JINDIPUB2:") != 0) continue;
			Matcher messageMatcher = messagePattern.matcher(szItem);
			if (messageMatcher.find()) {
				messageList.add(decodeMessageContent(messageMatcher.group(0)));
			} else {
				// 有可能应答指令未收全
				bComplete = false;
			}
		}
		// Input with no +CMQPUB: at all returns true and adds nothing.
		return bComplete;
	}
	
	@Override
	public boolean isCompleteMessages(byte[] messageByteArray, NbIoTBean device, List<String> messageList, List<String> incompleteMessageList) {
		// The bytes are turned into text by Utils.getString and parsed in one pass; the result is
		// parseMessages' completeness flag.
		String messages = Utils.getString(messageByteArray);
		return parseMessages(messages, device, messageList);
	}

	@Override
	public String getCommunicationID(String serialNumber) {
		String communicationID = "";
		// A null or empty serial number gives an empty ID without hashing.
		if (serialNumber == null || serialNumber.equals("")) {
			return communicationID;
		}
		// 获取配置信息里指定的种子号
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		// A configured seed of at least 10 alphanumeric characters replaces the serial number, so
		// every device then receives the same ID.
		String pointedOrignStr = props.getString("random_number_seed", "");
		if (pointedOrignStr != null && (!"".equals(pointedOrignStr)) 
				&& (pointedOrignStr.length() >= 10) 
				&& (pointedOrignStr.matches("[0-9a-zA-Z]+"))) {
			// 用指定的种子号进行跟踪
			serialNumber = pointedOrignStr;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(serialNumber.getBytes("UTF-8"));
			byte[] b = md.digest();
			// 取MD5摘要16进制串的第8至16位作为通信ID
			communicationID = new BigInteger(1, b).toString(16).substring(8, 16).toUpperCase();
		} catch (Exception e) {
			// Any failure, such as a missing digest algorithm, yields an empty ID.
			log.error("获取通信ID失败。。。", e);
			communicationID = "";
		}
		return communicationID;
	}
	
	
	/**
	 * null text gives ""; otherwise the UTF-8 bytes are written as uppercase hex, so "AB" becomes
	 * "4142", twice as long as its byte count.
	 */
	public static String createMessageBody(String szTxt) {
		if(szTxt == null) return "";
		byte[] bzEnc = null;
		try {
			bzEnc = szTxt.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("ERROR:"+e);
		}
		return bytes2HexString(bzEnc);
	}
	
	@Override
	public boolean sendMessage(String recipient, String text, NbIoTBean nbiotDevice) {
		String szMsgBody = createMessageBody(text);
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String usingPort = nbiotDevice.getPortID();
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(usingPort);
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(usingPort);
		int mqttQos = props.getInt("settings.mqtt_qos", 1);
		// The recipient is the topic, the QoS comes from configuration, two zero fields follow,
		// and the length is the hex string length: "AB" is sent as length 4 with payload "4142".
		String sendMessagecmd = "AT+CMQPUB=0,\""+ recipient +"\"," + mqttQos + ",0,0," + szMsgBody.length() +",\"" + szMsgBody +"\"\r";
		// Send and reply read stay under the port lock so the reply to this publish is not
		// consumed by another thread's command.
		synchronized(serialport) {
			if(!thisReadWriter.send(serialport, sendMessagecmd)) {
				log.error("端口"+serialport.getPortName()+"未打开。。");
				ComReadWriter.xClosePort(serialport);
				return false;
			}
			ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, 10000L); // 发送超时
			if(ret.code != 1) {
				log.error(serialport.getPortName()+"消息发送失败:"+ret.szValue);
				return false;
			}
		}
		// Pending lines are drained after the lock is released; getCompleteMessages takes the same
		// lock itself.
		getCompleteMessages(null, serialport, nbiotDevice, "发送线程");
		try{
			Thread.sleep(1500);
		}catch(InterruptedException e){  
	        e.printStackTrace();
	     } 
		return true;
	}

	@Override
	public void commandNotEcho(SerialPort serialPort) {
		// Uses the static xSend and xRecv rather than a per-port ComReadWriter; ATE0 turns off
		// command echo, so later replies hold only the modem's response.
		if(!ComReadWriter.xSend(serialPort, "ATE0\r")) {
			log.error("端口"+serialPort.getPortName()+"未打开。。");
			return;
		}
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, 5000L); // 读取超时：5秒
		if(ret.code != 1) {
			log.error("关闭命令回显失败");
		}else {
			log.info("关闭命令回显成功");
		}
	}
	
	@Override
	public boolean subSucessed(String portID) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(portID);
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// 订阅主题
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		int mqttQos =  props.getInt("settings.mqtt_qos", 1);
		// Subscribes connection 0 to the topic equal to the device's communication ID, the same
		// topic parseMessages accepts.
		String subscribeTopic = "AT+CMQSUB=0,\"" + device.getCommunicationID() + "\"," + mqttQos + "\r";
		if(!thisReadWriter.send(serialport, subscribeTopic)) {
			log.error("端口"+serialport.getPortName()+"未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, 5000L); // 读取超时：5秒
		if(ret.code != 1) {
			log.error(serialport.getPortName()+"消息订阅失败: "+ret.szValue);
			return false;
		}
		// 查询是否有返回的指令
		getCompleteMessages(null, serialport, device, "订阅主题");
		return true;
	}
	
	@Override
	public void disconnectMQTTServer(SerialPort serialport) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialport.getPortName());
		if(!thisReadWriter.send(serialport, "AT+CMQDISCON=0\r")) {
			log.error("端口"+serialport.getPortName()+"未打开。。");
			return;
		}
		// The reply is read only to clear it; its code is not checked.
		thisReadWriter.recv(serialport, 5000L); // 读取超时：5秒
		try{
			Thread.sleep(1500);
		}catch(InterruptedException e){  
	        e.printStackTrace();
	     } 
	}
	
	@Override
	public boolean networkNormal(SerialPort serialPort) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		// 查询网络注册状态
		if(!thisReadWriter.send(serialPort, "AT+CGREG?\r")) {
			log.error("端口"+serialPort.getPortName()+"未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialPort, 5000L);
		if(ret.code != 1) {
			log.info("网络状态获取错误："+ret.szValue);
			return false;
		}
		// Matches only "+CGREG: 0,1", registered on the home network; any other state, including
		// roaming (status 5), counts as not normal.
		Pattern pattern = Pattern.compile("CGREG:[\\s]*0,1");
		Matcher matcher = pattern.matcher(ret.szValue);
		if(matcher.find()) {
			log.info(serialPort.getPortName()+"网络正常。。。");
			return true;
		} else {
			log.info("当前网络状态："+ret.szValue);
			return false;
		}
	}
	
	@Override
	public boolean initDevice(SerialPort serialPort) {
		if(!ComReadWriter.xSend(serialPort, "AT+CRESET\r")) {
			log.error("端口"+serialPort.getPortName()+"未打开。。");
			return false;
		}
		// Waits up to 10 s for READY as success or ERROR as failure, instead of the reply ending
		// used by the two-argument xRecv.
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, "READY", "ERROR", 10000L);
		if(ret.code != 1) {
			log.info("设备重启失败："+ret.szValue);
			return false;
		} else {
			log.info("设备重启完成："+ret.szValue);
		}
		return true;
	}

	@Override
	public String getSignal(SerialPort serialPort) {
		// Returned when the port cannot be opened, the command fails or the reply has no reading.
		String signal = "99,99";
		boolean needToClose = false;
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		// With no known device, or an already open port, the port is used as is; otherwise the
		// port is reopened at the device's baud rate and closed again after a successful read.
		if(device == null) {
		} else if(serialportConnected(serialPort)) { // 串口已经打开
		} else { // 串口未被打开。
			Utils.closePort(serialPort);
			if(!Utils.openPort(device.getBaudrate(), serialPort)) {
				return signal;
			}
			needToClose = true;
		}
		// 获取信号强度
		if(!ComReadWriter.xSend(serialPort, "AT+CSQ\r")) {
			log.error("端口"+serialPort.getPortName()+"未打开。。");
			return signal;
		}
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, 5000L);
		if(ret.code != 1) {
			return signal;
		} 
		// Captures for example "+CSQ: 18,99", which becomes "18,99" after the prefix is removed
		// and the rest trimmed.
		String regex = "\\+CSQ:[\\s\\S]+[0-9]+,[0-9]+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ret.szValue);
		if(matcher.find()) {
			signal = matcher.group(0);
		}
		signal = Utils.deletePrefix(signal, "+CSQ:");
		signal = signal.trim();
		if(needToClose){
			Utils.closePort(serialPort);
		}
		return signal;
	}
	
	@Override
	public String getSerialNumber(SerialPort serialPort) {
		boolean needToClose = false;
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		if(device == null) {
		} else if(serialportConnected(serialPort)) { // 串口已经打开
		} else { // 串口未被打开。
			Utils.closePort(serialPort);
			log.info("正在尝试打开端口:"+serialPort.getPortName());
			if(!Utils.openPort(device.getBaudrate(), serialPort)) {
				return "";
			}
			needToClose = true;
		}
		// 获取设备序列号
		if(!ComReadWriter.xSend(serialPort, "AT+CGSN\r")) {
			log.error("端口"+serialPort.getPortName()+"未打开。。");
			return "";
		}
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, 5000L);
		if(ret.code != 1) {
			return "";
		} 
		String serialNumber = "";
		// Takes the first run of ten or more uppercase letters, digits or commas in the AT+CGSN
		// reply; returns "" when there is none.
		String regex = "[A-Z,0-9]{10,}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ret.szValue);
		if(matcher.find()) {
			serialNumber = matcher.group(0);
		}
		return serialNumber;
	}
	
	@Override
	public boolean connectionOK(String portID) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(portID);
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// A device whose using status is "0" counts as connected without any command being sent.
		if("0".equals(device.getUsingStatus())) {
			log.info("设备"+device.getGatewayID()+"已经关闭。。。");
			return true;
		}
		String getStateCmd = "AT+CMQCON?\r";
		synchronized(serialport) {
			if(!thisReadWriter.send(serialport, getStateCmd)) {
				// 判断是否已经处于关闭的状态。
				if("0".equals(device.getUsingStatus())) {
					log.info("设备"+device.getGatewayID()+"已经关闭。。。");
					return true;
				}
				return false;
			}
			// A shorter 2 s timeout than the other queries; a failed read tears down the MQTT
			// connection before returning false.
			ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, 2000L); // 读取超时
			if(ret.code != 1) {
				log.info("设备"+device.getGatewayID()+"状态获取异常："+ret.szValue);
				disconnectMQTTServer(serialport);
				return false;
			}
			// A reply containing "null" anywhere after its first character is treated as a dropped
			// connection.
			if(ret.szValue.indexOf("null") > 0) {
				log.info("设备"+device.getGatewayID()+"状态断线了："+ret.szValue);
				disconnectMQTTServer(serialport);
				return false;
			}
		}
		// 查询是否有返回的指令
		getCompleteMessages(null, serialport, device, "判断连接状态");
		return true;
	}
	
	@Override
	public void getCompleteMessages(byte[] responseByteArray,
			SerialPort serialport, NbIoTBean device, String markForLog) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialport.getPortName());
		List<String> messageList = new ArrayList<String>();
		synchronized(serialport) {
			// recvNoWait collects what is already buffered, then each line is parsed; payloads are
			// gathered under the lock and handed to the holder only after it is released.
			thisReadWriter.recvNoWait(serialport);
			String szLine;
			while((szLine = thisReadWriter.getRecvLine()) != null) {
				// Only publish and disconnect notices are logged; every line is still parsed.
				if(szLine.indexOf("CMQPUB:")>0 || szLine.indexOf("CMQDISCON:")>0) {
					log.info("RECV: "+szLine);
				}
				parseMessages(szLine, device, messageList);
			}
		}
		//回发消息给对应设备
		for(int i=0;i<messageList.size();i++) {
			nbiotMessageHolder.updateMessageList(device, messageList.get(i));
		}
	}
	
	private void rebootDeviceIfBusy(String portID) {
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// Marks a device whose status is "1" as "2" and interrupts the watchdog thread to wake it.
		if(device != null && ("1" == device.getUsingStatus())) {
			log.error("设备连接异常，即将重启！");
			device.setUsingStatus("2");
			log.info(device.getGatewayID()+"即将重启。。。");
			WatchDog.getInstance().interrupt(); //唤醒看门狗
		}
	}

	@Override
	public boolean isDeviceAT(SerialPort serialPort) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		if(!thisReadWriter.send(serialPort, "AT\r")) {
			log.error("端口"+serialPort.getPortName()+"未打开。。");
			return false;
		}
		// True only when the reply to a plain AT arrives with code 1 within 5 s.
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialPort, 5000L); // 读取超时：5秒
		if(ret.code == 1) {
			return true;
		}
		return false;
		
	}

	
	
	
	
	

}
