/*
 * Keeps one shared registry of BigDipperBean device records and the SerialPort objects opened for
 * them. The registry is filled either by probing every serial port at each baud rate
 * (getBDDeviceInfo) or by reading the BDDevice.N slots and per-device keys from the server
 * properties (initForBD). Both paths check each device's authorization through NewAuth, store the
 * result on the bean and read the signal through BDDriver. Lookups by port or gateway ID, the
 * usingStatus flag ("1" in use, "0" not) and the sendIdle flag then drive send routing in
 * getPortIDByLoop and hasIdleDevice. saveConfigInfo and deleteConfiguration write or remove a
 * device's keys and save the properties file.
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

/**
 * 设备信息获得者。。。汇总设备的各种信息，并管理设备的各种信息，主要是串口号等信息
 */
public class BDDeviceInfoGetter {
	/**
	 * Round-robin cursor into devices for getPortIDByLoop. It is static, so every caller shares
	 * it, and it starts at -1 so that the first increment lands on index 0.
	 */
	private static int loop = -1;
	public static final Logger log = Logger.getRootLogger();
	
	private BDDeviceInfoGetter() {
	}

	/**
	 * The holder class is initialized on the first getInstance call, and the JVM initializes a
	 * class once, so one instance exists.
	 */
	private static class SingletonHolder {
		private static BDDeviceInfoGetter instance = new BDDeviceInfoGetter();
	}

	public static BDDeviceInfoGetter getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Ports kept for reuse by getSerialPort. deleteAll, getBDDeviceInfo and initForBD replace the
	 * list with a new one rather than clearing it.
	 */
	private ArrayList<SerialPort> serialPorts = new ArrayList<SerialPort>();
	// 设备信息维护、更新在此处进行
	private Vector<BigDipperBean> devices = new Vector<BigDipperBean>();
	
	/**
	 * 删除所有信息
	 */
	public synchronized void deleteAll() {
		devices.removeAllElements();
		serialPorts= new ArrayList<SerialPort>();
	}

	/**
	 * 添加设备信息
	 */
	public void addBD(BigDipperBean obj) {
		// There is no duplicate check, so a second bean for the same port is appended.
		// findDeviceByPortID then returns the first match and getSerialNumber the last.
		devices.add(obj);
	}

	/**
	 * 获得所有设备信息
	 */
	public List<BigDipperBean> getAll() {
		// The new list holds the same bean objects, so changes to a bean show in the registry, but
		// adding to or removing from the returned list does not.
		List<BigDipperBean> list = new ArrayList<BigDipperBean>();

		for (int i = 0; i < devices.size(); i++) {
			list.add(devices.get(i));
		}
		return list;
	}

	/**
	 * 检查所有端口，添加端口对应的设备信息
	 * 检测所有端口
	 * 1.打开端口，（波特率如何采用）
	 * 2.获取设备id，获取sim卡号，获取信号
	 * 3.关闭端口
	 */
	public synchronized void getBDDeviceInfo() throws Exception {
		long startTime = System.currentTimeMillis();
		serialPorts= new ArrayList<SerialPort>();
		// The scan starts from an empty registry, so beans loaded earlier by initForBD are
		// discarded.
		deleteAll();
		String[] portList = SerialPortList.getPortNames();
		// Gateway IDs are numbered in order of discovery, not by port. For example, if COM1 gives
		// no card number and COM3 does, COM3 becomes BD1.
		int deviceID = 1;
		
		for (int i = 0; i < portList.length; i++) {
			// 1.遍历所有波特率，
			for (int j = 0; j < Const.BAUDRATES.length; j++) {
				// A fresh SerialPort is made for each baud-rate attempt. An open or setParams
				// failure is only logged, and the card-number query still runs on that port.
				SerialPort serialPort = new SerialPort(portList[i]);
				log.info("正在尝试打开端口:" + portList[i]);
				try {
					if (!serialPort.isOpened()) {
						serialPort.openPort();
					}
					serialPort.setFlowControlMode(0);
					serialPort.setParams(Const.BAUDRATES[j], 8, 1, 0);
				} catch (SerialPortException e) { 
					if (serialPort.isOpened()) {
						log.info("端口" + portList[i] + "打开成功");
					} else {
						log.info("端口" + portList[i] + "打开失败");
					}
				}
				// 2.检测设备可用性(打开失败、获取设备id失败则可能设备被占用)
				String cardNumber = BDDriver.getInstance().getCardNumber(serialPort);
				// A port counts as a device only when it returns a non-empty card number other
				// than "0000000". Otherwise it is closed and the next baud rate is tried.
				if (Utils.isEmptyStr(cardNumber) || "0000000".equals(cardNumber)) {
					try {
						serialPort.closePort();
					} catch (SerialPortException e) {
						if (!serialPort.isOpened()) {
							log.info("端口" + serialPort + "关闭成功！");
						} else {
							log.info("端口" + serialPort + "关闭失败");
						}
					}
					continue;
				}
				// 设备ID保存到BDInfo的gatewayID中，方便展示
				BigDipperBean BDInfo = new BigDipperBean();
				BDInfo.setGatewayID("BD" + deviceID);
				deviceID++;
				BDInfo.setPortID(serialPort.getPortName());
				BDInfo.setBaudrate(Const.BAUDRATES[j]);
				BDInfo.setCardNumber(cardNumber);
				BDInfo.setSerialNumber(cardNumber);
				// 3.查看当前设备是否授权，如果已经授权，则进行更新即可
				boolean flag = NewAuth.checkDeviceAuth(cardNumber);
				BDInfo.setValidate(flag);
				if (flag) {
					try {
						NewAuth.updateAuthorizeTemp(portList[i], cardNumber);
					} catch (Exception e) {
						log.error("", e);
					}
					cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效",null, BDInfo.getGatewayID());
				} else {
					try {
						NewAuth.updateAuthorizeTemp(portList[i], cardNumber);
					} catch (Exception e) {
						log.error("", e);
					}
					cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权",null, BDInfo.getGatewayID());
				}
				
				// 4.获取信号
				String signal = BDDriver.getInstance().getSignal(serialPort);
				BDInfo.setSignal(signal);
				// 5.初始设备状态均为未使用状态
				BDInfo.setUsingStatus("0");
				addBD(BDInfo);
				serialPorts.add(serialPort);
				// 6.关闭端口
				try {
					serialPort.closePort();
				} catch (SerialPortException e) {
					if (!serialPort.isOpened()) {
						log.info("端口" + serialPort + "关闭成功！");
					} else {
						log.info("端口" + serialPort + "关闭失败");
					}
				}
				// Stops at the first baud rate that answers, so each port yields at most one bean.
				// A port that answers at no rate yields none.
				break;
			}
		}
		
		// 如果从列表中获得了设备信息（比如9600下获取了）就去查询授权信息
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo2 = devices.get(i);
			String seiralNumber = getSerialNumber(BDInfo2.getPortID());
			boolean flag = NewAuth.checkDeviceAuth(seiralNumber);
			BDInfo2.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp(BDInfo2.getPortID(), seiralNumber);
				} catch (Exception e) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效",null, BDInfo2.getGatewayID());
			} else {
				try {
					NewAuth.updateAuthorizeTemp(BDInfo2.getPortID(), seiralNumber);
				} catch (Exception e) {
					log.error("", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权",null, BDInfo2.getGatewayID());
			}
			BDInfo2.setSerialNumber(seiralNumber);
		}
		
		long endTime = System.currentTimeMillis();
		log.info("检测设备花费："+(endTime - startTime)+"ms");
	}

	/**
	 * 获得启动了的设备（可用的设备）
	 */
	public List<String> getUsingBDList() {
		// Collects gateway IDs of devices with status "1". getPortIDByLoop only uses whether this
		// list is empty.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			if (BDInfo.getUsingStatus().equals("1")) {
				list.add(BDInfo.getGatewayID());
			}
		}
		return list;
	}

	/**
	 * 根据端口号获得对应的设备序列号
	 */
	public String getSerialNumber(String portID) {
		// Returns "" when no bean has the port. The loop does not break, so with duplicate ports
		// the last match wins.
		String serialNumber = "";
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			if (portID.equals(BDInfo.getPortID())) {
				serialNumber = BDInfo.getSerialNumber();
			}
		}
		return serialNumber;
	}

	/**
	 * 获得可用状态的北斗设备
	 */
	public List<BigDipperBean> getUsingBDs() {
		List<BigDipperBean> list = new ArrayList<BigDipperBean>();
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			if (BDInfo.getUsingStatus().equals("1")) {
				list.add(BDInfo);
			}
		}
		return list;
	}

	/**
	 * 根据串口号，判断设备是否可用
	 */
	public boolean isBDUsing(String portID) {
		// portID.equals is called on the argument here, so a null portID throws, unlike
		// checkStartBD, which calls equals on the bean's port.
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			if (portID.equals(BDInfo.getPortID()) && BDInfo.getUsingStatus().equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据端口号，将设备删除
	 */
	public void deleteBD(String portID) throws ServletException, Exception {
		// The configuration is removed before the bean. If deleteConfiguration throws, the bean
		// stays in the list. Only the first bean with the port is removed.
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			if (BDInfo.getPortID().equals(portID)) {
				deleteConfiguration(BDInfo);
				devices.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * 删除配置信息
	 */
	public void deleteConfiguration(BigDipperBean bean)
			throws ConfigurationException {

		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

		boolean flag = false;
		int i = 0;
		// Slots BDDevice.0 to BDDevice.63 are searched, and the first non-empty slot naming exactly
		// the gateway ID is cleared. The per-device keys are cleared only when such a slot is
		// found, but the file is saved either way.
		for (i = 0; i < 64; i++) {
			if (props.getString("BDDevice." + i, "").trim().length() == 0) {
				continue;
			} else if (props.getString("BDDevice." + i, "").split(",")[0].trim().equals(
					bean.getGatewayID())) {
				flag = true;
				props.clearProperty("BDDevice." + i);
				break;
			} 
		}
		if (flag) {
			props.clearProperty(bean.getGatewayID() + ".port");
			props.clearProperty(bean.getGatewayID() + ".baudrate");
			props.clearProperty(bean.getGatewayID() + ".using_status");
			props.clearProperty(bean.getGatewayID() + ".serial_number");
			props.clearProperty(bean.getGatewayID() + ".card_number");
		}
		props.save();
	}

	/**
	 * 保存配置信息
	 */
	public void saveConfigInfo(BigDipperBean bean) throws ConfigurationException {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		Configuration config = JDSMSServer.getInstance().getProperties().subset("BDDevice");

		int count = 0;
		boolean flag = false;
		// A slot counts as existing when its value starts with the gateway ID, for example
		// "BD1,BD" for BD1. In that case no new slot is written.
		Iterator<String> it = config.getKeys();
		while (it.hasNext()) {
			String v = config.getString(it.next());
			if (v.startsWith(bean.getGatewayID())) {
				flag = true;
				break;
			}
		}
		if (!flag) {
			// Writes "ID,BD" into the first empty slot from 0 to 63. If all 64 slots are filled,
			// no slot is written, but the per-device keys below are still set.
			for (count = 0; count < 64; count++) {
				if (JDSMSServer.getInstance().getProperties()
						.getString("BDDevice." + count, "").length() == 0) {
					props.setProperty("BDDevice." + count, bean.getGatewayID()
							+ ",BD");
					break;
				}
			}
		}

		props.setProperty(bean.getGatewayID() + ".port", bean.getPortID());
		props.setProperty(bean.getGatewayID() + ".baudrate",
				bean.getBaudrate());
		props.setProperty(bean.getGatewayID() + ".using_status",
				bean.getUsingStatus());
		props.setProperty(bean.getGatewayID() + ".serial_number",
				bean.getSerialNumber());
		props.setProperty(bean.getGatewayID() + ".card_number",
				bean.getSerialNumber());
		props.save();
	}

	/**
	 * 判断该设备当前状态是否已开启
	 */
	public boolean checkStartBD(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			if (BDInfo.getPortID().equals(portID) && BDInfo.getUsingStatus().equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断该设备当前状态是否为未使用
	 */
	public boolean checkStopBD(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			BigDipperBean BDInfo = devices.get(i);
			if (BDInfo.getPortID().equals(portID) && BDInfo.getUsingStatus().equals("0")) {
				return true;
			}
		}
		return false;
	}
	
	/*****************************北斗**********************************************/
	/**
	 * 通过端口ID获取该端口的波特率
	 */
	public int getbaudrate(String portID) {
		// Falls back to 9600 when no registered bean has the port.
		BigDipperBean serialBigDipperInfo;
		serialBigDipperInfo = findDeviceByPortID(portID);
		if (serialBigDipperInfo != null) {
			return serialBigDipperInfo.getBaudrate();
		}else{
			log.error("获取波特率失败，采用默认波特率9600");
			return 9600;
		}
	}

	/**
	 * 通过端口ID号查找对应的BDInfo，如果未找到，则返回NULL
	 * @param portID
	 * @return
	 */
	public BigDipperBean findDeviceByPortID(String portID) {
		// Searches a list from getAll and returns the first bean whose port equals portID.
		// updateAvaliableNum and checkAuthorizeInfo use the result without a null check, so their
		// port must be registered.
		List<BigDipperBean> list = getAll();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPortID().equals(portID))
				return list.get(i);
		}

		return null;
	}

	/**
	 * 通过设备ID号查找对应的BDInfo，如果未找到，则返回NULL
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
	 * 检查设备是否正常的轮询获取端口
	 * @param msg
	 * @return
	 */
	public String getPortIDByLoop(OutboundMessage msg) {
		// Returns "" when no device has status "1", or when the message's gateway ID or recipient
		// is null or empty.
		if (this.getUsingBDList().isEmpty()) {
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
		int num = 0;
		// num caps the tries at devices.size(). For example, with statuses [1,0,1] and loop at 0,
		// the next call tries index 1 (status "0") and then returns index 2. The call after that
		// moves loop to 3, which is past the end, so it wraps to 0 and returns index 0.
		if ("-".equals(gatewayID)) { //轮询可用的北斗设备，负载均衡轮询每一个设备
			while (true) {
				loop += 1;
				num++;
				if (num > devices.size()){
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
			// A named gateway gets its port whatever its using status; "" is returned only when no
			// bean has that ID.
			BigDipperBean device =findDeviceByGatewayID(gatewayID);
			if (device == null) {
				log.error("设备" + msg.getGatewayId() + "未启用或者不存在。。。");
				return "";
			} else {
				return device.getPortID();
			}
		}
	}
	
	/**
	 * 可用条数减少1
	 * 
	 * @param portID
	 */
	public void updateAvaliableNum(String portID) {
		// Reads the remaining count, lowers it by one and writes it back. If the write throws
		// SQLException, the stored count is left as it was. The port must be registered, or
		// findDeviceByPortID yields null here.
		String serialnum = findDeviceByPortID(portID).getSerialNumber();
		int num = NewAuth.getAvaliableNum(serialnum);
		num--;
		try {
			NewAuth.updateAvaliableNum(serialnum, num);
		} catch (SQLException e) {
		}
	}
	
	public boolean hasIdleDevice(OutboundMessage msg) {
		String gatewayID = msg.getGatewayId();
		// "-" claims the first idle device in use (status "1") in list order. Clearing sendIdle
		// marks it busy, and its port is recorded on the message.
		if ("-".equals(gatewayID)) {		//自动寻找空闲的设备
			for(int i = 0; i < devices.size(); i++) {
				//发送空闲代表该设备未用于给其它设备发送短信
				if (devices.get(i).isSendIdle() && "1".equals(devices.get(i).getUsingStatus())) {
					msg.setUsingPortID(devices.get(i).getPortID());
					devices.get(i).setSendIdle(false);
					return true;
				}
			}
		} else { //定向寻找空闲设备
			// A named device is claimed when its sendIdle is set, whatever its using status. An
			// unknown ID or a busy device gives false.
			BigDipperBean device =findDeviceByGatewayID(gatewayID);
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
	 * 根据端口号获取SerialPort对象
	 * @param portID
	 * @return
	 */
	public synchronized SerialPort getSerialPort(String portID) {
		// Returns the cached port when one has this name. Otherwise it opens a new port with the
		// stored baud rate (9600 if unknown), caches it, closes it and returns the closed object.
		// On SerialPortException nothing is cached and null is returned.
		for (int i = 0; i < serialPorts.size(); i++) {
			if (serialPorts.get(i).getPortName().equals(portID)) {
				return serialPorts.get(i);
			}
		}
		//没找到，则重新生成
		SerialPort serialPort = new SerialPort(portID);
		try {
			if (!serialPort.isOpened()) {
				serialPort.openPort();
			}
			serialPort.setFlowControlMode(0);
			serialPort.setParams(getbaudrate(portID), 8, 1, 0);
			serialPorts.add(serialPort);
			serialPort.closePort();
			return serialPort;
		} catch (SerialPortException e) {
			log.error("从配置文件中读取的设备初始化失败。。。", null);
			return null;
		}
	}
	
	public boolean isBDRegistered(String serialnum) throws Exception {
		// A regcode that is null, or whose text contains "null", counts as empty and gives false.
		// Otherwise the result comes from checkDeviceAuth.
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
	 * 检查授权信息
	 * 
	 * @param usingPort
	 * @param msg
	 * @return 
	 */
	public boolean checkAuthorizeInfo(String usingPort, OutboundMessage msg) {
		// These lookups sit outside the try, so an unregistered port throws instead of returning
		// false.
		String gatewayID = findDeviceByPortID(usingPort).getGatewayID();
		String serialNum = findDeviceByPortID(usingPort).getSerialNumber();
		try {
			boolean flag = findDeviceByPortID(usingPort).isValidate();//判断是否有效
			if (flag) {
				return true;
			} else {
				// An unauthorized device gets the registration-code prompt put in front of the
				// message text. It may still send while the remaining count is at least 1: 1 gives
				// true, 0 gives false. Any exception from NewAuth gives false.
				if (msg != null) {
					msg.setText("<请填写设备注册码>"
							+ msg.getText());
				}
				int num = NewAuth.getAvaliableNum(serialNum);
				log.info("设备未授权，还可收发" + num + "条短信" + gatewayID);
				if (num >= 1) {
					return true;
				} else {
					log.warn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息" + gatewayID);
					return false;
				}
			}
		} catch (Exception e) {
			log.info("获取设备授权信息失败：" + gatewayID, e);
		}
		return false;
	}

	/**
	 *  初始化配置信息
	 */
	public void initForBD() {

		
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

		// 从配置文件里面读取设备信息，配置文件里面在设备标志有BD字样就表示为北斗设备
		serialPorts= new ArrayList<SerialPort>();
		Configuration config = props.subset("BDDevice");
		Iterator<String> it = config.getKeys();
		while (it.hasNext()) {
			// 设备标志ID 如BD1
			String deviceIDKey = it.next();
			// The slot value is used as the key prefix for the device, for example BD1.port and
			// BD1.baudrate.
			String deviceID = config.getString(deviceIDKey);
			String port = props.getString(deviceID + ".port", "");
			int baudrate = props.getInt(deviceID + ".baudrate", 9600);
			String serial_number = props.getString(deviceID + ".serial_number",
					"");
			// 设备使用状态
			String using_status = props.getString(deviceID + ".using_status",
					"0");
			String card_number = props.getString(deviceID + ".card_number", "");
			BigDipperBean BDInfo = new BigDipperBean();
			BDInfo.setGatewayID(deviceID);
			BDInfo.setPortID(port);
			BDInfo.setBaudrate(baudrate);
			BDInfo.setSerialNumber(serial_number);
			BDInfo.setCardNumber(card_number);
			BDInfo.setUsingStatus(using_status);
			addBD(BDInfo);
		}

		// 初始化设备的授权信息，判断是否可用
		List<BigDipperBean> BDInfoList = getAll();
		Iterator<BigDipperBean> iter = BDInfoList.iterator();
		while (iter.hasNext()) {
			BigDipperBean BDInfo = (BigDipperBean) iter.next();
			String serial_number = BDInfo.getSerialNumber();
			String port = BDInfo.getPortID();
			boolean flag;
			flag = NewAuth.checkDeviceAuth(serial_number);
			BDInfo.setValidate(flag);
			if (flag) {
				try {
					NewAuth.updateAuthorizeTemp(port, serial_number);
				} catch (Exception e) {
					log.error("更新授权信息异常。", e);
				}

				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null,
						BDInfo.getGatewayID());
			} else {
				
				try {
					NewAuth.updateAuthorizeTemp(port, serial_number);
				} catch (Exception e) {
					log.error("更新授权信息异常。", e);
				}
				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null,
						BDInfo.getGatewayID());
			}
			
			// Each configured port is opened so its signal can be read. Ports with status "0" are
			// closed again, and the others are left open and passed to BDDriver.startDevice. On
			// SerialPortException the port is not cached and the bean keeps no signal.
			SerialPort serialPort = new SerialPort(BDInfo.getPortID());
			try {
				if (!serialPort.isOpened()) {
					serialPort.openPort();
				}
				serialPort.setFlowControlMode(0);
				serialPort.setParams(BDInfo.getBaudrate(), 8, 1, 0);
				// 每次检测设备同时获取信号
				BDInfo.setSignal(BDDriver.getInstance().getSignal(serialPort));
				serialPorts.add(serialPort);
				// 设备状态为未开启时，仍然要检测后关闭端口
				if (BDInfo.getUsingStatus().equals("0")) {
					serialPort.closePort();
				} else {
					BDDriver.getInstance().startDevice(BDInfo.getPortID());
				}
			} catch (SerialPortException e) { 
				log.error("从配置文件中读取的设备初始化失败。。。", null);
			}
		}
	}
}
