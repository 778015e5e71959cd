/*
 * Runs an SMS server as a singleton. main reads -runonce and calls startServer, which loads
 * conf/JDSMSServer.conf, builds gateways and interfaces by reflection, and starts the interfaces,
 * the Service, the watchdog and the device loaders; startThreads then launches the polling threads
 * and blocks. Outbound threads pull messages from the outbound interfaces, pass them to a channel
 * (Service gateways, GatewayClientSms, PhoneInfoCache, LoRa, NbIoT, BD or mail) and report results
 * through markMessage. Inbound threads hand received messages to the inbound interfaces. The
 * threads share shutdownFlag, runOnce and the configuration, and reread settings on each pass; the
 * shutdown hook sets shutdownFlag, stops everything, then interrupts and joins the threads.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.ICallNotification;
import cn.alvarex.IInboundMessageNotification;
import cn.alvarex.IOrphanedMessageNotification;
import cn.alvarex.IOutboundMessageNotification;
import cn.alvarex.IQueueSendingNotification;
import cn.alvarex.InboundMessage;
import cn.alvarex.Library;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TmpMsg;
import cn.alvarex.balancing.LoadBalancer;
import cn.alvarex.crypto.PwdConf;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.gateways.BaseGatewayInfo;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.jdsmsserver.interfaces.Database;
import cn.alvarex.jdsmsserver.interfaces.Interface;
import cn.alvarex.jdsmsserver.web.ConsoleHttpServer;
import cn.alvarex.jdsmsserver.web.DbHelper;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.jdsmsserver.web.PhoneInfoCache;
import cn.alvarex.jdsmsserver.web.SerialPhoneBean;
import cn.alvarex.mail.MySender;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.modem.BDModem;
import cn.alvarex.otherModem.modem.NbIoTModem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;
import cn.alvarex.otherModem.thread.ThreadPool;
import cn.alvarex.otherModem.thread.WatchDog;
import cn.alvarex.otherModem.thread.serviceThread.BDServiceThread;
import cn.alvarex.otherModem.thread.serviceThread.NbIoTServiceThread;
import cn.alvarex.otherModem.thread.serviceThread.ServiceThread;
import cn.alvarex.routing.Router;
import cn.alvarex.tools.JDApp;
import cn.alvarex.util.FileManager;
import cn.alvarex.util.SysConts;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Starts a new JD SENDSMS Server.
 */
public class JDSMSServer {
    /**
     * Configuration file that describes the services.
     */
    PropertiesConfiguration configuration;

    /**
     * Is shutdown requested?
     */
    boolean shutdownFlag = false;

    //通讯录目录
    private String addressBookPath = "";

    //上传文件物理临时目录
    private String serverTempPath = null;

    //文件序号增量
    private int tempFileCounter = 0;
    //服务端监听初始化OK
    private boolean initFlag = false;
    //默认短信群发众数
    private int phoneMsgMaxCount = 0;
    /**
     * Starts true and is only read and written through isChanged and setChangeFlag; nothing else
     * in this class consults it, so its meaning is set by the callers of those two methods.
     */
    private boolean changeFlag = true;

    /**
     * List of interfaces.
     */
    List<Interface<? extends Object>> interfaces;
    /**
     * Holds BaseGatewayInfo entries managed through removeGateway, getGatewayList and
     * setGatewayList. loadConfiguration does not fill it: gateways built from the configuration go
     * straight to Service.addGateway, so this list and the Service's gateways are separate
     * collections.
     */
    List<BaseGatewayInfo> gatewayList;
    /**
     * The constructor builds all five listeners but registers only the outbound, call and
     * queue-sending ones with Service; inboundListener and orphanedListener are created here and
     * not registered by this class.
     */
    InboundMessageListener inboundListener;
    OutboundMessageListener outboundListener;
    CallListener callListener;
    QueueSendingListener queueSendingListener;
    OrphanedMessageListener orphanedListener;

    /**
     * Inbound message polling thread. The thread polls the gateways for
     * inbound messages.
     */
    InboundPollingThread inboundPollingThread;
    /**
     * Outbound message polling thread. The thread retrieves messages that are
     * to be sent and takes care of the queue.
     */
    OutboundPollingThread outboundPollingThread;

    /**
     * Gateway Outbound message polling thread. The thread retrieves messages
     * that are to be sent and takes care of the queue.
     */
    GatewayOutboundPollingThread gatewayOutboundThread;

    /**
     * Phone Outbound message polling thread. The thread retrieves messages that
     * are to be sent and takes care of the queue.
     */
    PhoneOutboundPollingThread phoneOutboundThread;
    /**
     * Phone Inbound message polling thread.
     */
    PhoneInboundPollingThread phoneInboundThread;

    /**
     * The LoRa, mail, NbIoT, BD and push thread fields stay null until startThreads assigns them;
     * the shutdown hook checks each for null, so a JVM exit before startThreads still runs the
     * hook.
     */
    LoraOutboundPollingThread loraOutboundThread;
    LoraInboundPollingThread loraInboundThread;

    OutboundMailThread mailOutboundThread;

    NbIoTOutboundPollingThread nbIoTOutboundThread;
    NbIoTInboundPollingThread nbIoTInboundThread;
    BigDipperOutboundPollingThread bigDipperOutboundThread;
    BigDipperInboundPollingThread bigDipperInboundThread;

    /**
     * Retries pushes of inbound messages whose processing failed, reading them from the db1
     * DbHelper; see PushMessagesThread.
     */
    PushMessagesThread pushMessagesThread;

    /**
     * Built in the constructor with this server; notifyWechatTransfer calls its onSmsReceived
     * after each inbound read of the Service gateways.
     */
    ExWechatTransfer wechatTransfer;

    /**
     * Set only by the -runonce argument in main. When true, each polling loop except
     * OutboundMailThread stops after its first pass, but startThreads still blocks until
     * shutdownFlag is set.
     */
    boolean runOnce = false;

    /**
     * Id of the last interface.N slot whose class is HttpPush. Such slots are not instantiated in
     * the interface loop; the id is used instead to seed monback.get_url and monback.method from
     * that slot's own settings when monback.enable is empty.
     */
    private String httpPushInterfaceId = "";

    /**
     * Single instance of this class (singleton pattern).
     */
    private static final JDSMSServer server = new JDSMSServer();

    /**
     * Get single instance of this class.
     *
     * @return JDSMSServer
     */
    public static JDSMSServer getInstance() {
        // The instance is created eagerly when the class loads, so the constructor's shutdown hook
        // is registered before main does anything else.
        return server;
    }

    /**
     * Initializes the class. Adds a shutdown hook and creates the listeners.
     */
    private JDSMSServer() {
        interfaces = new ArrayList<Interface<? extends Object>>();
        gatewayList = new ArrayList<BaseGatewayInfo>();
        // Registering here means any JVM exit after class load, including one during
        // loadConfiguration, runs ShutdownHook; the hook therefore checks every thread field for
        // null and the queue manager for null.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        inboundListener = new InboundMessageListener();
        outboundListener = new OutboundMessageListener();
        callListener = new CallListener();
        queueSendingListener = new QueueSendingListener();
        orphanedListener = new OrphanedMessageListener();
        inboundPollingThread = null;

        outboundPollingThread = null;
        gatewayOutboundThread = null;
        phoneOutboundThread = null;
        phoneInboundThread = null;
        pushMessagesThread = null;

        // Created before the Service notifications are set, so the first inbound read can already
        // reach it.
        wechatTransfer = new ExWechatTransfer(this);

        // Only outbound, call and queue-sending notifications are wired to Service here; the
        // inbound and orphaned listeners are not passed to Service in this class.
        Service.getInstance().setOutboundMessageNotification(outboundListener);
        Service.getInstance().setCallNotification(callListener);
        Service.getInstance().setQueueSendingNotification(queueSendingListener);
    }

    /**
     * Returns the main Service object (singleton pattern).
     *
     * @return Service object
     */
    public Service getService() {
        return Service.getInstance();
    }

    /**
     * Matches entries by getGatewayId().equals(gatewayId), so an entry with a null id throws. Only
     * this class's gatewayList changes; any gateway already added to Service stays there.
     */
    public void removeGateway(String gatewayId) {
        for (int i = 0; i < this.gatewayList.size(); i++) {
            if (this.gatewayList.get(i).getGatewayId().equals(gatewayId)) {
                this.gatewayList.remove(i);
            }
        }
    }

    /**
     * Removes matching entries from the interface list by getId().equals(infid) without calling
     * stop() on them, so a removed interface is no longer polled or stopped by the shutdown hook.
     */
    public void removeInf(String infid) {
        for (int i = 0; i < this.interfaces.size(); i++) {
            if (this.interfaces.get(i).getId().equals(infid)) {
                this.interfaces.remove(i);
            }
        }
    }

    /**
     * Returns the list of interfaces.
     *
     * @return list of interfaces
     */
    public List<Interface<? extends Object>> getInfList() {
        // Returns the live list, not a copy; loadConfiguration appends to it through this getter
        // and every polling thread walks it by index on each pass.
        return interfaces;
    }

    /**
     * Is shutdown requested?
     *
     * @return TRUE if server is shutting down.
     */
    public boolean getShutdown() {
        return shutdownFlag;
    }

    /**
     * Returns the configuration file for this service.
     *
     * @return PropertiesConfiguration
     */
    public PropertiesConfiguration getProperties() {
        // loadConfigurationAgain replaces this object. The polling threads call getProperties() on
        // each pass, so they read the new file's values from their next lookup on.
        return configuration;
    }

    /**
     * Loaded from settings.phone_msg_max_count with default 0 in loadConfiguration; the setter
     * changes only the in-memory value, not the file.
     */
    public int getphone_msg_max_count() {
        return this.phoneMsgMaxCount;
    }

    public void setphone_msg_max_count(int phone_msg_max_count) {
        this.phoneMsgMaxCount = phone_msg_max_count;
    }

    public boolean isChanged() {
        return this.changeFlag;
    }

    public void setChangeFlag(boolean changeFlag) {
        this.changeFlag = changeFlag;
    }

    /**
     * Logic executed to gracefully shutdown the service.
     */
    class ShutdownHook extends Thread {
        /**
         * Shuts down the service when called by Java.
         */
        @Override
        public void run() {
            // The order matters: status value, then shutdownFlag so every loop and the blocking
            // loop in startThreads end at their next check, then interfaces and queues, then
            // Service, and only then are threads joined.
            Logger.getInstance().logInfo("JDSMSServer shutting down, please wait...", null, null);
            JDApp.app().stater().setVal(99901);    //关闭
            // Polling loops test this flag at the top of each pass, and their waits use
            // threadWait, so each thread finishes its current pass before it sees the flag.
            shutdownFlag = true;
            try {
                stopInterfaces();
                // Flush queues?
                if (Service.getInstance().getQueueManager() != null) {
                    // Pending and delayed messages are dropped from the Service queue manager
                    // rather than sent; the null checks cover a Service that never created a queue
                    // manager.
                    Service.getInstance().getQueueManager().removeAllPendingMessages();
                }
                if (Service.getInstance().getQueueManager() != null) {
                    Service.getInstance().getQueueManager().removeAllDelayedMessages();
                }
                // Stop AT layer.
                Service.getInstance().stopService();
                // If inbound thread waits, interrupt.
                if (inboundPollingThread != null) {
                    // interrupt wakes a thread that is blocked, and join waits until its run
                    // method returns. Because each thread finishes its current send or read first,
                    // shutdown can take as long as the slowest pass, such as the BD wait for an
                    // idle device.
                    inboundPollingThread.interrupt();
                    inboundPollingThread.join();
                }
                // If outbound thread waits, interrupt.
                if (outboundPollingThread != null) {
                    outboundPollingThread.interrupt();
                    outboundPollingThread.join();
                }
                if (gatewayOutboundThread != null) {
                    gatewayOutboundThread.interrupt();
                    gatewayOutboundThread.join();
                }
                if (phoneOutboundThread != null) {
                    phoneOutboundThread.interrupt();
                    phoneOutboundThread.join();
                }
                if (phoneInboundThread != null) {
                    phoneInboundThread.interrupt();
                    phoneInboundThread.join();
                }
                if (pushMessagesThread != null) {
                    pushMessagesThread.interrupt();
                    pushMessagesThread.join();
                }
                if (loraOutboundThread != null) {
                    loraOutboundThread.interrupt();
                    loraOutboundThread.join();
                }
                if (loraInboundThread != null) {
                    loraInboundThread.interrupt();
                    loraInboundThread.join();
                }
                if (mailOutboundThread != null) {
                    mailOutboundThread.interrupt();
                    mailOutboundThread.join();
                }
                //NB
                if (nbIoTOutboundThread != null) {
                    nbIoTOutboundThread.interrupt();
                    nbIoTOutboundThread.join();
                }
                if (nbIoTInboundThread != null) {
                    nbIoTInboundThread.interrupt();
                    nbIoTInboundThread.join();
                }
                //BD
                if (bigDipperOutboundThread != null) {
                    bigDipperOutboundThread.interrupt();
                    bigDipperOutboundThread.join();
                }
                if (bigDipperInboundThread != null) {
                    bigDipperInboundThread.interrupt();
                    bigDipperInboundThread.join();
                }

                //Stop DB Connection
                ConnectionPool.getInstance().closeConnectionPool();
                // The HTTP console is stopped last, after every polling thread has been joined and
                // the connection pool closed.
                ConsoleHttpServer.getInstance().stop();


            } catch (Exception e1) {
                // Any exception, such as an InterruptedException from a join, skips the remaining
                // steps, so later threads are not joined and the pool and console stay open.
                Logger.getInstance().logError("Shutdown hook error.", e1, null);
                e1.printStackTrace();
            }
            // Done.
        }
    }

    /**
     * Reads and stores configuration settings from the configuration file.
     *
     * @throws Exception
     */
    private void loadConfiguration() throws Exception {
        // Language resources are loaded from user.dir/language using resource.conf before the main
        // configuration is read from user.dir/conf/JDSMSServer.conf.
        ResourceManager.getInstance().load(FileUtils.getFile(System.getProperty("user.dir"), "language").getAbsolutePath()
                , FileUtils.getFile(System.getProperty("user.dir"), "language", "resource.conf").getAbsolutePath());
        // The configuration is bound to the file, so each save() below writes the in-memory values
        // back to JDSMSServer.conf.
        configuration = new PropertiesConfiguration(FileUtils.getFile(System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
        this.phoneMsgMaxCount = getProperties().getInt("settings.phone_msg_max_count", 0);
        String device_using = getProperties().getString("settings.device_using", "no");
        String phone_using = getProperties().getString("settings.phone_using", "no");
        String gateway_using = getProperties().getString("settings.gateway_using", "no");
        // using_sorted defaults to an empty string and is overwritten only when device_mode
        // selects a channel below.
        String using_sorted = getProperties().getString("settings.using_sorted", "");
        {
            String device_mode = getProperties().getString("settings.device_mode", "");
            // Derives the channel flags from settings.device_mode only when device_using,
            // phone_using and gateway_using are all "no". Mode 0 or 2 sets device_using=yes and
            // using_sorted=1; mode 1 or 3 sets gateway_using=yes and using_sorted=2. Any other
            // mode leaves all three flags at "no". Example: all three flags "no" and device_mode=3
            // gives gateway_using=yes and using_sorted=2.
            if (("no".equals(device_using)) && ("no".equals(phone_using)) && ("no".equals(gateway_using))) {
                //0=仅本地发送实名商贸短信
                if (("0".equals(device_mode)) || ("2".equals(device_mode))) {
                    device_using = "yes";
                    using_sorted = "1";
                }
                //1=仅使用第三方网关短信接口
                if (("1".equals(device_mode)) || ("3".equals(device_mode))) {
                    gateway_using = "yes";
                    using_sorted = "2";
                }
            }

            // These keys are written and the file saved on every start, even when nothing changed;
            // phone_using is read above but never written back.
            getProperties().setProperty("settings.device_using", device_using);
            getProperties().setProperty("settings.gateway_using", gateway_using);

            getProperties().setProperty("settings.using_sorted", using_sorted);
            getProperties().save();
        }

        // load balancer
        if (getProperties().getString("jdsmsserver.balancer", "").length() > 0) {
            try {
                // A name without a dot is looked up in cn.alvarex.balancing, so "X" loads
                // cn.alvarex.balancing.X; a dotted name is used as given. The class needs a public
                // no-argument constructor. A failure is logged and the Service keeps its current
                // balancer.
                Class<?> c = Class.forName((getProperties().getString("jdsmsserver.balancer", "").indexOf('.') == -1 ? "cn.alvarex.balancing." : "") +
                        getProperties().getString("jdsmsserver.balancer", ""));
                Constructor<?> constructor = c.getConstructor();
                LoadBalancer balancer = (LoadBalancer) constructor.newInstance();
                Service.getInstance().setLoadBalancer(balancer);
                Logger.getInstance().logInfo("JDSMSServer: set balancer to: " + getProperties().getString("jdsmsserver.balancer", ""), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().logError("JDSMSServer: error setting custom balancer!", null, null);
            }
        }

        // router
        if (getProperties().getString("jdsmsserver.router", "").length() > 0) {
            try {
                // Same naming rule with cn.alvarex.routing; on failure the Service router is left
                // unchanged.
                Class<?> c = Class.forName((getProperties().getString("jdsmsserver.router", "").indexOf('.') == -1 ? "cn.alvarex.routing." : "") +
                        getProperties().getString("jdsmsserver.router", ""));
                Constructor<?> constructor = c.getConstructor();
                Router router = (Router) constructor.newInstance();
                Service.getInstance().setRouter(router);
                Logger.getInstance().logInfo("JDSMSServer: set router to: " + getProperties().getString("jdsmsserver.router", ""), null, null);
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: error setting custom balancer!", null, null);
            }
        }
        // phones from the configuration file
        for (int i = 0; i < 256; i++)
        {
            try {

                // Slots phoneDevice.0 to phoneDevice.255 are scanned and gaps are allowed. The
                // first value of a slot is the phone id, used both as the bean's id and as the key
                // prefix for .no, .imei, .battery, .charging, .device_info and .using_status.
                String propPhoneName = "phoneDevice." + i;
                String[] propPhonesValues = getProperties().getStringArray(propPhoneName);
                if (ArrayUtils.isEmpty(propPhonesValues)) {
                    continue;
                }
                //把配置文件读取到的phone信息加入缓存
                SerialPhoneBean phoneInfo = new SerialPhoneBean();

                phoneInfo.setPhoneNo(getProperties().getString(propPhonesValues[0] + ".no"));
                phoneInfo.setPhoneImei(getProperties().getString(propPhonesValues[0] + ".imei"));
                phoneInfo.setBattery(getProperties().getString(propPhonesValues[0] + ".battery"));
                phoneInfo.setChargingStatus(getProperties().getString(propPhonesValues[0] + ".charging"));
                phoneInfo.setDeviceInfo(getProperties().getString(propPhonesValues[0] + ".device_info"));
                phoneInfo.setUsingStatus(getProperties().getString(propPhonesValues[0] + ".using_status"));
                phoneInfo.setPhoneID(propPhonesValues[0]);

                // Phones are matched by IMEI against PhoneInfoCache, so a phone whose IMEI is
                // already cached is not added again; the first cached entry with that IMEI wins.
                boolean isExist = false;
                List<SerialPhoneBean> List1 = PhoneInfoCache.getInstance().getAll();
                for (int k = 0; k < List1.size(); k++) {
                    if (List1.get(k).getPhoneImei().equals(phoneInfo.getPhoneImei())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    PhoneInfoCache.getInstance().addPhone(phoneInfo);
                }
            } catch (Exception e) {
                // An exception in one slot is logged and the scan moves on to the next slot;
                // earlier phones stay cached.
                Logger.getInstance().logError("JDSMSServer: Unknown Gateway in configuration file!", null, null);
            }
        }

        for (int i = 0; i < 256; i++) {
            try {
                // Slots gateway.0 to gateway.255 are scanned, gaps allowed. The values are the id,
                // then the class name. A class name without a dot is taken from
                // cn.alvarex.jdsmsserver.gateways and needs a public (String,
                // PropertiesConfiguration, JDSMSServer) constructor.
                String propName = "gateway." + i;
                String[] propValues = getProperties().getStringArray(propName);
                if (ArrayUtils.isEmpty(propValues)) {
                    continue;
                }
                // A slot needs at least two values; a slot with only an id throws
                // ArrayIndexOutOfBoundsException, which is caught below and logged as an unknown
                // gateway.
                String gtwId = propValues[0];
                String gtwClass = propValues[1];
                Object[] args = {gtwId, getProperties(), this};
                Class<?>[] argsClass = {String.class, PropertiesConfiguration.class, JDSMSServer.class};
                Class<?> c = Class.forName((gtwClass.indexOf('.') == -1 ? "cn.alvarex.jdsmsserver.gateways." : "") + gtwClass);
                Constructor<?> constructor = c.getConstructor(argsClass);
                BaseGatewayInfo gtw = (BaseGatewayInfo) constructor.newInstance(args);
                // Only gateways whose create() returns true reach Service; a false return skips
                // the slot with no log line.
                if (gtw.create()) {
                    Service.getInstance().addGateway(gtw.getGateway());
                    Logger.getInstance().logInfo("JDSMSServer: added gateway " + gtwId + " / " + gtw.getDescription(), null, null);
                }
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: Unknown Gateway in configuration file!", null, null);
            }
        }
        // The init flag is raised once gateways are set up, before interfaces are parsed, so
        // isInited reports true while interfaces are still being built.
        getInstance().setInitFlag(true);
        // now let's parse the interfaces.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            try {
                // Read the next interface definition.
                String propName = "interface." + i;
                String[] propValues = getProperties().getStringArray(propName);
                if (ArrayUtils.isEmpty(propValues)) {
                    break; // No more interfaces in the configuration file.
                }

                // Get interface ID.
                String infId = propValues[0];
                // Get interface class.
                String infClass = propValues[1];
                // HttpPush slots are not built here: the id is kept (a later HttpPush slot
                // overwrites an earlier one) and the single HttpPush interface is constructed
                // below under the id monback.
                if (infClass.equals("HttpPush")) {
                    this.httpPushInterfaceId = infId;
                    continue;
                }
                Interface.InterfaceTypes infType = null;

                // Get interface type, if specified.
                String sinfType = (propValues.length > 2 ? propValues[2] : "inoutbound");
                sinfType = sinfType.trim();
                if ("inbound".equalsIgnoreCase(sinfType)) {
                    infType = Interface.InterfaceTypes.INBOUND;
                } else if ("outbound".equalsIgnoreCase(sinfType)) {
                    infType = Interface.InterfaceTypes.OUTBOUND;
                } else {
                    infType = Interface.InterfaceTypes.INOUTBOUND;
                }


                Object[] args = {infId, getProperties(), this, infType};
                Class<?>[] argsClass = {String.class, PropertiesConfiguration.class, JDSMSServer.class, Interface.InterfaceTypes.class};
                // Names without a dot resolve in cn.alvarex.jdsmsserver.interfaces; the class must
                // have a public (String, PropertiesConfiguration, JDSMSServer, InterfaceTypes)
                // constructor.
                Class<?> c = Class.forName((infClass.indexOf('.') == -1 ? "cn.alvarex.jdsmsserver.interfaces." : "") + infClass);
                Constructor<?> constructor = c.getConstructor(argsClass);
                Interface<? extends Object> inf = (Interface) constructor.newInstance(args);

                // Add it to list.
                getInfList().add(inf);
                Logger.getInstance().logInfo("JDSMSServer: added interface " + infId + " / " + inf.getDescription() + " / " + inf.getType(), null, null);
            } catch (InvocationTargetException e) {
                Logger.getInstance().logError("JDSMSServer: Illegal Interface configuration: " + e.getCause().getMessage(), null, null);
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: Unknown Interface in configuration file!", null, null);
            }
        }
        // When monmail.enable is "yes" (case-insensitive), a fixed Email interface with id monmail
        // is added as INOUTBOUND, after all numbered interfaces.
        if (getProperties().getString("monmail.enable", "no").equalsIgnoreCase("yes")) {
            try {
                // monmail
                String infId = "monmail";
                String infClass = "Email";
                Interface.InterfaceTypes infType = Interface.InterfaceTypes.INOUTBOUND;

                Object[] args = {infId, getProperties(), this, infType};
                Class<?>[] argsClass = {String.class, PropertiesConfiguration.class, JDSMSServer.class, Interface.InterfaceTypes.class};
                Class<?> c = Class.forName((infClass.indexOf('.') == -1 ? "cn.alvarex.jdsmsserver.interfaces." : "") + infClass);
                Constructor<?> constructor = c.getConstructor(argsClass);
                Interface<? extends Object> inf = (Interface) constructor.newInstance(args);

                // Add it to list.
                getInfList().add(inf);
                Logger.getInstance().logInfo("JDSMSServer: added interface " + infId + " / " + inf.getDescription() + " / " + inf.getType(), null, null);
            } catch (InvocationTargetException e) {
                Logger.getInstance().logError("JDSMSServer: Illegal Interface Email monmail: " + e.getCause().getMessage(), null, null);
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: Unknown Interface Email monmail!", null, null);
            }
        }
        // monback
        String szEnable = getProperties().getString("monback.enable", "");
        String szUrl = getProperties().getString("monback.get_url", "");
        String szMethod = getProperties().getString("monback.method", "");
        if (szEnable.isEmpty()) {
            if ((this.httpPushInterfaceId.length() > 0) && szUrl.isEmpty()) {
                szUrl = getProperties().getString(this.httpPushInterfaceId + ".get_url", "");
            }
            if ((this.httpPushInterfaceId.length() > 0) && szMethod.isEmpty()) {
                szMethod = getProperties().getString(this.httpPushInterfaceId + ".method", "");
            }

        }

        // Any default filled in below sets bNeedSave, and all three monback keys are then written
        // and saved together. Example: no monback keys and no HttpPush slot gives enable=no, the
        // built-in URL template and method GET. With an HttpPush slot whose keys are set,
        // enable=yes and its URL and method are copied.
        boolean bNeedSave = false;

        if (szEnable.isEmpty()) {
            if (this.httpPushInterfaceId.length() > 0) {
                szEnable = "yes";
            } else {
                szEnable = "no";
            }
            bNeedSave = true;
        }

        if (szUrl.isEmpty()) {
            szUrl = "http://127.0.0.1:8090/test.jsp?gatewayId=%gatewayId%&text=%text%&originator=%originator%";
            bNeedSave = true;
        }

        if (szMethod.isEmpty()) {
            szMethod = "GET";
            bNeedSave = true;
        }

        if (bNeedSave) {
            getProperties().setProperty("monback.enable", szEnable);
            getProperties().setProperty("monback.get_url", szUrl);
            getProperties().setProperty("monback.method", szMethod);
            getProperties().save();
            Logger.getInstance().logInfo("JDSMSServer: monback inited", null, null);
        }

        // The monback HttpPush interface is built on every start whatever monback.enable says; it
        // receives the id monback, so its own settings are read under that prefix.
        try {
            // monback
            String infId = "monback";
            String infClass = "HttpPush";
            Interface.InterfaceTypes infType = Interface.InterfaceTypes.INOUTBOUND;

            Object[] args = {infId, getProperties(), this, infType};
            Class<?>[] argsClass = {String.class, PropertiesConfiguration.class, JDSMSServer.class, Interface.InterfaceTypes.class};
            Class<?> c = Class.forName((infClass.indexOf('.') == -1 ? "cn.alvarex.jdsmsserver.interfaces." : "") + infClass);
            Constructor<?> constructor = c.getConstructor(argsClass);
            Interface<? extends Object> inf = (Interface) constructor.newInstance(args);

            // Add it to list.
            getInfList().add(inf);
            Logger.getInstance().logInfo("JDSMSServer: added interface " + infId + " / " + inf.getDescription() + " / " + inf.getType(), null, null);
        } catch (InvocationTargetException e) {
            Logger.getInstance().logError("JDSMSServer: Illegal Interface HttpPush monback: " + e.getCause().getMessage(), null, null);
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: Unknown Interface Email monmail!", null, null);
        }
    }

    /**
     * Only re-reads the file into a new object. Gateways, interfaces, balancer, router and the
     * phone cache are not rebuilt; threads see the new flags and intervals on their next lookup.
     */
    public void loadConfigurationAgain() throws Exception {
        configuration = new PropertiesConfiguration(FileUtils.getFile(System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
    }

    /*
     * 获取网关通道
     */
    public List<BaseGatewayInfo> getGatewayList() {
        return this.gatewayList;
    }

    public void setGatewayList(List<BaseGatewayInfo> gatewayList) {
        this.gatewayList = gatewayList;
    }

    /**
     * Feeds messages received by phones to the inbound interfaces every
     * settings.inbound_interval4Phone seconds, default 60.
     */
    class PhoneInboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("InboundPollingThreadPhone() run.", null, null);
            while (!shutdownFlag) {
                try {
                    processPhoneInbound();
                    if (runOnce) {
                        break;
                    }
                    // The wait runs in one-second steps and rereads the interval at each step, so
                    // an edited value ends the current wait early. Example: 60 changed to 10 after
                    // 5 seconds ends this wait; the next poll runs at once and then waits 10. A
                    // false return from threadWait also ends the wait. A non-numeric value throws
                    // inside the try; it is logged and the next pass starts without waiting.
                    int nOldWaitSeconds = Integer.parseInt(getProperties().getString("settings.inbound_interval4Phone", "60"));
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != Integer.parseInt(getProperties().getString("settings.inbound_interval4Phone", "60"))) {
                            Logger.getInstance().logInfo("setting changed inbound_interval4Phone before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in InboundPollingThreadPhone()", e, null);
                }
            }
        }
    }

    /**
     * Thread that polls the gateways for inbound messages.
     */
    class InboundPollingThread extends Thread {
        /**
         * The thread runs in a loop until the server is shut down. It reads
         * inbound messages, processes them and waits for the next interval.
         */
        @Override
        public void run() {
            Logger.getInstance().logInfo("InboundPollingThread() run.", null, null);
            while (!shutdownFlag) {
                try {
                    // Polls the Service gateways every settings.inbound_interval seconds (default
                    // 60), using the same rereading one-second wait as the phone inbound thread.
                    readInboundMessages();
                    //读取系统设置是否只执行一次
                    if (runOnce) {
                        break;
                    }
                    int nOldWaitSeconds = Integer.parseInt(getProperties().getString("settings.inbound_interval", "60"));
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != Integer.parseInt(getProperties().getString("settings.inbound_interval", "60"))) {
                            Logger.getInstance().logInfo("setting changed inbound_interval before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in InboundPollingThread()", e, null);
                }
            }
        }
    }

    /**
     * Thread that processes outbound messages on each interface that is
     * marked to send.
     */
    class OutboundPollingThread extends Thread {
        /**
         * The thread runs in infinite loop and executes the task on regular
         * interval, until the server is shut down. It sends all outbound
         * requests and goes back to sleep.
         */
        @Override
        public void run() {
            Logger.getInstance().logInfo("OutboundPollingThread() run.", null, null);
            while (!shutdownFlag) {
                try {
                    // Any outbound gateway counts here, whatever its status; the gateway and phone
                    // threads below require STARTED.
                    boolean foundOutboundGateway = false;
                    Iterator<AGateway> iter = Service.getInstance().getGateways().iterator();
                    while (iter.hasNext()) {
                        if (iter.next().isOutbound()) {
                            foundOutboundGateway = true;
                            break;
                        }
                    }
                    iter = null;
                    if (!foundOutboundGateway) {
                        // With no outbound gateway, a userprint setting containing DebugEmail
                        // forces the first branch so sendOutboundMessages still runs and the
                        // console shows DebugEmail.
                        if (isUserPrintAllowed("DebugEmail")) {
                            foundOutboundGateway = true;
                            System.out.println("DebugEmail...");
                        }
                    }

                    // Every branch needs device_using other than "no". The first needs an outbound
                    // gateway; the second needs gateway_using on and a positive GatewayClientSms
                    // surplus; the third needs phone_using on and at least one phone in use.
                    // Example: device and gateway flags on, surplus 5, no outbound gateway:
                    // sendOutboundMessages runs, finds no gateway itself and marks each fetched
                    // message FAILED.
                    if ((!"no".equals(getProperties().getString("settings.device_using", "no"))) && (foundOutboundGateway)) {
                        sendOutboundMessages();

                    } else if ((!"no".equals(getProperties().getString("settings.device_using", "no"))) && (!"no".equals(getProperties().getString("settings.gateway_using", "no"))) && (GatewayClientSms.getSurplusNumber() > 0)) {
                        sendOutboundMessages();

                    } else if ((!"no".equals(getProperties().getString("settings.device_using", "no"))) && (!"no".equals(getProperties().getString("settings.phone_using", "no"))) && (PhoneInfoCache.getInstance().getUsingPhones().size() > 0)) {
                        sendOutboundMessages();
                    }
                    if (runOnce) {
                        break;
                    }
                    // Interval from settings.outbound_interval, default 60, waited in the same
                    // rereading one-second steps.
                    int nOldWaitSeconds = Integer.parseInt(getProperties().getString("settings.outbound_interval", "60"));
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != Integer.parseInt(getProperties().getString("settings.outbound_interval", "60"))) {
                            Logger.getInstance().logInfo("setting changed outbound_interval before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in OutboundPollingThread()", e, null);
                }
            }
        }
    }

    class GatewayOutboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("OutboundPollingThreadGateway() run.", null, null);
            // gatewayMsgCounter is reset here so sendGatewayMessages logs its running line on the
            // first call.
            gatewayMsgCounter = 0;
            // The balance is fetched once at thread start, only when GatewayClientSms is
            // registered. A reply starting with "-" leaves the surplus unchanged, and a reply that
            // is not an integer restores the value read just before.
            if (GatewayClientSms.getInstance().isRegister()) {
                String surplusNumber = GatewayClientSms.getInstance().getBalance();
                if (!surplusNumber.startsWith("-")) {
                    int avilableNumber = GatewayClientSms.getSurplusNumber();
                    try {
                        GatewayClientSms.setSurplusNumber(Integer.parseInt(surplusNumber));
                    } catch (Exception e) {
                        GatewayClientSms.setSurplusNumber(avilableNumber);
                    }
                }
                Logger.getInstance().logInfo("当前网关通道剩余=" + GatewayClientSms.getSurplusNumber(), null, null);
            }
            // The list is reused across passes and cleared in finally, so a pass that throws never
            // carries messages into the next one.
            List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
            while (shutdownFlag != true) {
                try {
                    boolean foundOutboundGateway = false;

                    Iterator<AGateway> iter = Service.getInstance().getGateways().iterator();
                    while (iter.hasNext()) {
                        AGateway gtw = iter.next();
                        if (gtw.isOutbound() && gtw.getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
                            foundOutboundGateway = true;
                            break;
                        }
                    }
                    iter = null;

                    // Each branch needs gateway_using other than "no", plus one of: a positive
                    // surplus, device_using on with a STARTED outbound gateway, or phone_using on
                    // with at least one phone in use.
                    if (((!"no".equals(getProperties().getString("settings.gateway_using", "no"))) && (GatewayClientSms.getSurplusNumber() > 0))
                            || ((!"no".equals(getProperties().getString("settings.gateway_using", "no"))) && (!"no".equals(getProperties().getString("settings.device_using", "no"))) && foundOutboundGateway)
                            || ((!"no".equals(getProperties().getString("settings.gateway_using", "no"))) && (!"no".equals(getProperties().getString("settings.phone_using", "no"))) && (PhoneInfoCache.getInstance().getUsingPhones().size() > 0))) {
                        // A surplus of exactly 0 still calls sendGatewayMessages after logging,
                        // and with fetched messages that call marks them failed; a negative
                        // surplus skips the call, so queued gateway messages wait. Example:
                        // surplus 0 and 3 queued messages: all 3 are marked by
                        // markMessages4GatewayFail.
                        if (GatewayClientSms.getSurplusNumber() <= 0) {
                            if (GatewayClientSms.getSurplusNumber() == 0) {
                                Logger.getInstance().logError("Error in OutboundPollingThreadGateway()(),用户网关服务余额不足，请及时充值", null, null);
                                sendGatewayMessages(msgList);
                            }
                        } else {
                            sendGatewayMessages(msgList);
                        }
                    }
                    if (runOnce) {
                        break;
                    }
                    // Interval from settings.outbound_interval4Gateway, default 40 seconds.
                    int nOldWaitSeconds = Integer.parseInt(getProperties().getString("settings.outbound_interval4Gateway", "40"));
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != Integer.parseInt(getProperties().getString("settings.outbound_interval4Gateway", "40"))) {
                            Logger.getInstance().logInfo("setting changed outbound_interval4Gateway before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in OutboundPollingThreadGateway()()", e, null);
                } finally {
                    msgList.clear();
                }
            }
        }
    }

    class PhoneOutboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("OutboundPollingThreadPhone() run.", null, null);
            List<OutboundMessage> msgList = new ArrayList<OutboundMessage>();
            while (shutdownFlag != true) {

                try {
                    boolean foundOutboundGateway = false;
                    Iterator<AGateway> iter = Service.getInstance().getGateways().iterator();
                    while (iter.hasNext()) {
                        AGateway gtw = iter.next();
                        if (gtw.isOutbound() && gtw.getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
                            foundOutboundGateway = true;
                            break;
                        }
                    }
                    iter = null;
                    // Each branch needs phone_using other than "no", with at least one phone in
                    // use, or device_using on with a STARTED outbound gateway, or gateway_using on
                    // with a positive surplus. In the last two cases there may be no phone in use,
                    // and processPhoneOutbound then marks fetched phone messages FAILED.
                    if ((!"no".equals(getProperties().getString("settings.phone_using", "no"))) && (PhoneInfoCache.getInstance().getUsingPhones().size() > 0)) {
                        processPhoneOutbound(msgList);

                    } else if ((!"no".equals(getProperties().getString("settings.phone_using", "no"))) && (!"no".equals(getProperties().getString("settings.device_using", "no"))) && foundOutboundGateway) {
                        processPhoneOutbound(msgList);
                    } else if ((!"no".equals(getProperties().getString("settings.phone_using", "no"))) && (!"no".equals(getProperties().getString("settings.gateway_using", "no"))) && (GatewayClientSms.getSurplusNumber() > 0)) {
                        processPhoneOutbound(msgList);
                    }
                    if (runOnce) {
                        break;
                    }
                    // Interval from settings.outbound_interval4Phone, default 20 seconds.
                    int nOldWaitSeconds = Integer.parseInt(getProperties().getString("settings.outbound_interval4Phone", "20"));
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != Integer.parseInt(getProperties().getString("settings.outbound_interval4Phone", "20"))) {
                            Logger.getInstance().logInfo("setting changed outbound_interval4Phone before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in OutboundPollingThreadPhone()()", e, null);
                } finally {
                    msgList.clear();
                }
            }
        }
    }

    class OutboundMailThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("OutboundMailThread() run.", null, null);
            List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
            // Runs once a second with no configurable interval and ignores runOnce; it leaves only
            // through shutdownFlag or a false threadWait.
            while (true) {
                if (shutdownFlag) {
                    break;
                }
                Database db = null;
                if (getProperties().getString("monsend.enable", "no").equalsIgnoreCase("yes")) {
                    try {
                        // Messages are gathered from every outbound Database, but db ends as the
                        // last one found, and every message is marked on that one only.
                        for (int i = 0; i < getInfList().size(); i++) {
                            Object inf = getInfList().get(i);
                            if (((Interface) inf).isOutbound() && inf instanceof Database) {
                                db = (Database) inf;
                                msgList.addAll(db.getMessagesToSendMail());
                            }
                        }
                    } catch (Exception e) {
                        Logger.getInstance().logError("JDSMSServer: sending mail exception!", e, null);
                    }

                    if ((msgList.size() > 0) && (db != null)) {
                        String szSecure = getProperties().getString("monsend.secure", "normal");
                        String szHost = getProperties().getString("monsend.mailbox_host", "");
                        String szPort = getProperties().getString("monsend.mailbox_port", "");
                        String szUser = getProperties().getString("monsend.mailbox_user", "");

                        String szPwd = "";

                        String szTmpPwd = getProperties().getString("monsend.mailbox_password", "");
                        // A stored password shorter than 32 characters is used as written; 32
                        // characters or more are passed through PwdConf.decPwd first.
                        if (szTmpPwd.length() < 32) {
                            szPwd = szTmpPwd;
                        } else {
                            szPwd = PwdConf.decPwd(szTmpPwd);
                        }

                        // Only "ssl", in any case, turns SSL on; the default "normal" and any
                        // other value leave it off.
                        boolean bSSL = szSecure.equalsIgnoreCase("ssl") ? true : false;

                        // Empty host, port, user or password settings fall back to fixed values,
                        // and the port falls back to 25.
                        if (szHost.isEmpty()) {
                            szHost = "mail.sender.example";
                        }
                        if (szPort.isEmpty()) {
                            szPort = "25";
                        }
                        if (szUser.isEmpty()) {
                            szUser = "bot@sender.example";
                        }
                        if (szPwd.isEmpty()) {
                            szPwd = "<mail-password>";
                        }

                        MySender sender = new MySender();
                        sender.setInfo(szHost, szPort, szUser, szPwd, bSSL);
                        for (int i = 0; i < msgList.size(); i++) {
                            // A sent mail becomes SENT with the dispatch date set to now; a failed
                            // one becomes FAILED with the dispatch date cleared, and both are then
                            // marked on db.
                            if (sendMail(sender, msgList.get(i), szUser)) {
                                msgList.get(i).setDispatchDate(new Date());
                                msgList.get(i).setMessageStatus(OutboundMessage.MessageStatuses.SENT);
                            } else {
                                msgList.get(i).setDispatchDate(null);
                                msgList.get(i).setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
                            }
                            // A marking error is logged for that message only, and the loop goes
                            // on with the rest.
                            try {
                                db.markMessage(msgList.get(i));
                            } catch (Exception e) {
                                Logger.getInstance().logError("JDSMSServer: sending mail exception!", e, null);
                            }
                        }

                    }
                }

                // The list is cleared on every pass, including passes where monsend is disabled.
                msgList.clear();
                if (!threadWait(1000)) {
                    break;
                }
            }

            Logger.getInstance().logInfo("OutboundMailThread() stop.", null, null);

        }

        /**
         * The message text must be a JSON object with subject and body keys. The recipient becomes
         * the To address and szFrom, the mailbox user, becomes the sender; a null sender or
         * message returns false before parsing.
         */
        private boolean sendMail(MySender sender, OutboundMessage msg, String szFrom) {
            if (sender == null || msg == null) {
                return false;
            }
            JSONObject jsonObj = JSONObject.fromObject(msg.getText());
            if (jsonObj == null) {
                return false;
            }
            String szTo = msg.getRecipient();
            String szSubj = jsonObj.get("subject").toString();
            String szBody = jsonObj.get("body").toString();

            if (szSubj == null || szBody == null) {
                return false;
            }
            return sender.doSendMail(szFrom, szTo, szSubj, szBody);
        }
    }

    /**
     * Passes the messages received by phones to the inbound interfaces.
     */
    void processPhoneInbound() {
        // The same list from PhoneInfoCache goes to every inbound interface in turn, and nothing
        // is sent when the cache returns no messages.
        List<InboundMessage> msgList = PhoneInfoCache.getInstance().getInMessages();
        try {
            if (msgList.size() > 0) {
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isInbound()) {
                        inf.messagesReceived(msgList);
                    }
                    // The console line is printed for every interface, inbound or not.
                    System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: " + inf.isInbound());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: reading messages exception!", e, null);
        }
    }

    /**
     * Hands outbound messages to the phones and marks the messages the phones
     * have processed.
     *
     * @param msgList4Phone
     */
    void processPhoneOutbound(List<OutboundMessage> msgList4Phone) {
        // Whether any phone is in use is read once, before fetching, and decides which branch
        // below handles this batch.
        boolean foundOutboundPhones = false;
        if ((PhoneInfoCache.getInstance().getUsingPhones().size() > 0)) {
            foundOutboundPhones = true;
        }

        // Phone-queue messages are collected from each outbound Database; an exception stops
        // collection from later interfaces but keeps what was already added.
        try {
            for (int i = 0; i < getInfList().size(); i++) {
                Object inf = getInfList().get(i);
                if (((Interface) inf).isOutbound() && inf instanceof Database) {
                    Database db = (Database) inf;
                    msgList4Phone.addAll(db.getMessagesToSend4Phone());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
        }

        // With phones in use, every device and gateway case hands the batch to
        // PhoneInfoCache.addMessages, and the list is cleared right after. The messages the cache
        // reports as sent are then marked on each outbound interface.
        if (foundOutboundPhones) {
            try {
                if ("no".equals(getProperties().getString("settings.device_using", "no"))) {   //如果实名通道关
                    if (("no".equals(getProperties().getString("settings.gateway_using", "no"))) || (!GatewayClientSms.getInstance().isRegister()) || (GatewayClientSms.getSurplusNumber() <= 0)) {
                        PhoneInfoCache.getInstance().addMessages(msgList4Phone);
                    } else {
                        PhoneInfoCache.getInstance().addMessages(msgList4Phone);
                    }
                } else {  //实名通道开
                    PhoneInfoCache.getInstance().addMessages(msgList4Phone);
                }
                msgList4Phone.clear();
                List<OutboundMessage> phoneMsgs = PhoneInfoCache.getInstance().getSentMessages();
                for (int i = 0; i < phoneMsgs.size(); i++) {
                    // One failing markMessage aborts the rest of this marking and skips the clear
                    // below, since the only catch is around the whole block; the branch without
                    // phones catches each call separately.
                    for (int j = 0; j < getInfList().size(); j++) {
                        Interface<? extends Object> inf = getInfList().get(j);
                        if (inf.isOutbound()) {
                            inf.markMessage(phoneMsgs.get(i));
                        }
                    }
                }
                phoneMsgs.clear();
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
            }
        } else {
            // With no phone in use, results the cache already holds are still reported first, so
            // messages sent before the phones went away are not lost.
            List<OutboundMessage> phoneMsgs = PhoneInfoCache.getInstance().getSentMessages();
            for (int i = 0; i < phoneMsgs.size(); i++) {
                OutboundMessage msg = phoneMsgs.get(i);
                for (int j = 0; j < getInfList().size(); j++) {
                    Interface<? extends Object> inf = getInfList().get(j);
                    if (inf.isOutbound()) {
                        try {
                            inf.markMessage(msg);
                        } catch (Exception e) {
                            Logger.getInstance().logError("标识发送状态失败!", e, null);
                        }
                    }
                }
            }
            phoneMsgs.clear();
            // Fetched messages are forced to FAILED with sendFlag set and marked on each outbound
            // interface. The list itself is not cleared here; PhoneOutboundPollingThread clears it
            // in its finally.
            List<OutboundMessage> deleteMsgs = new ArrayList<>();
            for (int i = 0; i < msgList4Phone.size(); i++) {
                OutboundMessage msg = msgList4Phone.get(i);
                msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);    //强制短信状态为发送失败
                msg.setSendFlag(true);
                deleteMsgs.add(msg);
            }
            for (int i = 0; i < deleteMsgs.size(); i++) {
                OutboundMessage msg = deleteMsgs.get(i);
                for (int j = 0; j < getInfList().size(); j++) {
                    Interface<? extends Object> inf = getInfList().get(j);
                    if (inf.isOutbound()) {
                        try {
                            inf.markMessage(msg);
                        } catch (Exception e) {
                            Logger.getInstance().logError("标识发送状态失败!", e, null);
                        }
                    }
                }
            }
        }
    }

    class PushMessagesThread extends Thread {
        @Override
        public void run() {
            // Each pass asks the db1 DbHelper for failed inbound messages, passing 2 and
            // settings.push_fail_interval (default 14), and gives them to every interface whose
            // toString contains the HttpPush class name. It then waits
            // settings.push_messages_interval seconds, default 3600.
            while (!shutdownFlag) {
                try {
                    DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
                    List<InboundMessage> msgList = database.getProcessFail(2, Integer.valueOf(getProperties().getString("settings.push_fail_interval", "14")).intValue());
                    if (msgList.size() > 0) {
                        for (int i = 0; i < getInfList().size(); i++) {
                            Interface<? extends Object> inf = getInfList().get(i);
                            if (inf.toString().indexOf("cn.alvarex.jdsmsserver.interfaces.HttpPush") != -1) {
                                inf.pushMessages(msgList);
                            }
                        }
                    }
                    if (runOnce) {
                        break;
                    }
                    int nOldWaitSeconds = Integer.parseInt(getProperties().getString("settings.push_messages_interval", "3600"));
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != Integer.parseInt(getProperties().getString("settings.push_messages_interval", "3600"))) {
                            Logger.getInstance().logInfo("setting changed push_messages_interval before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in PushMessages()", e, null);
                }
            }
            // After the loop ends, whether by shutdown or runOnce, the thread waits one more push
            // interval, cut short only by a changed setting or a false threadWait; the shutdown
            // hook's join waits for this.
            try {
                int nOldWaitSeconds = Integer.parseInt(getProperties().getString("settings.push_messages_interval", "3600"));
                for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                    if (nOldWaitSeconds != Integer.parseInt(getProperties().getString("settings.push_messages_interval", "3600"))) {
                        Logger.getInstance().logInfo("setting changed push_messages_interval before=" + nOldWaitSeconds, null, null);
                        break;
                    }
                    if (!threadWait(1000)) {
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts all polling threads and blocks until the server is shut down.
     *
     * @throws Exception
     */
    private void startThreads() throws Exception {
        // Start inbound message polling thread.
        inboundPollingThread = new InboundPollingThread();
        // Only the inbound and outbound polling threads get an uncaught-exception handler, which
        // logs the throwable; the other threads rely on their own catch blocks.
        inboundPollingThread.setName("JDSMSServer - InboundPollingThread");
        inboundPollingThread.start();
        inboundPollingThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Logger.getInstance().logError("接收线程捕获到逃逸的异常" + paramThrowable.toString(), null, null);
            }
        });
        // Start outbound message polling thread.
        outboundPollingThread = new OutboundPollingThread();
        outboundPollingThread.setName("JDSMSServer - OutboundPollingThread");
        outboundPollingThread.start();
        outboundPollingThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                Logger.getInstance().logError("捕获到逃逸的异常" + paramThrowable.toString(), null, null);
            }
        });
        // Start getway outbound message polling thread.
        gatewayOutboundThread = new GatewayOutboundPollingThread();
        gatewayOutboundThread.setName("JDSMSServer - OutboundPollingThreadGateway");
        gatewayOutboundThread.start();
        // Start phone outbound message polling thread.
        phoneOutboundThread = new PhoneOutboundPollingThread();
        phoneOutboundThread.setName("JDSMSServer - OutboundPollingThreadPhone");
        phoneOutboundThread.start();
        // Start phone inbound message polling thread.
        phoneInboundThread = new PhoneInboundPollingThread();
        phoneInboundThread.setName("JDSMSServer - InboundPollingThreadPhone");
        phoneInboundThread.start();

        // Start push message thread.
        pushMessagesThread = new PushMessagesThread();
        pushMessagesThread.setName("JDSMSServer - pushMessages");
        pushMessagesThread.start();
        // lora
        loraOutboundThread = new LoraOutboundPollingThread();
        loraOutboundThread.setName("JDSMSServer - OutboundPollingThreadLora");
        loraOutboundThread.start();
        // mail
        mailOutboundThread = new OutboundMailThread();
        mailOutboundThread.setName("JDSMSServer - OutboundMailThread");
        mailOutboundThread.start();
        // lora
        loraInboundThread = new LoraInboundPollingThread();
        loraInboundThread.setName("JDSMSServer - InboundPollingThreadLora");
        loraInboundThread.start();
        // nbIoT
        nbIoTOutboundThread = new NbIoTOutboundPollingThread();
        nbIoTOutboundThread.setName("JDSMSServer - OutboundPollingThreadNbIoT");
        nbIoTOutboundThread.start();

        nbIoTInboundThread = new NbIoTInboundPollingThread();
        nbIoTInboundThread.setName("JDSMSServer - InboundPollingThreadNbIoT");
        nbIoTInboundThread.start();
        // bigDipper
        bigDipperOutboundThread = new BigDipperOutboundPollingThread();
        bigDipperOutboundThread.setName("JDSMSServer - OutboundPollingThreadBigDipper");
        bigDipperOutboundThread.start();
        bigDipperInboundThread = new BigDipperInboundPollingThread();
        bigDipperInboundThread.setName("JDSMSServer - InboundPollingThreadBigDipper");
        bigDipperInboundThread.start();
        // Go into the infinite loop.
        while (!shutdownFlag) {
            threadWait(1000);
        }
        // This loop blocks until the server is stopped.
    }

    /**
     * Starts the interfaces.
     *
     * @throws Exception
     */
    void startInterfaces() throws Exception {
        // Start the interfaces.
        for (int i = 0; i < getInfList().size(); i++) {
            ((Interface) getInfList().get(i)).start();
        }
    }

    /**
     * Stops the interfaces.
     *
     * @throws Exception
     */
    void stopInterfaces() throws Exception {
        // Stop the interfaces.
        for (int i = 0; i < getInfList().size(); i++) {
            ((Interface) getInfList().get(i)).stop();
        }
    }

    /**
     * Restarts Service only when it is STOPPED, and starts the threads only if they were never
     * started. Because startThreads blocks until shutdown, a caller that triggers it does not
     * return until the server stops.
     */
    public void saveDataSourceAction() throws Exception {
        if (Service.getInstance().getServiceStatus() == Service.ServiceStatus.STOPPED) {
            //重新启动 AT引擎
            Service.getInstance().startService();
        }
        if (inboundPollingThread == null) {
            startThreads();
        }
    }

    /**
     * Loads the configuration and runs the server.
     *
     * @throws Exception
     */
    private void startServer() throws Exception {

        // Load configuration from files.
        loadConfiguration();

        boolean databaseStarted = false;

        try {
            Logger.getInstance().logInfo("JDSMSServer: run start...", null, null);

            // Startup order: address book and temp directories, FileManager, HTTP console,
            // authorization, interfaces, Service, watchdog, device loaders, then threads.
            // Interfaces are started before Service so they are ready when gateways begin
            // delivering.
            setAddressBookPath();
            FileManager.init();

            setServerTempPath();

            ConsoleHttpServer.getInstance().start();

            NewAuth.createAuthorize();

            // Start the interfaces.
            startInterfaces();
            databaseStarted = true;
            // Start the service.
            Service.getInstance().startService();

            // The watchdog starts before the device loaders; it runs as a separate thread named
            // otherModemWatchDog.
            WatchDog watchDog = WatchDog.getInstance();
            watchDog.setName("otherModemWatchDog");
            watchDog.start();
            //对配置文件内的设备进行加载
            try {
                // The three loaders share one try, so a LoRa failure also skips NbIoT and BD
                // loading; the error is logged and startup goes on.
                LoRaDriver.getInstance().initForLoRa();
                NbIoTDeviceInfoGetter.getInstance().initForNbIoT();
                BDDeviceInfoGetter.getInstance().initForBD();
            } catch (Exception e) {
                Logger.getInstance().logError("配置文件中的设备加载异常!", e, null);
            }

            // Let's start all the threads.
            Logger.getInstance().logInfo("JDSMSServer: run process ...", null, null);
            startThreads();


        } catch (Exception e) {
            // On a startup failure, interfaces and Service are stopped, but only the inbound and
            // outbound polling threads are interrupted and joined. Exceptions from
            // loadConfiguration are thrown before this try and reach main instead.
            Logger.getInstance().logError("JDSMSServer error!", e, null);
            stopInterfaces();
            Service.getInstance().stopService();
            // If inbound thread waits, interrupt.
            if (inboundPollingThread != null) {
                inboundPollingThread.interrupt();
                inboundPollingThread.join();
            }
            // If outbound thread waits, interrupt.
            if (outboundPollingThread != null) {
                outboundPollingThread.interrupt();
                outboundPollingThread.join();
            }
        }
    }

    /**
     * Gets new messages from the gateways.
     */
    void readInboundMessages() {
        // A false result from thReadMessages returns at once; the finally still clears the list,
        // but notifyWechatTransfer is not called.
        List<InboundMessage> msgList = new ArrayList<InboundMessage>(60);
        try {
            if (!Service.getInstance().thReadMessages(msgList, InboundMessage.MessageClasses.ALL)) {
                return;
            }

            if (msgList.size() > 0) {
                // With delete_after_processing set to yes, messages flagged tmpDelete or CDMA are
                // deleted from the gateway before any interface sees them.
                if (getProperties().getString("settings.delete_after_processing", "no").equalsIgnoreCase("yes")) {
                    for (int i = 0; i < msgList.size(); i++) {
                        InboundMessage msg = msgList.get(i);
                        if (msg.isTmpDeleteFlag() || msg.isCdmaFlag()) {
                            // Delete message before processing.
                            Service.getInstance().deleteMessage(msg);
                        }
                    }
                }
                // Before each inbound interface, tmpDelete-flagged messages are removed from the
                // shared list, so later interfaces get the already-filtered list. Example: 3
                // messages with 1 flagged: every inbound interface receives 2. A CDMA-only message
                // is deleted from the gateway above but still delivered.
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isInbound()) {
                        List<InboundMessage> msgListTmp = new ArrayList<InboundMessage>();
                        for (int i1 = 0; i1 < msgList.size(); i1++) {
                            InboundMessage msg = msgList.get(i1);
                            if (msg.isTmpDeleteFlag()) {
                                msgListTmp.add(msg);
                            }
                        }
                        msgList.removeAll(msgListTmp);
                        inf.messagesReceived(msgList);
                    }
                    System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: " + inf.isInbound());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: reading messages exception!", e, null);
        } finally {
            msgList.clear();
        }
        // Called after every completed read, whether or not messages arrived.
        notifyWechatTransfer();
    }

    /**
     * Gets new messages from the gateways.
     */
    void readAllInboundMessages() {
        // Works like readInboundMessages, but uses readMessages and ignores its result, so it
        // always reaches notifyWechatTransfer unless an error escapes.
        List<InboundMessage> msgList = new ArrayList<InboundMessage>(60);
        try {
            // Read messages from modem.
            Service.getInstance().readMessages(msgList, InboundMessage.MessageClasses.ALL);
            if (msgList.size() > 0) {
                if (getProperties().getString("settings.delete_after_processing", "no").equalsIgnoreCase("yes")) {
                    for (int i = 0; i < msgList.size(); i++) {
                        InboundMessage msg = msgList.get(i);
                        if (msg.isTmpDeleteFlag() || msg.isCdmaFlag()) {
                            // Delete message before processing.
                            Service.getInstance().deleteMessage(msg);
                        }
                    }
                }
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isInbound()) {
                        List<InboundMessage> msgListTmp = new ArrayList<InboundMessage>();
                        for (int i1 = 0; i1 < msgList.size(); i1++) {
                            InboundMessage msg = msgList.get(i1);
                            if (msg.isTmpDeleteFlag()) {
                                msgListTmp.add(msg);
                            }
                        }
                        msgList.removeAll(msgListTmp);
                        inf.messagesReceived(msgList);
                    }
                    System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: " + inf.isInbound());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: reading messages exception!", e, null);
        } finally {
            msgList.clear();
        }
        notifyWechatTransfer();
    }

    void sendOutboundMessages() {    //处理实名短信
        // An outbound gateway of any status counts; without one, every message fetched below is
        // marked FAILED instead of being sent.
        boolean foundOutboundGateway = false;

        Iterator<AGateway> iter = Service.getInstance().getGateways().iterator();
        while (iter.hasNext()) {
            AGateway gtw = iter.next();
            if (gtw.isOutbound()) {
                foundOutboundGateway = true;
                break;
            }
        }
        iter = null;

        List<OutboundMessage> msgList = new ArrayList<OutboundMessage>(60);
        try {
            try {
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isOutbound()) {
                        // Each interface is asked for getMessagesToSend first; only if that adds
                        // nothing is getMessagesToSendNoDate used. Example: an interface returning
                        // 0 dated messages and 4 undated ones contributes the 4.
                        int nTempBefore = msgList.size();
                        msgList.addAll(inf.getMessagesToSend());   //把待发送消息加入msgList队列
                        if (nTempBefore == msgList.size()) {
                            msgList.addAll(inf.getMessagesToSendNoDate());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
            }
            if (foundOutboundGateway) {
                // In sync mode, the default, each message is sent and then marked on every
                // outbound interface. A send that throws is still marked so the interface records
                // whatever status the message carries; one message's failure does not stop the
                // loop.
                if (getProperties().getString("settings.send_mode", "sync").equalsIgnoreCase("sync")) {
                    for (int i1 = 0; i1 < msgList.size(); i1++) {
                        OutboundMessage msg = msgList.get(i1);
                        try {
                            // Actually sends the message.
                            Service.getInstance().sendMessage(msg);

                            for (int i = 0; i < getInfList().size(); i++) {
                                Interface<? extends Object> inf = getInfList().get(i);
                                if (inf.isOutbound()) {
                                    inf.markMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
                            try {
                                for (int i = 0; i < getInfList().size(); i++) {
                                    Interface<? extends Object> inf = getInfList().get(i);
                                    if (inf.isOutbound()) {
                                        inf.markMessage(msg);
                                    }
                                }
                            } catch (Exception e1) {
                                Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
                            }
                        }
                    }
                } else {
                    // In any other send_mode value, messages are queued with Service. Only those
                    // Service refuses are marked here; queued ones are reported later through
                    // OutboundMessageListener.
                    for (int i1 = 0; i1 < msgList.size(); i1++) {
                        OutboundMessage msg = msgList.get(i1);
                        //对此类型消息标记
                        if (!Service.getInstance().queueMessage(msg)) {
                            try {
                                for (int i = 0; i < getInfList().size(); i++) {
                                    Interface<? extends Object> inf = getInfList().get(i);
                                    if (inf.isOutbound()) {
                                        inf.markMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
                            }
                        }
                    }
                }
            } else {
                // With no outbound gateway, messages are set FAILED with failure cause NO_ERROR
                // and marked; one interface error skips marking on the remaining interfaces for
                // that message.
                for (int i1 = 0; i1 < msgList.size(); i1++) {
                    OutboundMessage msg = msgList.get(i1);
                    msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
                    //没有找到可用的网关
                    msg.setFailureCause(OutboundMessage.FailureCauses.NO_ERROR);
                    try {
                        for (int i = 0; i < getInfList().size(); i++) {
                            Interface<? extends Object> inf = getInfList().get(i);
                            if (inf.isOutbound()) {
                                inf.markMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
                    }
                }
            }
            // Clear message list.
        } finally {
            msgList.clear();
        }
    }

    /**
     * Drives the occasional running log line in sendGatewayMessages; GatewayOutboundPollingThread
     * resets it at start.
     */
    private int gatewayMsgCounter = 0;

    /**
     * Texts of up to 67 characters count as 1; longer ones take (length - 1) / 67 + 1. Examples:
     * 68 gives 2, 134 gives 2, 135 gives 3. An empty text counts as 1.
     */
    private int getSegmentCount(String message) {
        int num = 0;
        if (message.length() <= 67) {
            num = 1;
        } else {
            num = (message.length() - 1) / 67 + 1;
        }
        return num;
    }

    /**
     * Only recipients of 1 to 25 digits, with an optional leading plus, add segments; others add
     * 0. Example: texts of 50 and 100 characters to numeric recipients give 1 + 2 = 3.
     */
    private int getTotalSegmentCount(List<OutboundMessage> list) {
        int num = 0;
        for (int i = 0; i < list.size(); i++) {
            OutboundMessage msg = list.get(i);
            // only numeric recipients, optionally prefixed with '+'
            if (msg.getRecipient().matches("\\+?\\d{1,25}")) {
                num += getSegmentCount(msg.getText());
            }
        }
        return num;
    }

    /**
     * Sends outbound messages to 网关.
     */
    void sendGatewayMessages(List<OutboundMessage> msgList4Gateway) {
        // The counter rises by two per call, the increment plus the post-increment in the test,
        // and is reset once the test sees more than 600. So the running line is logged on the
        // first call and then every 301 calls.
        if (gatewayMsgCounter < 1) {
            Logger.getInstance().logInfo("messages4Gateway runing...", null, null);
        }
        gatewayMsgCounter++;
        if (gatewayMsgCounter++ > 600) {
            gatewayMsgCounter = 0;
        }
        try {
            // Gateway-queue messages are appended from every outbound Database to the caller's
            // list.
            for (int i = 0; i < getInfList().size(); i++) {
                Object inf = getInfList().get(i);
                if (((Interface) inf).isOutbound() && inf instanceof Database) {
                    Database db = (Database) inf;

                    msgList4Gateway.addAll(db.getMessagesToSend4Gateway());

                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: sending messages4Gateway exception!", e, null);
        }
        if (msgList4Gateway.size() > 0) {
            Logger.getInstance().logInfo("messages4Gateway check count=" + msgList4Gateway.size(), null, null);
        }
        // The whole condition holds exactly when the surplus is above 0, since a non-empty list no
        // longer than the surplus implies a positive surplus.
        if ((((msgList4Gateway.size() > 0) && (msgList4Gateway.size() <= GatewayClientSms.getSurplusNumber())) || (GatewayClientSms.getSurplusNumber() > 0))) {  //用户短信余额足够  或  剩余条数大于0
            // When there are more messages than surplus, entries from the end down to index
            // surplus are moved out and marked by markMessages4GatewayFail. Example: surplus 3 and
            // 5 messages: indices 4 and 3 fail, and 0 to 2 are sent. The cut counts messages, not
            // segments.
            if (msgList4Gateway.size() > GatewayClientSms.getSurplusNumber()) {  //提交短信多于剩余条数
                List<OutboundMessage> list = new ArrayList<>();
                for (int i = msgList4Gateway.size() - 1; i >= GatewayClientSms.getSurplusNumber(); i--) {
                    list.add(msgList4Gateway.get(i));
                    msgList4Gateway.remove(i);
                }   //size小于  网关通道剩余

                if (list.size() > 0) {
                    for (int i = 0; i < getInfList().size(); i++) {
                        Object inf = getInfList().get(i);

                        if (((Interface) inf).isOutbound() && inf instanceof Database) {
                            try {
                                Database baseInf = (Database) inf;
                                baseInf.markMessages4GatewayFail(list);
                            } catch (Exception e) {
                                Logger.getInstance().logError("JDSMSServer: markmessages4GatewayFail exception!", e, null);
                            }
                        }
                    }
                }
            }
            if (msgList4Gateway.size() > 0) {
                Logger.getInstance().logInfo("messages4Gateway to send count=" + msgList4Gateway.size(), null, null);
                // A result starting with "-" is treated as an error code and described through
                // getErrorCodeDesc; anything else counts as success for the whole batch.
                String result = GatewayClientSms.getInstance().SendMessage(msgList4Gateway);
                if (!result.startsWith("-")) {
                    // The surplus drops by segment count, not message count, and can go below 0.
                    // Example: surplus 2 and the 3-segment batch above gives -1, after which
                    // GatewayOutboundPollingThread stops calling this method.
                    GatewayClientSms.setSurplusNumber(GatewayClientSms.getSurplusNumber() - getTotalSegmentCount(msgList4Gateway));  //成功发送后调整剩余量
                    for (int i1 = 0; i1 < msgList4Gateway.size(); i1++) {  //遍历在本队列中持有的短信记录
                        OutboundMessage msg = msgList4Gateway.get(i1);
                        msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
                        msg.setDispatchDate(new Date());
                        for (int i = 0; i < getInfList().size(); i++) {
                            Object inf = getInfList().get(i);

                            if (((Interface) inf).isOutbound() && inf instanceof Database) {
                                try {
                                    Database baseInf = (Database) inf;
                                    baseInf.markMessage(msg);
                                } catch (Exception e) {
                                    Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception!", e, null);
                                }
                            }
                        }
                    }
                } else {
                    // On failure, every message in the batch becomes FAILED and is marked on each
                    // outbound Database; errors are logged per interface and per message.
                    Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception! " + GatewayClientSms.getErrorCodeDesc(result), null, null);
                    for (int i1 = 0; i1 < msgList4Gateway.size(); i1++) {
                        OutboundMessage msg = msgList4Gateway.get(i1);
                        msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);

                        for (int i = 0; i < getInfList().size(); i++) {
                            Object inf = getInfList().get(i);
                            try {
                                if (((Interface) inf).isOutbound() && inf instanceof Database) {
                                    Database baseInf = (Database) inf;
                                    baseInf.markMessage(msg);
                                }
                            } catch (Exception e) {
                                Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception!", e, null);
                            }
                        }
                    }
                }
            }
        } else if (msgList4Gateway.size() > GatewayClientSms.getSurplusNumber()) {  //余额不足，全部标记为失败
            // Reached only when the surplus is 0 or less and the batch is larger; the whole batch
            // is marked failed, and an empty batch does nothing.
            Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception!,用户余额不足，网关短信剩余 " + GatewayClientSms.getInstance().getSurplusNumber() + "条，无法完成本次发送,请及时充值", null, null);
            for (int i = 0; i < getInfList().size(); i++) {
                Object inf = getInfList().get(i);

                if (((Interface) inf).isOutbound() && inf instanceof Database) {
                    try {
                        Database baseInf = (Database) inf;
                        baseInf.markMessages4GatewayFail(msgList4Gateway);
                    } catch (Exception e) {
                        Logger.getInstance().logError("JDSMSServer: markmessages4Gateway exception!", e, null);
                    }
                }
            }
        }
        // The caller's list is emptied here as well as in the thread's finally, so a list is never
        // reused with old entries.
        msgList4Gateway.clear();
    }

    /**
     * Processes the received message notification and passes the message to
     * the inbound interfaces.
     */
    class InboundMessageListener implements IInboundMessageNotification {
        /**
         * Each notified message is wrapped in its own one-element list for every inbound
         * interface; one interface's error is logged and the others still receive it.
         */
        @Override
        public void process(AGateway gateway, Message.MessageTypes msgType, InboundMessage msg) {
            List<InboundMessage> msgList = new ArrayList<InboundMessage>();
            msgList.add(msg);
            for (int i = 0; i < getInfList().size(); i++) {
                Interface<? extends Object> inf = getInfList().get(i);
                if (inf.isInbound()) {
                    try {
                        inf.messagesReceived(msgList);
                    } catch (Exception e) {
                        Logger.getInstance().logError("Error receiving message!", e, null);
                    }
                }
            }
            // With delete_after_processing set to yes, the message is deleted from the gateway
            // after all interfaces have been handed it, even if some of them failed.
            if (getProperties().getString("settings.delete_after_processing", "no").equalsIgnoreCase("yes")) {
                try {
                    // Delete message after receiving.
                    Service.getInstance().deleteMessage(msg);
                } catch (Exception e) {
                    Logger.getInstance().logError("Error deleting received message!", e, null);
                }
            }
            msgList.clear();
        }
    }

    /**
     * Processes the outbound message notification and marks the message on
     * the outbound interfaces.
     */
    class OutboundMessageListener implements IOutboundMessageNotification {
        @Override
        public void process(AGateway gateway, OutboundMessage msg) {

            // One interface throwing from markMessage skips marking on the interfaces after it in
            // the list.
            try {
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isOutbound()) {
                        // Handle outbound notification.
                        getInfList().get(i).markMessage(msg);
                    }
                }
            } catch (Exception e) {
                Logger.getInstance().logError("IOutboundMessageNotification error.", e, null);
            }
        }
    }

    /**
     * Processes the received call notification.
     */
    class CallListener implements ICallNotification {
        @Override
        public void process(AGateway gateway, String callerId) {
            // Every interface receives the gateway id and caller id, not only inbound ones; an
            // exception stops delivery to later interfaces.
            try {
                Logger.getInstance().logInfo("电话入库", null, null);
                for (int i = 0; i < getInfList().size(); i++) {
                    // Handle call.
                    getInfList().get(i).callReceived(gateway.getGatewayId(), callerId);
                }
            } catch (Exception e) {
                Logger.getInstance().logError("ICallNotification error.", e, null);
            }
        }
    }

    class QueueSendingListener implements IQueueSendingNotification {
        @Override
        public void process(AGateway gateway, OutboundMessage msg) {
            // Only logs the recipient under the gateway id; it changes nothing in the message or
            // the queue.
            Logger.getInstance().logInfo("**** >>>> Now Sending: " + msg.getRecipient(), null, gateway.getGatewayId());
        }
    }

    /**
     * If inbound message with non-configured sender number arrives, we need to
     * notify that.
     */
    class OrphanedMessageListener implements IOrphanedMessageNotification {
        /**
         * Prints the message between marker lines and returns false for every orphaned message.
         */
        @Override
        public boolean process(AGateway gateway, InboundMessage msg) {
            System.out.println("&&&&&&&&&&&&&&&&& ORPHANED INFO &&&&&&&&&&&&&&&&&");
            System.out.println(msg);
            System.out.println("&&&&&&&&&&&&&&&&& ORPHANED INFO &&&&&&&&&&&&&&&&&");
            return false;
        }
    }

    public boolean checkPriorityTimeFrame(int priority) {
        String from;
        String to;

        Calendar cal = Calendar.getInstance();
        String timeFrame;
        // Negative priority uses settings.timeframe.low, 0 uses normal, and positive uses high;
        // each defaults to 0000-2359.
        if (priority < 0) {
            timeFrame = getProperties().getString("settings.timeframe.low", "0000-2359");
        } else if (priority == 0) {
            timeFrame = getProperties().getString("settings.timeframe.normal", "0000-2359");
        } else if (priority >= 0) {
            timeFrame = getProperties().getString("settings.timeframe.high", "0000-2359");
        } else {
            timeFrame = "0000-2359";
        }

        // The frame is read as HHMM-HHMM, start inclusive and end exclusive, against the current
        // time built as zero-padded HHMM. Example: frame 0800-1800 gives true at 17:59 (1759) and
        // false at 18:00 (1800). A frame whose end is before its start, such as 2200-0600, matches
        // no time. A value shorter than nine characters throws.
        from = timeFrame.substring(0, 4);
        to = timeFrame.substring(5, 9);
        cal.setTime(new Date());
        String current = cal.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + cal.get(Calendar.HOUR_OF_DAY) : "" + cal.get(Calendar.HOUR_OF_DAY);
        current += cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : "" + cal.get(Calendar.MINUTE);
        if (Integer.parseInt(current) >= Integer.parseInt(from) && Integer.parseInt(current) < Integer.parseInt(to)) {
            return true;
        }
        return false;
    }

    /**
     * Main entry point of the server application. Accepts command line
     * arguments and starts the master service object.
     *
     * @param args Command line arguments (-runonce).
     */
    public static void main(final String[] args) {
        // Prints library and JVM details before any configuration is loaded.
        System.out.println(Library.getLibraryDescription());
        System.out.println("\nSendSMS API version: " + Library.getLibraryVersion());
        System.out.println("JDSMSServer version: " + Library.getLibraryVersion());
        System.out.println(System.getProperty("user.dir"));
        System.out.println(System.getProperty("java.home"));
        System.out.println(System.getProperty("java.runtime.version"));
        System.out.println(System.getProperty("java.class.version"));
        JDSMSServer app = JDSMSServer.getInstance();
        // Only -runonce, in any case, is recognised; any other argument is printed as invalid and
        // ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-runonce")) {
                app.runOnce = true;
            } else {
                System.out.println("Invalid argument: " + args[i]);
            }
        }

        try {
            Logger.getInstance().logInfo(System.getProperty("java.home"), null, null);
            // startServer blocks in startThreads until shutdown, so the exiting line is logged
            // only after shutdownFlag is set.
            app.startServer();
            Logger.getInstance().logInfo("JDSMSServer exiting normally.", null, null);
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer Error: ", e, null);
            // On a startup exception, Service is stopped here; the shutdown hook still runs later
            // when the JVM exits.
            try {
                Service.getInstance().stopService();
            } catch (Exception e1) {
                Logger.getInstance().logError("JDSMSServer error while shutting down: ", e1, null);
            }
        }

    }

    /**
     * 通讯录目录
     */
    public void setAddressBookPath() {
        // The directory is user.dir/accounts; mkdir creates only that last level and its result is
        // not checked.
        this.addressBookPath = System.getProperty("user.dir") + SysConts.FILE_SEPARATOR + "accounts";
        File destFile = FileUtils.getFile(this.addressBookPath);
        if (!destFile.exists()) {
            destFile.mkdir();
        }
    }

    public String getAddressBookPath() {
        return this.addressBookPath;
    }

    /**
     * 取得临时文件名
     */
    public String getServerTempFile() {
        // Returns null until setServerTempPath has run, which startServer does during startup.
        String strPath = getServerTempPath();
        if (strPath == null) {
            return null;
        }

        String filename = "";
        // The counter is read and advanced under the instance lock, so concurrent callers get
        // distinct counter values; it goes back to 0 once it passes 20000000.
        synchronized (this) {
            if (this.tempFileCounter > 20000000) {
                this.tempFileCounter = 0;
            }

            // Milliseconds and counter are joined without a separator. Example: millis 123456 with
            // counter 7 gives wm.1234567, the same name as millis 12345 with counter 67.
            filename = "wm." + String.valueOf(System.currentTimeMillis()) + this.tempFileCounter;

            this.tempFileCounter++;
        }
        strPath = strPath + SysConts.FILE_SEPARATOR + filename;
        return strPath;
    }

    /**
     * 上传文件临时目录
     */
    public String getServerTempPath() {
        return this.serverTempPath;
    }

    /**
     * 上传文件临时目录
     */
    public void setServerTempPath() {
        // Sets the path to user.dir/temp before creating it, so getServerTempFile works even if
        // mkdir fails.
        String tempPath = System.getProperty("user.dir") + SysConts.FILE_SEPARATOR + "temp";
        this.serverTempPath = tempPath;
        File destFile = FileUtils.getFile(tempPath);
        if (!destFile.exists()) {
            destFile.mkdir();
        }
    }

    /**
     * 是否windows系统 true:是,false:否
     */
    public boolean isWindows() {
        boolean flag = false;
        // Detection is a case-insensitive substring test of os.name for WINDOWS.
        if (System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
            flag = true;
        }
        return flag;
    }

    /**
     * 获取启动成功标志
     */
    public boolean isInited() {
        return initFlag;
    }

    /**
     * 启动成功标志
     */
    public void setInitFlag(boolean initFlag) {
        this.initFlag = initFlag;
    }

    // lora
    class LoraOutboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("OutboundPollingThreadLora() run.", null, null);
            List<OutboundMessage> msgList = new ArrayList<>();
            while (shutdownFlag != true) {
                try {
                    // settings.lora_using must be exactly "yes", unlike the SMS flags, which
                    // accept anything other than "no"; a LoRa device in use is also required.
                    if (("yes".equals(getProperties().getString("settings.lora_using", "no")))
                    && (LoRaDriver.getInstance().getUsingLoras().size() > 0)) {
                        sendLoraMessages(msgList);
                    }
                    if (runOnce) {
                        break;
                    }
                    // Interval from settings.lora_outbound_interval, default 10 seconds, read with
                    // getInt and rechecked every second.
                    int nOldWaitSeconds = getProperties().getInt("settings.lora_outbound_interval", 10);
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != getProperties().getInt("settings.lora_outbound_interval", 10)) {
                            Logger.getInstance().logInfo("setting changed lora_outbound_interval before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in OutboundPollingThreadLora()", e, null);
                } finally {
                    msgList.clear();
                }
            }
        }
    }

    void sendLoraMessages(List<OutboundMessage> msgListLora) {
        try {
            for (int i = 0; i < getInfList().size(); i++) {
                Object inf = getInfList().get(i);
                if (((Interface) inf).isOutbound() && inf instanceof Database) {
                    Database db = (Database) inf;
                    msgListLora.addAll(db.getMessagesToSendLora());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
        }
        // The dispatch date is set before sending, and every message is marked on each outbound
        // interface whether sendLoraMessage succeeded, returned early or threw.
        for (int i1 = 0; i1 < msgListLora.size(); i1++) {
            OutboundMessage msg = msgListLora.get(i1);
            msg.setDispatchDate(new Date());

            try {
                sendLoraMessage(msg);
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isOutbound()) {
                        inf.markMessage(msg);
                    }
                }
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
                try {
                    for (int i = 0; i < getInfList().size(); i++) {
                        Interface<? extends Object> inf = getInfList().get(i);
                        if (inf.isOutbound()) {
                            inf.markMessage(msg);
                        }
                    }
                } catch (Exception e1) {
                    Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
                }
            }
        }
    }

    private void sendLoraMessage(OutboundMessage msg) {
        LoRaDriver loraInfo = LoRaDriver.getInstance();

        // With no LoRa port, a stopped device or a failed authorization check, the method returns
        // without changing the message status, so markMessage records it with the status it was
        // fetched with.
        String usingPort = loraInfo.getPortIDByLoop(msg);
        if ("".equals(usingPort)) {
            Logger.getInstance().logError("没有已经启用的LoRa设备。", null, null);
            return;
        }
        msg.setUsingPortID(usingPort);
        String device = loraInfo.getPointedSerialLoraBean(usingPort).getGatewayID();
        if (loraInfo.checkStopLoras(usingPort)) {
            Logger.getInstance().logError("设备" + device + "未启用。", null, null);

            return;
        }
        boolean checkResult = loraInfo.checkAuthorizeInfo(usingPort, msg);
        if (checkResult == false) {
            return;
        }

        boolean sendResult = loraInfo.sendMessage(msg);

        // After a successful send, the message is SENT and the device's available count in NewAuth
        // drops by one. An SQLException while updating returns quietly and the message stays SENT.
        if (sendResult) {
            msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
            String serialnum = loraInfo.findDeviceByPortID(usingPort).getSerialNumber();
            int num2 = NewAuth.getAvaliableNum(serialnum);
            num2--;
            try {
                NewAuth.updateAvaliableNum(serialnum, num2);
            } catch (SQLException e) {
                return;
            }
        } else {
            msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
        }
    }

    class LoraInboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("InboundPollingThreadLora() run.", null, null);
            while (!shutdownFlag) {
                try {
                    if (("yes".equals(getProperties().getString("settings.lora_using", "no")))
                    && (LoRaDriver.getInstance().getUsingLoras().size() > 0)) {
                        readLoraInbound();
                    }
                    // The runOnce test is inverted here compared with the SMS threads, with the
                    // same effect: with runOnce set, the loop ends after one read.
                    if (!runOnce) {
                        int nOldWaitSeconds = getProperties().getInt("settings.lora_inbound_interval", 10);
                        for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                            if (nOldWaitSeconds != getProperties().getInt("settings.lora_inbound_interval", 10)) {
                                Logger.getInstance().logInfo("setting changed lora_inbound_interval before=" + nOldWaitSeconds, null, null);
                                break;
                            }
                            if (!threadWait(1000)) {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e1) {
                    Logger.getInstance().logError("Error in InboundPollingThreadLora()", e1, null);
                }
            }
        }
    }

    private void readLoraInbound() {
        // The driver reads first; its collected messages are then tagged with their receiving
        // device before being stored.
        LoRaDriver.getInstance().readLoraMessages();
        List<InboundMessage> msgList = LoRaDriver.getInstance().getInMessages();
        LoRaDriver.getInstance().updateReceiveDeviceID(msgList);
        DbHelper helper = null;

        try {
            helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
        } catch (Exception e) {
            Logger.getInstance().logError("数据库连接异常。。。。。", e, null);
            return;
        }
        for (int i = 0; i < msgList.size(); ++i) {

            try {
                // Each received text is stored as a temporary row tagged LR in db1, and a failed
                // insert is logged and skipped.
                helper.addTmpMsg(msgList.get(i).getText(), 0, "LR", 0, "");
            } catch (Exception e) {
                Logger.getInstance().logError("信息入库失败。。。。。", e, null);
            }

        }
        List<TmpMsg> tmpMsgList = null;
        try {
            // The stored temporary rows are read back and turned into messages by
            // LoRaDriver.getMessages, so delivery works from the database rows, not directly from
            // the driver's list.
            tmpMsgList = helper.getTmpMsg(false, "");
        } catch (Exception e) {
            Logger.getInstance().logError("读数据库失败。。。。。", e, null);
        }

        msgList = new ArrayList<>();
        msgList = LoRaDriver.getInstance().getMessages(tmpMsgList);

        int j = 0;
        while (j < msgList.size()) {
            try {
                // Each delivered message's temporary row is deleted by message id and originator,
                // and the device's NewAuth count drops by one. An SQLException returns before any
                // interface is called, leaving the later rows and the whole batch undelivered.
                helper.deleteTmpMsg(msgList.get(j).getMessageID(), msgList.get(j).getOriginator());
            } catch (Exception e) {
                Logger.getInstance().logError("信息删除失败。。。。。", e, null);
            }
            try {
                String serialnum = LoRaDriver.getInstance().findDeviceByGatewayID(msgList.get(j).getGatewayId()).getSerialNumber();
                int num2 = NewAuth.getAvaliableNum(serialnum);
                num2--;
                NewAuth.updateAvaliableNum(serialnum, num2);
            } catch (SQLException e) {
                Logger.getInstance().logError("获取授权信息失败", e, null);
                return;
            }
            j++;
        }

        try {
            if (msgList.size() > 0) {
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isInbound()) {
                        // Inbound interfaces get the LoRa-specific LoRaMessagesReceived callback,
                        // not messagesReceived.
                        inf.LoRaMessagesReceived(msgList);
                    }
                    System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: " + inf.isInbound());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: reading LoRa messages exception!", e, null);
        }
    }

    //NbIoT
    void sendNbIoTMessages(List<OutboundMessage> msgListNbIoT) {
        try {
            for (int i = 0; i < getInfList().size(); i++) {
                Object inf = getInfList().get(i);
                if (((Interface) inf).isOutbound() && inf instanceof Database) {
                    Database db = (Database) inf;
                    msgListNbIoT.addAll(db.getMessagesToSendNbIoT());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
        }
        for (int i1 = 0; i1 < msgListNbIoT.size(); i1++) {
            OutboundMessage msg = msgListNbIoT.get(i1);
            msg.setDispatchDate(new Date());

            try {
                // In sync mode, the default, NbIoTModem sends the message and it is then marked on
                // each outbound interface.
                if (getProperties().getString("settings.send_mode", "sync").equalsIgnoreCase("sync")) {
                    NbIoTModem.getInstance().sendMessage(msg);
                    try {
                        for (int i = 0; i < getInfList().size(); i++) {
                            Interface<? extends Object> inf = getInfList().get(i);
                            if (inf.isOutbound()) {
                                inf.markMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        Logger.getInstance().logError("JDSMSServer: sync sending messages exception!", e, null);
                    }
                } else {
                        // Otherwise the thread polls once a second for an idle NbIoT device, for
                        // up to 240 tries. A false threadWait ends the search with no device, and
                        // the message is then marked UNSENT. The search runs per message, so a
                        // batch of 3 with no idle device can hold this thread for about 12
                        // minutes.
                        int waitTimes = 0;
                        boolean enableAddTask = false;
                        while (true) {
                            if ((NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size() > 0)
                                    && NbIoTDeviceInfoGetter.getInstance().hasIdleDevice(msg)) {
                                enableAddTask = true;
                                break;
                            }
                            if (threadWait(1000)) {
                                waitTimes++;
                                if (waitTimes >= 240) {   //四分钟
                                    Logger.getInstance().logInfo("JDSMSServer: 未找到可用NbIoT设备!", null, null);
                                    break;
                                }
                                continue;
                            }
                            break;
                        }
                        // A found device leads to a pool task named by gateway id plus index; the
                        // message is not marked here in that case.
                        if (enableAddTask) {
                            ThreadPool.getInstance().initThreadPool();
                            ServiceThread sendMessage = new NbIoTServiceThread(msg);
                            sendMessage.setThreadName(msg.getGatewayId() + i1);
                            ThreadPool.getInstance().addTask(sendMessage);  //任务队列提交
                        }else {
                            msg.setMessageStatus(OutboundMessage.MessageStatuses.UNSENT);

                            try {
                                for (int i = 0; i < getInfList().size(); ++i) {
                                    Interface<? extends Object> inf = getInfList().get(i);
                                    if (inf.isOutbound()) {
                                        inf.markMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.getInstance().logError("JDSMSServer: unsync sending messages exception!", e, null);
                            }
                        }
                    }

            } catch (Exception e) {
                // An exception from the sync send or the search marks the message with whatever
                // status it has; marking errors are logged and the loop goes on.
                Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
                try {
                    for (int i = 0; i < getInfList().size(); i++) {
                        Interface<? extends Object> inf = getInfList().get(i);
                        if (inf.isOutbound()) {
                            inf.markMessage(msg);
                        }
                    }
                } catch (Exception e1) {
                    Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
                }
            }
        }
    }

    private void readNbIoTInbound() {
        // The modem reads first, and NbIoTMessageHolder then supplies what was read.
        NbIoTModem.getInstance().readNbIoTMessages();

        List<InboundMessage> msgList = NbIoTMessageHolder.getInstance().getInMessages();
        DbHelper helper = null;

        try {
            helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
        } catch (Exception e) {
            Logger.getInstance().logError("数据库连接异常。。。。。", e, null);
            return;
        }

        for (int i = 0; i < msgList.size(); ++i) {
            try {
                // Texts are stored as temporary rows tagged NB in db1; failures are logged per
                // message.
                helper.addTmpMsg(msgList.get(i).getText(), 0, "NB", 0, "");
            } catch (Exception e) {
                Logger.getInstance().logError("信息入库失败。。。。。", e, null);
            }
        }
        List<TmpMsg> tmpMsgList = null;
        try {
            tmpMsgList = helper.getTmpMsg(false, "");
        } catch (Exception e) {
            Logger.getInstance().logError("读数据库失败。。。。。", e, null);
        }
        msgList = new ArrayList<>();
        // The rows read back are converted by NbIoTModem.getMessages into the messages delivered
        // below.
        msgList = NbIoTModem.getInstance().getMessages(tmpMsgList);


        // Unlike the LoRa path, all temporary rows are deleted in one loop before any
        // authorization count changes, so an SQLException in the next loop leaves the rows already
        // gone and the batch undelivered.
        int j = 0;
        while (j < msgList.size()) {
            try {
                helper.deleteTmpMsg(msgList.get(j).getMessageID(), msgList.get(j).getOriginator());
            } catch (Exception e) {
                Logger.getInstance().logError("信息删除失败。。。。。", e, null);
            }
            j++;
        }

        // Each delivered message lowers its device's NewAuth available count by one.
        j = 0;
        while (j < msgList.size()) {
            try {
                String serialnum = NbIoTDeviceInfoGetter.getInstance().findDeviceByGatewayID(msgList.get(j).getGatewayId()).getSerialNumber();
                int num2 = NewAuth.getAvaliableNum(serialnum);
                num2--;
                NewAuth.updateAvaliableNum(serialnum, num2);
            } catch (SQLException e) {
                Logger.getInstance().logError("获取授权信息失败", e, null);
                return;
            }
            j++;
        }

        try {
            if (msgList.size() > 0) {
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isInbound()) {
                        inf.messagesReceived(msgList);
                    }
                    System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: " + inf.isInbound());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: reading NbIoT messages exception!", e, null);
        }
    }

    class NbIoTInboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("InboundPollingThreadNbIoT() run.", null, null);
            while (!shutdownFlag) {
                try {
                    // Requires settings.nbiot_using to be exactly "yes" and a listed NbIoT device
                    // in use; the interval comes from settings.nbiot_inbound_interval, default 12
                    // seconds.
                    if (("yes".equals(getProperties().getString("settings.nbiot_using", "no")))
                            && (NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size() > 0)) {
                        readNbIoTInbound();
                    }
                    if (!runOnce) {
                        int nOldWaitSeconds = getProperties().getInt("settings.nbiot_inbound_interval", 12);
                        for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                            if (nOldWaitSeconds !=
                                    getProperties().getInt("settings.nbiot_inbound_interval", 12)) {   //每隔指定时间执行下一次搜索任务
                                Logger.getInstance().logInfo("setting changed nbiot_inbound_interval before=" + nOldWaitSeconds,
                                        null, null);
                                break;
                            }
                            if (!threadWait(1000)) {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in InboundPollingThreadNbIoT()", e, null);
                }
            }
        }
    }

    class NbIoTOutboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("OutboundPollingThreadNbIoT() run.", null, null);
            List<OutboundMessage> msgList = new ArrayList<>();
            while (shutdownFlag != true) {
                try {
                    // Same gate as the inbound NbIoT thread; the interval comes from
                    // settings.nbiot_outbound_interval, default 6 seconds.
                    if (("yes".equals(getProperties().getString("settings.nbiot_using", "no")))
                    && (NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size() > 0)) {
                        sendNbIoTMessages(msgList);
                    }
                    if (runOnce) {
                        break;
                    }
                    int nOldWaitSeconds = getProperties().getInt("settings.nbiot_outbound_interval", 6);
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != getProperties().getInt("settings.nbiot_outbound_interval", 6)) {
                            Logger.getInstance().logInfo("setting changed nbiot_outbound_interval before=" + nOldWaitSeconds, null, null);
                            break;
                        }
                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in OutboundPollingThreadNbIoT()", e, null);
                } finally {
                    msgList.clear();
                }
            }
        }
    }


    class BigDipperInboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("InboundPollingThreadBigDipper() run.", null, null);
            while (!shutdownFlag) {
                try {
                    // Requires settings.bd_using to be exactly "yes" and a BD device in use; the
                    // interval comes from settings.bd_inbound_interval, default 6 seconds.
                    if (("yes".equals(getProperties().getString("settings.bd_using", "no")))
                            && (BDDeviceInfoGetter.getInstance().getUsingBDList().size() > 0)) {
                        readBigDipperInbound();
                    }
                    if (!runOnce) {
                        int nOldWaitSeconds = getProperties().getInt("settings.bd_inbound_interval", 6);
                        for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                            if (nOldWaitSeconds !=
                                    getProperties().getInt("settings.bd_inbound_interval", 6)) {
                                Logger.getInstance().logInfo("setting changed bd_inbound_interval before=" + nOldWaitSeconds, null, null);
                                break;
                            }
                            if (!threadWait(1000)) {
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in InboundPollingThreadBigDipper()", e, null);
                }
            }
        }
    }

    private void readBigDipperInbound() {
        BDDriver.getInstance().readBigDipperMessages();

        List<InboundMessage> msgList = BDMessageHolder.getInstance().getInMessages();
        // scMsgList holds the messages BDMessageHolder selects for the SC encoding; those skip the
        // temporary table and are added to the delivered list directly.
        List<InboundMessage> scMsgList = BDMessageHolder.getInstance().getInMessages(msgList, Message.MessageEncodings.SC);
        DbHelper helper = null;
        try {
            helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
        } catch (Exception e) {
            Logger.getInstance().logError("数据库连接异常。。。。。", e, null);
            return;
        }
        for (int i = 0; i < msgList.size(); i++) {
            try {
                // Only non-SC messages are stored as temporary rows tagged BD.
                if (msgList.get(i).getEncoding() != Message.MessageEncodings.SC) {
                    helper.addTmpMsg(msgList.get(i).getText(), 0, "BD", 0, "");
                }
            } catch (Exception e) {
                Logger.getInstance().logError("信息入库失败。。。。。", e, null);
            }
        }
        List<TmpMsg> tmpMsgList = null;
        try {
            tmpMsgList = helper.getTmpMsg(false, "");
        } catch (Exception e) {
            Logger.getInstance().logError("读数据库失败。。。。。", e, null);
        }
        List<InboundMessage> receiveMsgList = BDDriver.getInstance().getMessages(tmpMsgList);
        // The list to deliver is the rows converted by BDDriver plus the SC messages, in that
        // order.
        receiveMsgList.addAll(scMsgList);
        for (int j = 0; j < receiveMsgList.size(); j++) {
            try {
                // The authorization count drops before the temporary row is deleted. An
                // SQLException returns before delivery, and rows from this message onward stay in
                // the table.
                String serialnum = BDDeviceInfoGetter.getInstance().findDeviceByGatewayID(receiveMsgList.get(j).getGatewayId()).getSerialNumber();
                int num2 = NewAuth.getAvaliableNum(serialnum);
                num2--;
                NewAuth.updateAvaliableNum(serialnum, num2);
            } catch (SQLException e) {
                Logger.getInstance().logError("获取授权信息失败", e, null);
                return;
            }
            try {
                if (receiveMsgList.get(j).getEncoding() != Message.MessageEncodings.SC) {
                    helper.deleteTmpMsg(receiveMsgList.get(j).getMessageID(), receiveMsgList.get(j).getOriginator());
                }
            } catch (Exception e) {
                Logger.getInstance().logError("信息删除失败。。。。。", e, null);
            }
        }
        try {
            if (receiveMsgList.size() > 0) {
                for (int i = 0; i < getInfList().size(); i++) {
                    Interface<? extends Object> inf = getInfList().get(i);
                    if (inf.isInbound()) {
                        // Inbound interfaces get the BD-specific BDMessagesReceived callback.
                        inf.BDMessagesReceived(receiveMsgList);
                    }
                    System.out.println("interface : messagesReceived " + inf.getClass().getName() + "inf.isInbound: " + inf.isInbound());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: reading LoRa messages exception!", e, null);
        }
    }

    class BigDipperOutboundPollingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().logInfo("OutboundPollingThreadBigDipper() run.", null, null);
            List<OutboundMessage> msgList = new ArrayList<>();
            while (!shutdownFlag) {
                try {
                    // Same gate as the BD inbound thread; the interval comes from
                    // settings.bd_outbound_interval, default 6 seconds.
                    if ("yes".equals(getProperties().getString("settings.bd_using", "no"))
                    && (BDDeviceInfoGetter.getInstance().getUsingBDList().size() > 0)) {
                        sendBigDipperMessages(msgList);
                    }
                    if (runOnce) {
                        break;
                    }
                    int nOldWaitSeconds = getProperties().getInt("settings.bd_outbound_interval", 6);
                    for (int ii = 0; ii < nOldWaitSeconds; ++ii) {
                        if (nOldWaitSeconds != getProperties().getInt("settings.bd_outbound_interval", 6)) {
                            Logger.getInstance().logInfo("setting changed bd_outbound_interval before=" + nOldWaitSeconds, null, null);
                            break;
                        }

                        if (!threadWait(1000)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logError("Error in OutboundPollingThreadBigDipper()", e, null);
                } finally {
                    msgList.clear();
                }
            }
        }
    }

    void sendBigDipperMessages(List<OutboundMessage> BDmsgList) {
        try {
            for (int i = 0; i < getInfList().size(); i++) {
                Object inf = getInfList().get(i);
                if (((Interface) inf).isOutbound() && inf instanceof Database) {
                    Database db = (Database) inf;
                    BDmsgList.addAll(db.getMessagesToSendBigDipper());
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
        }

        for (int i1 = 0; i1 < BDmsgList.size(); i1++) {
            OutboundMessage msg = BDmsgList.get(i1);
            msg.setDispatchDate(new Date());
            try {
                // In sync mode, the default, BDModem sends the message directly and it is then
                // marked on each outbound interface.
                if (getProperties().getString("settings.send_mode", "sync").equalsIgnoreCase("sync")) {
                    BDModem.getInstance().sendMessage(msg);
                    try {
                        for (int i = 0; i < getInfList().size(); i++) {
                            Interface<? extends Object> inf = getInfList().get(i);
                            if (inf.isOutbound()) {
                                inf.markMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
                    }
                } else {
                        // The search for an idle BD device waits 60000 ms between tries, up to 40
                        // tries. A false threadWait ends it with no device, so the message is
                        // marked UNSENT; a found device gets a pool task, and the message is not
                        // marked here.
                        int waitTimes = 0;
                        boolean enableAddTask = false;
                        while (true) {
                            if ((BDDeviceInfoGetter.getInstance().getUsingBDList().size() > 0)
                                    && BDDeviceInfoGetter.getInstance().hasIdleDevice(msg)) {
                                enableAddTask = true;
                                break;
                            }
                            if (threadWait(60000)) {
                                waitTimes++;
                                if (waitTimes >= 40) {   //四十分钟
                                    Logger.getInstance().logInfo("JDSMSServer: 未找到可用北斗设备!", null, null);
                                    break;
                                }
                                continue;
                            }
                            break;
                        }
                        if (enableAddTask) {
                            ThreadPool.getInstance().initThreadPool();
                            ServiceThread sendMessage = new BDServiceThread(msg);
                            sendMessage.setThreadName(msg.getGatewayId() + i1);
                            ThreadPool.getInstance().addTask(sendMessage);
                        } else {
                            msg.setMessageStatus(OutboundMessage.MessageStatuses.UNSENT);

                            try {
                                for (int i = 0; i < getInfList().size(); ++i) {
                                    Interface<? extends Object> inf = getInfList().get(i);
                                    if (inf.isOutbound()) {
                                        inf.markMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.getInstance().logError("JDSMSServer: unsync sending messages exception!", e, null);
                            }
                        }
                }
            } catch (Exception e) {
                Logger.getInstance().logError("JDSMSServer: sending messages exception!", e, null);
                try {
                    for (int i = 0; i < getInfList().size(); i++) {
                        Interface<? extends Object> inf = getInfList().get(i);
                        if (inf.isOutbound()) {
                            inf.markMessage(msg);
                        }
                    }
                } catch (Exception e1) {
                    Logger.getInstance().logError("JDSMSServer: sending messages exception!", e1, null);
                }
            }
        }
    }

    /**
     *  通知微信转发收到的短信
     * */
    private void notifyWechatTransfer() {
        // Called at the end of readInboundMessages and readAllInboundMessages, and not from the
        // phone, LoRa, NbIoT or BD paths.
        wechatTransfer.onSmsReceived();
    }

    public boolean threadWait(long nTimeOut) {
        // Every wait in this class goes through here; callers treat a false return as a signal to
        // stop waiting and, in most loops, to start their next pass at once.
        return JDApp.app().threadWait(nTimeOut);
    }

    public void userConsolePrint(String szFlag, String szLine) {
        if (!isUserPrintAllowed(szFlag)) {
            return;
        }
        System.out.println("[" + szFlag + "]" + szLine);
    }

    public void userConsolePrintByTime(String szFlag, String szLine) {
        if (!isUserPrintAllowed(szFlag)) {
            return;
        }
        // Each call builds its own formatter, so threads printing at once share none.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println(sdf.format(new Date()) + " [" + szFlag + "]" + szLine);
    }

    private boolean isUserPrintAllowed(String szFlag) {
        // A non-empty flag is allowed when it occurs anywhere in the userprint setting, default
        // "0"; a null or empty flag is always allowed. Example: userprint DebugEmail allows
        // DebugEmail and also Debug, since the match is a substring test.
        String userprint = getProperties().getString("userprint", "0");
        if (szFlag != null && szFlag.length() > 0) {
            if (userprint.indexOf(szFlag) < 0) {
                return false;
            }
        }
        return true;
    }

    public String geNetDeviceListInfo() {
        String szRet = "";
        // Slots netdevice.0 to netdevice.255 are scanned with gaps allowed. Each becomes "ip
        // (startPort-endPort)" from keys under the slot's first value, joined with <br>. A slot
        // missing one of the keys throws, is printed, and is skipped.
        for (int i = 0; i < 256; i++) {
            try {
                String propName = "netdevice." + i;
                String[] propValues = getProperties().getStringArray(propName);
                if (ArrayUtils.isEmpty(propValues)) {
                    continue;
                }
                String szInfo = this.getProperties().getProperty(propValues[0] + ".ip").toString() + " (" + this.getProperties().getProperty(propValues[0] + ".startPort").toString() + "-" + this.getProperties().getProperty(propValues[0] + ".endPort").toString() + ")";
                if (szRet.length() > 0) {
                    szRet += "<br>";
                }
                szRet += szInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no usable slot, the result is "-" instead of an empty string.
        if (szRet.length() < 1) {
            szRet = "-";
        }
        return szRet;
    }

}
