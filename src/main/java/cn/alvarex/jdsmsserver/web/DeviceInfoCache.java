/*
 * Keeps one process-wide registry of modem devices, each a DeviceBean that pairs a SerialModemBean
 * with an optional started ModemGateway, held in a Vector sorted by port. A scan
 * (updateDeviceInfo, or the sequential updateDeviceInfo_old) probes every serial port the OS
 * reports and every TCP port in each configured netdevice range, checks each result's serial
 * number with NewAuth, then merges the results in through put. Devices whose port was not seen in
 * the scan leave the registry, their gateway is removed from Service, and their settings are
 * cleared from the server configuration. Lookups all match through DeviceBean.compareTo, so a port
 * name, gateway ID, DeviceBean or SerialModemBean can act as the key.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.modem.IPModemGateway;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.modem.SerialModemGateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * This class liable for scanning users computer's port and device,get device's
 * information and check device are authorized.
 * </p>
 */
public class DeviceInfoCache {
	/**
	 * The single instance, created eagerly; the constructor is private, so getInstance is the only
	 * way to reach it.
	 */
	private static final DeviceInfoCache cache = new DeviceInfoCache();
	
	/**
	 * Generated gateway IDs are this prefix followed by the current id, e.g. "newmodem1" and then
	 * "newmodem2".
	 */
	private static final String prefix = "newmodem";
	
	/**
	 * Next suffix for generated gateway IDs; callers read it and then call increase. Being a byte,
	 * it wraps from 127 to -128.
	 */
	private static byte id = 1;
	
	private static Logger log = Logger.getRootLogger();
	
	/**
	 * Set to RUNNING when a scan starts and back to STOPPED when it ends, so callers can tell
	 * whether a scan is in progress.
	 */
	private CheckStatus status = CheckStatus.STOPPED;
	
	/**
	 * Guards the shared result lists that PortProbeTask instances append to from pool threads in
	 * updateDeviceInfo.
	 */
	private Object theDevLockObj = new Object();
	
	/**
	 * Kept sorted by DeviceBean.compareTo, since add re-sorts after every insertion.
	 */
	private Vector<DeviceBean> devices = new Vector<DeviceBean>();
	
	public CheckStatus getStatus(){
		return status;
	}
	
	public void setStatus(CheckStatus status){
		this.status = status;
	}
	
	/**
	 * 检查状态
	 */
	public static enum CheckStatus{
		RUNNING,STOPPED
	}
	
	private DeviceInfoCache() {
	
	}
	
	/**
	 * Synchronized on this instance; advances the counter after a caller has already built an ID
	 * from its current value.
	 */
	private synchronized void increase() {
		id++;
	}


	public static final DeviceInfoCache getInstance() {
		return cache;
	}

	/**
	 * Finds the first gateway.0 to gateway.255 entry whose value contains the gateway ID followed
	 * by " ," and clears it. The per-gateway keys are cleared only when such an entry was found.
	 */
	public void deleteConfiguration(SerialModemBean bean)
			throws ConfigurationException {
		PropertiesConfiguration props = JDSMSServer.getInstance()
				.getProperties();
		boolean flag = false;
		int i = 0;
		for (i = 0; i < 256; i++) {
			// Blank or absent entries are skipped; the empty default keeps getString from
			// returning null here.
			if (props.getString("gateway." + i, "").trim().length() != 0) {
				if (props.getString("gateway." + i, "").indexOf(
						bean.getGatewayID() + " ,") != -1) {
					flag = true;
					props.clearProperty("gateway." + i);
					// Only the first matching entry is cleared; any later duplicates stay.
					break;
				}
			}
		}
		if (flag) {
			props.clearProperty(bean.getGatewayID() + ".port");
			props.clearProperty(bean.getGatewayID() + ".baudrate");
			props.clearProperty(bean.getGatewayID() + ".manufacturer");
			props.clearProperty(bean.getGatewayID() + ".model");
			props.clearProperty(bean.getGatewayID() + ".protocol");
			props.clearProperty(bean.getGatewayID() + ".pin");
			props.clearProperty(bean.getGatewayID() + ".inbound");
			props.clearProperty(bean.getGatewayID() + ".outbound");
			props.clearProperty(bean.getGatewayID() + ".smsc_number");
			props.clearProperty(bean.getGatewayID() + ".init_string");
		}
		// Runs whether or not a match was found, so the configuration is written out on every
		// call.
		props.save();
	}
	
    /**
     * Probes one port at a time on a single-thread executor, waiting for each result before
     * submitting the next. A serial port may take up to one hour and a network port up to one
     * minute.
     */
    public void updateDeviceInfo_old(){
    	status = CheckStatus.RUNNING;
    	//保存已检测的串口列表
    	final ArrayList<String> resultList = new ArrayList<String>();
    	
    	ExecutorService services = Executors.newSingleThreadExecutor();
    	
    	String[] portList = SerialPortList.getPortNames();
    	
    	double cbegin = System.currentTimeMillis();
    	
    	// A set options object means a serial probe through GetSerialPortInfoByGateway; otherwise
    	// the IP modem in netBean is probed. updateAuthorizeTemp runs whether or not the serial
    	// number is authorized; only the logged message differs.
    	class PortProbe implements Callable{
    		
    		private Properties options;
    		private NetDeviceBean netBean;
    		PortProbe(Properties options){
    			this.options = options;
    		}
    		
    		PortProbe(NetDeviceBean bean){
    			this.netBean = bean;
    		}
    		
    		public SerialModemBean probe(){
    			GetPortInfo getter = null;
    			if(options != null){
    				getter = new GetSerialPortInfoByGateway(options);
    			}else{
    				getter = new GetIpModemInfo(netBean);
    			}
    			getter.handler();
    			
    			String serialnum = getter.serialmodem.getSerialnum();
    				
    			boolean flag = NewAuth.checkDeviceAuth(serialnum);
    			getter.serialmodem.setValidate(flag);
    			if (flag){
    				try {
    					NewAuth.updateAuthorizeTemp(getter.serialmodem.getPort(), serialnum);
    				} catch (Exception e) {
    					log.error("", e);						
    				}
    				cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效",null,getter.serialmodem.getGatewayID());					        						
    			}
    			else {
    				try {
						NewAuth.updateAuthorizeTemp(getter.serialmodem.getPort(), serialnum);
					} catch (Exception e) {
						log.error("", e);
					}
    				cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权",null,getter.serialmodem.getGatewayID());					        						
    			} 
    			return getter.serialmodem;
    		}

			public Object call() throws Exception {
				return probe();
			}
    		
    	};
    	
    	for(int i = 0; i < portList.length; i++){

    		long begin = System.currentTimeMillis();
    		
    		Properties options = new Properties();
    		SerialPort serialPort = new SerialPort(portList[i]);
    		options.setProperty("portname", serialPort.getPortName());
    		// The earlier registry entry for this port, if any, supplies a baud rate hint for the
    		// probe and later its gateway ID.
    		SerialModemBean bean = get(serialPort.getPortName());
    		if(bean!=null){
    			options.setProperty("baudrate", bean.getBaudrate()+"");
    		}
    		//实始化网关
    		Future<SerialModemBean> result = services.submit(new PortProbe(options));
			SerialModemBean rsbean = null;
			try {
				rsbean = result.get(1, TimeUnit.HOURS);
			} catch (InterruptedException e) {
				log.error("检测端口[" + serialPort.getPortName() + "]被打断", e);
			} catch (ExecutionException e) {
				log.error("检测端口[" + serialPort.getPortName() + "]出现异常", e);
			} catch (TimeoutException e) {
				log.error("检测端口[" + serialPort.getPortName() + "]超时", e);
				// The probe thread is interrupted so the single worker is free for the next port.
				result.cancel(true);
				log.info("取消检测端口[" + serialPort.getPortName() + "]的任务成功。");
			}
			
			// An interrupted, failed or timed-out probe still produces an entry with FAILURE
			// status and the last botelvs value as baud rate, so the port stays in the registry.
			if (rsbean == null){
				rsbean = new SerialModemBean();
				rsbean.setPort(serialPort.getPortName());
				rsbean.setBaudrate(GetSerialPortInfo.botelvs[GetSerialPortInfo.botelvs.length-1]);
				rsbean.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
				rsbean.setGatewayID(null);
			}
			
			// Keeps the previously assigned gateway ID so existing configuration keys still refer
			// to this device.
			if(bean!=null){//原来已经配置过
				rsbean.setGatewayID(bean.getGatewayID());
			}
			
			put(rsbean);
			
			// Recorded whatever the probe outcome; pruning depends only on whether the port was
			// enumerated.
			resultList.add(serialPort.getPortName());
			
			long end = System.currentTimeMillis();
			
			double total = end - begin;
			total = total/1000;
			
			log.info("检测端口[" + serialPort.getPortName() + "]耗费时间" + total + "秒");
			
			
    	}
    	
    	// Interrupts anything still running on the serial executor; the network probes get a fresh
    	// one.
    	services.shutdownNow();
    	services = Executors.newSingleThreadExecutor();
        List<NetDeviceBean> netDevices = new ArrayList<NetDeviceBean>();    	
    	// Each non-empty netdevice.N entry's first value is an ID whose .ip, .startPort and
    	// .endPort keys give the device. Any exception while reading an entry is printed and that
    	// entry is skipped.
    	for (int i=0;i<256;i++){
    		try{
    			String propName = "netdevice."+i;
    			String[] propValues  = JDSMSServer.getInstance().getProperties().getStringArray(propName);
    			if (!ArrayUtils.isEmpty(propValues)){
    				NetDeviceBean deviceBean =  new NetDeviceBean();
    				deviceBean.setId(propValues[0]);
    				deviceBean.setDeviceIp(JDSMSServer.getInstance().getProperties().getString(propValues[0]+".ip"));
    				deviceBean.setStartPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0]+".startPort"));
    				deviceBean.setEndPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0]+".endPort"));
    				netDevices.add(deviceBean);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	for (int j=0;j<netDevices.size();j++){
    		NetDeviceBean deviceBean = netDevices.get(j);

    		// The range is inclusive: startPort 5000 and endPort 5002 give three probes, named
    		// ip:5000, ip:5001 and ip:5002.
    		for (int i=deviceBean.getStartPort();i<=deviceBean.getEndPort();i++){
    			long begin = System.currentTimeMillis();
    			// One NetDeviceBean is reused with a changed checkingPort; each probe is awaited
    			// before the next change, although a timed-out probe may still be running.
    			deviceBean.setCheckingPort(i);
    			String portName = deviceBean.getDeviceIp() + ":" + deviceBean.getCheckingPort();
    			SerialModemBean bean = get(portName);
        		//实始化网关
        		Future<SerialModemBean> result = services.submit(new PortProbe(deviceBean));
  			  SerialModemBean rsbean = null;
  			  try {
					rsbean = result.get(1, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					log.error("检测端口[" + portName + "]被打断", e);
				} catch (ExecutionException e) {
					log.error("检测端口[" + portName + "]出现异常", e);
				} catch (TimeoutException e) {
					log.error("检测端口[" + portName + "]超时", e);
					result.cancel(true);
					log.info("取消检测端口[" + portName + "]的任务成功。");
				}
				if (rsbean == null){
					rsbean = new SerialModemBean();
					rsbean.setPort(portName);
					// Network probes that produce no result fall back to 115200 baud.
					rsbean.setBaudrate(115200);
					rsbean.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
					rsbean.setGatewayID(null);
				}
				if(bean!=null){//原来已经配置过
					rsbean.setGatewayID(bean.getGatewayID());
				}
				
				put(rsbean);
				
				resultList.add(portName);
				
				long end = System.currentTimeMillis();
				
				double total = end - begin;
				total = total/1000;
				
				log.info("检测端口[" + portName + "]耗费时间" + total + "秒");
    		}
    	}
		services.shutdownNow();
		
		// Selects the devices whose port was not seen in this scan. As a side effect, the
		// predicate also removes each such device's gateway from Service.
		Collection rejectedList = CollectionUtils.selectRejected(devices, new Predicate(){
			public boolean evaluate(Object item) {
				DeviceBean device = (DeviceBean) item;
				
				if(!resultList.contains(device.getDeviceInfo().getPort())){
					Service.getInstance().getGateways().remove(Service.getInstance().getGateway(device.getDeviceInfo().getGatewayID()));
				}
				
				return resultList.contains(device.getDeviceInfo().getPort());
			}
			
		});
		
		// Rejected devices are dropped from the registry first, then their configuration keys are
		// cleared one by one; a configuration error is printed and the loop goes on.
		devices.removeAll(rejectedList);
		Iterator<Object> iter = rejectedList.iterator();
		while(iter.hasNext()){
			Object rejected = iter.next();
	        try {
				deleteConfiguration(((DeviceBean)rejected).getDeviceInfo());
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		}
		iter = null;
		
		double cend = System.currentTimeMillis();
		
		log.info("总共检测了" + devices.size() + "个设备，耗时" + (cend-cbegin)/1000 + "秒");
    	status = CheckStatus.STOPPED;
    }
    
    /**
     * Submits every serial and network probe at once to a cached thread pool. Each task appends
     * its port and result to the shared lists, then this thread waits up to 120 seconds and merges
     * the results. A task still running at that point, or one that threw, has not recorded its
     * port, so its device is pruned like a missing one.
     */
    public void updateDeviceInfo(){
    	status = CheckStatus.RUNNING;
    	double cbegin = System.currentTimeMillis();
    	//保存结果的串口名称
    	final ArrayList<String> resultList = new ArrayList<String>();
    	//保存结果的对象
    	final ArrayList<SerialModemBean> beanList = new ArrayList<SerialModemBean>();
    	ExecutorService services = Executors.newCachedThreadPool();
    	String[] portList = SerialPortList.getPortNames();
    	
    	// Like PortProbe, but it also builds the fallback bean and keeps the old gateway ID. It
    	// publishes its result into the shared lists instead of returning it.
    	class PortProbeTask implements Callable{
			
			private Properties options;
			private NetDeviceBean netBean;
			private ArrayList<String> checkedPorts;
			private String portName;
			private SerialModemBean oldBean;
			private ArrayList<SerialModemBean> beanList;
			
			PortProbeTask(Properties options, ArrayList<String> chkList, String portName, SerialModemBean oldBean, ArrayList<SerialModemBean> beanList){
				this.options = options;
				this.checkedPorts = chkList;
				this.portName = portName;
				this.oldBean = oldBean;
				this.beanList = beanList;
			}
			
			PortProbeTask(NetDeviceBean bean, ArrayList<String> chkList, String portName, SerialModemBean oldBean, ArrayList<SerialModemBean> beanList){
				this.netBean = bean;
				this.checkedPorts = chkList;
				this.portName = portName;
				this.oldBean = oldBean;
				this.beanList = beanList;
			}
			
			/**
			 * The returned 1 carries no information; the useful output is what gets added to
			 * checkedPorts and beanList.
			 */
			public Integer probe(){
				long begin = System.currentTimeMillis();
				GetPortInfo getter = null;
				if(options != null){
					getter = new GetSerialPortInfoByGateway(options);
				}else{
					getter = new GetIpModemInfo(netBean);
				}
				getter.handler();
				
				String serialnum = getter.serialmodem.getSerialnum();
					
				boolean flag = NewAuth.checkDeviceAuth(serialnum);
				getter.serialmodem.setValidate(flag);
				if (flag){
					try {
						NewAuth.updateAuthorizeTemp(getter.serialmodem.getPort(), serialnum);
					} catch (Exception e) {
						log.error("", e);						
					}
					// The event is logged against the probed port name, not the gateway ID as in
					// PortProbe.
					cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效",null,this.portName);					        						
				}
				else {
					try {
						NewAuth.updateAuthorizeTemp(getter.serialmodem.getPort(), serialnum);
					} catch (Exception e) {
						log.error("", e);
					}
					cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权",null,this.portName);					        						
				} 
				SerialModemBean rsbean = getter.serialmodem;
				
				// Fallback entry for a probe that produced no bean: FAILURE status and the last
				// botelvs value as baud rate.
				if (rsbean == null){
					rsbean = new SerialModemBean();
					rsbean.setPort(this.portName);
					rsbean.setBaudrate(GetSerialPortInfo.botelvs[GetSerialPortInfo.botelvs.length-1]);
					rsbean.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
					rsbean.setGatewayID(null);
				}
				
				if(oldBean!=null){//原来已经配置过
					rsbean.setGatewayID(oldBean.getGatewayID());
				}
				// Both lists are plain ArrayLists shared by all tasks; adding to them under one
				// lock keeps the two lists in step.
				synchronized (theDevLockObj) {
					this.checkedPorts.add(this.portName);
					this.beanList.add(rsbean);
				}
				long end = System.currentTimeMillis();
				double total = end - begin;
				total = total/1000;
				
				// Per-port timing, in seconds, measured inside the task.
				log.info("检测端口[" + this.portName + "]耗费时间" + total + "秒");
				return 1;
			}

			public Object call() throws Exception {
				return probe();
			}
    		
    	};
    	
		for(int i = 0; i < portList.length; i++){			
    		Properties options = new Properties();
    		SerialPort serialPort = new SerialPort(portList[i]);
    		options.setProperty("portname", serialPort.getPortName());
    		SerialModemBean bean = get(serialPort.getPortName());
    		// The earlier baud rate for this port is passed as a hint to the probe.
    		if(bean!=null){
    			options.setProperty("baudrate", bean.getBaudrate()+"");
    		}
    		//实始化所有检测端口网关的任务
    		services.submit(new PortProbeTask(options, resultList, serialPort.getPortName(),bean,beanList));			
    	}
    	List<NetDeviceBean> netDevices = new ArrayList<NetDeviceBean>();    	
    	for (int i=0;i<256;i++){
    		try{
    			String propName = "netdevice."+i;
    			String[] propValues  = JDSMSServer.getInstance().getProperties().getStringArray(propName);
    			if (!ArrayUtils.isEmpty(propValues)){
    				NetDeviceBean deviceBean =  new NetDeviceBean();
    				deviceBean.setId(propValues[0]);
    				deviceBean.setDeviceIp(JDSMSServer.getInstance().getProperties().getString(propValues[0]+".ip"));
    				deviceBean.setStartPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0]+".startPort"));
    				deviceBean.setEndPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0]+".endPort"));
    				netDevices.add(deviceBean);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	for (int j=0;j<netDevices.size();j++){
    		NetDeviceBean oldBean = netDevices.get(j);

    		for (int i=oldBean.getStartPort();i<=oldBean.getEndPort();i++){
    		    // Each task gets its own NetDeviceBean, since the tasks run concurrently and a
    		    // shared checkingPort would change under a running probe. Only the ip, id and
    		    // checking port are copied.
    		    NetDeviceBean deviceBean = new NetDeviceBean();
    		    deviceBean.setDeviceIp(oldBean.getDeviceIp());
    		    deviceBean.setId(oldBean.getId());
    			deviceBean.setCheckingPort(i);
    			String portName = deviceBean.getDeviceIp() + ":" + deviceBean.getCheckingPort();
    			// The earlier entry for this ip:port, if any, lets the task keep its gateway ID.
    			SerialModemBean bean = get(portName);
        		//实始化所有检测端口网关的任务
        		services.submit(new PortProbeTask(deviceBean, resultList, portName,bean,beanList));
    		}
    	}
		//清理检测任务
		services.shutdown();
		//等待任务执行完成，最多等待120秒
		try {
			// The boolean result is not checked; after a timeout the merge goes on with whatever
			// has been collected so far.
			services.awaitTermination(120, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//将检测到的设备放入设备集合
		for (int idx=0;idx<beanList.size();idx++){
			// Merged on the calling thread, so the registry and its sorting are not touched by the
			// pool threads.
			put(beanList.get(idx));
		}
		//执行未放入检测结果列表的设备清楚动作
		Collection rejectedList = CollectionUtils.selectRejected(devices, new Predicate(){
			public boolean evaluate(Object item) {
				DeviceBean device = (DeviceBean) item;
				
				if(!resultList.contains(device.getDeviceInfo().getPort())){
					Service.getInstance().getGateways().remove(Service.getInstance().getGateway(device.getDeviceInfo().getGatewayID()));
				}
				
				return resultList.contains(device.getDeviceInfo().getPort());
			}
			
		});
		
		devices.removeAll(rejectedList);
		Iterator<Object> iter = rejectedList.iterator();
		while(iter.hasNext()){
			Object rejected = iter.next();
	        try {
				deleteConfiguration(((DeviceBean)rejected).getDeviceInfo());
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		}
		iter = null;
		
		double cend = System.currentTimeMillis();
		
		log.info("总共检测了" + devices.size() + "个设备，耗时" + (cend-cbegin)/1000 + "秒");
    	status = CheckStatus.STOPPED;
    }
    
	/**
	 * Inner class, so each instance belongs to the cache and uses its shared ID counter. Instances
	 * order by port length and then lexically, so "COM2" sorts before "COM10".
	 */
	public class DeviceBean implements Comparable<Object> {
		
		// 设备信息
		private SerialModemBean	serialModem;
		// 网关
		private ModemGateway	gateway;

		public SerialModemBean getDeviceInfo() {
			return this.serialModem;
		}

		public ModemGateway getGateway() {
			return gateway;
		}

		public void setGateway(ModemGateway gateway) {
			this.gateway = gateway;
		}

		public DeviceBean(String port) {
			// Always takes a new generated ID, so constructing one consumes an ID even if the port
			// is already registered.
			String gatewayId = prefix + id;
			increase();
			serialModem = new SerialModemBean(port, gatewayId);
		}
		


		public DeviceBean(SerialModemBean serialModem) {
			// An ID that is already present is kept; only a bean without one gets the next
			// generated ID.
			if (serialModem.getGatewayID() == null) {
				serialModem.setGatewayID(prefix + id);
				increase();
			}
			this.serialModem = serialModem;
		}
		public void startGateway() throws cn.alvarex.TimeoutException, GatewayException, IOException, InterruptedException {
			// The modemFlag "IpModem" selects an IP gateway, and any other value, including null,
			// selects a serial one. Any previous gateway reference is replaced before start.
			if("IpModem".equals(this.serialModem.getModemFlag())) {
				gateway = new IPModemGateway(this.serialModem);
			}else{
				gateway = new SerialModemGateway(this.serialModem);
			}
			this.gateway.startGateway();
		}
		@Override
		public int compareTo(Object o) {
			int result = 0;
			// A string matches when it equals either the port or the gateway ID; otherwise the
			// shorter string orders first. E.g. "COM3" against port "COM12" has length 4 < 5 and
			// returns 1.
			if (o instanceof String) {
				String port = (String) o;
				if (port.equals(this.serialModem.getPort())
						|| port.equals(this.serialModem.getGatewayID())) {
					result = 0;
				} else {
					if (port.length() > this.serialModem.getPort().length()) {
						result = -1;
					} else if (port.length() == this.serialModem.getPort()
							.length()) {
						result = this.serialModem.getPort().compareTo(port);
					} else {
						result = 1;
					}
				}
			} else if (o instanceof DeviceBean) {
				DeviceBean bean = (DeviceBean) o;
				String port = bean.serialModem.getPort();
				if (port.length() > this.serialModem.getPort().length()) {
					result = -1;
				} else if (port.length() == this.serialModem.getPort().length()) {
					result = this.serialModem.getPort().compareTo(port);
				} else {
					result = 1;
				}
			} else if(o instanceof SerialModemBean){
				SerialModemBean bean = (SerialModemBean)o;
				String port = bean.getPort();
				if (port.length() > this.serialModem.getPort().length()) {
					result = -1;
				} else if (port.length() == this.serialModem.getPort().length()) {
					result = this.serialModem.getPort().compareTo(port);
				} else {
					result = 1;
				}
			}
			// Any other argument type, null included, returns 0; findDevice then matches the first
			// device in the registry.
			return result;
		}
	}
	
	/**
	 * 从集合中删除设备
	 * @param obj
	 */
	public void remove(Object obj){
		// Does nothing when no device matches.
		DeviceBean bean = findDevice(obj);
		if(bean==null){
			return;
		}
		
		devices.remove(bean);
	}

	/**
	 * 添加一个SerialModemBean类型的对象
	 * @param obj
	 */
	public DeviceBean add(SerialModemBean obj){
		
		// Returns the existing device when one matches by port; otherwise it wraps the bean,
		// assigning an ID if it has none.
		DeviceBean bean = findDevice(obj);
		if(bean!=null){//已经存在设备
			return bean;
		}
		
		return add(new DeviceBean(obj));
	}
	
	/**
	 * 添加一个DeviceBean类型的对象
	 * @param obj
	 * @return
	 */
	public DeviceBean add(DeviceBean obj){	
		
		// Duplicates are detected through compareTo, so a second device on the same port is never
		// added.
		DeviceBean bean = findDevice(obj);
		if(bean!=null){//已经存在设备
			return bean;
		}
		
		devices.add(obj);
		
		// The whole vector is re-sorted on every insertion to keep the port order.
		Collections.sort(devices);
				
		return obj;
	}
	
	public DeviceBean add(String port){
		
		// The ID is consumed even when the port is already registered and add returns the existing
		// device.
		String gatewayId = prefix + id;
		
		increase();
		
		SerialModemBean obj = new SerialModemBean(port, gatewayId);
		
		return add(obj);
	}
	
	/**
	 * 根据其它对象获取SerialModemBean对象
	 * @param obj
	 * @return
	 */
	public SerialModemBean get(Object obj){
		// Returns the live SerialModemBean held by the matching device, or null when nothing
		// matches.
		DeviceBean bean = findDevice(obj);
		
		if(bean==null){
			return null;
		}
		
		return bean.serialModem;
	}
	
	/**
	 * 根据端口查找
	 * @param szPort
	 * @return
	 */
	public SerialModemBean findByPort(String szPort)
	{
		// Case-insensitive exact match on the port only, skipping entries without a port;
		// findDevice is case-sensitive and also matches on gateway ID.
		SerialModemBean retModem = null;
		for (DeviceBean bean : devices) {
			SerialModemBean curModem = bean.getDeviceInfo();
			if (curModem == null || curModem.getPort() == null)
				continue;
			if (curModem.getPort().equalsIgnoreCase(szPort))
			{
				retModem = curModem;
				break;
			}
		}
		
		return retModem;
	}
	
	public DeviceBean findDevice(Object obj){
		// CollectionUtils.find returns the first device for which compareTo gives 0, or null.
		DeviceBean bean = (DeviceBean) CollectionUtils.find(devices, new Predicate(){
			public boolean evaluate(Object item) {
				DeviceBean device = (DeviceBean) item;
				
				return device.compareTo(obj)==0;
			}
			
		});
		
		return bean;
	}
	
	/**
	 * 获取设备集合中的所有网关描述对象
	 * @return
	 * @throws CloneNotSupportedException
	 */
	public List<SerialModemBean> getAll() throws CloneNotSupportedException{
		// The list is new, but it holds the registry's own SerialModemBean objects, so changes
		// made to them show up in the registry.
		ArrayList<SerialModemBean> list = new ArrayList<SerialModemBean>();
		for(int i = 0; i < devices.size(); i++){
			list.add(devices.get(i).serialModem);
		}
		return list;
	}
	
	/**
	 * 添加一个设备对象进集合，已存在时替换其设备信息
	 * @param obj
	 * @return
	 */
	public DeviceBean put(SerialModemBean obj){
		
		// An existing device gets the new bean while keeping its gateway field, which still refers
		// to the gateway built from the previous bean. The port is unchanged, so the sort order
		// stays valid.
		DeviceBean bean = findDevice(obj);
		
		if(bean==null){
			bean = add(new DeviceBean(obj));
		}else{
			bean.serialModem = obj;
		}
		
		return bean;
	}
	
}
