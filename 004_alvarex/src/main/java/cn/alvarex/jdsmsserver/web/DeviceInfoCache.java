/*
 * Keeps one process-wide, sorted list of detected modem devices, each pairing a SerialModemBean
 * with the gateway started for it. Devices are looked up by port or gateway ID through
 * DeviceBean.compareTo. updateDeviceInfo probes every serial port, then every port of each
 * configured network device, one at a time on a single-thread executor, and stores each result
 * with put. It then drops cached devices whose ports were not probed, unregisters their gateways
 * from the Service and deletes their server configuration. New gateway IDs are "newmodem" plus a
 * shared static counter, and status reads RUNNING while a scan is in progress.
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
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class DeviceInfoCache {
    /**
     * Created eagerly; the private constructor resets the static id counter to 1 when this single
     * instance is built.
     */
    private static final DeviceInfoCache cache = new DeviceInfoCache();
    private static final String prefix = "newmodem";
    /**
     * Next number for a generated gateway ID: code reads it to build "newmodem" + id, then calls
     * increase, so IDs run newmodem1, newmodem2 and so on.
     */
    private static byte id;
    private static Logger log = Logger.getRootLogger();

    /**
     * Set to RUNNING at the start of updateDeviceInfo and back to STOPPED at its end; the setter
     * lets callers change it directly.
     */
    private CheckStatus status = CheckStatus.STOPPED;

    public CheckStatus getStatus() {
        return status;
    }

    public void setStatus(CheckStatus status) {
        this.status = status;
    }

    public enum CheckStatus {
        RUNNING, STOPPED;
    }

    private DeviceInfoCache() {
        id = 1;
    }

    /**
     * Synchronized on the singleton, so concurrent increments are not lost; reading id and
     * increasing it are still two separate steps at the call sites.
     */
    private synchronized void increase() {
        id++;
    }

    public static final DeviceInfoCache getInstance() {
        return cache;
    }

    /**
     * Kept sorted by add through Collections.sort with DeviceBean.compareTo: shorter port names
     * first, equal lengths alphabetically, so "COM3" sorts before "COM10".
     */
    private Vector<DeviceBean> devices = new Vector<DeviceBean>();

    /**
     * Scans gateway.0 to gateway.63 and clears only the first entry containing "<gatewayID> ,";
     * the per-gateway keys are cleared only when such an entry was found, but the properties are
     * saved in every case.
     */
    public void deleteConfiguration(SerialModemBean bean) throws ConfigurationException {
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        boolean flag = false;
        int i = 0;
        for (i = 0; i < 64; i++) {
            // Missing or blank slots are skipped, so numbering gaps in gateway.N are allowed.
            if (props.getString("gateway." + i, "").trim().length() == 0)
                continue;
            if (props.getString("gateway." + i, "").indexOf(bean.getGatewayID() + " ,") != -1) {
                flag = true;
                props.clearProperty("gateway." + i);
                break;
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
        props.save();
    }



    /**
     * Ports probed in both phases are collected in resultList, whether the probe succeeded or not;
     * after both phases, any cached device whose port is absent from that list is removed along
     * with its gateway and configuration.
     */
    public void updateDeviceInfo() {
        status = CheckStatus.RUNNING;
        final java.util.ArrayList<String> resultList = new ArrayList<String>();
        // A single worker means probes never overlap; each submit is followed by a blocking get,
        // so the loop handles one port at a time.
        ExecutorService services = Executors.newSingleThreadExecutor();
        String[] portList = SerialPortList.getPortNames();
        //检测端口
        double cbegin = System.currentTimeMillis();
        /**
         * 扫描当前设备的AT信息，并识别该设备是否已经授权
         */
        class ModemInfoTask implements Callable {

            /**
             * Exactly one of these is set, depending on the constructor; getModemInfo takes the
             * serial probe when options is non-null and the IP probe otherwise.
             */
            private Properties options;
            private NetDeviceBean netDevice;

            ModemInfoTask(Properties op) {
                this.options = op;

            }
            ModemInfoTask(NetDeviceBean bean) {
                this.netDevice = bean;
            }


            /**
             * Runs the probe, checks the reported serial number with NewAuth.checkDeviceAuth and
             * stores the result as the bean's validate flag. updateAuthorizeTemp is called with
             * port and serial number in both branches, and its failures are only logged, so the
             * probed bean is always returned.
             */
            public SerialModemBean getModemInfo() {
                GetPortInfo getter = null;
                if ( options != null ) {
                    getter = new GetSerialPortInfoByGateway(options);
                }else {
                    getter = new GetIpModemInfo(netDevice);
                }
                getter.handler();
                String serialnum = getter.serialmodem.getSerialnum();
                boolean flag = NewAuth.checkDeviceAuth(serialnum);
                getter.serialmodem.setValidate(flag);
                if ( flag ) {
                    try {
                        NewAuth.updateAuthorizeTemp(getter.serialmodem.getPort(), serialnum);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    cn.alvarex.helper.Logger.getInstance().logInfo("设备授权有效", null, getter.serialmodem.getGatewayID());
                }
                else {
                    try {
                        NewAuth.updateAuthorizeTemp(getter.serialmodem.getPort(),serialnum);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    cn.alvarex.helper.Logger.getInstance().logInfo("设备未授权", null, getter.serialmodem.getGatewayID());
                }
                return getter.serialmodem;
            }

            @Override
            public Object call() throws Exception {
                return getModemInfo();
            }
        }
        // Port names come from jssc; a port already in the cache passes its stored baud rate to
        // the probe, which otherwise receives only the port name.
        for (int i=0; i < portList.length; i++) {
            long begin = System.currentTimeMillis();

            Properties options = new Properties();
            SerialPort ser_ = new SerialPort(portList[i]);
            options.setProperty("portname", ser_.getPortName());
            // get matches the name against both the port and the gateway ID of cached devices.
            SerialModemBean bean = (SerialModemBean) get(ser_.getPortName());
            if (bean != null) {
                options.setProperty("baudrate", bean.getBaudrate() + "");
            }
            Future<SerialModemBean> result = services.submit(new ModemInfoTask(options));
            SerialModemBean rsbean = null;
            try {
                // Waits up to one hour per serial port; on timeout the task is cancelled with
                // interruption, and on any failure rsbean stays null.
                rsbean = (SerialModemBean) result.get(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                log.error("检测端口[" + ser_.getPortName() + "]被打断", e);
            } catch (ExecutionException e) {
                log.error("检测端口[" + ser_.getPortName() + "]出现异常", e);
            } catch (TimeoutException e) {
                log.error("检测端口[" + ser_.getPortName() + "]超时", e);
                result.cancel(true);
                log.info("取消检测端口[" + ser_.getPortName() + "]的任务成功。");
            }
            // A failed probe still yields an entry: status FAILURE, the last baud rate in
            // GetSerialPortInfo.botelvs, and a null gateway ID so that a new device gets a fresh
            // generated ID.
            if ( rsbean == null ) {
                rsbean = new SerialModemBean();
                rsbean.setPort(ser_.getPortName());
                rsbean.setBaudrate(GetSerialPortInfo.botelvs[GetSerialPortInfo.botelvs.length - 1]);
                rsbean.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
                rsbean.setGatewayID(null);
            }
            // A port that was already cached keeps its earlier gateway ID, so its configuration
            // keys and Service gateway stay matched to it.
            if ( bean != null )
                rsbean.setGatewayID(bean.getGatewayID());

            // put replaces the bean inside an existing DeviceBean, keeping its gateway, or adds a
            // new sorted entry.
            put(rsbean); // 更新设备信息
            resultList.add(ser_.getPortName());
            long end = System.currentTimeMillis();
            double total = end - begin;
            total = total / 1000;
            log.info("检测端口[" + ser_.getPortName() + "]耗费时间" + total + "秒");
        }
        // shutdownNow interrupts a cancelled probe that may still be running; a new executor is
        // needed because a shut-down one accepts no tasks.
        services.shutdownNow(); // 关闭扫描线程池
        services = Executors.newSingleThreadExecutor();

        // 检测网口
        List<NetDeviceBean> list = new ArrayList<NetDeviceBean>();
        // Reads netdevice.0 to netdevice.63; the first value of each is the ID used as the prefix
        // for its .ip, .startPort and .endPort keys, and any exception while reading, such as a
        // missing integer key, skips that slot.
        for(int i=0;i < 64;i++) {
            try {
                String propName = "netdevice." + i;
                String[] propValues = JDSMSServer.getInstance().getProperties().getStringArray(propName);
                if (!ArrayUtils.isEmpty(propValues)) {
                    NetDeviceBean deviceBean = new NetDeviceBean();
                    deviceBean.setId(propValues[0]);
                    deviceBean.setDeviceIp(JDSMSServer.getInstance().getProperties().getString(propValues[0]+ ".ip"));
                    deviceBean.setStartPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0] + ".startPort"));
                    deviceBean.setEndPort(JDSMSServer.getInstance().getProperties().getInt(propValues[0] + ".endPort"));
                    list.add(deviceBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for(int x=0;x < list.size();x++) {
            NetDeviceBean deviceBean = list.get(x);
            // The range is inclusive; a device with startPort 5001 and endPort 5003 yields three
            // probes.
            for(int i = deviceBean.getStartPort();i <= deviceBean.getEndPort();i++) {

                long begin = System.currentTimeMillis();
                // The current port is written into the shared NetDeviceBean that the task
                // receives, so the probe reads it from that object rather than from its own
                // argument.
                deviceBean.setCheckingPort(i);
                // Cache key for a network port is "<ip>:<port>", for example "X:5001" when the
                // configured ip value is X.
                String portName = deviceBean.getDeviceIp() + ":" + deviceBean.getCheckingPort();

                SerialModemBean bean = (SerialModemBean) get(portName);
                Future<SerialModemBean> result = services.submit(new ModemInfoTask(deviceBean));
                SerialModemBean rsbean = null;
                try {
                    // Network ports get a one-minute timeout, unlike the one-hour wait for serial
                    // ports.
                    rsbean = (SerialModemBean) result.get(1, TimeUnit.MINUTES);

                } catch (InterruptedException e) {
                    log.error("检测端口[" + portName + "]被打断",e);
                } catch (ExecutionException e) {
                    log.error("检测端口[" + portName + "]出现异常",e);
                } catch (TimeoutException e) {
                    log.error("检测端口["+ portName +"]超时",e);
                    result.cancel(true);
                    log.info("取消检测端口[" + portName + "]的任务成功。");
                }

                if ( rsbean == null ) {
                    rsbean = new SerialModemBean();
                    rsbean.setPort(portName);
                    // Failed network probes are recorded at 115200 baud with status FAILURE.
                    rsbean.setBaudrate(115200);
                    rsbean.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
                    rsbean.setGatewayID(null);
                }

                if ( bean != null )
                    rsbean.setGatewayID(bean.getGatewayID());

                put(rsbean); // 更新设备信息
                resultList.add(portName);
                long end = System.currentTimeMillis();
                double total = end - begin;
                total = total / 1000;
                log.info("检测端口[" + portName + "]耗费时间" + total + "秒");
            }
        }
        //关闭线程池
        services.shutdownNow();
        // 处理未发现的设备配置
        Collection rejectedList =  CollectionUtils.selectRejected(devices, new Predicate() {
            // Returns true for devices whose port was probed, so selectRejected returns the
            // devices that were not; as a side effect it also removes each unprobed device's
            // gateway, looked up by gateway ID, from the Service.
            public boolean evaluate(Object item) {
                DeviceBean device = (DeviceBean)item;
                if ( !resultList.contains(device.getDeviceInfo().getPort()) ) {
                    Service.getInstance().getGateways().remove(Service
                            .getInstance()
                            .getGateway(device.getDeviceInfo().getGatewayID()));
                }
                return resultList.contains(device.getDeviceInfo().getPort());
            }
        });

        // Unprobed devices leave the cache first, then their gateway configuration is deleted from
        // the server properties one by one; a configuration failure is printed and the loop
        // continues.
        devices.removeAll(rejectedList);
        Iterator<Object> iter = rejectedList.iterator();
        while(iter.hasNext()) {
            Object d = iter.next();
            try {
                deleteConfiguration(((DeviceBean)d).getDeviceInfo());
            } catch (ConfigurationException e) {
                e.printStackTrace();
            }
        }
        iter = null;

        double cend = System.currentTimeMillis();
        // Counts the devices left after removal, including placeholder entries for ports whose
        // probe failed.
        log.info("总共检测了" + devices.size() + "个设备，耗时" + (cend - cbegin)/1000 + "秒");

        status = CheckStatus.STOPPED;
    }

    /**
     * Inner class, so its constructors read and advance the outer static id counter when they
     * generate gateway IDs.
     */
    public class DeviceBean implements Comparable<Object> {
        private SerialModemBean serialModem;

        private ModemGateway gateway;

        public SerialModemBean getDeviceInfo() {
            return serialModem;
        }

        public ModemGateway getGateway() {
            return gateway;
        }

        public void setGateway(ModemGateway gateway) {
            this.gateway = gateway;
        }

        /**
         * Always consumes a new gateway ID for the given port.
         */
        public DeviceBean(String port) {
            String gatewayId = prefix + id;
            increase();
            serialModem = new SerialModemBean(port, gatewayId);
        }

        /**
         * Generates an ID only when the bean has none, setting it on the bean that is passed in.
         */
        public DeviceBean(SerialModemBean serialModem) {
            if (serialModem.getGatewayID() == null) {
                serialModem.setGatewayID(prefix + id);
                increase();
            }
            this.serialModem = serialModem;
        }

        /**
         * Builds an IPModemGateway when the modem flag is "IpModem" and a serial gateway
         * otherwise; the field is replaced before startGateway runs, so after a failed start it
         * still refers to the new gateway.
         */
        public void startGateway() throws cn.alvarex.TimeoutException,
                GatewayException, IOException,
                InterruptedException {
            if ( "IpModem".equals(serialModem.getModemFlag()) ) {
                gateway = new IPModemGateway(serialModem);
            }
            else {
                gateway = new SerialModemGateway(serialModem);
            }
            gateway.startGateway();
        }

        /**
         * A String matches when it equals the port or the gateway ID; DeviceBean and
         * SerialModemBean arguments compare by port only. Ports order by length first, then
         * alphabetically. Any other type, or null, yields 0, which findDevice treats as a match.
         */
        @Override
        public int compareTo(Object o) {
            int result = 0;
            if (o instanceof String) {
                String port = (String) o;
                if (port.equals(serialModem.getPort()) || port.equals(serialModem.getGatewayID())) {
                    result = 0;
                } else {
                    if ( port.length() > serialModem.getPort().length() )
                        result = -1;
                    else if ( port.length() == serialModem.getPort().length() )
                        result = serialModem.getPort().compareTo(port);
                    else
                        result = 1;
                }
            } else if (o instanceof DeviceBean) {
                DeviceBean bean = (DeviceBean) o;
                String port = bean.serialModem.getPort();
                if ( port.length() > serialModem.getPort().length() )
                    result = -1;
                else if ( port.length() == serialModem.getPort().length() )
                    result = serialModem.getPort().compareTo(port);
                else
                    result = 1;
            } else if (o instanceof SerialModemBean) {
                SerialModemBean bean = (SerialModemBean) o;
                String port = bean.getPort();
                if ( port.length() > serialModem.getPort().length() )
                    result = -1;
                else if ( port.length() == serialModem.getPort().length() )
                    result = serialModem.getPort().compareTo(port);
                else
                    result = 1;
            }
            return result;
        }
    }

    /**
     * Does nothing when no device matches.
     */
    public void remove(Object obj) {
        DeviceBean bean = findDevice(obj);
        if (bean == null) {
            return;
        }
        devices.remove(bean);
    }

    /**
     * A bean whose port is already cached returns the existing device unchanged, not the argument.
     */
    public DeviceBean add(SerialModemBean obj) {
        DeviceBean bean = findDevice(obj);
        if (bean != null) {
            return bean;
        }
        return add(new DeviceBean(obj));
    }

    /**
     * The whole list is re-sorted after each insertion so that it stays in compareTo order.
     */
    public DeviceBean add(DeviceBean obj) {
        DeviceBean bean = findDevice(obj);
        if (bean != null) {
            return bean;
        }
        devices.add(obj);
        Collections.sort(devices);
        return obj;
    }

    /**
     * An ID is consumed even when the port is already cached, in which case the existing device,
     * with its own ID, is returned.
     */
    public DeviceBean add(String port) {
        String gatewayId = prefix + id;
        increase();
        SerialModemBean obj = new SerialModemBean(port, gatewayId);
        return add(obj);
    }

    /**
     * Returns the cached bean itself, matched by port or gateway ID, or null.
     */
    public SerialModemBean get(Object obj) {
        DeviceBean bean = findDevice(obj);
        if (bean == null) {
            return null;
        }
        return bean.serialModem;
    }

    /**
     * Unlike findDevice, this matches the port ignoring case and never matches on gateway ID; the
     * first match wins.
     */
    public SerialModemBean findByPort(String szPort) {

        SerialModemBean retModem = null;
        for (DeviceBean bean : devices) {
            SerialModemBean curModem = bean.getDeviceInfo();
            if (curModem != null
                    && curModem.getPort() != null
                    && curModem.getPort().equalsIgnoreCase(szPort)) {
                retModem = curModem;
                break;
            }
        }

        return retModem;
    }

    /**
     * Linear search returning the first device whose compareTo against obj is 0, or null.
     */
    public DeviceBean findDevice(Object obj) {
        DeviceBean bean = (DeviceBean)CollectionUtils.find(devices, new Predicate() {
            public boolean evaluate(Object item) {
                DeviceBean device = (DeviceBean)item;
                return device.compareTo(obj) == 0;
            }
        });
        return bean;
    }

    /**
     * The list is new, but it holds the cached bean objects themselves, so changes to them affect
     * the cache.
     */
    public List<SerialModemBean> getAll() throws CloneNotSupportedException {
        ArrayList<SerialModemBean> list = new ArrayList<SerialModemBean>();
        for (int i = 0; i < devices.size(); i++) {
            list.add(devices.get(i).serialModem);
        }
        return list;

    }

    /**
     * An existing device keeps its gateway and gets the new bean; otherwise a DeviceBean is
     * created, with an ID generated if the bean has none.
     */
    public DeviceBean put(SerialModemBean obj) {
        DeviceBean bean = findDevice(obj);
        if (bean == null) {
            bean = add(new DeviceBean(obj));
        } else {
            bean.serialModem = obj;
        }
        return bean;
    }
}
