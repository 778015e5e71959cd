/*
 * Runs an endless background cycle over every device collected from the three info getters. Each
 * cycle sleeps, then marks each enabled device whose driver reports a bad connection with
 * usingStatus "2". It then rebuilds the list and retries restarting each "2" device until it
 * succeeds ("1") or runs out of retries ("0"). Devices with status "0" are skipped in both passes,
 * and the intervals and retry limit come from the server properties.
 */
package cn.alvarex.otherModem.thread;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.ModemBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.modem.Modem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class WatchDog extends Thread {
    public static final Logger log = Logger.getRootLogger();

    private WatchDog(){
    }

    /**
     * 使用静态内部类加载来实现单例设计模式
     */
    private static class WatchDogHolder {
       private static WatchDog instance = new WatchDog();
    }

    public static WatchDog getInstance(){
        return WatchDogHolder.instance;
    }

    @Override
    public void run() {
        // 使用配置实例获取其他的配置
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // Each pass is one check-then-restart cycle, and the loop has no exit condition.
        for (; ; ) {
            try {
                /* check devices status */
                Thread.sleep(props.getInt("settings.device_check_interval", 60) * 1000);

                List<ModemBean> nbiotDeviceList = getAllDevices();
                for (int i = 0; i < nbiotDeviceList.size(); i++) {
                    ModemBean device = nbiotDeviceList.get(i);
                    if ("0".equals(device.getUsingStatus())) {
                        log.info("设备" + device.getGatewayID() + "未启用。。。");
                        continue;
                    }
                    // This only flags the device, and the restart happens in the second pass after
                    // every device has been checked.
                    if (!Modem.getDriver(device.getDeviceType()).connectionOK(device.getPortID())) {
                        // set device using_status = 2
                        log.error("设备连接异常，即将重启【watchdog】");
                        device.setUsingStatus("2");
                    }
                }
            } catch (Exception e) {
                // Any exception lands here, not just an interrupted sleep. The check pass stops,
                // and the restart pass below still runs.
                log.error("检测设备状态中间的休眠被打断。。。");
            }


            List<ModemBean> deviceList = getAllDevices();
            for (int i = 0; i < deviceList.size(); i++) {
                ModemBean device = deviceList.get(i);
                if ("0".equals(device.getUsingStatus())) {
                    continue;
                }
                // Counts failed attempts. With the default limit of 3600 the check retryTimes >
                // limit first holds after the 3601st failure.
                int retryTimes = 0;
                while (true) {
                    if (!"2".equals(device.getUsingStatus())) {
                        break;
                    }
                    log.info("设备" + device.getGatewayID() + "准备重启。。。");
                    log.info("第" + retryTimes + "次重启设备" + device.getGatewayID() + "...");
                    boolean restartSucess = false;
                    restartSucess = Modem.getDriver(device.getDeviceType()).restartDevice(device.getPortID());
                    if (restartSucess) {
                        log.info("设备" + device.getGatewayID() + "重启成功...");
                        device.setUsingStatus("1");
                        break;
                    }
                    retryTimes++;
                    if (retryTimes > props.getInt("settings.device_restart_times", 3600)) {
                        log.info("设备" + device.getGatewayID() + "重启失败");
                        // Giving up disables the device, so later cycles skip it.
                        device.setUsingStatus("0");
                        break;
                    }
                    try {
                        // This pause is in milliseconds (default 10000), unlike the check
                        // interval, which is in seconds.
                        Thread.sleep(props.getInt("settings.device_restart_sleep_times", 10000));
                    } catch (InterruptedException e) {
                        log.error("设备重启等待被打断。。。");
                    }
                }
            }
        }
    }

    /**
     * 获取所有设备信息
     * @return List<ModemBean>
     */
    private List<ModemBean> getAllDevices() {
        // Concatenates the NB-IoT, LoRa and BD device lists, in that order, into a new list on
        // each call.
        List<ModemBean> list = new ArrayList<>();
        list.addAll(NbIoTDeviceInfoGetter.getInstance().getAll());
        list.addAll(LoRaDriver.getInstance().getAll());
        list.addAll(BDDeviceInfoGetter.getInstance().getAll());
        return list;
    }
}
