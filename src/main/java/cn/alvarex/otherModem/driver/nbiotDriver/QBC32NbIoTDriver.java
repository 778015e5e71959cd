/*
 * Drives an NB-IoT modem as an MQTT client over a serial port using AT commands. It configures and
 * opens a session, connects with a client ID made from an MD5 hash, and subscribes to a topic
 * named by that same ID. It publishes UTF-8 text as hex and polls registration, signal and link
 * state. A single shared instance keeps one ComReadWriterManager, which hands out a reader/writer
 * per port key, plus an mqttConnected flag. Most operations send a command, wait for one of a set
 * of OK or error lines, and on success call getCompleteMessages. That method drains buffered lines
 * under the port's monitor, extracts "+QMTRECV:" payloads addressed to the device, and hands them
 * to the message holder after the lock is released.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.ComReadWriter;
import cn.alvarex.otherModem.common.ComReadWriterManager;
import cn.alvarex.otherModem.common.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;

public class QBC32NbIoTDriver extends NbIoTDriver {
	/**
	 * Eagerly created singleton; getInstance always returns this one object, so the manager and
	 * the flag below are shared by every port.
	 */
	private static final QBC32NbIoTDriver QBC32_DRIVER = new QBC32NbIoTDriver();

	public final static QBC32NbIoTDriver getInstance() {
		return QBC32_DRIVER;
	}
	/**
	 * Keys are whatever string callers pass: connectSucessed uses portID while others use
	 * serialport.getPortName(), so they reach the same reader and buffer only when those strings
	 * are equal.
	 */
	private ComReadWriterManager readWriterManager = new ComReadWriterManager();
	/**
	 * Set to true once QMTCONN succeeds and cleared when a QMTSTAT line is drained in
	 * getCompleteMessages.
	 */
	private boolean mqttConnected;
	
	/**
	 * Sleeps nTime * 300 ms, so nTime 5 waits 1500 ms; an interrupt ends the wait early and is
	 * only printed.
	 */
	private static void doThreadWait(int nTime) {
		try {
			Thread.sleep(nTime * 300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean connectSucessed(String portID) {
		// Any stale lines left in the buffer could otherwise match the OK or error lists awaited
		// below, so the buffer is emptied first.
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(portID);
		// 清空接收缓存；
		thisReadWriter.clearRecv();
		
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// The defaults apply only when the key is absent from the server properties.
		String mqttServer = props.getString("settings.mqtt_server", "mqtt-gateway.example");
		String mqttPort = props.getString("settings.mqtt_port", "1883");
		props.getString("settings.mqtt_user", "0000");
		props.getString("settings.mqtt_password", "0000");
		// Sent as the KEEPALIVE value of the QMTCFG command below.
		int keepAlive = props.getInt("settings.mqtt_keepalive", 10);
		props.getInt("settings.mqtt_ack", 8);
		
		// 设置MQTT；
		if (!thisReadWriter.send(serialport, "AT+QMTCFG=\"SESSION\",0,0\r")) {
			log.error("端口" + serialport.getPortName() + "未打开，SESSION设置未发送");
			ComReadWriter.xClosePort(serialport);
			return false;
		}
		// Each configuration reply is read with a 1 s timeout only to consume it from the buffer;
		// the flow goes on whatever its code is.
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, 1000);

		if (!thisReadWriter.send(serialport, "AT+QMTCFG=\"KEEPALIVE\",0," + keepAlive + "\r")) {
			log.error("端口" + serialport.getPortName() + "未打开，KEEPALIVE设置未发送");
			ComReadWriter.xClosePort(serialport);
			return false;
		}
		ret = thisReadWriter.recv(serialport, 1000);

		if (!thisReadWriter.send(serialport, "AT+QMTCFG=\"SHOWRECVLEN\",0,1\r")) {
			log.error("端口" + serialport.getPortName() + "未打开，SHOWRECVLEN设置未发送");
			ComReadWriter.xClosePort(serialport);
			return false;
		}
		ret = thisReadWriter.recv(serialport, 1000);
		
		//打开网络;
		String szCmdOpen = "AT+QMTOPEN=0,\"" + mqttServer + "\"," + mqttPort + "\r";
		if (!thisReadWriter.send(serialport, szCmdOpen)) {
			log.error("端口" + serialport.getPortName() + "未打开，QMTOPEN未发送");
			ComReadWriter.xClosePort(serialport);
			return false;
		}

		List<String> szOkList = new ArrayList<String>();
		List<String> szErrList = new ArrayList<String>();
		// Only result 0 for connection 0 counts as opened; ERROR, -1 and 1 to 5 are failures, and
		// the wait lasts up to 40 s.
		szOkList.add("+QMTOPEN: 0,0");
		szErrList.add("ERROR");
		szErrList.add("+QMTOPEN: 0,-1");
		szErrList.add("+QMTOPEN: 0,1");
		szErrList.add("+QMTOPEN: 0,2");
		szErrList.add("+QMTOPEN: 0,3");
		szErrList.add("+QMTOPEN: 0,4");
		szErrList.add("+QMTOPEN: 0,5");
	
		ComReadWriter.ComReadResult openResult = thisReadWriter.recv(serialport, szOkList, szErrList, 40000);
		// On a failed open the port stays open, unlike the send failures above, which close it.
		if (openResult.code != 1) {
			log.error(serialport.getPortName() +  "网络打开失败:" + openResult.szValue);
			return false;
		}
		
		// 连接MQTT服务器；
		String communicationID = device.getCommunicationID();
		// AT+QMTCONN=<tcpconnectID>,<clientID>[,"<username>"[,"<password>"]] 
		String szCmdConn = "AT+QMTCONN=0,\"" + communicationID + "\"\r";
		if (!thisReadWriter.send(serialport, szCmdConn)) {
			log.error("端口" + serialport.getPortName() + "未打开，QMTCONN未发送");
			ComReadWriter.xClosePort(serialport);
			return false;
		}

		List<String> connOkList = new ArrayList<String>();
		List<String> connErrList = new ArrayList<String>();
		// Success needs the third field, the return code, to be 0; return codes 1 to 5, "0,2" and
		// ERROR fail.
		connOkList.add("+QMTCONN: 0,0,0");
		connErrList.add("ERROR");
		connErrList.add("+QMTCONN: 0,2");
		connErrList.add("+QMTCONN: 0,0,1");
		connErrList.add("+QMTCONN: 0,0,2");
		connErrList.add("+QMTCONN: 0,0,3");
		connErrList.add("+QMTCONN: 0,0,4");
		connErrList.add("+QMTCONN: 0,0,5");
		ComReadWriter.ComReadResult connectResult = thisReadWriter.recv(serialport, connOkList, connErrList, 40000);
		log.info("ret: code=" + connectResult.code + ", val: " + connectResult.szValue);
		if (connectResult.code != 1) {
			log.error(serialport.getPortName() +  "网络连接失败:" + connectResult.szValue);
			return false;
		}
		// After the flag is set, any lines already buffered, such as early incoming publications,
		// are drained into the holder.
		mqttConnected = true;
		getCompleteMessages(null, serialport, device, "连接MQTT服务器");
		return true;
	}
	@Override
	public boolean isCompleteMessages(byte[] messageByteArray, NbIoTBean device, List<String> messageList, List<String> incompleteMessageList) {
		// Ignores incompleteMessageList; returns false when any "+QMTRECV:" segment in the bytes
		// fails the header pattern for this device.
		String messages = Utils.getString(messageByteArray);
		return collectMessages(messages, device, messageList);
	}

	@Override
	public String getCommunicationID(String serialNumber) {
		// 通信ID；
		String communicationID = "";
		// Null or empty input gives an empty ID without hashing.
		if (serialNumber == null || serialNumber.equals("")) {
			return communicationID;
		}
		// 指定通信ID种子；
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String pointedOrignStr = props.getString("random_number_seed", "");
		// A configured seed of ten or more alphanumeric characters replaces the serial number, so
		// every non-empty serial number then yields the same ID.
		if (pointedOrignStr != null && !"".equals(pointedOrignStr) && pointedOrignStr.length() >= 10 && pointedOrignStr.matches("[0-9a-zA-Z]+")) {
			serialNumber = pointedOrignStr;
		}

		try {
			// MD5算法求通信ID；
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(serialNumber.getBytes("UTF-8"));
			byte[] digest = md.digest();
			// BigInteger drops leading zero digits, so a digest whose hex starts with zeros gives
			// a string shorter than 32 characters; the slice is always characters 8 to 15 of that
			// string, upper-cased into 8 characters.
			communicationID = new BigInteger(1, digest).toString(16)
					.substring(8, 16).toUpperCase();
		} catch (Exception e) {
			log.error("获取通信ID失败。。。", e);
			communicationID = "";
		}
		return communicationID;
	}
	
	/**
	 * Each byte becomes two uppercase hex digits: -1 masks to 0xFF and gives "FF", while 10 gives
	 * "a", padded to "0a", then "0A".
	 */
	public static String bytes2HexString(byte[] array) {
		if (array == null) {
			return "";
		}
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
	 * UTF-8 bytes in hex, so "A" becomes "41"; null text, or a failed encoding that leaves bzEnc
	 * null, gives "".
	 */
	public static String createMessageBody(String szTxt) {
		if (szTxt == null) {
			return "";
		}
		byte[] bzEnc = null;
		try {
			bzEnc = szTxt.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("ERROR:" + e);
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
		
		// The length field is the hex string's length, twice the UTF-8 byte count, so "Hi" gives
		// "4869" and length 4; message ID 1301 and retain 0 are fixed, and the topic is the
		// recipient.
		String sendMessagecmd = "AT+QMTPUB=0,1301," + mqttQos + ",0,\"" + recipient + "\"," + 
				szMsgBody.length() + ",\"" + szMsgBody + "\"\r";
		// The port object's monitor serialises this command/reply pair with getCompleteMessages
		// and connectionOK, which lock the same object.
		synchronized (serialport) {
			if (!thisReadWriter.send(serialport, sendMessagecmd)) {
				log.error("端口" + serialport.getPortName() + "未打开。。");
				ComReadWriter.xClosePort(serialport);
				return false;
			}
			List<String> szOkList = new ArrayList<String>();
			List<String> szErrList = new ArrayList<String>();
			// Only result 0 for message 1301 is success; result 2 or ERROR fails, and the wait
			// lasts up to 20 s.
			szOkList.add("+QMTPUB: 0,1301,0");
			szErrList.add("ERROR");
			szErrList.add("+QMTPUB: 0,1301,2");

			ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, szOkList, szErrList, 20000);
			if (ret.code != 1) {
				log.error(serialport.getPortName() + "消息发送失败:" + ret.szValue);
				return false;
			}
		}
		// Called after the lock is released; it takes the lock again itself to drain incoming
		// lines.
		getCompleteMessages(null, serialport, nbiotDevice, "发送线程");
		return true;
	}
	
	@Override
	public void commandNotEcho(SerialPort serialPort) {
		// Uses the static xSend/xRecv rather than the per-port reader from the manager; the reply
		// is awaited up to 5 s.
		if (!ComReadWriter.xSend(serialPort, "ATE0\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return;
		}
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, 5000);
		if (ret.code != 1) {
			log.error("关闭命令回显失败");
		} else {
			log.info("关闭命令回显成功");
		}
	}
	
	@Override
	public boolean subSucessed(String portID) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(portID);
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		int mqttQos = props.getInt("settings.mqtt_qos", 1);
		// The topic is the communication ID, the same string used as the client ID in
		// connectSucessed.
		String subscribeTopic = "AT+QMTSUB=0,2301,\"" + device.getCommunicationID() + "\"," + mqttQos + "\r";
		if (!thisReadWriter.send(serialport, subscribeTopic)) {
			log.error("端口" + serialport.getPortName() + "未打开。。");
			return false;
		}
		List<String> szOkList = new ArrayList<String>();
		List<String> szErrList = new ArrayList<String>();
		szOkList.add("+QMTSUB: 0,2301,0");
		szErrList.add("ERROR");
		szErrList.add("+QMTSUB: 0,2301,0");

		// Waits up to 20 s; a code other than 1 fails without closing the port.
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, szOkList, szErrList, 20000);
		if (ret.code != 1) {
			log.error(serialport.getPortName() + "消息订阅失败: " + ret.szValue);
			return false;
		}
		
		getCompleteMessages(null, serialport, device, "订阅主题");
		return true;
	}
	@Override
	public void disconnectMQTTServer(SerialPort serialport) {

		// 关闭网络;
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialport.getPortName());
		// Closes MQTT connection 0 and then resets the module; both replies are awaited, up to 5 s
		// and 20 s, but their results are not checked.
		if (!thisReadWriter.send(serialport, "AT+QMTCLOSE=0\r")) {
			log.error("端口" + serialport.getPortName() + "未打开。。");
			return;
		}
		thisReadWriter.recv(serialport, "+QMTCLOSE:", "ERROR", 5000);
		
		if (!thisReadWriter.send(serialport, "AT+QRST=1\r")) {
			log.error("端口" + serialport.getPortName() + "未打开。。");
			return;
		}
		thisReadWriter.recv(serialport, "READY", "NOTPAIR", 20000);
	}

	@Override
	public boolean networkNormal(SerialPort serialPort) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		if (!thisReadWriter.send(serialPort, "AT+CEREG?\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialPort, 5000);
		if (ret.code != 1) {
			log.info("网络状态获取错误：" + ret.szValue);
			return false;
		}
		// Only mode 0 with status 1 counts as registered; another status such as 5, or another
		// mode such as "2,1", returns false.
		Pattern pattern = Pattern.compile("CEREG:[\\s]*0,1");
		Matcher matcher = pattern.matcher(ret.szValue);
		if (matcher.find()) {
			log.info(serialPort.getPortName() + "网络正常。。。");
			return true;
		}
		log.info("当前网络状态：" + ret.szValue);
		return false;
	}
	
	@Override
	public boolean initDevice(SerialPort serialPort) {
		// 重启设备，参数为0时候执行并不重启；
		if (!ComReadWriter.xSend(serialPort, "AT+QRST=1\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		// Waits up to 20 s for READY, with NOTPAIR as the error token.
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, "READY", "NOTPAIR", 20000);
		if (ret.code != 1) {
			log.info("设备重启失败："+ret.szValue);
			return false;
		}
		log.info("设备重启完成："+ret.szValue);
		return true;
	}
	
	/**
	 * Two characters form one byte and an odd final character is dropped: "4F60" gives 0x4F and
	 * 0x60, and "ABC" gives one byte. A non-hex pair makes Integer.decode throw
	 * NumberFormatException.
	 */
	public static byte[] hexString2Bytes(String hex) {
		if (hex == null) {
			return null;
		}
		int m = 0, n = 0;
		int byteLen = hex.length() / 2; // 每两个字符描述一个字节
		byte[] ret = new byte[byteLen];
		int intVal;
		for (int i = 0; i < byteLen; i++) {
			m = i * 2 + 1;
			n = m + 1;
			intVal = Integer.decode("0x" + hex.substring(i * 2, m) + hex.substring(m, n));
			ret[i] = Byte.valueOf((byte) intVal);
		}
		return ret;
	}
	
	// 取最后一个逗号后的十六进制内容并按UTF-8解码；
	private String decodeTrailingHex(String subMessage) {
		// The match is a comma followed by the final alphanumeric run, e.g. ",4F60" at the end of
		// "+JINDIPUB2:0,3391,3974567E,2,4F60"; with no such tail the result is "".
		String szRegex = ",[0-9a-zA-Z]*$";
		Pattern tailPattern = Pattern.compile(szRegex);
		Matcher tailMatcher = tailPattern.matcher(subMessage);
		if (!tailMatcher.find()) {
			return "";
		}
		String szHex = tailMatcher.group(0).replaceAll(",", "");
		String szDec = "";
		try {
			szDec = new String(hexString2Bytes(szHex), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.info("消息内容解析错误:" + e);
		}
		return szDec;
	}
	
	private boolean collectMessages(
			String messages, 
			NbIoTBean device, 
			List<String> messageList)
	{
		String szCommID = device.getCommunicationID();
		// 消息如下：+JINDIPUB2:0,3391,3974567E,0,4F606E055BB7706B
		String messageRegex = "\\+JINDIPUB2:\\s*[0-9]," + "[0-9]{1,5}," + szCommID + ",[0-9]{1,5}," + "[0-9a-zA-Z]*";
		Pattern messagePattern = Pattern.compile(messageRegex);

		// 合包算法：在反馈消息中 追加 +JINDIPUB2:状态标记 在以+JINDIPUB2:为标记分割字符串；
		String szJindi = messages.replaceAll("\\+QMTRECV:", "\\+JINDIPUB1:\\+JINDIPUB2:");

		String[] szArray = szJindi.split("\\+JINDIPUB1:");
		boolean bComplete = true;
		for (String szItem : szArray) {
			// Segments that are not message starts, such as leading command echo, are skipped.
			if (szItem.indexOf("+JINDIPUB2:") != 0) {
				continue;
			}
			Matcher messageMatcher = messagePattern.matcher(szItem);
			if (messageMatcher.find()) {
				// 去掉头部和尾部 + 十六进制转换为字符串；
				messageList.add(decodeTrailingHex(messageMatcher.group(0)));
			} else {
				// A message segment whose header fails the pattern, e.g. one for another ID or cut
				// before the length, marks the result incomplete; other segments are still
				// collected.
				bComplete = false;
			}
		}
		return bComplete;
	}
	
	@Override
	public void getCompleteMessages(
			byte[] responseByteArray, 
			SerialPort serialport,
			NbIoTBean device, 
			String markForLog)
	{
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialport.getPortName());
		// The read is done under the lock, and the holder is updated only after the lock is
		// released.
		List<String> messageList = new ArrayList<String>();
		synchronized (serialport)
		{
			// Reads whatever is pending without waiting, then takes lines until getRecvLine
			// returns null.
			thisReadWriter.recvNoWait(serialport);
			String szLine;
			while ((szLine = thisReadWriter.getRecvLine()) != null) {
				// The test is "> 0", so a token at index 0 does not match; a line beginning
				// "+QMTSTAT:" matches because the "+" sits at 0.
				if (szLine.indexOf("QMTSTAT:")  > 0) {
					log.info("RECV: " + szLine);
					mqttConnected = false;
				} else if (szLine.indexOf("QMTSUB:") > 0 ||		// 订阅结果；
						szLine.indexOf("QMTPUB:") > 0 ||		// 发布消息结果；
						szLine.indexOf("QMTOPEN:") > 0 ||		// 打开MQTT服务；
						szLine.indexOf("QMTCLOSE:") > 0 ||		// 关闭MQTT服务；
						szLine.indexOf("QMTDISC:") > 0) {		// 断开链接；
					log.info("RECV: " + szLine);
				} else if (szLine.indexOf("QMTRECV:") > 0) {
					log.info("RECV: " + szLine);
				}
				// Every line goes through collectMessages whether logged or not; only lines
				// carrying "+QMTRECV:" for this device add entries, and the completeness result is
				// ignored.
				collectMessages(szLine, device, messageList);
			}
		}
		// Entries reach the holder in the order the lines were read.
		for (int i = 0; i < messageList.size(); i++) {
			nbiotMessageHolder.updateMessageList(device, messageList.get(i));
		}
	}

	@Override
	public String getSignal(SerialPort serialPort) {
		//31,0
		String signal = "99,99";
		boolean needToClose = false;
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		if (device != null) {
			// A known device whose port is not connected is reopened at its baud rate for this
			// query and closed again at the end.
			if (!serialportConnected(serialPort)) {
				Utils.closePort(serialPort);
				if (!Utils.openPort(device.getBaudrate(), serialPort)) {
					return signal;
				}
				needToClose = true;
			}
		}
		if (!ComReadWriter.xSend(serialPort, "AT+CSQ\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return signal;
		}
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, 5000);
		if (ret.code != 1) {
			return signal;
		}
		// The match runs from "+CSQ:" to the last digit pair, so "+CSQ: 31,0" loses its prefix and
		// spaces and becomes "31,0".
		String regex = "\\+CSQ:[\\s\\S]+[0-9]+,[0-9]+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ret.szValue);
		if (matcher.find()) {
			signal = matcher.group(0);
		}
		signal = Utils.deletePrefix(signal, "+CSQ:");
		signal = signal.trim();
		if (needToClose) {
			Utils.closePort(serialPort);
		}
		return signal;
	}
	
	@Override
	public String getSerialNumber(SerialPort serialPort) {
		boolean needToClose = false;
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
		if (device != null) {
			if (!serialportConnected(serialPort)) {
				Utils.closePort(serialPort);
				log.info("正在尝试打开端口:" + serialPort.getPortName());
				if (!Utils.openPort(device.getBaudrate(), serialPort)) {
					return "";
				}
				needToClose = true;
			}
		}
		// The serial number is the first run of ten or more uppercase letters, digits or commas in
		// the reply, or "" when no run is found.
		if (!ComReadWriter.xSend(serialPort, "AT+CGSN=1\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return "";
		}
		ComReadWriter.ComReadResult ret = ComReadWriter.xRecv(serialPort, 5000);
		if (ret.code != 1) {
			return "";
		}
		String serialNumber = "";
		String regex = "[A-Z,0-9]{10,}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ret.szValue);
		if (matcher.find()) {
			serialNumber = matcher.group(0);
		}
		return serialNumber;
	}
	
	@Override
	public boolean connectionOK(String portID) {
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(portID);
		SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
		NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		// A device with usingStatus "0" counts as OK without querying the modem.
		if ("0".equals(device.getUsingStatus())) {
			log.info("设备" + device.getGatewayID() + "已经关闭。。。");
			return true;
		}
		// Only a reply containing state 3 for connection 0 counts as connected; any other state,
		// or no valid reply within 2 s, closes and resets the module through disconnectMQTTServer
		// and returns false.
		String getStateCmd = "AT+QMTCONN?\r";
		synchronized (serialport)
		{
			if (!thisReadWriter.send(serialport, getStateCmd)) {
				// If the device has been switched to "0", a failed send still counts as OK.
				if ("0".equals(device.getUsingStatus())) {
					log.info("设备" + device.getGatewayID() + "已经关闭。。。");
					return true;
				}
				return false;
			}
			ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialport, 2000);
			if (ret.code != 1) {
				log.info("设备" + device.getGatewayID() + "状态获取异常："+ret.szValue);
				disconnectMQTTServer(serialport);
				return false;
			}
			if (ret.szValue.indexOf("+QMTCONN: 0,3") < 0) {
				log.info("设备" + device.getGatewayID() + "状态断线了："+ret.szValue);
				disconnectMQTTServer(serialport);
				return false;
			}
		}
		getCompleteMessages(null, serialport, device, "判断连接状态");
		return true;
	}
	
	@Override
	public boolean isDeviceAT(SerialPort serialPort)
	{
		ComReadWriter thisReadWriter = readWriterManager.getReadWriter(serialPort.getPortName());
		// A plain AT probe: true only when the reply code within 5 s is 1.
		if (!thisReadWriter.send(serialPort, "AT\r")) {
			log.error("端口" + serialPort.getPortName() + "未打开。。");
			return false;
		}
		ComReadWriter.ComReadResult ret = thisReadWriter.recv(serialPort, 5000);
		if (ret.code == 1) {
			return true;
		}
		return false;
	}
	
	
}
