/*
 * Drives LoRa radio modules on serial ports for the SMS server. It detects and configures devices,
 * opens and closes their ports, frames, encrypts and writes outbound text, and reads, splits,
 * decrypts and reassembles inbound text. One shared instance from getInstance holds the device
 * list and message queues, a static list caches one SerialPort per port name, and static maps
 * collect fragments between updateReceiveDeviceID and getMessages. Outbound data goes sendMessages
 * → sendMessage (splits text) → sendSegment (19-byte header plus DES-encrypted body, prefixed by
 * recipient and channel bytes) → writePort, while inbound data goes readLoraMessages →
 * isMessageComplete/waitForRemainingBytes → decodeReceivedMessages → addInMessage and is later
 * rebuilt from stored records by getMessages → assembleInboundMessage. Device settings live in the
 * properties file under loraDevice.N slots and gatewayID.* keys, and a using status of "0" means
 * stopped, "1" started and "2" found offline.
 */
package cn.alvarex.otherModem.driver.loraDriver;

import cn.welrenix.pduUtils.gsm3040.PduUtils;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.bean.LoraBean;
import cn.alvarex.otherModem.common.DesUtils;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * LoRa设备驱动
 */
public class LoRaDriver extends ModemDriver {

	/**
	 * Static, so the round-robin position persists across calls; starting at -1 makes the first
	 * increment in getPortIDByLoop select index 0.
	 */
	private static int loop = -1; // 轮询发送端口时的当前位置

	// 端口列表
	private static ArrayList<SerialPort> serialPortList = new ArrayList<SerialPort>();
	/**
	 * Eagerly created sole instance; the constructor is private, so every caller shares the same
	 * device list and message queues through getInstance.
	 */
	private static final LoRaDriver cache = new LoRaDriver();

	private static Logger log = Logger.getRootLogger();

	// 设备对象数组
	private Vector<LoraBean> loraDevices = new Vector<LoraBean>();

	// 待发送信息数组
	private Vector<OutboundMessage> outboundMessages = new Vector<OutboundMessage>();

	// 已收信息数组
	private Vector<InboundMessage> inboundMessages = new Vector<InboundMessage>();

	/**
	 * Created lazily from settings.secretkey by the first sendSegment or readLoraMessages call and
	 * then reused for both encryption and decryption, so later changes to that setting are not
	 * read by this field.
	 */
	private static DesUtils des = null;

	/**
	 * LoRa设备波特率（检测设备时依次尝试）
	 */
	public static final int[] BAUDRATES = { 9600, 115200 };

	// 长短信片段个数字节长度
	public static final int MESSAGE_lENGTH = 2;

	// 长短信特征码HEX表现形式
	public static final String MESSAGE_HEADER_HEX_STR = "FFFF";

	// 长短信特征码HEX表现形式字节长度
	public static final int MESSAGE_HEADER_HEX_STR_LENGTH = 4;

	// 长短信发送日期字节长度
	public static final int DISPATCH_DATE_LENGTH = 14;

	// 长短信片段序号字节长度
	public static final int MESSAGE_SERIAL_LENGTH = 2;

	// 编码格式字节长度
	public static final int ENCODING_TYPE_LENGTH = 2;

	// 信息ID和发送日期对应Map
	private static HashMap<String, String> messageIDWaitTimesMap = new HashMap<String, String>();

	// 信息ID和接收设备ID对应Map
	public static HashMap<String, String> messageIDReceiveDeviceIDMap = new HashMap<String, String>();

	// 信息ID和片段信息对应Map
	public static HashMap<String, ArrayList<String>> messageIDMessageInfoMap = new HashMap<String, ArrayList<String>>();

	// 信息ID和期待信息总数对应Map
	public static HashMap<String, String> messageIDExpectMessageNumMap = new HashMap<String, String>();

	// 信息ID和真实信息总数对应Map
	public static HashMap<String, HashSet<String>> messageIDRealMessageNumMap = new HashMap<String, HashSet<String>>();

	// 信息丢失时显示对应位置的字段
	public static final String LOST_MESSAGE_FRAGMENT = "*****";


	/**
	 * Fourteen-digit timestamp pattern used both to write the dispatch date into each segment
	 * header and to parse it back from received fragments; the pattern ends in HHmmss, so a send
	 * at 13:05:09 ends in 130509.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); // 日期格式化

	// 每个信息片段的字符数，发送时按编码格式设定
	private static int MESSAGE_TEXT_LENGTH = 10;

	// 自定义LoRa设备序列号前端
	public static final String LORA_DEVICE_SERIAL_NUMBER = "LORA";

	// 信息拆分符号
	public static final int SPILITER = -1;

	/**
	 * 编码格式 7bit编码
	 */
	public static final String ENCODING_IN_7BIT = "AA";

	/**
	 * 编码格式 8bit编码
	 */
	public static final String ENCODING_IN_8BIT = "BB";

	/**
	 * 编码格式 UCS2编码(UTF-8)
	 */
	public static final String ENCODING_IN_UFT8 = "CC";

	/**
	 * 私有化构造函数
	 */
	private LoRaDriver() {
	}

	/**
	 * 获得实例
	 *
	 * @return
	 */
	public final static LoRaDriver getInstance() {
		return cache;
	}

	/**
	 * 删除LoRa网卡设备配置信息
	 *
	 * @param bean
	 * @throws ConfigurationException
	 */
	public void deleteConfiguration( LoraBean bean ) throws ConfigurationException {
		// Scans the 256 possible loraDevice.N slots for the one whose first comma-separated field
		// equals this gateway ID; the file is saved whether or not a slot was found.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		boolean flag = false;
		int i = 0;
		for ( i = 0; i < 256; i++ ) {
			if (props.getString("loraDevice." + i, "").trim().length() == 0)
				continue;

			if (props.getString("loraDevice." + i, "").split(",")[0].trim().equals(bean.getGatewayID())) {
				flag = true;
				props.clearProperty("loraDevice." + i);
				break;
			}
		}
		// Per-gateway keys are cleared only after a matching slot shows the gateway was
		// registered.
		if (flag) {
			props.clearProperty(bean.getGatewayID() + ".port");
			props.clearProperty(bean.getGatewayID() + ".baudrate");
			props.clearProperty(bean.getGatewayID() + ".address");
			props.clearProperty(bean.getGatewayID() + ".channel");
			props.clearProperty(bean.getGatewayID() + ".type");
			props.clearProperty(bean.getGatewayID() + ".using_status");
			props.clearProperty(bean.getGatewayID() + ".serial_number");
		}
		props.save();
	}

	/**
	 * 检测所有串口上的LoRa设备模块并添加到设备列表
	 *
	 * @throws Exception
	 */
	public void getLoRaDeviceInfo() throws Exception {
		// Tries every port at every rate in BAUDRATES, sends a probe and accepts a port whose
		// reply, with spaces removed, starts with C0 and is 12 hex characters long. Accepted
		// devices get gateway IDs lora1, lora2 and so on in detection order, are appended to
		// loraDevices with their SerialPort appended to serialPortList, and the port is closed
		// again.
		long startTime = System.currentTimeMillis();
		List<String> serialNumberList = new ArrayList<String>();
		// serialPortList is replaced, so ports cached earlier are forgotten; loraDevices itself is
		// not cleared here.
		serialPortList = new ArrayList<SerialPort>();
		String[] portList = SerialPortList.getPortNames();
		if (portList.length > 0) {
			// The external serial-number scan runs only when at least one port exists, since it
			// starts an operating-system process.
			serialNumberList = getSerialNumberList();
		}
		int deviceID = 1;
		for ( int i = 0; i < portList.length; i++ ) {
			for ( int j = 0; j < BAUDRATES.length; j++ ) {
				SerialPort serialPort = new SerialPort(portList[i]);
				LoraBean loraInfo = new LoraBean();
				log.error("端口" + serialPort + "未打开", null);
				log.info("正在尝试打开端口:" + serialPort);
				try {
					if (!serialPort.isOpened()) {
						serialPort.openPort();
					}
					// Setup failures are only logged; the probe still runs and simply gets no
					// reply if the port could not be opened.
					serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					serialPort.setParams(BAUDRATES[j], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				} catch ( SerialPortException e ) {
					if (serialPort.isOpened()) {
						log.info("端口" + serialPort + "打开成功");
					} else {
						log.info("端口" + serialPort + "打开失败");
					}
				}
				String response = probeDevice(serialPort);
				response = response.replace(" ", "");
				// Example: a reply of "C01234AB56CD" gives address "1234" from characters 2 to 5
				// and channel "56" from characters 8 to 9; characters 6 to 7 and 10 to 11 are not
				// used.
				if (response.startsWith("C0") && response.length() == 12) {
					loraInfo.setGatewayID("lora" + deviceID);
					deviceID++;
					loraInfo.setPortID(portList[i]);
					loraInfo.setAddress(response.substring(2, 6));
					loraInfo.setChannel(response.substring(8, 10));

					// getSerialNumber matches by this port's position in loraDevices, which is
					// extended only by addLora below.
					String seiralNumber = getSerialNumber(portList[i], serialNumberList);

					// The device is added whether authorized or not; validity is stored on the
					// bean and NewAuth is updated in both cases.
					boolean flag = NewAuth.checkDeviceAuth(seiralNumber);

					loraInfo.setValidate(flag);
					if (flag) {
						try {
							NewAuth.updateAuthorizeTemp(loraInfo.getPortID(), seiralNumber);
						} catch ( Exception e ) {
							log.error("", e);
						}
						cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, loraInfo.getGatewayID());
					} else {
						try {
							NewAuth.updateAuthorizeTemp(loraInfo.getPortID(), seiralNumber);
						} catch ( Exception e ) {
							log.error("", e);
						}
						cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, loraInfo.getGatewayID());
					}
					loraInfo.setSerialNumber(seiralNumber);
					addLora(loraInfo);
					serialPortList.add(serialPort);
					try {
						serialPort.closePort();
					} catch ( SerialPortException e ) {
						if (!serialPort.isOpened()) {
							log.info("端口" + serialPort + "关闭成功！");
						} else {
							log.info("端口" + serialPort + "关闭失败");
						}
					}
					// Once a device answered, the remaining baud rates for this port are not
					// tried.
					break;
				}
				try {
					serialPort.closePort();
				} catch ( SerialPortException e ) {
					if (!serialPort.isOpened()) {
						log.info("端口" + serialPort + "关闭成功！");
					} else {
						log.info("端口" + serialPort + "关闭失败");
					}
				}

			}
		}

		// Second pass re-resolves serial numbers and authorization now that every detected device
		// is in loraDevices, so the position-based lookup in getSerialNumber can match each port.
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean loraInfo = loraDevices.get(i);
			String seiralNumber = getSerialNumber(loraInfo.getPortID(), serialNumberList);
			boolean flag = NewAuth.checkDeviceAuth(seiralNumber);
			loraInfo.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp(loraInfo.getPortID(), seiralNumber);
				} catch ( Exception e ) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, loraInfo.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp(loraInfo.getPortID(), seiralNumber);
				} catch ( Exception e ) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, loraInfo.getGatewayID());
			}
			loraInfo.setSerialNumber(seiralNumber);
		}
		long endTime = System.currentTimeMillis();
		log.info("检测设备花费：" + (endTime - startTime) + "ms");
	}

	/**
	 * Pairs devices with serial numbers by position: the i-th device in loraDevices gets the i-th
	 * entry of serialNumberList, e.g. devices on COM3 and COM5 with the list [A, B] give COM5 the
	 * serial B. Returns "" for a null list, an unknown port, or a list shorter than the device's
	 * index.
	 */
	public String getSerialNumber( String portID, List<String> serialNumberList ) {
		if (serialNumberList == null) {
			return "";
		}
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			if (loraDevices.get(i).getPortID().equals(portID)) {
				if (serialNumberList.size() > i) {
					return serialNumberList.get(i);
				} else {
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * 添加设备
	 * 
	 * @param obj
	 *            LoraBean
	 */
	public void addLora( final LoraBean obj ) {
		loraDevices.add(obj);
	}

	/**
	 * 添加待发送信息
	 * 
	 * @param obj
	 */
	public void addMessage( final OutboundMessage obj ) {
		outboundMessages.add(obj);
	}

	/**
	 * 添加待发送信息列表
	 * 
	 * @param objList
	 */
	public void addMessages( final List<OutboundMessage> objList ) {
		outboundMessages.addAll(objList);
	}

	/**
	 * 添加接收信息
	 */
	public synchronized void addInMessage( Date date, String myOriginator, String text, String deviveID, String serialNumber ) throws Exception {
		// Inbound text is dropped silently unless settings.lora_using is "yes", which is also the
		// value when the key is missing.
		String lora_using = JDSMSServer.getInstance().getProperties().getString("settings.lora_using", "yes");
		if (!lora_using.equals("yes")) {
			return;
		}

		// Synchronized with getInMessages, so a message is never added while the queue is being
		// swapped out.
		InboundMessage obj = new InboundMessage(date, myOriginator, text, deviveID);
		inboundMessages.add(obj);
	}

	/**
	 * 获得所有LoRa设备信息
	 * 
	 * @return List<LoraBean>
	 */
	public List<LoraBean> getAll() {
		// Returns a copy of the list; adding or removing entries in it does not affect
		// loraDevices, though the beans themselves are shared.
		List<LoraBean> list = new ArrayList<LoraBean>();
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			list.add(loraDevices.get(i));
		}
		return list;
	}

	/**
	 * 删除所有LoRa设备
	 * 
	 */
	public void deleteAll() {
		// The cached SerialPort objects are dropped too, so the next getSerialPort call for a port
		// creates a new one.
		loraDevices.removeAllElements();
		serialPortList = new ArrayList<SerialPort>();
	}

	/**
	 * 判断当前LoRa设备是否注册码有效
	 */
	public boolean isLoraRegistered( String serialnum ) throws Exception {
		// A stored registration code that is null or contains the text "null" counts as absent,
		// and without a code the device is reported unregistered without consulting
		// checkDeviceAuth.
		String regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		if (regcode == null || regcode.indexOf("null") != -1) {
			regcode = "";
		}
		if (regcode.equals("")) {
			return false;
		} else {
			return NewAuth.checkDeviceAuth(serialnum);
		}
	}

	/**
	 * 获得已收到短信
	 *
	 * @return List<InboundMessage>
	 */
	public synchronized List<InboundMessage> getInMessages() {
		// Drains the queue: the caller gets everything received so far and the field is replaced
		// with an empty vector, so each message is returned only once.
		List<InboundMessage> list = new ArrayList<InboundMessage>();
		for ( int i = 0; i < inboundMessages.size(); i++ ) {
			InboundMessage msg = (InboundMessage) inboundMessages.get(i);
			list.add(msg);
		}
		// 已收数据作废
		inboundMessages = new Vector<InboundMessage>();
		return list;
	}

	/**
	 * 获得已启用的LoRa设备列表
	 *
	 * @return
	 */
	public List<String> getUsingLoraList() {
		// Only devices with using status "1" are listed; stopped ("0") and offline ("2") devices
		// are left out.
		List<String> list = new ArrayList<String>();
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean device = loraDevices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device.getGatewayID());
			}
		}
		return list;
	}
	
	/**
	 * Linear scan with no early exit, so if two devices share a port the last one's serial number
	 * is returned; "" when none match.
	 */
	public String getSerialNumber( String portID ) {
		String serialNumber = "";
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean device = loraDevices.get(i);
			if (portID.equals(device.getPortID())) {
				serialNumber = device.getSerialNumber();
			}
		}
		return serialNumber;
	}

	/**
	 * 获得已启用的LoRa设备列表
	 *
	 * @return
	 */
	public List<LoraBean> getUsingLoras() {
		List<LoraBean> list = new ArrayList<LoraBean>();
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean device = loraDevices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device);
			}
		}
		return list;
	}

	/**
	 * 删除配置端口的设备
	 * 
	 * @param portID
	 *            端口ID号
	 * @throws Exception
	 * @throws IOException
	 * @throws ServletException
	 * 
	 */
	public void deleteLora( String portID ) throws ServletException, IOException, Exception {
		// Finds the device's list position first, then removes its configuration entries through
		// deleteLoraDevice, and only then removes the bean at that position.
		int index = 0;
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean device = loraDevices.get(i);
			if (device.getPortID().equals(portID)) {
				index = i;
				break;
			}
		}
		getInstance().deleteLoraDevice(portID);
		loraDevices.removeElementAt(index);
	}

	/**
	 * 判断指定端口的LoRa设备是否已启动
	 * 
	 * @param portID
	 *            端口ID号
	 * @return boolean 设备已启用且端口已打开返回true，否则返回false
	 */
	public boolean checkStartLoras( String portID ) {
		// True only when the device on this port is marked "1" and its SerialPort exists and is
		// open; a null or empty port ID gives false.
		if (portID == null || portID.equals("")) {
			return false;
		} else {
			for ( int i = 0; i < loraDevices.size(); i++ ) {
				LoraBean device = loraDevices.get(i);
				if (portID.equals(device.getPortID())) {
					if (device.getUsingStatus().equals("1")) {
						SerialPort serialPort = getSerialPort(portID);
						if (serialPort != null && serialPort.isOpened()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断指定端口的LoRa设备是否已停止
	 * 
	 * @param portID
	 *            端口ID号
	 * @return boolean 设备已停用且端口已关闭返回true，否则返回false
	 */
	public boolean checkStopLoras( String portID ) {
		// Counterpart of checkStartLoras: true only when the device is marked "0" and its port is
		// known but closed, so a device marked "2" is neither started nor stopped by these checks.
		if (portID == null || portID.equals("")) {
			return false;
		} else {
			for ( int i = 0; i < loraDevices.size(); i++ ) {
				LoraBean device = loraDevices.get(i);
				if (portID.equals(device.getPortID())) {
					if (device.getUsingStatus().equals("0")) {
						SerialPort serialPort = getSerialPort(portID);
						if (serialPort != null && !serialPort.isOpened()) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * 启动指定设备
	 * 
	 * @param portID
	 *            端口ID
	 * @return boolean 成功为true，失败为false
	 */
	public boolean startDevice( String portID, List<String> serialNumberList ) {
		// If the device is not yet validated, its serial number is resolved from the bean or by
		// position in serialNumberList, and authorization is checked and recorded first; the port
		// is opened regardless of the outcome.
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean device = loraDevices.get(i);
			if (device.getPortID().equals(portID)) {
				if (!device.isValidate()) {
					String serial_number = device.getSerialNumber();
					String port = device.getPortID();
					if (serial_number == null || serial_number.equals("")) {
						serial_number = getSerialNumber(port, serialNumberList);
					}
					boolean flag = NewAuth.checkDeviceAuth(serial_number);
					device.setValidate(flag);
					if (flag) {
						try {
							NewAuth.updateAuthorizeTemp(device.getPortID(), serial_number);
						} catch ( Exception e ) {
							log.error("更新授权信息异常。", e);
						}
						cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, device.getGatewayID());
					} else {
						try {
							NewAuth.updateAuthorizeTemp(device.getPortID(), serial_number);
						} catch ( Exception e ) {
							log.error("更新授权信息异常。", e);
						}
						cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, device.getGatewayID());
					}
				}
				// Only a stopped device is opened; a device already marked "1" or "2" falls
				// through and the method ends with false.
				if (device.getUsingStatus().equals("0")) {
					// getSerialPort returns a cached port or a newly created one that it has
					// closed again, so the port is reopened here.
					SerialPort serialport = getSerialPort(portID);
					if (serialport == null) {
						return false;
					}

					try {
						serialport.openPort();
						serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
						// The rate comes from the device's stored configuration, with 9600 when no
						// device matches the port.
						int baudrate = getbaudrate(portID);
						serialport.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
						device.setUsingStatus("1");
						return true;
					} catch ( SerialPortException e ) {
						// If setup throws but the port is open anyway, the device is still treated
						// as started.
						if (serialport.isOpened()) {
							log.info("端口" + portID + "打开成功");
							device.setUsingStatus("1");
							return true;
						} else {
							log.error("端口" + portID + "打开失败，请确认设备是否正常连接:" + portID);
							return false;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 重启指定设备
	 * 
	 * @param portID
	 *            端口ID
	 * @return boolean 成功为true，失败为false
	 */
	@Override
	public boolean restartDevice( String portID ) {
		// Closes and reopens the port at the device's configured rate and marks it started,
		// whatever its previous status; a close failure that leaves the port open ends with false.
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean device = loraDevices.get(i);
			if (device.getPortID().equals(portID)) {
				SerialPort serialport = getSerialPort(portID);
				if (serialport == null) {
					return false;
				}
				try {
					serialport.closePort();
				} catch ( SerialPortException e ) {
					if (serialport.isOpened()) {
						log.error("端口" + portID + "关闭失败");
						return false;
					} else {
						log.info("端口" + portID + "关闭成功");
					}
				}
				try {
					serialport.openPort();
					serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					int baudrate = getbaudrate(portID);
					serialport.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					device.setUsingStatus("1");
					return true;
				} catch ( SerialPortException e ) {
					if (serialport.isOpened()) {
						log.info("端口" + portID + "打开成功");
						device.setUsingStatus("1");
						return true;
					} else {
						log.error("端口" + portID + "打开失败，请确认设备是否正常连接:" + portID);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 停止指定设备
	 * 
	 * @param portID
	 *            端口ID
	 * @return boolean 成功为true，失败为false
	 */
	@Override
	public boolean stopDevice( String portID ) {
		// The status is set to "0" before the port is closed, and locking the bean and then the
		// port serializes this with the read, write and probe methods that lock the same port.
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			LoraBean device = loraDevices.get(i);
			synchronized (device) {
				if (device.getPortID().equals(portID)) {
					device.setUsingStatus("0");
					SerialPort serialport = getSerialPort(portID);
					if (serialport == null) {
						return false;
					}
					synchronized (serialport) {
						try {
							serialport.closePort();
						} catch ( SerialPortException e ) {
							if (serialport.isOpened()) {
								log.error("端口" + portID + "关闭失败");
								return false;
							} else {
								log.info("端口" + portID + "关闭成功");
							}
						}
						return true;
					}

				}
			}
		}
		return false;
	}

	/**
	 * 根据端口ID号，获取实体串口
	 * 
	 * @param portID
	 *            端口ID
	 * @return SerialPort 实体串口，初始化失败时返回null
	 */
	public SerialPort getSerialPort( String portID ) {
		// Returns the cached SerialPort for this name if one exists; otherwise it creates one,
		// checks that it can be opened and configured, caches it and closes it again, so a newly
		// created port is always returned closed. Null means opening or configuring failed.
		for ( int i = 0; i < serialPortList.size(); i++ ) {
			if (serialPortList.get(i).getPortName().equals(portID)) {
				return serialPortList.get(i);
			}
		}
		SerialPort serialPort = new SerialPort(portID);
		try {
			if (!serialPort.isOpened()) {
				serialPort.openPort();
			}
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			int baudrate = getbaudrate(portID);
			serialPort.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPortList.add(serialPort);
			serialPort.closePort();
			return serialPort;
		} catch ( SerialPortException e ) {
			log.error("从配置文件中读取的设备初始化失败。。。", null);
			return null;
		}
	}

	/**
	 * 删除指定串口LoRa设备信息
	 * 
	 * @param portID
	 *            LoRa设备端口号
	 * @throws Exception
	 * @throws IOException
	 * @throws ServletException
	 */
	public void deleteLoraDevice( String portID ) throws ServletException, IOException, Exception {
		try {
			// Resolves the device's gateway ID by port, then searches the loraDevice.N slots;
			// getStringArray splits a slot value on commas, so values[0] is the gateway ID.
			List<LoraBean> List1 = getInstance().getAll();
			int iLen = List1.size();
			int iLocation = 0;
			for ( iLocation = 0; iLocation < iLen; iLocation++ ) {
				if (List1.get(iLocation).getPortID().equals(portID) == true) {
					break;
				}
			}
			PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
			int i = 0;
			for ( i = 0; i < 256; i++ ) {
				String[] values = props.getStringArray("loraDevice." + i);
				if (ArrayUtils.isEmpty(values)) {
					continue;
				}
				if (values[0].equals(List1.get(iLocation).getGatewayID())) {
					props.clearProperty("loraDevice." + i);
					props.clearProperty(values[0] + ".port");
					props.clearProperty(values[0] + ".baudrate");
					props.clearProperty(values[0] + ".address");
					props.clearProperty(values[0] + ".channel");
					props.clearProperty(values[0] + ".type");
					props.clearProperty(values[0] + ".serial_number");
					props.clearProperty(values[0] + ".using_status");
					// Saves and returns after the first matching slot; when no slot matches
					// nothing is written.
					props.save();
					return;
				}
			}
		} catch ( Exception e ) {
			log.error("删除LoRa设备时发生异常", e);
			throw e;
		}
	}

	/**
	 * 使用LoRa发送短信，超过片段长度的信息拆分后依次发送
	 * 
	 * @param msg
	 *            待发送信息
	 * @return 发送成功返回true，失败返回false
	 */
	public boolean sendMessage( OutboundMessage msg ) {
		// The input-buffer check doubles as a liveness test before any frame is built: -1 or an
		// exception marks the device "2", interrupts the WatchDog thread and fails the message.
		String usingPort = msg.getUsingPortID();
		SerialPort serialport = getSerialPort(usingPort);
		LoraBean device = findDeviceByPortID(usingPort);
		try {
			int readPortInputBufferUsedSize = readPortInputBufferUsedSize(serialport);
			if (readPortInputBufferUsedSize == -1) {
				log.error("设备" + device.getGatewayID() + "掉线了！");
				device.setUsingStatus("2");
				WatchDog.getInstance().interrupt();
				return false;
			}
		} catch ( Exception e ) {
			log.error("设备" + device.getGatewayID() + "掉线了！");
			log.error("设备连接异常，即将重启！【sendMessage】");
			device.setUsingStatus("2");
			WatchDog.getInstance().interrupt();
			return false;
		}

		msg.setGatewayId(device.getGatewayID());
		String text = msg.getText();
		Date date = msg.getDispatchDate();
		if (date == null) {
			date = new Date();
		}
		// Upper-cased because hexStrToBytes only maps the digits 0-9 and A-F.
		String recipient = msg.getRecipient().toUpperCase();
		String channel = findDeviceByPortID(usingPort).getChannel();
		int textLength = text.length();
		// Sets the static segment size from the encoding: 32 characters for 7-bit and 8-bit, 10
		// for UCS2; any other encoding keeps the size set by the previous message.
		applyEncodingTextLength(msg.getEncoding());
		// Ceiling division: 25 characters in UCS2 give 25 / 10 = 2 with remainder 5, so 3
		// segments.
		int splitNumber = textLength / MESSAGE_TEXT_LENGTH;
		if (textLength % MESSAGE_TEXT_LENGTH != 0) {
			splitNumber += 1;
		}
		int msgID = msg.getMessageID();
		// A text that fits in one segment is sent as segment 1 of 1.
		if (textLength <= MESSAGE_TEXT_LENGTH) {
			String messageIdentificationStr = buildMessageIdentification(msgID, 1, 1);
			boolean result = sendSegment(usingPort, recipient, channel, text, msg.getEncoding(), messageIdentificationStr, date);
			if (!result) {
				log.error(text + "发送失败..");
				return false;
			}
		} else {
			int serialNumber = 0;
			// Segments are numbered from 1; in the 25-character example they cover characters 0 to
			// 9, 10 to 19 and 20 to 24, the last branch taking whatever remains. The first failed
			// segment ends the message with false, and segments already written stay sent.
			for ( int startIndex = 0; startIndex < text.length(); startIndex += MESSAGE_TEXT_LENGTH ) {
				serialNumber = serialNumber + 1;
				String tempText = "";
				String getMessageIdentificationStr = buildMessageIdentification(msgID, splitNumber, serialNumber);
				if (startIndex + MESSAGE_TEXT_LENGTH < textLength) {
					tempText = text.substring(startIndex, startIndex + MESSAGE_TEXT_LENGTH);
					boolean result = sendSegment(usingPort, recipient, channel, tempText, msg.getEncoding(), getMessageIdentificationStr, date);
					if (!result) {
						log.error(text + "发送失败..");
						return false;
					}
				} else {
					tempText = text.substring(startIndex, text.length());
					boolean result = sendSegment(usingPort, recipient, channel, tempText, msg.getEncoding(), getMessageIdentificationStr, date);
					if (!result) {
						log.error(text + "发送失败..");
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 根据编码格式设定每个信息片段的字符数，7-bit编码为32个，8-bit编码为32个，UCS2编码为10个
	 * 
	 * @param encoding
	 */
	private void applyEncodingTextLength( Message.MessageEncodings encoding ) {
		// The size is a static field, so it is shared by every send in the process.
		switch (encoding) {
			case ENC7BIT:
				MESSAGE_TEXT_LENGTH = 32;
				break;
			case ENC8BIT:
				MESSAGE_TEXT_LENGTH = 32;
				break;
			case ENCUCS2:
				MESSAGE_TEXT_LENGTH = 10;
				break;
			default:
				break;
		}
	}

	/**
	 * 获取指定LoRa模块的Address
	 * 
	 * @param usingLoraPortID
	 *            LoRa模块的端口
	 * @return String 包含地址的HEX形式(2个字节)的字符串
	 */
	private String getPaddedAddress( String usingLoraPortID ) {
		// Returns the device's address left-padded or cut to 4 hex digits; "0000" for a null port
		// and null when no device uses the port.
		if (usingLoraPortID == null)
			return "0000";
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			if (loraDevices.get(i).getPortID().equals(usingLoraPortID)) {
				return padLeft(loraDevices.get(i).getAddress(), 4);
			}
		}
		return null;
	}

	/**
	 * 发送每条信息的片段：目标地址 + 频道 + 头部信息（FFFF特征码 + 长度 + 补位信息 + 发送者地址 + 发送日期 + 编码方式） + 加密后的信息
	 * 
	 * @param portID
	 *            端口
	 * @param recipient
	 *            目标物理地址
	 * @param channel
	 *            目标频道
	 * @param text
	 *            信息明文
	 * @param messageEncodings
	 *            编码格式
	 * @param messageIdentification
	 *            信息解析所需的补位信息
	 * @param date
	 *            发送日期
	 * @return 发送成功返回true，失败返回false
	 */
	private boolean sendSegment( String portID, String recipient, String channel, String text, Message.MessageEncodings messageEncodings, String messageIdentification, Date date ) {
		// For each segment: find the gateway, make sure des exists, check the port is open, build
		// header plus encrypted body, prefix the recipient and channel bytes, and write it between
		// two waits for an empty output buffer.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String gateway = findDeviceByPortID(portID).getGatewayID();
		if (des == null) {
			try {
				des = new DesUtils(props.getString("settings.secretkey", "SECRET_KEY_HERE"));
			} catch ( Exception e ) {
				log.error("加密解密工具实体化失败", e);
			}
		}
		SerialPort serialport = getSerialPort(portID);
		if (serialport == null || !serialport.isOpened()) {
			log.error("端口" + portID + "未打开，请确认设备是否正常连接。。。");
			return false;
		}
		messageIdentification = messageIdentification.toUpperCase();
		// 14位发送日期
		String dispatchDate = padLeft(dateFormat.format(date).trim(), 14);
		// 4位originator（lora地址）
		String originator = getPaddedAddress(portID);
		byte[] encryptText;
		try {
			// encodeText turns the text into bytes for its encoding before DES encryption; the
			// encrypted length then drives the header length field.
			encryptText = des.encrypt(encodeText(text, messageEncodings));
		} catch ( Exception e ) {
			log.error("信息加密失败:" + text, e);
			return false;
		}
		// 2位信息长度（HEX）
		String messageLengthHexStr = padLeft(Integer.toHexString(16 + encryptText.length), 2).toUpperCase();
		/*
		 * 编码格式编码
		 */
		String codingType = getCodingTypeCode(messageEncodings);
		// Header hex is FFFF (4) + length (2) + identification (12) + originator (4) + date (14) +
		// coding type (2) = 38 digits, i.e. 19 bytes, the minimum the receiver checks. The length
		// field is 16 plus the encrypted length, i.e. segment length minus 3: 24 encrypted bytes
		// give a 43-byte segment and a field of 40, written "28"; values above 255 keep only their
		// last two hex digits.
		byte[] attachInfo = compressHexStr(MESSAGE_HEADER_HEX_STR + messageLengthHexStr + messageIdentification + originator + dispatchDate + codingType);
		byte[] message = new byte[attachInfo.length + encryptText.length];
		System.arraycopy(attachInfo, 0, message, 0, attachInfo.length);
		System.arraycopy(encryptText, 0, message, attachInfo.length, encryptText.length);
		// Recipient address and channel are prefixed as raw bytes, e.g. a 4-digit address and
		// 2-digit channel add 3 bytes ahead of the segment; the receiver's parsing starts at the
		// FFFF marker, not at these bytes.
		byte[] address = hexStrToBytes(recipient + channel);
		byte[] messageWithAddress = new byte[message.length + address.length];
		System.arraycopy(address, 0, messageWithAddress, 0, address.length);
		System.arraycopy(message, 0, messageWithAddress, address.length, message.length);

		try {
			// The write happens only once the output buffer is empty, and the segment counts as
			// sent only after its own bytes have drained; a timeout or closed port at either point
			// fails it.
			if (!waitOutputBufferClear(serialport)) {
				return false;
			}

			boolean sendMessage = writePort(serialport, messageWithAddress); // 发送信息
			if (!sendMessage) {
				return false;
			}
			if (!waitOutputBufferClear(serialport)) {
				return false;
			}
			try {
				/*
				 * 发送一段信息后, 按配置文件中lora_outbound_slip_interval项设定的秒数等待后再发送下一段信息.
				 */
				Thread.sleep(props.getInt("settings.lora_outbound_slip_interval", 3) * 1000);
			} catch ( InterruptedException e ) {
			}

		} catch ( SerialPortException e ) {
			log.error("设备" + gateway + "发送信息" + message + "失败:" + text, e);
			return false;
		}
		log.info("设备" + gateway + "发送信息成功。内容 ：" + text);
		log.info("信息编码： " + bytesToHexStr(message));
		return true;
	}

	/**
	 * 等待串口输出缓冲区清空
	 * 
	 * @return
	 * 
	 *         return true成功 return false 超时或者设备未打开
	 * @throws SerialPortException
	 */
	private boolean waitOutputBufferClear( SerialPort serialport ) throws SerialPortException {
		// Polls every 200 ms, up to 50 times (about 10 seconds), while the output buffer still
		// holds bytes. readPortOutputBufferUsedSize returns 0 for a device marked stopped, so that
		// case passes at once, while -1 for a closed port fails.
		int RestSize = readPortOutputBufferUsedSize(serialport);
		int retryCount = 0;
		while (RestSize != 0 && RestSize != -1) {
			try {
				Thread.sleep(200);
			} catch ( InterruptedException e ) {
			}
			retryCount += 1;
			if (retryCount > 50) {
				log.error("发送缓冲区清空失败！");
				return false;
			}
			log.info("发送缓冲区被占用：" + RestSize);
			RestSize = readPortOutputBufferUsedSize(serialport);
		}
		if (RestSize == -1) {
			log.error("端口" + serialport.getPortName() + "未打开，请确认设备是否正常连接。。。.");
			return false;
		}
		return true;
	}

	/**
	 * 获取编码格式的Type HEX表现形式
	 * 
	 * @param encoding
	 * @return
	 */
	private String getCodingTypeCode( Message.MessageEncodings encoding ) {
		// Maps each encoding to the one-byte type code written at the end of the header; anything
		// unrecognized is sent with the UCS2 code.
		switch (encoding) {
			case ENC7BIT:
				return ENCODING_IN_7BIT;
			case ENC8BIT:
				return ENCODING_IN_8BIT;
			case ENCUCS2:
				return ENCODING_IN_UFT8;
			default:
				return ENCODING_IN_UFT8;
		}

	}

	/**
	 * 解析编码格式的HEX表现形式
	 * 
	 * @param encoding
	 * @return
	 */
	private Message.MessageEncodings parseCodingType( String encoding ) {
		// Inverse of getCodingTypeCode; an unknown code is read as UCS2.
		if (ENCODING_IN_7BIT.equals(encoding)) {
			return Message.MessageEncodings.ENC7BIT;
		} else if (ENCODING_IN_8BIT.equals(encoding)) {
			return Message.MessageEncodings.ENC8BIT;
		} else if (ENCODING_IN_UFT8.equals(encoding)) {
			return Message.MessageEncodings.ENCUCS2;
		} else {
			return Message.MessageEncodings.ENCUCS2;
		}

	}

	/**
	 * 根据编码格式获取bytes
	 * 
	 * @param text
	 * @param encoding
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private byte[] encodeText( String text, Message.MessageEncodings encoding ) throws UnsupportedEncodingException {
		// 7-bit text is taken as US-ASCII bytes and packed by PduUtils, 8-bit text is encoded by
		// PduUtils, and UCS2 or anything else is sent as UTF-8 bytes, matching the decode branches
		// in decodeReceivedMessages.
		switch (encoding) {
			case ENC7BIT:
				return PduUtils.encode7bitUserData(null, text.getBytes("US-ASCII"));
			case ENC8BIT:
				return PduUtils.encode8bitUserData(text);
			case ENCUCS2:
				return text.getBytes("UTF-8");
			default:
				return text.getBytes("UTF-8");
		}
	}

	/**
	 * 依次发送一组信息，发送成功的信息标记为SENT
	 * 
	 * @param groupMessages
	 */
	public void sendMessages( List<OutboundMessage> groupMessages ) {
		// Sends in list order; a failed message keeps its previous status and does not stop the
		// remaining ones.
		for ( int i = 0; i < groupMessages.size(); i++ ) {
			boolean sendResult = sendMessage(groupMessages.get(i));
			if (sendResult == true) {
				groupMessages.get(i).setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			}
		}
	}

	/**
	 * 根据端口ID号，获取对应的LoraBean
	 * 
	 * @param portID
	 * @return LoraBean
	 */
	public LoraBean getPointedSerialLoraBean( String portID ) {
		// Same lookup as findDeviceByPortID but on the live vector; null when no device matches.
		for ( int i = 0; i < loraDevices.size(); i++ ) {
			if (loraDevices.get(i).getPortID().equals(portID)) {
				return loraDevices.get(i);
			}
		}
		return null;
	}

	/**
	 * HEX字符串转为byte 数组
	 * 
	 * @param hex
	 *            hex形式字符串
	 * @return byte 数组
	 */
	private byte[] hexStrToBytes( String hex ) {
		// Reads two hex digits per byte, high digit first, so "C1C1C1" gives three bytes of 0xC1;
		// a trailing odd digit is ignored.
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] chars = hex.toCharArray();
		for ( int i = 0; i < len; i++ ) {
			int pos = i * 2;
			result[i] = (byte) (hexCharToInt(chars[pos]) << 4 | hexCharToInt(chars[pos + 1]));
		}
		return result;
	}

	/**
	 * 将16进制字符转换为整型数
	 */
	private int hexCharToInt( char hexChar ) {
		// Only upper-case digits are found; the position in the digit string is the nibble value.
		byte index = (byte) "0123456789ABCDEF".indexOf(hexChar);
		return index;
	}

	/*
	 * 探测设备：发送C1C1C1命令并读取设备返回的HEX信息，无返回时为空字符串
	 */
	private String probeDevice( SerialPort serialport ) {
		// Locking the port keeps other reads and writes from interleaving between sending the
		// probe and reading the reply. The wait between them is settings.lora_wait_response
		// milliseconds, 1000 by default.
		synchronized (serialport) {
			try {
				writePort(serialport, hexStrToBytes("C1C1C1")); // 发送信息
			} catch ( SerialPortException e ) {
				log.error("串口通信(写)异常。请确认设备是否正常连接。。。", e);
				return "";
			}

			PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

			// 等待LoRa设备返回时间
			try {
				Thread.sleep(props.getInt("settings.lora_wait_response", 1000));
			} catch ( InterruptedException e ) {
			}
			String responseStr = "";
			try {
				responseStr = readPortInHexStr(serialport); // 读取信息
			} catch ( SerialPortException e ) {
				log.error("串口通信(读)异常。请确认设备是否正常连接。。。", e);
			}

			if ( null == responseStr || "".equals(responseStr)) {
				log.info("端口" + serialport.getPortName() + "未处于休眠状态");
				return "";
			} else {
				log.info("端口" + serialport.getPortName() + "可能处于休眠状态或者该端口正在接收信息。");
				log.info("端口" + serialport.getPortName() + "返回的信息:" + responseStr);
				return responseStr;
			}
		}
	}

	/*
	 * 检测设备模式：设备无返回信息时为OK，有返回信息时为ERROR1，端口不可用或通信异常时为ERROR2
	 */
	public String checkDeviceMode( SerialPort serialport ) {
		// Unlike probeDevice, this opens a closed port itself at the device's configured rate, and
		// it closes the port afterwards on every path, including when the port was already open.
		if (serialport == null) {
			return "ERROR2";
		}
		synchronized (serialport) {
			PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

			try {
				if (!serialport.isOpened()) {
					serialport.openPort();
					serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					int baudrate = getbaudrate(serialport.getPortName());
					serialport.setParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				}
				writePort(serialport, hexStrToBytes("C1C1C1")); // 发送信息

				try {
					Thread.sleep(props.getInt("settings.lora_wait_response", 1000));
				} catch ( InterruptedException e ) {
				}
				String response = readPortInHexStr(serialport); // 读取信息
				serialport.closePort();
				if (response == null || response.trim().equals("")) {
					return "OK";
				} else {
					return "ERROR1";
				}
			} catch ( SerialPortException e ) {
				log.error("串口通信(写)异常。请确认设备是否正常连接。。。", e);
				try {
					serialport.closePort();
				} catch ( SerialPortException e1 ) {
					log.error("检测设备时，端口关闭异常。。。", e);
				}
				return "ERROR2";
			}
		}

	}

	/*
	 * 接收各启用设备收到的短信
	 */
	public void readLoraMessages() {

		// des must exist before any segment is decrypted, so it is created here the same way as in
		// sendSegment.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		if (des == null) {
			try {
				des = new DesUtils(props.getString("settings.secretkey", "SECRET_KEY_HERE"));
			} catch ( Exception e1 ) {
				log.error("获取密钥失败..", e1);
			}
		}
		// Each started device is polled once per call: stopped ports and devices failing
		// checkAuthorizeInfo are skipped, an input-buffer result of -1 marks the device "2" and
		// interrupts the WatchDog, and the bytes read are checked for completeness and, if needed,
		// topped up by waitForRemainingBytes.
		List<LoraBean> loraInfoList = getUsingLoras();
		for ( int i = 0; i < loraInfoList.size(); i++ ) {
			if (checkStopLoras(loraInfoList.get(i).getPortID())) {
				log.error("设备" + loraInfoList.get(i).getGatewayID() + "未启用。");
			} else {
				byte[] receiveBytes = null;
				try {
					boolean checkResult = checkAuthorizeInfo(loraInfoList.get(i).getPortID(), null);
					if (checkResult) {
						log.debug(loraInfoList.get(i).getGatewayID() + "正在接收短信...");
						SerialPort serialPort = getSerialPort(loraInfoList.get(i).getPortID());
						int readPortInputBufferUsedSize = readPortInputBufferUsedSize(serialPort);
						if (readPortInputBufferUsedSize == -1) {
							log.error("设备" + loraInfoList.get(i).getGatewayID() + "掉线了！");
							loraInfoList.get(i).setUsingStatus("2");
							WatchDog.getInstance().interrupt();
							continue;
						}

						// readBytes returns whatever is buffered at this moment, which can end in
						// the middle of a segment, hence the completeness check below.
						receiveBytes = readPortInByteArray(serialPort);
						if (receiveBytes == null || receiveBytes.length == 0) {
							log.debug("设备" + loraInfoList.get(i).getGatewayID() + "没有收到信息");
							continue;
						} else {
							// 信息不完整时继续等待读取余下部分
							if (!isMessageComplete(receiveBytes)) {
								log.info("尝试读取未接收完的信息...");
								// May return null if the data never became complete;
								// decodeReceivedMessages then returns an empty list.
								receiveBytes = waitForRemainingBytes(receiveBytes, getSerialPort(loraInfoList.get(i).getPortID()));
							}
						}
					} else {
						continue;
					}
				} catch ( SerialPortException e ) {
					// After a read exception receiveBytes stays null or partial and is still
					// passed to decoding, which returns nothing for null.
					log.error("读串口" + loraInfoList.get(i).getPortID() + "失败..", e);
				}

				log.info("设备" + loraInfoList.get(i).getGatewayID() + "收到编码信息：" + bytesToHexStr(receiveBytes));
				// Each decoded entry is the 32-digit hex header followed by the plain text and is
				// queued with an empty originator and the current time; reassembly of
				// multi-segment messages happens later in getMessages.
				List<String> textList = decodeReceivedMessages(receiveBytes);
				if (textList.isEmpty()) {
					log.info("信息解码后为空");
				}
				for ( int n = 0; n < textList.size(); n++ ) {
					String text = textList.get(n);
					log.info("设备" + loraInfoList.get(i).getGatewayID() + "收到信息：" + textList.get(n));
					if (text != null && !text.equals("")) {
						try {
							addInMessage(new Date(), "", text, loraInfoList.get(i).getGatewayID(), loraInfoList.get(i).getSerialNumber());
						} catch ( Exception e ) {
							log.error("添加信息失败。。。");
						}
					}
				}
			}
		}

	}

	/**
	 * 判断接收到的数据是否完整
	 * 
	 * @param receiveBytes
	 * @return true 信息完整 <br>
	 *         false 信息不完整
	 */
	private boolean isMessageComplete( byte[] receiveBytes ) {

		/*
		 * 每个信息片段必须长于19字节的头部信息，且头部中的长度字段等于片段长度减3
		 */
		int minLength = 19;
		// More than 19 bytes are required overall before any segment is examined.
		if (receiveBytes.length <= minLength) {
			log.error("信息【" + bytesToHexStr(receiveBytes) + "】未接收完(信息长度小于17个字节)。。。");
			return false;
		}

		// A segment starts at two 0xFF bytes (SPILITER is -1) followed by a byte other than 0xFF;
		// that third byte must exist, so a marker at the very end is not counted, and bytes before
		// the first marker are ignored.
		List<Integer> spilitIndexList = new ArrayList<Integer>(); // 拆分字符位置
		for ( int i = 0; i < receiveBytes.length; i++ ) {
			if (receiveBytes[i] == SPILITER) {
				if (i + 1 < receiveBytes.length) {
					if (receiveBytes[i + 1] == SPILITER) {
						if (i + 2 < receiveBytes.length && receiveBytes[i + 2] != SPILITER) {
							spilitIndexList.add(i);
						}
					}
				}
			}
		}

		// Each segment runs from its marker to the next marker or the array end, must be longer
		// than the 19-byte header, and its length minus 3 must equal the header's length field.
		// With no marker at all the loop does not run and the data counts as complete.
		int endIndex = receiveBytes.length;
		int startIndex;
		for ( int i = 0; i < spilitIndexList.size(); i++ ) {
			String decompressedStr = "";
			startIndex = spilitIndexList.get(i);
			if (i + 1 < spilitIndexList.size()) {
				endIndex = spilitIndexList.get(i + 1);
			} else {
				endIndex = receiveBytes.length;
			}
			byte[] receiveBytesSlip = new byte[endIndex - startIndex];
			// Holds exactly the first 19 bytes of the segment, which begin with the two marker
			// bytes.
			byte[] attachInfo = new byte[minLength]; // 19字节头部信息
			try {
				System.arraycopy(receiveBytes, startIndex, receiveBytesSlip, 0, receiveBytesSlip.length);
				if (endIndex - startIndex <= minLength) {
					log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "】未接收完(信息长度小于17个字节)。。。");
					return false;
				}
				System.arraycopy(receiveBytesSlip, 0, attachInfo, 0, attachInfo.length);

				// Hex of the header with the leading FFFF removed; its first two digits are the
				// length field, e.g. "28" means 40 and requires a 43-byte segment.
				decompressedStr = decompressByteArray(attachInfo, 0, attachInfo.length).substring(MESSAGE_HEADER_HEX_STR_LENGTH);
				int effectiveLength = Integer.valueOf(decompressedStr.substring(0, 2), 16);
				if (receiveBytesSlip.length - 3 != effectiveLength) {
					log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "】未接收完(接收到信息的长度和期待长度不一致)。。。实际长度：" + (receiveBytesSlip.length - 3) + "期待长度：" + effectiveLength);
					return false;
				}
			} catch ( Exception e ) {
				log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "】未接收完(出现异常。。。)", e);
				return false;
			}

		}

		return true;
	}

	/**
	 * 等待并读取串口中余下的信息，与已收到的部分拼接<br>
	 * 多次等待后信息仍不完整时，该信息丢弃并返回null
	 * 
	 * @param partialMessage
	 * @param serialport
	 * @return
	 */
	private byte[] waitForRemainingBytes( byte[] partialMessage, SerialPort serialport ) {

		// Collects up to 1024 bytes: the partial data plus whatever arrives during at most 9
		// rounds of 200 ms, re-checking the whole collected data with isMessageComplete after each
		// round.
		byte[] buffer = new byte[1024]; // 这里假定信息不超过1024字节
		byte[] completeMessage = null;
		int startIndex = 0;
		int messageLength = partialMessage.length;

		System.arraycopy(partialMessage, 0, buffer, startIndex, partialMessage.length);

		startIndex += partialMessage.length;
		int waitTimes = 1;
		do {
			try {
				Thread.sleep(200);
			} catch ( InterruptedException e ) {
			}
			log.info("第" + waitTimes + "次等待..");

			try {
				// If the port reports -1, returns what was assembled in the previous round, which
				// is null in the first round.
				if (readPortInputBufferUsedSize(serialport) == -1) {
					log.error("设备" + serialport.getPortName() + "掉线，" + bytesToHexStr(completeMessage) + "丢失了！");
					return completeMessage;
				}
				byte[] remainingMessage = readPortInByteArray(serialport);
				if (remainingMessage != null && remainingMessage.length != 0) {
					System.arraycopy(remainingMessage, 0, buffer, startIndex, remainingMessage.length);
					startIndex += remainingMessage.length;
					messageLength += remainingMessage.length;
				}

			} catch ( Exception e ) {
				log.error("读端口" + serialport.getPortName() + "异常。。。", e);
			}

			completeMessage = new byte[messageLength];
			System.arraycopy(buffer, 0, completeMessage, 0, messageLength);
			if (isMessageComplete(completeMessage)) {
				log.info("收到完整的编码信息：" + bytesToHexStr(completeMessage));
				return completeMessage;
			}
		} while ( ++waitTimes < 10 );
		// Still incomplete after the last round: the collected data is dropped and null is
		// returned.
		log.error(bytesToHexStr(completeMessage) + "丢失了！");
		completeMessage = null;
		return completeMessage;
	}

	/**
	 * 解码明文,非法信息的丢弃.
	 * 
	 * @param receiveBytes
	 * @return 解码后的信息列表（头部信息 + 明文）
	 */
	private List<String> decodeReceivedMessages( byte[] receiveBytes ) {
		// Splits on the same markers as isMessageComplete, but skips a bad segment instead of
		// rejecting the whole read.
		List<String> receiveMessageList = new ArrayList<String>();
		if (receiveBytes == null) {
			return receiveMessageList;
		}

		List<Integer> spilitIndexList = new ArrayList<Integer>(); // 拆分字符位置
		for ( int i = 0; i < receiveBytes.length; i++ ) {
			if (receiveBytes[i] == SPILITER) {
				if (i + 1 < receiveBytes.length) {
					if (receiveBytes[i + 1] == SPILITER) {
						if (i + 2 < receiveBytes.length && receiveBytes[i + 2] != SPILITER) {
							spilitIndexList.add(i);
						}
					}
				}
			}
		}
		int endIndex = receiveBytes.length;
		int startIndex;
		/*
		 * 每个信息片段必须长于19字节的头部信息，且头部中的长度字段等于片段长度减3
		 */
		int minLength = 19;
		for ( int i = 0; i < spilitIndexList.size(); i++ ) {
			String decompressedStr = "";
			String codingType = "";
			StringBuffer buffer = new StringBuffer();
			startIndex = spilitIndexList.get(i);
			if (i + 1 < spilitIndexList.size()) {
				endIndex = spilitIndexList.get(i + 1);
			} else {
				endIndex = receiveBytes.length;
			}
			byte[] receiveBytesSlip = new byte[endIndex - startIndex];
			byte[] attachInfo = new byte[minLength]; // 19字节头部信息
			try {
				System.arraycopy(receiveBytes, startIndex, receiveBytesSlip, 0, receiveBytesSlip.length);
				// A segment of 19 bytes or fewer has no body and is skipped.
				if (endIndex - startIndex <= minLength) {
					log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "】有丢失(1)");
					continue;
				}
				System.arraycopy(receiveBytesSlip, 0, attachInfo, 0, attachInfo.length);
				// After FFFF and the 2-digit length are removed, 32 hex digits remain: message ID
				// (8), segment count (2), segment number (2), originator address (4), dispatch
				// date (14) and coding type (2); the last two digits select the decoder.
				decompressedStr = decompressByteArray(attachInfo, 0, attachInfo.length).substring(MESSAGE_HEADER_HEX_STR_LENGTH);
				int effectiveLength = Integer.valueOf(decompressedStr.substring(0, 2), 16);
				decompressedStr = decompressedStr.substring(2);// 去除长度字段
				if (receiveBytesSlip.length - 3 != effectiveLength) {
					log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "】有丢失(2)");
					continue;
				}
				codingType = decompressedStr.substring(decompressedStr.length() - 2);
				// Segments whose type code is none of the three known codes are dropped here, even
				// though parseCodingType would default them.
				if (!codingType.equals(LoRaDriver.ENCODING_IN_7BIT) && !codingType.equals(LoRaDriver.ENCODING_IN_8BIT) && !codingType.equals(LoRaDriver.ENCODING_IN_UFT8)) {
					log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "的编码格式不明。。。");
					continue;
				}
			} catch ( Exception e ) {
				log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "】有丢失(4)", e);
				continue;
			}

			try {
				// The body is everything after the 19 header bytes; a decryption or decoding error
				// drops only this segment.
				byte[] encryptText = new byte[receiveBytesSlip.length - minLength];
				System.arraycopy(receiveBytesSlip, minLength, encryptText, 0, encryptText.length);
				byte[] decryptText = des.decrypt(encryptText);
				String text = "";
				if (codingType.equals(LoRaDriver.ENCODING_IN_7BIT)) {
					text = PduUtils.decode7bitEncoding(decryptText);
				} else if (codingType.equals(LoRaDriver.ENCODING_IN_8BIT)) {
					text = PduUtils.decode8bitEncoding(null, decryptText);
				} else {
					// UCS2（UTF-8）编码
					text = new String(decryptText, "UTF-8");
				}
				// Header hex plus plain text is the layout that getMessages later reads from
				// stored records.
				buffer.append(decompressedStr);
				buffer.append(text);
			} catch ( Exception e ) {
				log.error("信息【" + bytesToHexStr(receiveBytesSlip) + "】解密失败", e);
				continue;
			}
			receiveMessageList.add(buffer.toString());
		}
		return receiveMessageList;
	}

	/**
	 * 判断设备授权信息是否有效
	 * 
	 * @param usingPort
	 * @param msg
	 * @return
	 */
	public boolean checkAuthorizeInfo( String usingPort, OutboundMessage msg ) {
		// An unvalidated device may still send and receive while NewAuth.getAvaliableNum reports
		// at least one remaining message, and for outbound messages a reminder is prepended to the
		// text; exceptions from the authorization lookups give false.
		String gatewayID = findDeviceByPortID(usingPort).getGatewayID();
		String serialNum = findDeviceByPortID(usingPort).getSerialNumber();
		try {
			boolean flag = findDeviceByPortID(usingPort).isValidate();
			if (flag == false) {
			    if (msg != null) {
			    	msg.setText("<请填写设备注册码>" + msg.getText());
			    }
				int num = NewAuth.getAvaliableNum(serialNum);
				log.info("设备未授权，还可收发" + num + "条短信" + gatewayID);
				if (num >= 1) {
					return true;
				} else {
					log.warn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息" + gatewayID);
					return false;
				}
			} else {
				return true;
			}
		} catch ( Exception e ) {
			log.info("获取设备授权信息失败：" + gatewayID, e);
			return false;
		}
	}

	/**
	 * 配置Lora设备
	 * 
	 * @param bean
	 * @throws ConfigurationException
	 */
	public void saveConfigInfo( LoraBean bean ) throws ConfigurationException {
		// Registers the gateway in the first empty loraDevice.N slot, with the value
		// "gatewayID,LoRa", unless an existing slot value already starts with the gateway ID, then
		// writes or overwrites all per-gateway keys and saves.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		Configuration config = JDSMSServer.getInstance().getProperties().subset("loraDevice");
		int count = 0;
		boolean flag = false;
		for ( Iterator<String> it = config.getKeys(); it.hasNext(); ) {
			String v = config.getString((String) it.next());
			if (v.startsWith(bean.getGatewayID())) {
				flag = true;
				break;
			}
		}
		if (!flag) {
			for ( ; count < 256; count++ ) {
				if (JDSMSServer.getInstance().getProperties().getString("loraDevice." + count, "").length() == 0) {
					props.setProperty("loraDevice." + count, bean.getGatewayID() + ",LoRa");
					break;
				}
			}
		}

		props.setProperty(bean.getGatewayID() + ".port", bean.getPortID());
		props.setProperty(bean.getGatewayID() + ".baudrate", bean.getBaudrate());
		props.setProperty(bean.getGatewayID() + ".address", bean.getAddress());
		props.setProperty(bean.getGatewayID() + ".channel", bean.getChannel());
		props.setProperty(bean.getGatewayID() + ".type", bean.getDeviceType());
		props.setProperty(bean.getGatewayID() + ".serial_number", bean.getSerialNumber());
		props.setProperty(bean.getGatewayID() + ".using_status", bean.getUsingStatus());
		props.save();
	}

	/**
	 * 根据端口名获取Lora设备信息
	 * 
	 * @param portID
	 * @return
	 */
	public LoraBean findDeviceByPortID( String portID ) {
		// Searches a copy of the device list; null when no device has this port, so callers that
		// chain a getter on the result expect the port to be known.
		List<LoraBean> list = getAll();
		for ( int i = 0; i < list.size(); i++ ) {
			if (list.get(i).getPortID().equals(portID)) {
				return list.get(i);
			}
		}
		return null;
	}

	/**
	 * 根据设备ID号获取Lora设备信息
	 * 
	 * @param gatewayID
	 * @return
	 */
	public LoraBean findDeviceByGatewayID( String gatewayID ) {
		// Same search keyed by gateway ID; null when none matches.
		List<LoraBean> list = getAll();
		for ( int i = 0; i < list.size(); i++ ) {
			if (list.get(i).getGatewayID().equals(gatewayID)) {
				return list.get(i);
			}
		}
		return null;
	}

	/**
	 * 获取发送信息使用的LoRa端口（设备地址不能与接收地址相同），网关ID为"@"时轮询已启用的设备
	 * 
	 * @param msg
	 * @return
	 */
	public String getPortIDByLoop( OutboundMessage msg ) {
		// Returns "" when nothing is started or the message lacks a gateway ID or recipient.
		// Gateway "@" means round-robin: each step advances the shared loop index, wrapping to 0,
		// until a started device whose own address differs from the recipient is found, giving up
		// after as many steps as there are devices.
		if (getUsingLoraList().isEmpty()) {
			return "";
		}

		String gatewayID = msg.getGatewayId();
		String recipient = msg.getRecipient();
		if (gatewayID == null || gatewayID.equals("")) {
			return "";
		}

		if (recipient == null || recipient.equals("")) {
			return "";
		}
		int loopTimes = 0;
		if ("@".equals(gatewayID)) {
			while ( true ) {
				// Example with three devices and loop at 2: the next step makes loop 3, which
				// wraps to 0 and tests device 0; if that fails, the following step tests device 1.
				loop++;
				loopTimes++;
				if (loopTimes > loraDevices.size()) {
					log.error("没有找到可用的端口");
					return "";
				}
				if (loop < loraDevices.size()) {
					if (loraDevices.get(loop).getUsingStatus().equals("1")) {
						if (!loraDevices.get(loop).getAddress().equals(recipient)) {
							return loraDevices.get(loop).getPortID();
						}
					}
				} else {
					loop = 0;
					if (loraDevices.get(loop).getUsingStatus().equals("1")) {
						if (!loraDevices.get(loop).getAddress().equals(recipient)) {
							return loraDevices.get(loop).getPortID();
						}
					}
				}
			}
		} else {
			// A named gateway's port is returned if its address differs from the recipient; its
			// using status is not checked here, and other devices only produce log lines.
			for ( int i = 0; i < loraDevices.size(); i++ ) {
				LoraBean device = loraDevices.get(i);
				if (device.getGatewayID().equals(gatewayID)) {
					if (!device.getAddress().equals(recipient)) {
						return device.getPortID();
					} else {
						log.error("LoRa不支持给自身发送信息。。。" + msg.getGatewayId());
					}
				} else {
					if (device.getAddress().equals(recipient)) {
						log.error("LoRa不支持给自身发送信息。。。" + msg.getGatewayId());
					} else {
						log.error("设备" + msg.getGatewayId() + "未启用或者不存在。。。");
					}
				}
			}
		}

		return "";
	}

	/**
	 * 读端口信息（serialport.readString()会乱码）
	 * 
	 * @param serialport
	 * @throws SerialPortException
	 */
	public String readPortInHexStr( final SerialPort serialport ) throws SerialPortException {
		// Returns the buffered bytes as hex text, from which probe callers strip spaces; a closed
		// port gives "" without reading.
		synchronized (serialport) {
			if (serialport.isOpened()) {
				return serialport.readHexString();
			}
		}
		return "";
	}

	/**
	 * 读端口信息，返回byte[]
	 * 
	 * @param serialport
	 * @return
	 * @throws SerialPortException
	 */
	public byte[] readPortInByteArray( final SerialPort serialport ) throws SerialPortException {
		// Returns null for a closed port; callers treat null and an empty array alike as nothing
		// received.
		synchronized (serialport) {
			if (serialport.isOpened()) {
				return serialport.readBytes();
			}
		}
		return null;
	}

	/**
	 * 写端口信息
	 * 
	 * @param serialport
	 * @param message
	 *            信息
	 * @return
	 * @throws SerialPortException
	 */
	public boolean writePort( SerialPort serialport, final byte[] message ) throws SerialPortException {
		// Gives false for a closed port without attempting the write.
		synchronized (serialport) {
			if (serialport.isOpened()) {
				return serialport.writeBytes(message);
			}
		}
		return false;
	}

	/**
	 * Returns 0 for a device marked stopped without asking the port, -1 for a closed port, and
	 * otherwise the bytes still queued for output; the bean lookup expects the port to belong to a
	 * known device.
	 */
	public int readPortOutputBufferUsedSize( final SerialPort serialport ) throws SerialPortException {
		LoraBean serialLoraInfo = findDeviceByPortID(serialport.getPortName());
		synchronized (serialport) {
			if ("0".equals(serialLoraInfo.getUsingStatus())) {
				return 0;
			}
			if (serialport.isOpened()) {
				return serialport.getOutputBufferBytesCount();
			} else {
				return -1;
			}
		}
	}

	/**
	 * 获得信息的补位信息（8位ID号 + 2位片段总数 + 2位片段序号）
	 * 
	 * @param messageID
	 *            本地信息ID
	 * @param splitNumber
	 *            信息总条数
	 * @param serialNumber
	 *            发件顺序号
	 * @return
	 */
	private String buildMessageIdentification( int messageID, int splitNumber, int serialNumber ) {
		// Example: message ID 300, 3 segments, segment 1 gives "0000012c" + "03" + "01", which
		// sendSegment upper-cases. padLeft keeps only the last digits, so counts above 255 or IDs
		// longer than 8 hex digits are cut.
		String messageIDStr = Integer.toHexString(messageID);
		messageIDStr = padLeft(messageIDStr, 8);
		String splitNumberStr = Integer.toHexString(splitNumber);
		splitNumberStr = padLeft(splitNumberStr, 2);
		String serialNumberStr = Integer.toHexString(serialNumber);
		serialNumberStr = padLeft(serialNumberStr, 2);
		return (messageIDStr + splitNumberStr + serialNumberStr);
	}

	/**
	 * 左侧用0补全到指定位数，超出时保留末尾的指定位数
	 * 
	 * @param sourceString
	 * @param length
	 * @return
	 */
	private String padLeft( String sourceString, int length ) {
		// Examples: padLeft("12c", 8) gives "0000012c" and padLeft("100", 2) gives "00".
		int strLength = sourceString.length();
		if (strLength > length) {
			return sourceString.substring(strLength - length);
		} else if (strLength == length) {
			return sourceString;
		} else {
			for ( int i = 0; i < length - strLength; i++ ) {
				sourceString = "0" + sourceString;
			}
			return sourceString;
		}
	}

	/**
	 * 从数据库获得数据并缓存后做处理
	 *
	 * @return ArrayList<InboundMessage>
	 */
	public ArrayList<InboundMessage> getMessages( List<TmpMsg> tmpMsgList ) {
		// Works on stored records whose pdustring has the decodeReceivedMessages layout: 32 hex
		// digits of header, then the text. Only records with memindex 0, memlocation "LR" and ml 0
		// are handled; records that are too short, have a non-hex header or an unparsable segment
		// number are deleted from storage.
		int minLength = 32; // 头部信息的HEX长度
		ArrayList<InboundMessage> msgList = new ArrayList<InboundMessage>();
		for ( int i = 0; i < tmpMsgList.size(); i++ ) {
			TmpMsg tmpMsg = (TmpMsg) tmpMsgList.get(i);
			String tmpMsgPduString = tmpMsg.getPdustring();
			 if (tmpMsg.getMemindex() == 0  && ! Utils.isEmptyStr(tmpMsg.getMemlocation()) && "LR".equals(tmpMsg.getMemlocation()) ) {// 设备信息
			     if (tmpMsg.getMl() == 0) {
			    // A record of exactly 32 characters is a header with no text.
			    if ( tmpMsgPduString.length() <= minLength ) {
					Utils.deleteTmpmsg(tmpMsg.getPdustring(), "LR");
				} else {
					String attachInfo = tmpMsgList.get(i).getPdustring().substring(0, minLength);
					if ( !attachInfo.matches("[A-F,0-9]+")) {
						Utils.deleteTmpmsg(tmpMsg.getPdustring(), "LR");
					} else {
						int startIndex = 0;
						int endIndex = (startIndex + 8 + 4);
						
						String messageIdentification = tmpMsgPduString.substring(startIndex, endIndex); // 8位信息ID号,2位片段个数，2位片段顺序号
						String messageIDStr = messageIdentification.substring(0, 8);
						String originator = tmpMsgPduString.substring(12, 16);
						
						// Fragments are grouped by message ID plus originator address, so equal
						// IDs from different senders stay apart.
						String messageKey = messageIDStr + originator;
						String splitNumberStr = messageIdentification.substring(8, 10);
						String serialNumberStr = messageIdentification.substring(10);
						String sendDateStr = tmpMsgPduString.substring(16, 30); // 14位发送日期
						String text;
						// The first fragment seen supplies the dispatch date used for the timeout
						// below.
						if (!messageIDWaitTimesMap.containsKey(messageKey)) {
							messageIDWaitTimesMap.put(messageKey, sendDateStr);
						}

						int serialNumber = -1;
						try {
							serialNumber = Integer.valueOf(serialNumberStr, 16);
						} catch ( NumberFormatException e ) {
							log.error("收到的信息：" + tmpMsgPduString, null);
							Utils.deleteTmpmsg(tmpMsg.getPdustring(), "LR");
							continue;
						}
						text = tmpMsgPduString.substring(minLength);
						String sendDateStrAndSender = tmpMsgPduString.substring(12, 30);
						String codingType = tmpMsgPduString.substring(30, 32);
						// Stored fragment layout is originator (4) + date (14) + coding type (2) +
						// text, the offsets assembleInboundMessage slices by.
						text = sendDateStrAndSender + codingType + text;
						if (!messageIDMessageInfoMap.containsKey(messageKey)) {
							// The list has count+1 empty slots so that segment numbers 1..n index
							// it directly; an out-of-range number is logged and that fragment is
							// lost.
							ArrayList<String> messageList = createMessageFragmentList(Integer.valueOf(splitNumberStr, 16));
							try {
								messageList.set(serialNumber, text);
							} catch ( Exception e ) {
								log.error("信息片段保存失败：" + text);
								log.error("信心编号：" + messageKey + ": " + serialNumber);
							}
							messageIDMessageInfoMap.put(messageKey, messageList);
						} else {
							try {
								messageIDMessageInfoMap.get(messageKey).set(serialNumber, text);
							} catch ( Exception e ) {
								log.error("信息片段保存失败：" + text);
								log.error("信息编号：" + messageKey + ": " + serialNumber);
							}
						}

						if (!messageIDExpectMessageNumMap.containsKey(messageKey)) {
							messageIDExpectMessageNumMap.put(messageKey, splitNumberStr);
						}

						// A set of segment numbers, so a duplicate fragment is counted once.
						if (!messageIDRealMessageNumMap.containsKey(messageKey)) {
							HashSet<String> serialNumberSet = new HashSet<String>();
							serialNumberSet.add(serialNumberStr);
							messageIDRealMessageNumMap.put(messageKey, serialNumberSet);
						} else {
							messageIDRealMessageNumMap.get(messageKey).add(serialNumberStr);
						}

					}

				}
			     }
			} 
		}

		Iterator<Map.Entry<String, String>> iter = messageIDExpectMessageNumMap.entrySet().iterator();
		while ( iter.hasNext() ) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
			String messageKey = entry.getKey();
			String splitNumberStr = entry.getValue();
			InboundMessage msg = new InboundMessage(messageKey);
			msg.setError(false);
			// A message is returned when its distinct segments equal the expected count. Otherwise
			// it is returned, flagged as an error, only after more whole hours than
			// settings.recvdiff (default 5) have passed since its first fragment's date: 5 h 59
			// min computes to 5 and does not yet qualify.
			if ( messageIDRealMessageNumMap.get(messageKey).size() != Integer.valueOf(splitNumberStr, 16)) {
				if (messageIDWaitTimesMap.containsKey(messageKey)) {
					String sendDateStr = messageIDWaitTimesMap.get(messageKey);
					Date dispatchDate = new Date();
					try {
						dispatchDate = dateFormat.parse(sendDateStr);
					} catch ( ParseException e ) {
						log.error("日期信息格式异常..。", e);
					}
					Date now = new Date();
					int diffhours = 5;
					try {
						diffhours = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.recvdiff", "5"));
					} catch ( Exception e ) {
						log.error("【settings.recvdiff】设定异常，使用默认值：5（小时）。");
					}
					long hours = (now.getTime() - dispatchDate.getTime()) / (1000 * 60 * 60);
					// 超过设定的小时数仍未收齐时，以错误标记返回已收到的片段
					if (hours > diffhours) {
						msg.setError(true);
						msgList.add(msg);
					}
				}
			} else {
				msgList.add(msg);
			}
		}

		// Rebuilds text, originator, date and encoding of each selected message from its fragment
		// list.
		Iterator<InboundMessage> iters = msgList.iterator();
		while ( iters.hasNext() ) {
			InboundMessage msg = iters.next();
			String messageKey = msg.getMessageID();
			assembleInboundMessage(messageIDMessageInfoMap.get(messageKey), msg);
		}
		// All fragment maps, including the receive-device map, are cleared here, so fragments of
		// messages not returned this time are not kept, and updateReceiveDeviceID must run before
		// this method for gateway IDs to be filled in.
		clearMessageCaches(); // 每次循环完成后，清空缓存
		return msgList;
	}

	/**
	 * 创建元素为空的数组（为了数组的按顺序排列,以及没有的片段可用于替换丢失信息）
	 * 
	 * @param length
	 * @return
	 */
	private ArrayList<String> createMessageFragmentList( int length ) {
		// For example, a length of 3 gives 4 empty slots, index 0 unused.
		ArrayList<String> list = new ArrayList<String>();
		for ( int i = 0; i < length + 1; i++ ) {
			list.add("");
		}
		return list;
	}

	/**
	 * 将片段拼接为完整信息（片段格式：4位发送者地址 + 14位发送日期 + 2位编码方式 + 信息内容）
	 * 
	 * @param messageList
	 * @param msg
	 */
	private void assembleInboundMessage( ArrayList<String> messageList, InboundMessage msg ) {
		// Slot 0 is skipped and a missing segment contributes LOST_MESSAGE_FRAGMENT, e.g. segments
		// 1 and 3 of 3 give text1 + "*****" + text3. The latest valid date among the fragments
		// becomes the message date, and originator and coding type come from the first fragment
		// present.
		StringBuffer stringbuffer = new StringBuffer();
		String maxDateStr = "00000000000000";
		String originatorStr = "";
		String codingType = "";
		for ( int i = 0; i < messageList.size(); i++ ) {
			if ( "".equals(messageList.get(i)) && i != 0) {
				stringbuffer.append(LoRaDriver.LOST_MESSAGE_FRAGMENT);
			} else if (!"".equals(messageList.get(i)) && null != messageList.get(i) || i != 0) {
				stringbuffer.append(messageList.get(i).substring(20));
				String tempStr = messageList.get(i).substring(4, 18);
				if (maxDateStr.compareTo(tempStr) < 0) {
					try {
						dateFormat.parse(tempStr);
						maxDateStr = tempStr;
					} catch ( ParseException e ) {
						log.error("日期信息格式异常1。", e);
					}
				}

				if ( originatorStr.equals("")) {
					originatorStr = messageList.get(i).substring(0, LoRaDriver.MESSAGE_SERIAL_LENGTH * 2);
				}
				if (codingType.equals("")) {
					int startIndex = 18;
					codingType = messageList.get(i).substring(startIndex, startIndex + LoRaDriver.ENCODING_TYPE_LENGTH);
				}
			}
		}

		
		msg.setOriginator(originatorStr);
		Date dispatchDate = new Date();
		try {
			dispatchDate = dateFormat.parse(maxDateStr);
		} catch ( ParseException e ) {
			log.error("日期信息格式异常2。", e);
		}
		msg.setEncoding(parseCodingType(codingType));
		msg.setDate(dispatchDate);
		msg.setText(stringbuffer.toString());
		// Cuts the 12-digit key back to the 8-digit message ID, which is the key of
		// messageIDReceiveDeviceIDMap.
		msg.setMessageID(msg.getMessageID().substring(0, LoRaDriver.MESSAGE_SERIAL_LENGTH * 2 * 2));
		msg.setGatewayId(messageIDReceiveDeviceIDMap.get(msg.getMessageID()));
	}

	/**
	 * 更新信息ID和接受设备ID对应表
	 * 
	 * @param msgList
	 * @return
	 */
	public HashMap<String, String> updateReceiveDeviceID( List<InboundMessage> msgList ) {
		// Drops messages whose text is 32 characters or shorter or does not begin with hex, and
		// records for each 8-digit message ID the gateway that reported it first; an existing null
		// or empty entry is overwritten.
		Iterator<InboundMessage> iter = msgList.iterator();
		int minLength = 32;
		while ( iter.hasNext() ) {
			InboundMessage msg = (InboundMessage) iter.next();
			if (msg.getText().length() <= minLength) {
				iter.remove();
				continue;
			}
			int startIndex = 0;
			int endIndex = (startIndex + MESSAGE_SERIAL_LENGTH * 4);
			String messageID = msg.getText().substring(startIndex, endIndex);
			if ( !messageID.matches("[A-F,0-9]+")) {
				iter.remove();
				continue;
			}

			if (!messageIDReceiveDeviceIDMap.containsKey(messageID)) {
				messageIDReceiveDeviceIDMap.put(messageID, msg.getGatewayId());
			} else {
				String receiveDeviceID = messageIDReceiveDeviceIDMap.get(messageID);
				if (receiveDeviceID == null || receiveDeviceID.equals("")) {
					messageIDReceiveDeviceIDMap.put(messageID, msg.getGatewayId());
				}
			}
		}
		return messageIDReceiveDeviceIDMap;
	}

	/**
	 * 程序初始化LoRa设备：从配置文件读取设备信息，检查授权并打开端口
	 */
	public void initForLoRa() {

		// A missing secret key is replaced by 12 random letters and digits from SecureRandom and
		// saved, so the later DES setup has a key.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String secretKey = props.getString("settings.secretkey", "");
		if (null == secretKey || "".equals(secretKey)) {
			secretKey = RandomStringUtils.random(12, 0, 0, true, true, null, new SecureRandom());
			props.setProperty("settings.secretkey", secretKey);
			try {
				props.save();
			} catch ( ConfigurationException e ) {
				log.error("获取密钥失败", e);
			}

		}

		// Devices are rebuilt from the loraDevice.N slots; getString on a slot value such as
		// "lora1,LoRa" returns its first list element, the gateway ID, which prefixes the
		// per-device keys.
		serialPortList = new ArrayList<SerialPort>();
		Configuration config = props.subset("loraDevice");
		Iterator<String> it = config.getKeys();
		boolean hasEmptySerialNumber = false;
		while ( it.hasNext() ) {
			String deviceIDKey =  it.next();
			String deviceID = config.getString( deviceIDKey );
			String port = props.getString( deviceID + ".port");
			int baudrate = props.getInt( deviceID + ".baudrate");
			String address = props.getString( deviceID + ".address");
			String channel = props.getString( deviceID + ".channel");
			String type = props.getString( deviceID + ".type");
			String serial_number = props.getString( deviceID + ".serial_number");
			if (serial_number == null || serial_number.trim().equals("")) {
				hasEmptySerialNumber = true;
			}
			String using_status = props.getString( deviceID + ".using_status");
			
			LoraBean loraInfo = new LoraBean();
			loraInfo.setGatewayID( deviceID );
			loraInfo.setPortID( port );
			loraInfo.setBaudrate( baudrate );
			loraInfo.setAddress( address );
			loraInfo.setChannel( channel );
			loraInfo.setDeviceType( type );
			loraInfo.setSerialNumber( serial_number );
			loraInfo.setUsingStatus( using_status );
			
			getInstance().addLora(loraInfo);
		}
		
		List<LoraBean> loraInfoList = getAll();
		List<String> serialNumberList = new ArrayList<String>();
		// The external serial-number scan runs only if some configured device lacks a serial
		// number.
		if (hasEmptySerialNumber) {
	    	serialNumberList = getSerialNumberList();
		}

		Iterator<LoraBean> iter = loraInfoList.iterator();
	    while ( iter.hasNext() ) {
			LoraBean loraInfo = (LoraBean) iter.next();
			String serial_number = loraInfo.getSerialNumber();
			String port = loraInfo.getPortID();
			if (serial_number == null || serial_number.equals("")) {
				serial_number = getSerialNumber(port, serialNumberList);
				loraInfo.setSerialNumber(serial_number);
			}
			// Authorization is checked and recorded for every configured device, and NewAuth is
			// updated whether or not it is valid.
			boolean flag = NewAuth.checkDeviceAuth(serial_number);
			loraInfo.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp(loraInfo.getPortID(), serial_number);
				} catch ( Exception e ) {
					log.error("更新授权信息异常。", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, loraInfo.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp(loraInfo.getPortID(), serial_number);
				} catch ( Exception e ) {
					log.error("更新授权信息异常。", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, loraInfo.getGatewayID());
			}
			
			
			// Every configured port is opened, configured and cached; ports marked "0" are closed
			// again and left for a manual start, and a port that fails to open has its device
			// marked "0".
			SerialPort serialPort = new SerialPort(loraInfo.getPortID());
			try {
				if (!serialPort.isOpened()) {
					serialPort.openPort();
				}
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialPort.setParams(loraInfo.getBaudrate(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				serialPortList.add(serialPort);
				//状态是停用的设备,人工操作启用
				if (loraInfo.getUsingStatus().equals("0")) {
					serialPort.closePort();
				}
			} catch ( SerialPortException e ) {
				log.error("从配置文件中读取的设备初始化失败。。。", null);
				loraInfo.setUsingStatus("0");
			}
		}
	}

	/**
	 * 每循环一次后缓存数据清零
	 */
	private void clearMessageCaches() {
		messageIDWaitTimesMap.clear();
		messageIDReceiveDeviceIDMap.clear();
		messageIDMessageInfoMap.clear();
		messageIDMessageInfoMap.clear();
		messageIDExpectMessageNumMap.clear();
		messageIDRealMessageNumMap.clear();
	}

	/**
	 * 判断是否为WINDOWS系统
	 * 
	 * @return
	 */
	public boolean isWindowsOS() {

		// settings.os_type overrides detection: "WIN" means Windows and any other non-empty value
		// means not; an empty value falls back to the os.name system property.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String OStype = props.getString("settings.os_type", "");
		boolean isWindowsOS = false;

		if (OStype == null || OStype.equals("")) {
			String osName = System.getProperty("os.name");
			if (osName.toLowerCase().indexOf("windows") > -1) {
				isWindowsOS = true;
			}
		} else {
			if (OStype.equals("WIN")) {
				isWindowsOS = true;
			}
		}
		return isWindowsOS;

	}

	/**
	 * 根据端口ID号获取Lora设备地址
	 * 
	 * @param portID
	 * @return
	 */
	public String getAddressByPortID( String portID ) {
		LoraBean serialLoraInfo = findDeviceByPortID(portID);
		if (serialLoraInfo != null) {
			return serialLoraInfo.getAddress();
		}
		return "";
	}

	public int getbaudrate( String portID ) {
		LoraBean serialLoraInfo = findDeviceByPortID(portID);
		if (serialLoraInfo != null) {
			return serialLoraInfo.getBaudrate();
		}
		// 9600 is returned when no device uses the port.
		return 9600;
	}

	/**
	 * 通过系统命令获取已连接LoRa设备的序列号列表
	 * 
	 * @return
	 */
	public List<String> getSerialNumberList() {
		// Collects serial numbers starting with LORA from an external scanner; the order of the
		// result is what getSerialNumber pairs with loraDevices positions. An interruption or I/O
		// error returns what was collected so far.
		List<String> serialNumberList = new ArrayList<String>();
		long startTime = System.currentTimeMillis();
		if (isWindowsOS()) {

			// On Windows a command-line tool under bin in the working directory is run with the
			// argument scan; if the file is missing the list stays empty.
			File cmdLine = FileUtils.getFile(new String[] { System.getProperty("user.dir"), "bin", "FT_Prog-CmdLine.exe" });
			if (!cmdLine.exists()) {
				log.error(cmdLine.getAbsolutePath() + "不存在！");
				return serialNumberList;
			}

			Process process = null;
			try {
				process = Runtime.getRuntime().exec(cmdLine.getAbsolutePath() + " scan");
				process.waitFor();

				InputStream in = process.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String tempStr = null;
				while ( (tempStr = br.readLine()) != null ) {
					tempStr = tempStr.replaceAll("\\s", "");
					// After whitespace is removed, lines starting with "Device" keep only the text
					// after their last comma, so a line ending ",LORA01" yields "LORA01".
					if (tempStr.startsWith("Device")) {
						tempStr = tempStr.substring(tempStr.lastIndexOf(",") + 1);
						if (tempStr.startsWith(LORA_DEVICE_SERIAL_NUMBER)) {
							serialNumberList.add(tempStr.substring(tempStr.lastIndexOf(",") + 1));
						}
					}
				}
			} catch ( InterruptedException e ) {
				log.error("等待返回结果时被打断。");
				return serialNumberList;
			} catch ( IOException e ) {
				log.error("取得设备序列号时出错");
				return serialNumberList;
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
		} else {
			Process process = null;
			// Elsewhere a shell pipeline lists the iSerial lines of the USB device descriptors.
			String[] command = { "/bin/sh", "-c", "lsusb -v|grep iSerial" };
			try {
				process = Runtime.getRuntime().exec(command);
				process.waitFor();

				InputStream in = process.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String tempStr = null;
				while ( (tempStr = br.readLine()) != null ) {
					tempStr = tempStr.replace("iSerial", "");
					tempStr = tempStr.replaceAll("\\s", "");
					if (tempStr.length() == 1) {
						continue;
					}
					// For example "iSerial 3 LORA01" becomes "3LORA01", and dropping the first
					// character, the descriptor index, gives "LORA01"; lines reduced to one
					// character carry no serial string.
					if (tempStr.matches("[A-Z,0-9]+")) {
						tempStr = tempStr.substring(1);
						if (tempStr.startsWith(LORA_DEVICE_SERIAL_NUMBER)) {
							serialNumberList.add(tempStr);
						}
					}
				}
			} catch ( InterruptedException e ) {
				log.error("等待返回结果时被打断。");
				return serialNumberList;
			} catch ( IOException e ) {
				log.error("取得设备序列号时出错");
				return serialNumberList;
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
		}
		long endTime = System.currentTimeMillis();
		log.info("获取设备序列号花费时间：" + (endTime - startTime) + "ms");
		return serialNumberList;
	}

	/**
	 * 将16进制字符串压缩为byte数组
	 * 
	 * @param hexStr
	 * @return
	 */
	private static byte[] compressHexStr( String hexStr ) {
		// Returns null for non-hex input or an odd number of digits; "FF28" gives the bytes 0xFF
		// (-1) and 0x28.
		if ( !hexStr.matches("[A-F,a-f,0-9]+")) {
			return null;
		}

		if (hexStr.length() % 2 != 0) {
			return null;
		}

		byte[] hexStrInByteArray = new byte[hexStr.length() / 2];

		int index = 0;
		for ( int i = 0; i < hexStr.length(); i += 2 ) {
			hexStrInByteArray[index] = Integer.valueOf(hexStr.substring(i, i + 2), 16).byteValue();
			index++;
		}

		return hexStrInByteArray;
	}

	/**
	 * 将byte形式数据转化为16进制常规形式
	 * 
	 * @param byteArray
	 * @return
	 */
	private static String decompressByteArray( byte[] byteArray, int startIndex, int endIndex ) {
		// For a negative byte, adding 128 and then adding 8 to the high nibble restores the
		// unsigned value: -1 becomes 127 = 0x7F, high nibble 7 + 8 = F, giving "FF". Output is
		// upper case.
		StringBuffer buffer = new StringBuffer();
		for ( int i = startIndex; i < endIndex; i++ ) {
			if (byteArray[i] >= 0) {
				int high4thBit = (byteArray[i] & 0xf0) >> 4;
				buffer.append(Integer.toHexString(high4thBit));
				int low4thBit = byteArray[i] & 0x0f;
				buffer.append(Integer.toHexString(low4thBit));
			} else {
				int temp = byteArray[i] + 128;
				int high4thBit = ((temp & 0xf0) >> 4) + 8;
				buffer.append(Integer.toHexString(high4thBit));
				int low4thBit = temp & 0x0f;
				buffer.append(Integer.toHexString(low4thBit));
			}
		}
		return buffer.toString().toUpperCase();
	}

	/**
	 * Null or empty input gives ""; each byte becomes two upper-case digits, e.g. -1 becomes 255
	 * and "FF", and 10 becomes "0A".
	 */
	private String bytesToHexStr( byte[] arrB ) {
		if (arrB == null || arrB.length == 0) {
			return "";
		}
		int iLen = arrB.length;
		// 每个byte用两个字符才能表示，所以字符串的长度是数组长度的两倍
		StringBuffer sb = new StringBuffer(iLen * 2);
		for ( int i = 0; i < iLen; i++ ) {
			int intTmp = arrB[i];
			// 把负数转化为正数
			while ( intTmp < 0 ) {
				intTmp = intTmp + 256;
			}
			// 小于0F的数需要在前面补0
			if (intTmp < 16) {
				sb.append("0");
			}
			try {
				sb.append(Integer.toString(intTmp, 16));
			} catch ( Exception e ) {
				log.error("转换失败。。", e);
				sb.append("**");
			}
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * 启动指定设备（LoRa设备通过startDevice(String, List)启动，此处始终返回false）
	 * 
	 * @param portID
	 *            端口ID
	 * @return boolean 始终为false
	 */
	@Override
	public boolean startDevice( String portID ) {
		return false;
	}

	/**
	 * 获取信号质量（始终返回空字符串）
	 * 
	 * @return
	 */
	@Override
	public String getSignal( SerialPort serialPort ) {
		return "";
	}

	/**
	 * 获取设备串号（始终返回空字符串）
	 * 
	 * @return
	 */
	@Override
	public String getSerialNumber( SerialPort serialPort ) {
		return "";
	}

	/**
	 * Treats -1 from the inherited readPortInputBufferUsedSize check, the same value used
	 * elsewhere to mark a device offline, as a lost connection.
	 */
	@Override
	public boolean connectionOK( String portID ) {
		SerialPort serialPort = getSerialPort(portID);
		if (ModemDriver.readPortInputBufferUsedSize(serialPort) == -1) {
			return false;
		} else {
			return true;
		}
	}

}
