/*
 * Keeps one process-wide registry of NB-IoT gateway devices: modems found on serial ports, and
 * virtual devices backed by an MQTT client. It also keeps the SerialPort objects kept for those
 * devices, and both lists live in shared static vectors. Devices enter the registry in three ways:
 * a scan that probes every port at each baudrate with AT commands, a rebuild from the
 * nbiotDevice.N entries in the server properties, or adding a virtual device. The send path picks
 * a port by round robin or by gateway ID, claims an idle device and checks authorization against
 * the remaining count NewAuth reports. saveConfigInfo and removeDeviceConfig write registry
 * changes back to the properties file.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.bean.BC26NbIoTBean;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.bean.VitualNbIoTBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.nbiotDriver.NbIoTDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.VirtualNbIoTDriver;
import cn.alvarex.otherModem.modem.Modem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NbIoTDeviceInfoGetter {
	/**
	 * Remembers the last remaining count logged for each serial number, so checkAuthorizeInfo logs
	 * again only when that count changes.
	 */
	Map<String, Integer> avaliableNumBySerial = new HashMap<String, Integer>();
	/**
	 * Static, so one round-robin position is shared by every call; the starting value of -1 makes
	 * the first step land on index 0.
	 */
	private static int loop = -1;// 记录使用轮询时最后使用的索引
	public final static Logger log = Logger.getRootLogger();

	private NbIoTDeviceInfoGetter(){}
	/**
	 * The holder class is initialized when getInstance first reads it, and class initialization
	 * guarantees the single instance is created only once.
	 */
	private static class NbIoTHolder{
		private static NbIoTDeviceInfoGetter instance = new NbIoTDeviceInfoGetter();
	}
	
	public static NbIoTDeviceInfoGetter getInstance(){
		return NbIoTHolder.instance;
	}
	/**
	 * Exact device type names the scan accepts; a port that reports any other type is closed and
	 * not registered.
	 */
	public static final List<String> NBIOT_DEVICE_TYPE_LIST = new ArrayList<String>() {
		{
			add("M5310-A");
			add("Quectel_BC26");
			add("SIM7020C");
			add("XYM110");
			add("Quectel_BC32-B8");
		}
	};
	private static Vector<SerialPort> serialPorts = new Vector<SerialPort>();//记录系统当前打开的所有端口
	/**
	 * Holds every known device, physical and virtual; its order is the order used by round robin
	 * and by hasIdleDevice.
	 */
	private static Vector<NbIoTBean> devices = new Vector<NbIoTBean>();

	/**
	 * Removes physical devices and their ports but keeps virtual ones. Each pass finds the first
	 * non-virtual entry again, because removal shifts later indexes; e.g. [phys, virt, phys] loses
	 * index 0, then index 1, leaving [virt].
	 */
	public synchronized void deleteAll() {
		while (true) {
			int index = getindexByDeviceType(devices);
			if (index < 0) {
				break;
			}
			devices.removeElementAt(index);
		}

		while (true) {
			int index = getindexByComName(serialPorts);
			if (index < 0) {
				break;
			}
			serialPorts.removeElementAt(index);
		}
	}

	public void addNbIoT(NbIoTBean obj) {
		devices.add(obj);
	}

	public List<NbIoTBean> getAll() {
		// Copies the shared vector so callers iterate over a snapshot that later add or remove
		// calls do not change.
		ArrayList<NbIoTBean> list = new ArrayList<>();
		for (int i = 0; i < devices.size(); i++) {
			list.add(devices.get(i));
		}
		return list;
	}

	/**
	 * Scans all serial ports at every supported baudrate for NbIoT devices.
	 * 
	 * @throws Exception
	 */
	public synchronized void getNbIoTDeviceInfo() throws Exception {
		long startTime = System.currentTimeMillis();
		// Physical devices are dropped first, so gateway IDs restart at nbiot1 on every scan while
		// virtual devices survive.
		deleteAll();
		String[] portList = SerialPortList.getPortNames();
		int deviceID = 1;
		for (int i = 0; i < portList.length; i++) {
			// Baudrates are tried in Const.BAUDRATES order; the first rate that answers AT with a
			// supported type wins, and the break moves on to the next port.
			for (int j = 0; j < Const.BAUDRATES.length; j++) {
				// A fresh SerialPort is created for each attempt because a failed attempt closes
				// its port before the next rate is tried.
				SerialPort serialPort = new SerialPort(portList[i]);
				log.info("正在尝试打开端口:" + portList[i]);
				if (!Utils.openPort(Const.BAUDRATES[j], serialPort)) {
					log.error("端口" + portList[i] + "打开失败。。。");
					continue;
				}
				if (!NbIoTDriver.checkAT(serialPort)) {
					Utils.closePort(serialPort);
					continue;
				}
				
				String deviceType = NbIoTDriver.checkDeviceType(serialPort);
				NbIoTBean nbiotInfo = null;
				// The bean is built before the type check, so a port that reports an unsupported
				// type still gets a bean, which is then thrown away.
				if ("Quectel_BC26".equals(deviceType)) {
					nbiotInfo = new BC26NbIoTBean();
				}else {
					nbiotInfo = new NbIoTBean();
				}
				
				if (isSupportedDeviceType(deviceType)) {
					nbiotInfo.setDeviceType(deviceType);
					nbiotInfo.setAT(true);
					nbiotInfo.setBaudrate(Const.BAUDRATES[j]);
					// deviceID rises only on success; e.g. if COM1 never answers and COM3 holds a
					// supported modem, COM3 becomes nbiot1.
					nbiotInfo.setGatewayID("nbiot" + deviceID);
					deviceID++;
					nbiotInfo.setPortID(portList[i]);
					String signal = Modem.getDriver(nbiotInfo.getDeviceType()).getSignal(serialPort);
					String serialNumber = Modem.getDriver(nbiotInfo.getDeviceType()).getSerialNumber(serialPort);
					// The communication ID is derived from the serial number by the driver for
					// this device type.
					String communicationID = NbIoTDriver.getNbIoTDriver(nbiotInfo.getDeviceType())
							.getCommunicationID(serialNumber);
					nbiotInfo.setSerialNumber(serialNumber);
					nbiotInfo.setCommunicationID(communicationID);
					nbiotInfo.setSignal(signal.replace(" ", ""));
					nbiotInfo.setUsingStatus("0");// 默认设置为未使用
					addNbIoT(nbiotInfo);
					// The port is registered even though it is closed just below; getSerialPort
					// later returns this same object by name.
					serialPorts.add(serialPort);
					Utils.closePort(serialPort);
					break;
				} else {
					Utils.closePort(serialPort);
					continue;
				}
				
			}
		}
		// A second pass looks up each device's serial number again by port ID and refreshes its
		// validation state from it.
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean nbiotInfo = devices.get(i);
			String seiralNumber = getSerialNumber(nbiotInfo.getPortID());
			nbiotInfo.setSerialNumber(seiralNumber);
			nbiotInfo.updateValidate(seiralNumber);
		}

		long endTime = System.currentTimeMillis();
		log.info("检测设备花费：" + (endTime - startTime) + "ms");
	}

	private boolean isSupportedDeviceType(String deviceType) {
		if (NBIOT_DEVICE_TYPE_LIST.contains(deviceType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取所有正在使用的NbIoT的gateway_id
	 * 
	 * @return
	 */
	public List<String> getUsingNbIoTList() {
		// Status "1" means in use; getUsingNbIoTs and isNbIoTUsing apply the same test.
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean device = devices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device.getGatewayID());
			}
		}
		return list;
	}

	/**
	 * Returns false without touching the registry when no virtual port ID is free or the MQTT
	 * client cannot be built.
	 */
	public boolean addVitualDevice() {
		String vitualPortID = generateVitualPortID();
		if(Utils.isEmptyStr(vitualPortID)) {
			log.error("已经到达可添加的虚拟设备的最大数目！");
			return false;
		}
		VitualNbIoTBean vitualDevice = new VitualNbIoTBean();
		vitualDevice.setDeviceType("JD-VITUAL-NBIOT-DEVICE");
		vitualDevice.setNetworkNormal(true);
		vitualDevice.setPortID(vitualPortID);
		// Takes the number from the port ID, e.g. "Vitual-7-COM" gives gateway ID "nbiot7(V)".
		String gateway_id = "nbiot" + vitualPortID.split("-")[1] + "(V)";
		vitualDevice.setGatewayID(gateway_id);
		vitualDevice.setAT(true);
		vitualDevice.setSignal(VirtualNbIoTDriver.getInstance().getSignal(null));
		String communicationID = VirtualNbIoTDriver.getInstance().getCommunicationID("");
		vitualDevice.setCommunicationID(communicationID);
		MqttClient client = generateMqttClient(communicationID);
		if(client == null) {
			return false;
		}else {
			vitualDevice.setClient(client);
		}
		// A virtual device has no hardware serial, so its communication ID serves as the serial
		// number and as the key for validation.
		vitualDevice.setSerialNumber(communicationID);
		vitualDevice.updateValidate(communicationID);
		addNbIoT(vitualDevice);
		// A SerialPort with the virtual name is registered but never opened, so that getSerialPort
		// and deleteNbIoT can find it by name.
		SerialPort serialPort = new SerialPort(vitualPortID);
		serialPorts.add(serialPort);
		return true;
	}

	/**
	 * Returns the lowest free "Vitual-i-COM" for i from 1 to max_number_of_vitual_device (default
	 * 100), or "" when every number is taken; e.g. with ports 1 and 3 in use it returns
	 * "Vitual-2-COM".
	 */
	private String generateVitualPortID() {
		String vitualPortaID = "";
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		int maxNUmberOfVitualDevice = props.getInt("max_number_of_vitual_device", 100);
		ArrayList<NbIoTBean> vitualDeviceList = getVitualDevice();
		Set<String> vitualPortIDSet = new HashSet<>();
		for(int i = 0; i < vitualDeviceList.size();i++) {
			String portID = vitualDeviceList.get(i).getPortID();
			if(!Utils.isEmptyStr(portID)) {
				vitualPortIDSet.add(portID);
			}
		}
		for(int i = 1;i <= maxNUmberOfVitualDevice;i++) {
			String portID = "Vitual-"+i+"-COM";
			if(!vitualPortIDSet.contains(portID)) {
				vitualPortaID = portID;
				break;
			}
		}
		
		return vitualPortaID;
	}

	public ArrayList<NbIoTBean> getVitualDevice() {
		ArrayList<NbIoTBean> list = new ArrayList<>();
		for(int i = 0 ;i < devices.size();i++) {
			// Virtual devices are recognized by their device type string, not by their bean class.
			if("JD-VITUAL-NBIOT-DEVICE".equals(devices.get(i).getDeviceType())) {
				list.add(devices.get(i));
			}
		}
		return list;
	}

	/**
	 * Scans every device and keeps the last match, returning "" when no device uses the port.
	 */
	public String getSerialNumber(String portID) {
		String serialNumber = "";
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean device = devices.get(i);
			if (portID.equals(device.getPortID())) {
				serialNumber = device.getSerialNumber();
			}
		}
		return serialNumber;
	}

	public List<NbIoTBean> getUsingNbIoTs() {
		ArrayList<NbIoTBean> list = new ArrayList<>();
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean device = devices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device);
			}
		}

		return list;
	}

	/**
	 * True only when some device on this port has status "1".
	 */
	public boolean isNbIoTUsing(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean device = devices.get(i);
			if (portID.equals(device.getPortID()) && device.getUsingStatus().equals("1")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 删除portID对应的nbiot设备，并且更新配置文件中的记录
	 * 
	 * @param portID
	 * @throws ConfigurationException
	 */
	public void deleteNbIoT(String portID) throws ConfigurationException {
		// For a virtual device, the MQTT subscription is dropped and the client closed before
		// removal. If that fails, it is logged and removal still goes on. An unknown port yields
		// null, which fails the instanceof test.
		NbIoTBean nbiotDevice = findDeviceByPortID(portID);
		if(nbiotDevice instanceof VitualNbIoTBean) {
			try {
				String communicationID = nbiotDevice.getCommunicationID();
				MqttClient mqttClient = ((VitualNbIoTBean)nbiotDevice).getClient();
				mqttClient.unsubscribe(communicationID);
				mqttClient.close(true);
			} catch (Exception e) {
				log.error("虚拟设备"+nbiotDevice.getGatewayID()+"删除异常!");
			}
		}
		
		
		// Only the first matching device is removed, together with the first SerialPort of the
		// same name.
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean device = devices.get(i);
			if (device.getPortID().equals(portID)) {
				// The config entry is removed before the device; if saving throws, the device
				// stays in the registry.
				removeDeviceConfig(device);
				devices.removeElementAt(i);
				for (int j = 0; j < serialPorts.size(); j++) {
					SerialPort serialPort = serialPorts.get(j);
					if (serialPort.getPortName().equals(portID)) {
						serialPorts.removeElementAt(j);
						break;
					}
				}
				break;
			}
		}
	}

	private void removeDeviceConfig(NbIoTBean bean) throws ConfigurationException {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

		// flag and i are declared outside the loop so that the index of the matching slot survives
		// the break.
		boolean flag = false;
		int i = 0;
		// Slots nbiotDevice.0 to 255 are checked in order. The first value whose leading element
		// equals the gateway ID is cleared. The file is saved even when no slot matches.
		for (i = 0; i < 256; i++) {
			// 如果当前序号的配置的字符串为空，跳过
			if (props.getString("nbiotDevice." + i, "").trim().length() == 0) {
				continue;
			}
			// 不为空，但是没有包含对应的设备
			if (!props.getString("nbiotDevice." + i, "").split(",")[0].trim().equals(bean.getGatewayID())) {
				continue;
			} else {
				flag = true;
				break;
			}
		}
		// Clears the slot and the same six per-gateway keys that saveConfigInfo writes.
		if (flag) {
			props.clearProperty("nbiotDevice." + i);
			props.clearProperty(bean.getGatewayID() + ".port");
			props.clearProperty(bean.getGatewayID() + ".device_type");
			props.clearProperty(bean.getGatewayID() + ".baudrate");
			props.clearProperty(bean.getGatewayID() + ".using_status");
			props.clearProperty(bean.getGatewayID() + ".serial_number");
			props.clearProperty(bean.getGatewayID() + ".communication_id");
		}

		props.save();
	}

	/**
	 * 保存设备的相应配置到配置文件中
	 * 
	 * @param bean
	 * @throws ConfigurationException
	 */
	public void saveConfigInfo(NbIoTBean bean) throws ConfigurationException {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

		Configuration config = JDSMSServer.getInstance().getProperties().subset("nbiotDevice");

		int count = 0;
		boolean flag = false;
		Iterator<String> it = config.getKeys();
		while (it.hasNext()) {
			String k = it.next();
			String v = config.getString(k);
			if (v.equals(bean.getGatewayID())) {
				flag = true;
				break;
			}
		}

		if (!flag) {
			// The gateway goes into the first empty slot among 0 to 255 as "gatewayID,NbIoT". If
			// all 256 slots are filled, no slot is written but the per-gateway keys below are
			// still saved.
			for (; count < 256; count++) {
				if (JDSMSServer.getInstance().getProperties().getString("nbiotDevice." + count, "").length() == 0) {
					props.setProperty("nbiotDevice." + count, bean.getGatewayID() + ",NbIoT");
					break;
				}
			}
		}

		// The per-gateway keys are written on every call, so saving again updates fields such as
		// using_status.
		props.setProperty(bean.getGatewayID() + ".port", bean.getPortID());
		props.setProperty(bean.getGatewayID() + ".device_type", bean.getDeviceType());
		props.setProperty(bean.getGatewayID() + ".baudrate", bean.getBaudrate());
		props.setProperty(bean.getGatewayID() + ".serial_number", bean.getSerialNumber());
		props.setProperty(bean.getGatewayID() + ".using_status", bean.getUsingStatus());
		props.setProperty(bean.getGatewayID() + ".communication_id", bean.getCommunicationID());
		
		props.save();

	}

	/**
	 * True only when a device on the port has status "1"; checkStopNbIoT tests for "0". Any other
	 * status makes both return false.
	 */
	public boolean checkStartNbIoT(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean device = devices.get(i);
			if (device.getPortID().equals(portID)) {
				if (device.getUsingStatus().equals("1")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean checkStopNbIoT(String portID) {
		for (int i = 0; i < devices.size(); i++) {
			NbIoTBean device = devices.get(i);
			if (device.getPortID().equals(portID)) {
				if (device.getUsingStatus().equals("0")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Falls back to 9600 for an unknown port, the same default initForNbIoT uses when reading
	 * baudrates.
	 */
	public int getbaudrate(String portID) {
		NbIoTBean serialNbIoTBean = findDeviceByPortID(portID);
		if (serialNbIoTBean != null) {
			return serialNbIoTBean.getBaudrate();
		}
		log.error("获取波特率失败，采用默认波特率9600");
		return 9600;
	}

	/**
	 * Returns the first device on this port from a snapshot, or null. Callers such as
	 * updateAvaliableNum and checkAuthorizeInfo need the port to be registered.
	 */
	public NbIoTBean findDeviceByPortID(String portID) {
		List<NbIoTBean> list = getAll();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPortID().equals(portID)) {
				return list.get(i);
			}
		}
		return null;
	}

	public NbIoTBean findDeviceByGatewayID(String gatewayID) {
		List<NbIoTBean> list = getAll();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getGatewayID().equals(gatewayID)) {
				return list.get(i);
			}
		}
		return null;
	}
	
	public VitualNbIoTBean findVitualNbIoTBeanByPortID(String portID) {
		NbIoTBean device = findDeviceByPortID(portID);
		if(device instanceof VitualNbIoTBean) {
			return (VitualNbIoTBean)device;
		}
		return null;
	}
	
	/**
	 * Matches any device, physical or virtual, by its communication ID.
	 */
	public NbIoTBean findVitualNbIoTBeanByCommunicationID(String communicationID) {
		List<NbIoTBean> list = getAll();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getCommunicationID().equals(communicationID)) {
				return list.get(i);
			}
		}
		return null;
	}
	
	public BC26NbIoTBean findBC26NbIoTBeanByPortID(String portID) {
		NbIoTBean device = findDeviceByPortID(portID);
		if(device instanceof BC26NbIoTBean) {
			return (BC26NbIoTBean)device;
		}
		return null;
	}
	
	/**
	 * Requires the port to belong to a virtual device.
	 */
	public MqttClient findClientByPortID(String portID) {
		VitualNbIoTBean vitualDevice = findVitualNbIoTBeanByPortID(portID);
		return vitualDevice.getClient();
	}
	
	/**
	 * Returns "" when no device is in use, or when the message has no gateway ID or no recipient.
	 * The gateway ID "~" means any device, chosen by round robin. Any other ID is looked up
	 * directly, and that device's port is returned whatever its status.
	 */
	public String getPortIDByLoop(OutboundMessage msg) {
		if(this.getUsingNbIoTList().isEmpty()) {
			return "";
		}
		String gatewayID = msg.getGatewayId();
		String recipient = msg.getRecipient();
		if(gatewayID==null || gatewayID.equals("")) {
			return "";
		}
		if(recipient==null || recipient.equals("")) {
			return "";
		}
		int loopTimes = 0;
		if("~".equals(gatewayID)) {
			while(true) {
				loop++;
				loopTimes++;
				// Caps the search at one step per device, so the loop ends when no device is in
				// use.
				if(loopTimes > devices.size()) {
					log.error("没有找到可用的端口");
					return "";
				}
				// E.g. devices [A(1), B(0), C(1)] with loop at 0: step to 1 skips B, step to 2
				// returns C; the next call reaches 3, wraps to 0 and returns A.
				if(loop < devices.size()) {
					if(devices.get(loop).getUsingStatus().equals("1")) {
						return devices.get(loop).getPortID();
					}else {
						continue;
					}
				}else {
					// The wrap tests index 0 in the same step; if index 0 is not in use, the next
					// step moves to index 1.
					loop = 0;
					if(devices.get(loop).getUsingStatus().equals("1")) {
						return devices.get(loop).getPortID();
					}
				}
			}
		}else {
			NbIoTBean device = findDeviceByGatewayID(gatewayID);
			if(device == null) {
				log.error("设备"+msg.getGatewayId()+"未启用或者不存在。。。");
				return"";
			}
			return device.getPortID();
		}
	}

	/**
	 * Reads the remaining count for the device's serial number, lowers it by one and stores it
	 * through NewAuth.
	 */
	public void updateAvaliableNum(String portID) {
		String serialnum = findDeviceByPortID(portID).getSerialNumber();
		int num = NewAuth.getAvaliableNum(serialnum);
		num--;
		try {
			NewAuth.updateAvaliableNum(serialnum,num);
		} catch (SQLException e) {
		}	
	}

	/**
	 * Claims a sender: with "~" it takes the first device in registry order that is idle and in
	 * use, otherwise the named device if idle. It sets the message's port and marks the device
	 * busy. The named path does not check the device's status.
	 */
	public boolean hasIdleDevice(OutboundMessage msg) {
		String gatewayID = msg.getGatewayId();
		if("~".equals(gatewayID)) {
			for(int i = 0 ; i < devices.size();i++) {
				if(devices.get(i).isSendIdle() && "1".equals(devices.get(i).getUsingStatus())) {
					msg.setUsingPortID(devices.get(i).getPortID());
					devices.get(i).setSendIdle(false);
					return true;
				}
			}
		}else {
			NbIoTBean device = findDeviceByGatewayID(gatewayID);
			if(device == null) {
				return false;
			}
			if(device.isSendIdle()) {
				msg.setUsingPortID(device.getPortID());
				device.setSendIdle(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取指定端口号的SerialPort
	 * @param portID
	 * @return
	 */
	public synchronized SerialPort getSerialPort(String portID) {
		for(int i = 0 ; i < serialPorts.size();i++) {
			if(serialPorts.get(i).getPortName().equals(portID)) {
				return serialPorts.get(i);
			}
		}
		SerialPort serialPort = new SerialPort(portID);
		Utils.openPort(getbaudrate(portID),serialPort);
		serialPorts.add(serialPort);
		Utils.closePort(serialPort);
		return serialPort;
	}

	/**
	 * Registered only when a regcode exists for the serial number and does not contain "null";
	 * NewAuth.checkDeviceAuth then gives the answer.
	 */
	public boolean isNbIoTRegistered(String serialnum) throws Exception {
		// 用注册码获取方式
		String regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		if (regcode == null || (regcode != null && regcode.indexOf("null") != -1))
			regcode = "";

		if (regcode.equals(""))
			return false;
		// 用注册码验证方式
		return NewAuth.checkDeviceAuth(serialnum);
	}

	/**
	 * The communication ID of the device on the port is the originator; a null or unknown port
	 * gives "".
	 */
	public String getOriginator(String usingPortID){
		if(usingPortID == null) {
			return "";
		}
		for(int i = 0;i<devices.size();i++) {
			if(devices.get(i).getPortID().equals(usingPortID)) {
				return devices.get(i).getCommunicationID();
			}
		}
		return "";
	}

	/**
	 * A validated device passes at once. Otherwise the message text gets a registration prompt
	 * added in front, and the device passes while NewAuth reports at least one message left. E.g.
	 * a count of 3 gives true; 0 logs a warning and gives false. Any exception also gives false.
	 */
	public  boolean checkAuthorizeInfo(String usingPort, OutboundMessage msg){
		String gatewayID = findDeviceByPortID(usingPort).getGatewayID();
		String serialNum = findDeviceByPortID(usingPort).getSerialNumber();
		try {
			boolean flag = findDeviceByPortID(usingPort).isValidate();
			if(flag) {
				return true;
			}
			// 设置短信为使用体验版提示
			if (msg!= null) {
				msg.setText("<请填写设备注册码>" + msg.getText());
			}
			int num = NewAuth.getAvaliableNum(serialNum);
			// The map holds Integer values, so != here unboxes and compares numbers.
			if (avaliableNumBySerial.get(serialNum) == null || avaliableNumBySerial.get(serialNum) != num) {
				avaliableNumBySerial.put(serialNum, num);
				log.info("设备未授权，还可收发" + num + "条短信"+ gatewayID);
			}
			
			if (num < 1) {
				log.warn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息"+gatewayID);
				
			}else{
				return true;
			}
		} catch (Exception e) {
			log.info("获取设备授权信息失败："+gatewayID, e);
		}
		return false;
	}

	public void initForNbIoT() {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		//清空当前保存的全部串口，重新从配置文件中读取
		serialPorts.removeAllElements();
		
		// Each nbiotDevice.* value is read as a gateway ID, which then prefixes that device's own
		// keys. devices is not cleared, so these beans are added to whatever the registry already
		// holds.
		Configuration config = props.subset("nbiotDevice");
		Iterator<String> it = config.getKeys();
		while(it.hasNext()) {
			String deviceIDKey = it.next();
			String deviceID = config.getString(deviceIDKey);

			String port = props.getString(deviceID+".port", "");
			String deviceType = props.getString(deviceID+".device_type", "");
			int baudrate = props.getInt(deviceID+".baudrate", 9600);
			String serial_number = props.getString(deviceID+".serial_number", "");
			String using_status = props.getString(deviceID+".using_status", "0");
			String communicationID = props.getString(deviceID+".communication_id", "");
			NbIoTBean nbiotInfo = null;
			if("Quectel_BC26".equals(deviceType)) {
				nbiotInfo = new BC26NbIoTBean();
			}else if("JD-VITUAL-NBIOT-DEVICE".equals(deviceType)) {
				nbiotInfo = new VitualNbIoTBean();
			}else {
				nbiotInfo = new NbIoTBean();
			}
			nbiotInfo.setGatewayID(deviceID);
			nbiotInfo.setPortID(port);
			nbiotInfo.setDeviceType(deviceType);
			nbiotInfo.setBaudrate(baudrate);
			nbiotInfo.setSerialNumber(serial_number);
			nbiotInfo.setUsingStatus(using_status);
			nbiotInfo.setCommunicationID(communicationID);
			//虚拟网关设备需初始化MQTT客户端
			if(nbiotInfo instanceof VitualNbIoTBean) {
				MqttClient client = generateMqttClient(communicationID);
				if(client == null) {
					log.error("由于未成功初始化MQTT客户端，"+deviceID+"初始化失败。。。");
					continue;
				}else {
					((VitualNbIoTBean)nbiotInfo).setClient(client);
				}
			}

			addNbIoT(nbiotInfo);
		}
		//打开端口检测设备，未启用的设备关闭端口，启用的设备尝试启动
		List<NbIoTBean> nbiotInfoList = getAll();
		Iterator<NbIoTBean> iter = nbiotInfoList.iterator();
		while(iter.hasNext()) {
			NbIoTBean nbiotInfo = iter.next();
			String serial_number = nbiotInfo.getSerialNumber();
			nbiotInfo.updateValidate(serial_number);
			SerialPort serialPort = new SerialPort(nbiotInfo.getPortID());
			if(!Utils.openPort(nbiotInfo.getBaudrate(), serialPort)) {
				log.error("从配置文件中读取的设备初始化失败。。。",null);
				continue;
			}
			serialPorts.add(serialPort);
			boolean isAt = NbIoTDriver.checkAT(serialPort);
			// A device that does not answer AT is marked not in use, in memory only, so it is
			// closed below instead of started.
			if(isAt==false) {
				nbiotInfo.setUsingStatus("0");
			}
			nbiotInfo.setAT(isAt);
			nbiotInfo.setSignal(Modem.getDriver(nbiotInfo.getDeviceType()).getSignal(serialPort));
			if(nbiotInfo.getUsingStatus().equals("0")) {
				Utils.closePort(serialPort);
			}else {
				// If its driver cannot start the device, the same driver is asked to stop it.
				if (!Modem.getDriver(nbiotInfo.getDeviceType()).startDevice(serialPort.getPortName())){
					// 尝试启动设备失败
					Modem.getDriver(nbiotInfo.getDeviceType()).stopDevice(serialPort.getPortName());
				}
			}
		}
	}

	/**
	 * Builds a client for the broker given by settings.mqtt_server and settings.mqtt_port. It uses
	 * the communication ID plus a fixed suffix as the client ID and keeps state in memory. The
	 * client is not connected here; null is returned if construction throws MqttException.
	 */
	public MqttClient generateMqttClient(String communicationID) {
		MqttClient client = null;
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String mqttServer = props.getString("settings.mqtt_server", "gateway.example");
		String mqttPort = props.getString("settings.mqtt_port", "1883");
		String host = "tcp://" + mqttServer + ":" + mqttPort;  //MQTTServer
		MemoryPersistence persistence = new MemoryPersistence();
		try {
			client = new MqttClient(host,communicationID+"JD2021-1124", persistence);
		} catch (MqttException e) {
			log.error("MQTT客户端初始化失败。。。",e);
			return null;
		}
		// The callback is bound to this communication ID, so messages arriving on this client are
		// handled for the matching device.
		client.setCallback(new DeviceMqttCallback(communicationID));
		return client;
	}

	/**
	 * Index of the first non-virtual device, or -1; deleteAll repeats it until none remain.
	 */
	public int getindexByDeviceType(Vector<NbIoTBean> vector) {
		for(int i = 0;i < vector.size();i++) {
			if(!"JD-VITUAL-NBIOT-DEVICE".equals(vector.get(i).getDeviceType())) {
				return i;
			}
		}
		return -1;
	}

	public int getindexByComName(Vector<SerialPort> vector) {
		for(int i = 0 ; i < vector.size();i++) {
			// String.matches needs a full match, e.g. "Vitual-12-COM" is kept as virtual while
			// "COM3" is returned.
			if(!vector.get(i).getPortName().matches("Vitual-[0-9]+-COM")) {
				return i;
			}
		}
		return -1;
	}
}
