/*
 * Keeps the in-memory registry of serial-port devices (BigDipperBean) and their authorization
 * state, filled either by probing every serial port at each rate in Const.BAUDRATES or by reading
 * BDDevice.N entries from the server's properties. Probing and loading fill the shared devices
 * vector and the openedPorts list, which the lookup methods then search by port or gateway ID.
 * saveConfigInfo and deleteConfiguration write a bean's entries back to the properties file. When
 * sending, callers pick a port with getPortIDByLoop or hasIdleDevice, then use checkAuthorizeInfo
 * and updateAvaliableNum to apply the authorization and message-count rules.
 */
package cn.alvarex.otherModem.bigdipper;

import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class BDDeviceInfoGetter {
	/**
	 * Static and starting at -1, so the first pre-increment in getPortIDByLoop lands on index 0;
	 * deleteAll does not reset it, so after the list shrinks it can exceed the size, which the
	 * wrap branch there handles.
	 */
	private static int loop = -1;// 轮循发送时上次使用的设备下标
	public static final Logger log = Logger.getRootLogger();// 获取log对象

	private BDDeviceInfoGetter() {
	}

	/**
	 * Holder idiom: INSTANCE is built when getInstance first touches this class, through JVM class
	 * initialization.
	 */
	private static class InstanceHolder {
		private static BDDeviceInfoGetter INSTANCE = new BDDeviceInfoGetter();
	}

	public static BDDeviceInfoGetter getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * SerialPort objects recorded during probing, loading and getSerialPort; getSerialPort returns
	 * an existing entry by port name before creating a new one, and several paths close a port
	 * after adding it.
	 */
	private ArrayList<SerialPort> openedPorts = new ArrayList<SerialPort>();
	/**
	 * Order matters: it is the order of discovery or config loading, and the order getPortIDByLoop
	 * cycles through; using status "1" marks a device in use, "0" one not in use.
	 */
	private Vector<BigDipperBean> devices = new Vector<BigDipperBean>();

	public synchronized void deleteAll() {
		devices.removeAllElements();// 先删除所有已存在的设备，再重新初始化设备
		openedPorts = new ArrayList<SerialPort>();
	}

	public void addBD(BigDipperBean obj) {
		devices.add(obj);
	}

	/**
	 * Returns a new list, so callers can iterate while the vector changes, but the beans are
	 * shared and setter calls on them change the registry.
	 */
	public List<BigDipperBean> getAll() {
		ArrayList<BigDipperBean> list = new ArrayList<BigDipperBean>();
		for (int i = 0; i < devices.size(); i++)
			list.add(devices.get(i));
		return list;
	}

	/**
	 * 检测所有串口上的北斗设备，记录端口、波特率、设备ID，并将端口的使用状态置为停用
	 * 
	 * @throws Exception
	 */
	public synchronized void getBDDeviceInfo() throws Exception {
		// For each port, rates are tried in Const.BAUDRATES order; the first rate that yields a
		// card number ends the inner loop for that port. Gateway IDs are numbered in discovery
		// order, e.g. if COM1 answers at no rate and COM3 answers at its second rate, COM3 becomes
		// BD1.
		long startTime = System.currentTimeMillis();// 开始检测时间
		// 将已开的端口置空
		openedPorts = new ArrayList<SerialPort>();
		deleteAll();// 无论什么情况，首先将设备列表初始化为空

		String[] portList = SerialPortList.getPortNames();// 获取串口列表
		int deviceID = 1;
		for (int i = 0; i < portList.length; i++) {
			for (int j = 0; j < Const.BAUDRATES.length; j++) {
				// A fresh SerialPort is made for each rate, so isOpened is false and openPort is
				// always attempted; an open or setup failure is only logged and the card-number
				// read still runs.
				SerialPort serialPort = new SerialPort(portList[i]);
				log.info("正在尝试打开端口:" + portList[i]);
				try {
					if (!serialPort.isOpened()) {
						serialPort.openPort();
					}
					serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					serialPort.setParams(Const.BAUDRATES[j], SerialPort.DATABITS_8,// 设置数据位8,
							SerialPort.STOPBITS_1,// 设置停止位1
							SerialPort.PARITY_NONE); // 设置校验方式0
				} catch (SerialPortException e) {
					if (serialPort.isOpened()) {
						log.info("端口" + portList[i] + "打开成功");
					} else {
						log.info("端口" + portList[i] + "打开失败");
					}
				}
				// 获取上北斗的卡号
				String cardNumber = BDDriver.getInstance().getCardNumber(serialPort);
				// An empty card number or all zeros counts as no device at this rate: the port is
				// closed and the next rate is tried.
				if (Utils.isEmptyStr(cardNumber) || "0000000".equals(cardNumber)) {
					try {
						serialPort.closePort();// 关闭串口
					} catch (SerialPortException e) {
						if (!serialPort.isOpened()) {
							log.info("端口" + serialPort + "关闭成功！");
						} else {
							log.info("端口" + serialPort + "关闭失败");
						}
					}
					continue;
				}
				// 如果执行到此，说明已经成功打开串口
				BigDipperBean BDInfo = new BigDipperBean();
				BDInfo.setGatewayID("BD" + deviceID);// 设置默认的ID
				deviceID++;
				BDInfo.setPortID(serialPort.getPortName());// 设置端口号
				BDInfo.setBaudrate(Const.BAUDRATES[j]);// 设置波特率
				BDInfo.setCardNumber(cardNumber);
				// On this path the serial number is the card number itself.
				String serialNumber = cardNumber;
				BDInfo.setSerialNumber(serialNumber);
				// updateAuthorizeTemp runs whether or not the check passes; only the logged text
				// differs between the branches.
				boolean flag = NewAuth.checkDeviceAuth(serialNumber);
				BDInfo.setValidate(flag);
				if (flag) {
					try {
						NewAuth.updateAuthorizeTemp(portList[i], serialNumber);
					} catch (Exception e) {
						log.error("", e);
					}
					cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, BDInfo.getGatewayID());
				} else {
					try {
						NewAuth.updateAuthorizeTemp(portList[i], serialNumber);
					} catch (Exception e) {
						log.error("", e);
					}
					cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, BDInfo.getGatewayID());
				}
				String signal = BDDriver.getInstance().getSignal(serialPort);
				BDInfo.setSignal(signal);
				BDInfo.setUsingStatus("0");// 设置端口使用状态，默认是未启用
				addBD(BDInfo);// 把此端口添加到可用的端口列表
				// The port is recorded and then closed, so getSerialPort will later return this
				// closed object for the port name.
				openedPorts.add(serialPort);// 把所有已打开的端口放入list备用
				try {
					serialPort.closePort();// 关闭串口
				} catch (SerialPortException e) {
					if (!serialPort.isOpened()) {
						log.info("端口" + serialPort + "关闭成功！");
					} else {
						log.info("端口" + serialPort + "关闭失败");
					}
				}
				// 如果打开了端口并且可以用，直接跳出，继续下一个
				break;
			}
		}

		// Second pass: getSerialNumber returns the serial of the last bean on the port, and each
		// port adds at most one bean above, so this repeats the authorization check and record
		// update for every discovered device.
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			String seiralNumber = getSerialNumber(BDInfo.getPortID());
			boolean flag = NewAuth.checkDeviceAuth(seiralNumber);
			BDInfo.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp(BDInfo.getPortID(), seiralNumber);
				} catch (Exception e) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, BDInfo.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp(BDInfo.getPortID(), seiralNumber);
				} catch (Exception e) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, BDInfo.getGatewayID());
			}
			BDInfo.setSerialNumber(seiralNumber);
		}
		long endTime = System.currentTimeMillis();
		log.info("检测设备花费：" + ((endTime - startTime)) + "ms");
	}

	/**
	 * 获取所有已启用的设备列表
	 * 
	 * @return
	 */
	public List<String> getUsingBDList() {
		// Collects gateway IDs, not beans, for devices whose status is "1".
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean device = devices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device.getGatewayID());
			}
		}
		return list;
	}

	/**
	 * Returns "" when no bean matches; the loop does not stop early, so with several beans on one
	 * port the last one's serial wins.
	 */
	public String getSerialNumber(String portID) {
		String serialNumber = "";
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean device = devices.get(i);
			if (portID.equals(device.getPortID())) {
				serialNumber = device.getSerialNumber();
			}
		}
		return serialNumber;
	}

	public List<BigDipperBean> getUsingBDs() {
		ArrayList<BigDipperBean> list = new ArrayList<BigDipperBean>();
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean device = devices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device);
			}
		}
		return list;
	}

	/**
	 * Same result as checkStartBD, but here the argument's equals is called, so a null portID
	 * throws instead of just not matching.
	 */
	public boolean isBDUsing(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean device = devices.get(i);
			if (portID.equals(device.getPortID()) && device.getUsingStatus().equals("1")) {
				return true;
			}
		}
		return false;
	}

	/* 配置文件中删除设备 */
	public void deleteBD(String portID) throws ServletException, Exception {
		// Removes the config entries first, then the first bean on the port; it returns at once,
		// so any later bean on the same port stays.
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean device = devices.get(i);
			if (device.getPortID().equals(portID)) {
				deleteConfiguration(device);
				devices.removeElementAt(i);
				return;
			}
		}
	}

	/* 删除配置文件 */
	public void deleteConfiguration(BigDipperBean bean) throws ConfigurationException {
		PropertiesConfiguration props = (PropertiesConfiguration) JDSMSServer.getInstance().getProperties();
		boolean flag = false;

		int i = 0;
		// Only slots BDDevice.0 to BDDevice.255 are scanned. The first slot whose first element
		// equals the gateway ID is removed.
		for (i = 0; i < 256; i++) {
			// Blank slots are skipped before splitting, so an empty entry never matches a gateway
			// ID.
			if (props.getString("BDDevice." + i, "").trim().length() == 0) {
				continue;
			}
			if (props.getString("BDDevice." + i, "").split(",")[0].trim().equals(bean.getGatewayID())) {
				flag = true;
				props.clearProperty("BDDevice." + i);
				break;
			}
		}
		// The per-gateway keys are cleared only when a slot matched, e.g. BDDevice.3 = "BD2,BD"
		// clears slot 3 and BD2.port, BD2.baudrate and the rest; props.save runs in either case.
		if (flag) {
			props.clearProperty(bean.getGatewayID() + ".port");
			props.clearProperty(bean.getGatewayID() + ".baudrate");
			props.clearProperty(bean.getGatewayID() + ".using_status");
			props.clearProperty(bean.getGatewayID() + ".serial_number");
			props.clearProperty(bean.getGatewayID() + ".card_number");
		}
		props.save();
	}

	public void saveConfigInfo(BigDipperBean bean) throws ConfigurationException {
		PropertiesConfiguration props = (PropertiesConfiguration) JDSMSServer.getInstance().getProperties();
		// subset("BDDevice") exposes the slot values; a slot counts as existing for this gateway
		// when its value starts with the gateway ID, so a "BD10,BD" slot also counts as present
		// for BD1.
		Configuration config = JDSMSServer.getInstance().getProperties().subset("BDDevice");

		int count = 0;
		boolean flag = false;
		Iterator<String> it = config.getKeys();
		while (it.hasNext()) {
			String v = config.getString(it.next());
			if (v.startsWith(bean.getGatewayID())) {
				flag = true;
				break;
			}
		}

		if (!flag) {
			// The first empty slot from 0 to 255 gets "gatewayID,BD"; if all 256 are taken, no
			// slot is written, yet the per-gateway keys below are still set and saved.
			for (count = 0; count < 256; count++) {
				if (JDSMSServer.getInstance().getProperties().getString("BDDevice." + count, "").length() == 0) {
					props.setProperty("BDDevice." + count, bean.getGatewayID() + "," + "BD");
					break;
				}
			}

		}
		props.setProperty(bean.getGatewayID() + ".port", bean.getPortID());
		props.setProperty(bean.getGatewayID() + ".baudrate", bean.getBaudrate());
		props.setProperty(bean.getGatewayID() + ".using_status", bean.getUsingStatus());
		props.setProperty(bean.getGatewayID() + ".serial_number", bean.getSerialNumber());
		props.setProperty(bean.getGatewayID() + ".card_number", bean.getSerialNumber());
		props.save();
	}

	/**
	 * 检测设备是否已启用
	 * 
	 * @param portID
	 * @return
	 */
	public boolean checkStartBD(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean device = devices.get(i);
			if (device.getPortID().equals(portID) && device.getUsingStatus().equals("1")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 检测设备是否已停用
	 * 
	 * @param portID
	 * @return
	 */
	public boolean checkStopBD(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean device = devices.get(i);
			if (device.getPortID().equals(portID) && device.getUsingStatus().equals("0")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 得到波特率
	 * 
	 * @param portID
	 * @return
	 */
	public int getbaudrate(String portID) {
		// Falls back to 9600 when no bean uses the port, logging the fallback as an error.
		BigDipperBean SerialBigDipperInfo = findDeviceByPortID(portID);
		if (SerialBigDipperInfo != null) {
			return SerialBigDipperInfo.getBaudrate();
		}
		log.error("获取波特率失败，采用默认波特率9600");
		return 9600;
	}

	/**
	 * 根据端口号查找设备
	 * 
	 * @param portID
	 * @return
	 */
	public BigDipperBean findDeviceByPortID(String portID) {
		// Returns the first bean whose port matches, or null; it scans a snapshot from getAll.
		List<BigDipperBean> list = getAll();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPortID().equals(portID)) {
				return list.get(i);
			}
		}
		return null;
	}

	/**
	 * 根据设备名称查找设备
	 * 
	 * @param gatewayID
	 * @return
	 */
	public BigDipperBean findDeviceByGatewayID(String gatewayID) {
		List<BigDipperBean> list = getAll();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getGatewayID().equals(gatewayID)) {
				return list.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns "" when no device has status "1", or when the message lacks a gateway ID or a
	 * recipient; gateway "-" means any device, chosen round-robin.
	 */
	public String getPortIDByLoop(OutboundMessage msg) {
		if ( getUsingBDList().isEmpty()) {
		   	return "";
    	}
		
		String gatewayID = msg.getGatewayId();
		String recipient = msg.getRecipient();
		if (gatewayID == null || gatewayID.equals("") || recipient == null || recipient.equals("")) {
			return "";
		}
		int loopTimes = 0;
		// 未指定设备发送短信，轮循
		if ("-".equals(gatewayID)) {
			// Trace with three devices whose statuses are [0,1,1] and loop = -1: loop 0 is skipped
			// and loop 1 is returned. The next call returns index 2. The call after that finds
			// loop 3, resets to 0, skips it, and returns index 1. loopTimes limits each call to
			// devices.size() steps.
			while (true) {
				loop++;
				loopTimes++;
				if (loopTimes > devices.size()) {
					log.error("没有找到可用的端口");
					return "";
				}
				if (loop < devices.size()) {
					if (devices.get(loop).getUsingStatus().equals("1")) {
						return devices.get(loop).getPortID();
					}
				} else {
					loop = 0;
					if (devices.get(loop).getUsingStatus().equals("1")) {
						return devices.get(loop).getPortID();
					}
				} 
			}
		} else {
			// A named gateway returns its port whatever its using status.
			BigDipperBean device = findDeviceByGatewayID(gatewayID);
			if (device == null) {
		    	log.error("设备" + msg.getGatewayId() + "未启用或者不存在。。。");
				return "";
			}
			return device.getPortID();

		}
	}
	
	/**
	 * Reads the remaining count, lowers it by one and writes it back; on SQLException the stored
	 * count stays unchanged.
	 */
	public void updateAvaliableNum(String portID) {
		String serialnum = findDeviceByPortID(portID).getSerialNumber();
		int num = NewAuth.getAvaliableNum(serialnum);
		num--;
		try {
			NewAuth.updateAvaliableNum(serialnum, num);
		} catch (SQLException e) {
			// 更新失败时忽略
		}
	}
	
	public boolean hasIdleDevice(OutboundMessage msg){
		String gatewayID = msg.getGatewayId();
		if ("-".equals(gatewayID)) {
			// The first idle device in use (status "1") is claimed and marked busy, so later calls
			// skip it until its idle flag is set again.
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).isSendIdle() && "1".equals(devices.get(i).getUsingStatus())) {
					msg.setUsingPortID(devices.get(i).getPortID());
					devices.get(i).setSendIdle(false);
					return true;
				}
			}
		} else {
			// A named gateway is claimed when idle, without checking its using status; an unknown
			// gateway or a busy device gives false.
			BigDipperBean device = findDeviceByGatewayID(gatewayID);
			if (device == null) {
				return false;
			}
			if (device.isSendIdle()) {
				msg.setUsingPortID(device.getPortID());
				device.setSendIdle(false);
				return true;
			}
		}
		return false; 
	} 
	
	/**
	 * Synchronized with probing, which replaces openedPorts. A new port is configured with the
	 * stored rate, recorded and closed before it is returned; on SerialPortException the method
	 * returns null and records nothing.
	 */
	public synchronized SerialPort getSerialPort(String portID) {
		for (int i = 0; i < openedPorts.size(); i++) {
			if (openedPorts.get(i).getPortName().equals(portID)) {
				return openedPorts.get(i);
			}
		}

		SerialPort serialPort = new SerialPort(portID);
		try {
			if (!serialPort.isOpened()) {
				serialPort.openPort();
			}
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			serialPort.setParams(getbaudrate(portID), SerialPort.DATABITS_8,// 设置数据位8,
					SerialPort.STOPBITS_1,// 设置停止位1
					SerialPort.PARITY_NONE); // 设置校验方式0
			openedPorts.add(serialPort);
			serialPort.closePort();// 关闭串口
		} catch (SerialPortException e) {
	    	log.error("从配置文件中读取的设备初始化失败。。。", null);
		    return null;
		}
		return serialPort;
    }
	
	public boolean isBDRegistered(String serialnum) throws Exception{
		// A missing regcode, or one containing the text "null", is treated as unregistered;
		// otherwise the result comes from checkDeviceAuth.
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
	
	public boolean checkAuthorizeInfo(String usingPort, OutboundMessage msg){
		// Validated devices always pass. Unvalidated ones pass only while their remaining count is
		// at least 1, and any exception while reading the count gives false.
		String gatewayID = findDeviceByPortID(usingPort).getGatewayID();
		String serialNum = findDeviceByPortID(usingPort).getSerialNumber();
		
		try {
			boolean flag = findDeviceByPortID(usingPort).isValidate();
			if (flag) {
				return true;
			} else {
				//设备未授权，总条数够用，可以发送
				if (msg != null) {
						// The prefix is added before the count check, so it is also added to
						// messages that are then refused.
						msg.setText("<请填写设备注册码>" + msg.getText());
				}
				int num = NewAuth.getAvaliableNum(serialNum);
				log.info("设备未授权，还可收发" + num + "条短信" + gatewayID);
				if (num < 1) {// 如果可用条数不足，则不能收发
					log.warn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息"
							+ gatewayID);
					return false;
				} else {
					return true;
			    }
			}
		} catch (Exception e) {
			log.info("获取设备授权信息失败：" + gatewayID, e);
			return false;
		}
	}
	
	/**
	 * 从配置文件读取所有北斗设备，检查授权，并启动已启用的设备
	 */
	public void initForBD() {
		// Each BDDevice.N value is used as the gateway ID and as the key prefix for port, baudrate
		// (default 9600), serial_number, using_status (default "0") and card_number.
		PropertiesConfiguration props = (PropertiesConfiguration) JDSMSServer.getInstance().getProperties();
		// Only openedPorts is reset; devices is not cleared, so loaded beans are added to whatever
		// the registry already holds.
		openedPorts = new ArrayList<SerialPort>();

		Configuration config = props.subset("BDDevice");
		Iterator<String> it = config.getKeys();
		while (it.hasNext()) {
			String deviceIDKey = it.next();
			String deviceID = config.getString(deviceIDKey);
			String port = props.getString(deviceID + ".port", "");
			int baudrate = props.getInt(deviceID + ".baudrate", 9600);
			String serial_number = props.getString(deviceID + ".serial_number", "");
			String using_status = props.getString(deviceID + ".using_status", "0");
			String card_number = props.getString(deviceID + ".card_number", "");

			// 根据配置文件中的端口信息创建设备信息，并将设备加入到设备列表中
			BigDipperBean BDInfo = new BigDipperBean();

			BDInfo.setGatewayID(deviceID);
			BDInfo.setPortID(port);
			BDInfo.setBaudrate(baudrate);
			BDInfo.setSerialNumber(serial_number);
			BDInfo.setCardNumber(card_number);
			BDInfo.setUsingStatus(using_status);
			addBD(BDInfo);
		}

		// Second pass: checks authorization, opens each port at its stored rate, reads the signal
		// and records the port. Devices with status "0" are closed again; the rest stay open and
		// are handed to BDDriver.startDevice.
		List<BigDipperBean> BDInfoList = getAll();
		Iterator<BigDipperBean> iter = BDInfoList.iterator();
		while (iter.hasNext()) {
			BigDipperBean BDInfo = iter.next();
			String serial_number = BDInfo.getSerialNumber();
			String port = BDInfo.getPortID();
			boolean flag = NewAuth.checkDeviceAuth(serial_number);
			BDInfo.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp(port, serial_number);
				} catch (Exception e) {
					log.error("更新授权信息异常。", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, BDInfo.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp(port, serial_number);
				} catch (Exception e) {
					log.error("更新授权信息异常。", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, BDInfo.getGatewayID());
			}
			SerialPort serialPort = new SerialPort(BDInfo.getPortID());
			try {
				if (!serialPort.isOpened()) {
					serialPort.openPort();
				}
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialPort.setParams(BDInfo.getBaudrate(), SerialPort.DATABITS_8,// 设置数据位8,
						SerialPort.STOPBITS_1,// 设置停止位1
						SerialPort.PARITY_NONE); // 设置校验方式0
				BDInfo.setSignal(BDDriver.getInstance().getSignal(serialPort));
				openedPorts.add(serialPort);
				if (BDInfo.getUsingStatus().equals("0")) {
					serialPort.closePort();// 关闭串口
				} else {
					BDDriver.getInstance().startDevice(BDInfo.getPortID());
				}
			} catch (SerialPortException e) {
				// If opening fails, the bean stays in the registry without a signal, and the port
				// is recorded only when the failure came after the signal read.
				log.error("从配置文件中读取的设备初始化失败。。。", null);
			}
		}
	}
}
