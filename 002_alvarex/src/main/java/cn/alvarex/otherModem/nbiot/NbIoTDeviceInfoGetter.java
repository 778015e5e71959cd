/*
 * Keeps one shared table of NB-IoT devices and a parallel table of SerialPort objects, both static
 * Vectors reached through a lazily created singleton. Devices enter the table in three ways: a
 * scan of the machine's serial ports (getNbIoTDeviceInfo), a reload of the saved properties at
 * startup (initForNbIoT), and addVitualDevice, which creates a virtual device backed by an MQTT
 * client instead of a port. saveConfigInfo and clearDeviceConfig mirror a device into the
 * properties as one nbiotDevice.N slot plus keys prefixed by its gateway ID, which is what
 * initForNbIoT reads back. Outbound messages pick a device through getPortIDByLoop or
 * hasIdleDevice, then checkAuthorizeInfo and updateAvaliableNum check and consume the NewAuth
 * message quota for the device's serial number. Every lookup scans the device table linearly by
 * port ID, gateway ID or communication ID.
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

public  class NbIoTDeviceInfoGetter {
 /**
  * Holds the last available-message count logged for each serial number, so checkAuthorizeInfo
  * logs only when that count changes.
  */
 Map<String,Integer> lastAvailableNumMap = new HashMap<String,Integer>();
	/**
	 * Round-robin cursor for the "~" gateway in getPortIDByLoop. It is static and kept across
	 * calls, and it starts at -1 so the first increment lands on index 0.
	 */
	private static int loop = -1;
	public static final Logger log = Logger.getRootLogger();
	
	
	
	private NbIoTDeviceInfoGetter(){
	}
	
	/**
	 * Holder idiom: the JVM creates the instance on the first getInstance call, and class
	 * initialization runs only once even with concurrent callers.
	 */
	private static class InstanceHolder{
		private static NbIoTDeviceInfoGetter instance=new NbIoTDeviceInfoGetter();
	}
	
	public static NbIoTDeviceInfoGetter getInstance() {	
		return InstanceHolder.instance;
	}
	
	//本程序所支持的NbIoT设备列表
	public static final List<String> NBIOT_DEVICE_TYPE_LIST = new ArrayList<String>()
	{{
		// Each entry must equal the string NbIoTDriver.checkDeviceType returns; a port that
		// reports any other model is skipped during the scan.
		add("M5310-A");
		add("Quectel_BC26");
		add("SIM7020C");
		add("XYM110");
		add("Quectel_BC32-B8");
	}};
	
	/**
	 * Ports of the devices in the table, including synthetic ports named "Vitual-N-COM" for
	 * virtual devices; getSerialPort returns entries from here by name.
	 */
	private static Vector<SerialPort> serialPorts = new Vector<SerialPort>();
	
	/**
	 * Table order sets the round-robin order in getPortIDByLoop and which device "~" claims first
	 * in hasIdleDevice.
	 */
	private static Vector<NbIoTBean> devices = new Vector<NbIoTBean>();
	
	/**
	 * Removes every non-virtual device and every port whose name does not match the virtual
	 * pattern, so virtual devices survive a rescan. Each pass searches again from the start
	 * because a removal shifts later indices: for [real, virtual, real], index 0 is removed, then
	 * index 1 (the former index 2), then the search returns -1.
	 */
	public synchronized void deleteAll(){
		int index = -1;
		while((index = getindexByDeviceType(devices)) >= 0){
			devices.removeElementAt(index);
		}
		
		while((index = getindexByComName(serialPorts)) >= 0){
			serialPorts.removeElementAt(index);
		}
	}
	
	
	/**
	 * Appends without checking for an existing port ID; the lookups below return the first match.
	 */
	public void addNbIoT(NbIoTBean obj){
		devices.add(obj);
	}
	
	/**
	 * Copies into a new list so callers can iterate while the Vector changes; the beans in it are
	 * the same objects as in the table.
	 */
	public List<NbIoTBean> getAll(){
		ArrayList<NbIoTBean> list = new ArrayList<NbIoTBean>();
		for (int i=0;i<devices.size();i++){
			list.add(devices.get(i));
		}
		return list;
	}
	
	/**
	 * 获取排除虚拟设备之外的真实设备对象
	 * @throws Exception
	 */
	public synchronized void getNbIoTDeviceInfo() throws Exception{
		//延迟日志相关参数
		long startTime = System.currentTimeMillis();
		
		// Clearing first stops a rescan from adding real devices twice; virtual devices are left
		// in place.
		deleteAll();
		SerialPort serialPort = null;
		String[] portList = SerialPortList.getPortNames();
		// Gateway IDs follow discovery order within this scan (nbiot1, nbiot2, ...), so a device
		// can get a different ID if the port order changes.
		int deviceID = 1;
	    for(int i=0;i<portList.length;i++ ){
	    	// Each baud rate in Const.BAUDRATES is tried on a fresh SerialPort; the break at the
	    	// end of a match stops the remaining rates for this port.
	    	for(int j=0; j< Const.BAUDRATES.length; j++){
	    		serialPort = new SerialPort(portList[i]);
	    		log.info("正在尝试打开端口:"+portList[i]);
	    		// If the port fails to open at this rate, the next rate is tried on the same port.
	    		if (!Utils.openPort(Const.BAUDRATES[j], serialPort)){
	    			log.error("端口"+portList[i]+"打开失败。。。");
	    			continue;  	 
	    		}
	    		
	    		// A port that answers AT but reports an unsupported model is closed below, and the
	    		// next baud rate is tried.
	    		boolean isAt = NbIoTDriver.checkAT(serialPort);
	    		if(isAt){
	    			String deviceType = NbIoTDriver.checkDeviceType(serialPort);
	    			//BC26使用单独的设备对象
	    			NbIoTBean nbiotInfo = null;
	    			// The bean subclass is picked before the model check; for an unsupported model
	    			// the bean is simply dropped.
	    			if("Quectel_BC26".equals(deviceType)){
	    				nbiotInfo = new BC26NbIoTBean();
	    			}else {
	    				nbiotInfo = new NbIoTBean();
	    			}
	    			//此条件语句用来区分识别出为NbIoT设备的串口而非其他设备（例如Modem）
	    			if(isNbIoTDeviceType(deviceType)){
	    				nbiotInfo.setDeviceType(deviceType);
	    				nbiotInfo.setAT(true);
		    			nbiotInfo.setBaudrate(Const.BAUDRATES[j]);
		    			nbiotInfo.setGatewayID("nbiot"+deviceID);
		    			deviceID++;
		    			nbiotInfo.setPortID(portList[i]);
		    			// Signal and serial number are read while the port is still open; the
		    			// model's driver derives the communication ID from the serial number.
		    			String signal = Modem.getDriver(nbiotInfo.getDeviceType()).getSignal(serialPort);
		    			String serialNumber= Modem.getDriver(nbiotInfo.getDeviceType()).getSerialNumber(serialPort);
		    			String communicationID=NbIoTDriver.getNbIoTDriver(nbiotInfo.getDeviceType()).getCommunicationID(serialNumber);
		    			nbiotInfo.setSerialNumber(serialNumber);
		    			nbiotInfo.setCommunicationID(communicationID);
		                nbiotInfo.setSignal(signal.replace(" ",""));	
		                // Scanned devices start with using status "0", so getUsingNbIoTs,
		                // checkStartNbIoT and the "~" selection ignore them until the status
		                // becomes "1".
		                nbiotInfo.setUsingStatus("0");
		                addNbIoT(nbiotInfo);
		                // The port object is stored before it is closed; getSerialPort later hands
		                // out this closed instance.
		                serialPorts.add(serialPort);
		    			Utils.closePort(serialPort);
		    			break;
	    			}
		    		Utils.closePort(serialPort);
	    		}else if (!isAt){
		   			Utils.closePort(serialPort);
	    		}
	    	}		    	
	    }
	    // Second pass over all devices, virtual ones included: reloads each serial number by port
	    // ID and refreshes its authorization state through updateValidate.
	    for(int i=0;i<devices.size();i++){
	    	NbIoTBean nbiotInfo = devices.get(i);
	    	String seiralNumber = getSerialNumber(nbiotInfo.getPortID());
	    	nbiotInfo.setSerialNumber(seiralNumber);
	    	//updateValidate()方法用于更新设备授权状态
	    	nbiotInfo.updateValidate(seiralNumber);
	    }
	    //延迟日志
	    long endTime = System.currentTimeMillis();
	    log.info("检测设备花费："+(endTime - startTime)+"ms");
	}
	
	/**
	 * 查看设备类型是否在此程序所支持的NbIoT设备列表中
	 * @param deviceType
	 * @return
	 */
	private boolean isNbIoTDeviceType(String deviceType){
		if(NBIOT_DEVICE_TYPE_LIST.contains(deviceType)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 获取使用状态为"1"的NbIoT设备的名称(gatewayID)集合
	 */
	public List<String> getUsingNbIoTList(){
		// Gateway IDs are returned in table order; getPortIDByLoop treats an empty result as "no
		// device active".
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0;i<devices.size();i++) {
			NbIoTBean device = devices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device.getGatewayID());
			}
		}
		return list;
	}
	
	/**
	 * 新建虚拟设备
	 * @return 是否添加成功
	 */
	public boolean addVitualDevice() {
		// An empty port ID means every number from 1 to the configured maximum is already in use.
		String vitualPortID = createVitualPortID();
		
		if(Utils.isEmptyStr(vitualPortID)) {
			log.error("已经到达可添加的虚拟设备的最大数目！");
			return false;
		}
		
		VitualNbIoTBean vitualDevice = new VitualNbIoTBean();
		vitualDevice.setDeviceType("JD-VITUAL-NBIOT-DEVICE");
		vitualDevice.setNetworkNormal(true);
		vitualDevice.setPortID(vitualPortID);
		
		// The gateway ID reuses the port number: "Vitual-3-COM" splits on "-" into "Vitual", "3",
		// "COM", which gives "nbiot3(V)".
		String gateway_id = "nbiot"+vitualPortID.split("-")[1]+"(V)";
		vitualDevice.setGatewayID(gateway_id);
		
		vitualDevice.setAT(true);
		// With no physical port, the virtual driver is called with a null port and an empty serial
		// number.
		vitualDevice.setSignal(VirtualNbIoTDriver.getInstance().getSignal(null));		
		String communicationID = VirtualNbIoTDriver.getInstance().getCommunicationID("");
		vitualDevice.setCommunicationID(communicationID);
		//虚拟设备启动Mqtt客户端
		MqttClient client = generateMqttClient(communicationID);
		// Nothing has been added to either table yet, so a failed MQTT client leaves all state
		// unchanged.
		if(client == null) {return false;}
		vitualDevice.setClient(client);
		// The serial number is set to the communication ID, so quota and authorization are keyed
		// on it.
		vitualDevice.setSerialNumber(communicationID);
		//授权信息与真实设备相同
		vitualDevice.updateValidate(communicationID);
		addNbIoT(vitualDevice);
		
		// The synthetic port is never opened here; registering it lets getSerialPort find it
		// instead of creating and opening a new port with this name.
		SerialPort serialPort = new SerialPort(vitualPortID);
		serialPorts.add(serialPort);
		return true;
	}
	
	/**
	 * 生成最大限额之内未被使用的最小编号的虚拟端口名，无可用时返回空串
	 */
	private String createVitualPortID() {
		String vitualPortaID = "";
		//获取虚拟设备最大限额
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		// Falls back to 100 when the property is missing.
		int maxNUmberOfVitualDevice = props.getInt("max_number_of_vitual_device", 100);
		
		ArrayList<NbIoTBean> vitualDeviceList = getVitualDevice();
		Set<String> vitualPortIDSet = new HashSet<String>();
		for (int i = 0; i < vitualDeviceList.size(); i++) {
			String portID = vitualDeviceList.get(i).getPortID();
			if(!Utils.isEmptyStr(portID)) {
				vitualPortIDSet.add(portID);
			}
		}
		
		// Picks the lowest free number: with Vitual-1-COM and Vitual-2-COM in use and 3 free, it
		// returns "Vitual-3-COM".
		for (int i = 1; i <= maxNUmberOfVitualDevice; i++) {
			String portID = "Vitual-" + i + "-COM";
			if(!vitualPortIDSet.contains(portID)) {
				vitualPortaID = portID;
				break;
			}
		}
		
		return vitualPortaID;
	}

	/**
	 * 获取虚拟设备信息列表
	 * @return
	 */
	public ArrayList<NbIoTBean> getVitualDevice() {
		ArrayList<NbIoTBean> list = new ArrayList<NbIoTBean>();
		for (int i = 0; i < devices.size(); i++) {
			// A device counts as virtual only through its device type string.
			if("JD-VITUAL-NBIOT-DEVICE".equals(devices.get(i).getDeviceType())) {
				list.add(devices.get(i));
			}
		}
		return list;
	}
	
	
	/**
	 * 通过端口号获取NbIoT设备串号
	 * @param portID
	 * @return
	 */
	public String getSerialNumber(String portID){
		String serialNumber = "";
		for (int i=0;i<devices.size();i++) {
			NbIoTBean device = devices.get(i);
			// There is no early return, so if two devices share a port the last one wins; the
			// result is "" when none matches. portID must be non-null.
			if (portID.equals(device.getPortID())){
				serialNumber = device.getSerialNumber();
			}			
		}
		return serialNumber;
	}
	
	
	/**
	 * 获取可用的NbIoT设备集合
	 * @return
	 */
	public List<NbIoTBean> getUsingNbIoTs(){
		ArrayList<NbIoTBean> list = new ArrayList<NbIoTBean>();
		for (int i=0;i<devices.size();i++) {
			NbIoTBean device = devices.get(i);
			if (device.getUsingStatus().equals("1")) {
				list.add(device);
			}
		}
		return list;
	}
	
	/**
	 * 根据portID判断当前设备的使用状态是否为"1"
	 * @param portID
	 * @return
	 */
	public boolean isNbIoTUsing(String portID){
		// True only for a device on this port whose status is "1"; a match with another status
		// does not end the search.
		for (int i=0;i<devices.size();i++) {
			NbIoTBean device = devices.get(i);
			if (portID.equals(device.getPortID())) {
				if(device.getUsingStatus().equals("1")){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 根据portID删除NbIoT设备
	 * @param portID
	 * @throws ConfigurationException 
	 */
	public void deleteNbIoT(String portID) throws ConfigurationException{	
		// The bean is fetched before removal so that a virtual device's MQTT client can be shut
		// down first.
		NbIoTBean nbiotDevice = findDeviceByPortID(portID);
		//若为虚拟设备，则关闭Mqtt客户端，释放连接
		if(nbiotDevice instanceof VitualNbIoTBean) {
			try {
				//先取消订阅，再关闭
				String communicationID =  nbiotDevice.getCommunicationID();
				MqttClient mqttClient = ((VitualNbIoTBean) nbiotDevice).getClient();
				mqttClient.unsubscribe(communicationID);
				mqttClient.close(true);
			} catch (Exception e) {
				log.error("虚拟设备"+nbiotDevice.getGatewayID()+"删除异常!");
			}
		}
		
		for(int i = 0; i < devices.size(); i++){
			NbIoTBean device = devices.get(i);
			// Only the first device on this port and its first matching port object are removed.
			// If clearDeviceConfig throws, the device stays in the table.
			if(device.getPortID().equals(portID)){
				//同时同一设备需要在配置文件中删除
				clearDeviceConfig(device);
				//删除devices列表中当前设备
				devices.removeElementAt(i);
				//删除serialPorts列表中当前串口
				for (int j = 0; j < serialPorts.size(); j++) {
					SerialPort serialPort = serialPorts.get(j);
					if(serialPort.getPortName().equals(portID)) {
						serialPorts.removeElementAt(j);
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * 删除设备在配置文件中的相关属性
	 * @param bean
	 * @throws ConfigurationException 
	 */
	private void clearDeviceConfig(NbIoTBean bean) throws ConfigurationException {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		int i=0;
		boolean flag = false;
		// Only slots nbiotDevice.0 to nbiotDevice.63 are searched. The first slot whose value
		// names exactly this gateway ID is cleared.
		for (i=0; i<64; i++){
			// Blank slots are skipped without being compared.
			if (props.getString("nbiotDevice." + i, "").trim().length() == 0)
				continue;
			
			// A slot value such as "nbiot1,NbIoT" is compared on the part before its first comma.
			if (props.getString("nbiotDevice." + i, "").split(",")[0].trim().equals(bean.getGatewayID())){
				flag = true;
				props.clearProperty("nbiotDevice." + i);
				break;
			}
		}
		
		// The per-gateway keys are cleared only when a slot matched, but the file is saved in
		// either case.
		if (flag){
			props.clearProperty(bean.getGatewayID()+".port");
			props.clearProperty(bean.getGatewayID()+".device_type");
			props.clearProperty(bean.getGatewayID()+".baudrate");
			props.clearProperty(bean.getGatewayID()+".using_status");
			props.clearProperty(bean.getGatewayID()+".serial_number");
			props.clearProperty(bean.getGatewayID()+".communication_id");
		}
		props.save();
	}
	
	/**
	 * 保存配置信息至配置文件
	 * @param bean
	 * @throws ConfigurationException 
	 */
	public void saveConfigInfo(NbIoTBean bean) throws ConfigurationException
	{
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		Configuration config = JDSMSServer.getInstance().getProperties().subset("nbiotDevice");	
		int count = 0;
		boolean flag = false;
		// Looks for a slot whose value equals the gateway ID, which tells whether the device
		// already has a slot.
		for (Iterator<String> it=config.getKeys(); it.hasNext();)
		{
			String key = it.next();
			String v = config.getString(key);
			if (v.equals(bean.getGatewayID())){
				flag = true;
				break;
			}
		}
		// When no slot matches, the first empty slot from nbiotDevice.0 to nbiotDevice.63 receives
		// "<gatewayID>,NbIoT"; if all 64 are taken no slot is written, but the keys below still
		// are.
		if (!flag){
			//说明配置文件中没有对应gatewayID记录，则需要保存该记录
			for (count=0; count<64; count++){
				if (JDSMSServer.getInstance().getProperties().getString("nbiotDevice."+count, "").length() == 0){
					props.setProperty("nbiotDevice."+count, bean.getGatewayID()+",NbIoT");
					break;
				}
			}
		}
		
		// The per-gateway keys are always overwritten; initForNbIoT reads these back.
		props.setProperty(bean.getGatewayID()+".port", bean.getPortID());
		props.setProperty(bean.getGatewayID()+".device_type", bean.getDeviceType());
		props.setProperty(bean.getGatewayID()+".baudrate", bean.getBaudrate());
		props.setProperty(bean.getGatewayID()+".serial_number", bean.getSerialNumber());
		props.setProperty(bean.getGatewayID()+".using_status", bean.getUsingStatus());
		props.setProperty(bean.getGatewayID()+".communication_id", bean.getCommunicationID());
		props.save();
	}
	
	/**
	 * 检查是否可以启动NbIoT设备
	 * 设备使用状态为"1"时返回true
	 * @param portID
	 * @return
	 */
	public boolean checkStartNbIoT(String portID){
		// Matches on port and status "1"; a device that is missing or inactive gives false.
		for (int i=0;i<devices.size();i++) {
			NbIoTBean device = devices.get(i);
			if (device.getPortID().equals(portID) &&
					device.getUsingStatus().equals("1")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检查是否可以停止NbIoT设备
	 * 设备使用状态为"0"时返回true
	 * @param portID
	 * @return
	 */
	public boolean checkStopNbIoT(String portID){
		// The counterpart check for status "0"; any other status, or an unknown port, gives false.
		for (int i=0;i<devices.size();i++) {
			NbIoTBean device = devices.get(i);
			if (device.getPortID().equals(portID) &&
					device.getUsingStatus().equals("0")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 根据portID找到对应设备，并取出对应的baudrate
	 * @param portID
	 * @return
	 */
	public int getbaudrate(String portID){
		// Unknown ports get 9600, which getSerialPort relies on when it opens a port that is not
		// in the table.
		NbIoTBean serialNbIoTBean = findDeviceByPortID(portID);
		if(serialNbIoTBean != null){
			return serialNbIoTBean.getBaudrate();
		}
		log.error("获取波特率失败，采用默认波特率9600");
		return 9600;
	}
	
	/**
	 * 根据portID找到对应设备
	 * @param portID
	 * @return
	 */
	public NbIoTBean findDeviceByPortID(String portID){
		// Searches a copy of the table and returns the first device whose port ID matches.
		List<NbIoTBean> list = getAll();
		
		for(int i=0;i<list.size();i++) {
			if(list.get(i).getPortID().equals(portID)) {
				return list.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * 根据gatewayID找到对应设备
	 * @param gatewayID
	 * @return
	 */
	public NbIoTBean findDeviceByGatewayID(String gatewayID) {
		List<NbIoTBean> list = getAll();
		
		for(int i=0;i<list.size();i++) {
			if(list.get(i).getGatewayID().equals(gatewayID)) {
				return list.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * 根据portID找到对应虚拟设备
	 * @param portID
	 * @return
	 */
	public VitualNbIoTBean findVitualNbIoTBeanByPortID(String portID){
		NbIoTBean device = findDeviceByPortID(portID);
		if(device instanceof VitualNbIoTBean){
			return (VitualNbIoTBean) device;
		}
		return null;	
	}
	/**
	 * 根据communicationID找到对应设备
	 * @param communicationID
	 * @return
	 */
	public NbIoTBean findVitualNbIoTBeanByCommunicationID(String communicationID){
		List<NbIoTBean> list = getAll();
		
		for(int i=0;i<list.size();i++) {
			// Despite the name, any device matches, real or virtual.
			if(list.get(i).getCommunicationID().equals(communicationID)) {
				return list.get(i);
			}
		}
		
		return null;	
	}
	public BC26NbIoTBean findBC26NbIoTBeanByPortID(String portID){
		NbIoTBean device = findDeviceByPortID(portID);
		if(device instanceof BC26NbIoTBean){
			return (BC26NbIoTBean) device;
		}
		return null;	
	}
	
	public MqttClient findClientByPortID(String portID) {
		VitualNbIoTBean vitualDevice = findVitualNbIoTBeanByPortID(portID);
		return vitualDevice.getClient();
	} 
	/**
	 * 轮询一个可用的端口，若无可用则返回空串
	 * 轮询必须发生在短信发送之前
	 * @return
	 */
	public String getPortIDByLoop(OutboundMessage msg){	
		// Returns "" when no device is active, or when the message lacks a gateway ID or a
		// recipient.
		if(getUsingNbIoTList().isEmpty()){
			return "";
		}
		
		String gatewayID = msg.getGatewayId();
		String recipient = msg.getRecipient();
		if(gatewayID == null||gatewayID.equals("")){
			return "";
		}		
		
		if(recipient == null||recipient.equals("")){
			return "";
		}	
		
		int loopTimes=0;		
		// "~" means any gateway, chosen round-robin with the shared cursor. With [A "1", B "0", C
		// "1"] and the cursor on A, the next call skips B and returns C, and the call after wraps
		// to index 0 and returns A. The search stops once loopTimes exceeds devices.size().
		if("~".equals(gatewayID)){
			while(true){
				loop++;
				loopTimes++;
				if(loopTimes>devices.size()){
					log.error("没有找到可用的端口");
					return "";
				}
				if(loop<devices.size()){
					//取“使用”状态被勾选的NbIoT设备
					if(devices.get(loop).getUsingStatus().equals("1")){
						return devices.get(loop).getPortID();
					}
				}else{
					loop = 0;
					//取首个可用gateway
					if(devices.get(loop).getUsingStatus().equals("1")){
						return devices.get(loop).getPortID();
					}
				}
			}
		}else{
			// A named gateway gets its port whether or not its using status is "1".
			NbIoTBean device = findDeviceByGatewayID(gatewayID);
			if (device == null) {
				log.error("设备"+msg.getGatewayId()+"未启用或者不存在。。。");
				return "";
			}else {
				return device.getPortID();
			}
		}
	}
	
	/**
	 * 检测授权更新可用条数
	 * @param portID
	 */
	public void updateAvaliableNum(String portID){
		// Charges one message: reads the stored count for the device's serial number, subtracts
		// one and writes it back.
		String serialnum = findDeviceByPortID(portID).getSerialNumber();
		int num = NewAuth.getAvaliableNum(serialnum);
		num--;
		try {
			NewAuth.updateAvaliableNum(serialnum,num);
		} catch (SQLException e) {

		}
	}

	/**
	* 给予消息与对应设备的PortID是否闲置，并且设备是否为发送队列期望的设备
	* @param msg
	* @return	true：有闲置设备与之工作	false：无闲置设备或无意期望端口的设备
	*/
	public boolean hasIdleDevice(OutboundMessage msg){
		// Claiming sets sendIdle to false, so a device is handed to at most one message until it
		// is marked idle again.
		String gatewayID = msg.getGatewayId();
		
		// For "~", the first idle device in table order whose using status is "1" is claimed. A
		// claimed device stays busy until something sets sendIdle back to true.
		if("~".equals(gatewayID)){
			for(int i=0;i<devices.size();i++){
				if(devices.get(i).isSendIdle() && "1".equals(devices.get(i).getUsingStatus())){
					//设置发送所用的PortName
					msg.setUsingPortID(devices.get(i).getPortID());
					//设置闲置结束，该设备忙碌
					devices.get(i).setSendIdle(false);
					return true;
				}
			}
		}else{
			// A named gateway is claimed whenever it is idle, whatever its using status.
			NbIoTBean device = findDeviceByGatewayID(gatewayID);
			if(device == null){
				return false;
			}else{
				if(device.isSendIdle()) {
					msg.setUsingPortID(device.getPortID());
					device.setSendIdle(false);
					return true;
				}
			}	
		}
		return false;
	}
	
	/**
	 * 根据端口号获取串口，不存在时新建并加入串口表
	 * @param portID
	 */
	public synchronized SerialPort getSerialPort(String portID){
		// Registered ports are returned as stored, often closed. An unknown port is opened at its
		// device's baud rate, registered, then closed again before it is returned.
		for(int i=0;i<serialPorts.size();i++){
			if(serialPorts.get(i).getPortName().equals(portID)){
				return serialPorts.get(i);
			}
		}
		SerialPort serialPort = new SerialPort(portID); 
		Utils.openPort(getbaudrate(portID), serialPort);
		serialPorts.add(serialPort);
		Utils.closePort(serialPort);
		return serialPort;
	}
	
	
	public boolean isNbIoTRegistered(String serialnum) throws Exception{
		String regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		// A missing regcode, or one containing "null", counts as unregistered, and checkDeviceAuth
		// is not called.
		if (regcode == null || regcode.indexOf("null") != -1)
		{
			regcode = "";
		}
		if (regcode.equals(""))
		{
			return false;
		}
		return NewAuth.checkDeviceAuth(serialnum);
	}
	
	
	/**
	 * 根据端口号获取Originator(设备的communicationID)
	 */
	public String getOriginator(String usingPortID){
		// Returns "" for a null or unknown port.
		if(null == usingPortID){
			return "";
		}
		for(int i=0; i<devices.size(); i++){
			if(devices.get(i).getPortID().equals(usingPortID)){
				return devices.get(i).getCommunicationID();
			}
		}
		return "";
	}
	/**
	 * 根据端口号对应NbIoT设备授权信息判断能否发送消息
	 * 
	 * @param usingPort
	 * @param msg
	 * @return
	 */
	public boolean checkAuthorizeInfo(String usingPort, OutboundMessage msg){
		// usingPort must belong to a device in the table; it is looked up three times.
		String gatewayID = findDeviceByPortID(usingPort).getGatewayID();
		String serialNum = findDeviceByPortID(usingPort).getSerialNumber();
		
		try{
			// isValidate reflects the last updateValidate call made during scan, init or add.
			boolean flag = findDeviceByPortID(usingPort).isValidate();
			//已经授权
			if(flag){
				return true;
			}
			
			//未授权，检测可用条数
			if(msg != null){
				// A message from an unauthorized device gets a fixed prefix added to its text
				// before sending.
				msg.setText("<请填写设备注册码>"+msg.getText());
			}
			int num = NewAuth.getAvaliableNum(serialNum);
			// Logs only when the count differs from the last value logged for this serial number.
			if(lastAvailableNumMap.get(serialNum)==null || lastAvailableNumMap.get(serialNum)!=num){
				lastAvailableNumMap.put(serialNum, num);
				log.info("设备未授权，还可收发"+num+"条短信"+gatewayID);
			}
			// Sending is allowed while at least one message remains; any exception while checking
			// yields false.
			if (num>=1){
				return true;
			}else{
				log.warn("设备未授权，收发信息条数已达到最大限制数88条,已停止收发信息"+gatewayID);
			}
		}
		catch (Exception e) {
			log.info("获取设备授权信息失败："+gatewayID,e);
		}
		return false;
	}
	
	
	/**
	 * 初始化方法，用于向设备表和串口表中添加元素
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public void initForNbIoT(){
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		SerialPort serialPort = null;
		// Only the port table is cleared; devices are added to whatever the device table already
		// holds.
		serialPorts.removeAllElements();
		
		Configuration config = props.subset("nbiotDevice");
		Iterator<String> it= config.getKeys(); 
		//遍历配置文件中的nbiotDevice.N项，例如：nbiotDevice.0=nbiot1,NbIoT
		while (it.hasNext()){     
			String deviceIDKey = it.next();    
			// The slot value serves as the gateway ID and as the prefix of its keys, such as
			// nbiot1.port.
			String deviceID = config.getString(deviceIDKey);
			String port = props.getString(deviceID+".port","");
			String deviceType = props.getString(deviceID+".device_type","");
			// Missing keys default to baud rate 9600, status "0" and empty strings.
			int baudrate= props.getInt(deviceID+".baudrate",9600);
			String serial_number = props.getString(deviceID+".serial_number","");
			String using_status = props.getString(deviceID+".using_status","0");
			String communicationID = props.getString(deviceID+".communication_id","");
			//通过DEVICE_TYPE区分BC26、虚拟设备与其他型号设备
			NbIoTBean nbiotInfo = null;
			// The subclass follows the stored type, as in the scan, plus the virtual type.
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

			if(nbiotInfo instanceof VitualNbIoTBean){
				//虚拟设备启动Mqtt客户端
				MqttClient client = generateMqttClient(communicationID);
				// A virtual device whose MQTT client cannot be created is left out of the table.
				if(client == null) {
					log.error("由于未成功初始化MQTT客户端，"+deviceID+"初始化失败。。。");
					continue; 
				}
				((VitualNbIoTBean) nbiotInfo).setClient(client);
			}
			addNbIoT(nbiotInfo);
		}
		
		List<NbIoTBean> nbiotInfoList = getAll();
		Iterator<NbIoTBean> iter = nbiotInfoList.iterator();
		while(iter.hasNext()){
			NbIoTBean nbiotInfo = iter.next();
			String serial_number = nbiotInfo.getSerialNumber();
			//获取授权状态，在设备初始化阶段只做授权状态更新，不做其他判断
			nbiotInfo.updateValidate(serial_number);
			
			serialPort = new SerialPort(nbiotInfo.getPortID()); 
			// If the port fails to open, the device stays in the table with its saved status, and
			// the port is not registered.
			if(!Utils.openPort(nbiotInfo.getBaudrate(), serialPort)){
				log.error("从配置文件中读取的设备初始化失败。。。", null);
			}else{
				serialPorts.add(serialPort);
				boolean isAt = NbIoTDriver.checkAT(serialPort);				
				// A device that gives no AT reply is forced to status "0", so it is closed below
				// and not started.
				if(!isAt){
					nbiotInfo.setUsingStatus("0");
				}
				nbiotInfo.setAT(isAt);		
				nbiotInfo.setSignal(Modem.getDriver(nbiotInfo.getDeviceType()).getSignal(serialPort));	
				
				// Inactive ports are closed. Active ones stay open and are started, and stopDevice
				// is called if startDevice reports failure.
				if(nbiotInfo.getUsingStatus().equals("0")){				
					Utils.closePort(serialPort);
				}else{
					if(!Modem.getDriver(nbiotInfo.getDeviceType()).startDevice(serialPort.getPortName())){
						Modem.getDriver(nbiotInfo.getDeviceType()).stopDevice(serialPort.getPortName());
					}
				}
			}
		}
	}
	/**
	 * 创建Mqtt客户端，一般用于虚拟设备初始化
	 * @param communicationID
	 * @return 创建失败时返回null
	 */
	public MqttClient generateMqttClient(String communicationID){
		MqttClient client = null;
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		// Broker host and port come from the settings, with defaults when they are missing.
		String mqttServer = props.getString("settings.mqtt_server", "mqtt-broker.example");
		String mqttPort = props.getString("settings.mqtt_port", "1883");				
		String host = "tcp://"+mqttServer+":"+mqttPort;
		// The client ID is the communication ID plus a fixed suffix, so devices with the same
		// communication ID get the same client ID.
		String clientId = communicationID+"JD2021-1124";
		MemoryPersistence persistence = new MemoryPersistence();
		try {
			// In-memory persistence writes nothing to disk. The client is created and given its
			// callback here, but not connected.
			client = new MqttClient(host,  clientId, persistence);
		} catch (MqttException e) {
			log.error("MQTT客户端初始化失败。。。",e);
			return null;
		}
		client.setCallback(new DeviceMqttCallback(communicationID));
		return client;
	}
	/**
	 * 删除设备表前，判断元素是否为规则产生的虚拟设备
	 * @return
	 */
	public int getindexByDeviceType(Vector<NbIoTBean> vector){
		// Returns the index of the first non-virtual device, or -1 when only virtual devices
		// remain; deleteAll loops on it.
		for (int i = 0; i < vector.size(); i++) {
			if(!"JD-VITUAL-NBIOT-DEVICE".equals(vector.get(i).getDeviceType())){
				return i;
			}
		}
		return -1;
	}
	/**
	 * 删除串口表前，判断元素是否为规则产生的虚拟设备串口
	 * @return
	 */
	public int getindexByComName(Vector<SerialPort> vector){
		for (int i = 0;i<vector.size();i++){
			// Names matching "Vitual-<digits>-COM" are kept; the first other name is returned for
			// removal.
			if(!vector.get(i).getPortName().matches("Vitual-[0-9]+-COM")){
				return i;
			}
		}
		return -1;
	}
	
}
