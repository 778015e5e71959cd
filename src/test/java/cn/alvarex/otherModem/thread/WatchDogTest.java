/*
 * Runs the WatchDog thread against two LoRa modules, lw1 and lw2, whose ports come from a StandIn,
 * and checks how it handles lw1 going down and coming back. While lw1 is down its using status
 * must turn to "2" and stay there; once lw1 is back the status must return to "1" and the port
 * must carry a message again. setUp writes every setting before initForLoRa reads them and starts
 * the shared WatchDog singleton. The LoRaDriver singleton and the watchdog thread are shared by
 * the whole class and outlive each test, so tearDown stops and removes both devices.
 */
package cn.alvarex.otherModem.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.StandIn;
import cn.alvarex.otherModem.bean.LoraBean;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;

import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The watchdog restarts a LoRa module whose stand-in went away, once it is back. */
public class WatchDogTest {
    static StandIn air;
    /**
     * The same driver instance that the watchdog works on, so status changes it makes show up on
     * the beans read here.
     */
    static LoRaDriver driver = LoRaDriver.getInstance();
    static PropertiesConfiguration props;

    @BeforeClass
    public static void setUp() throws Exception {
        // The module names become gateway IDs and port lookup keys below; the address and channel
        // in each spec match the lwN.address and lwN.channel properties.
        air = new StandIn("lora_e32.py", "lw1:0C01:19", "lw2:0C02:19");
        props = StandIn.config();
        props.setProperty("settings.secretkey", "Wd4gKey9Lx");
        // Small intervals so the watchdog's checks and restarts happen within the waits of the
        // test.
        props.setProperty("settings.lora_outbound_slip_interval", "1");
        props.setProperty("settings.device_check_interval", "1");
        props.setProperty("settings.device_restart_sleep_times", "300");
        // Makes the serial numbers differ between runs, e.g. "LORA" + run + "1" for lw1.
        String run = String.valueOf(System.nanoTime());
        for (int i = 1; i <= 2; i++) {
            // Registers the devices under the keys loraDevice.211 and loraDevice.212.
            props.setProperty("loraDevice." + (210 + i), "lw" + i + ",LoRa");
            props.setProperty("lw" + i + ".port", air.port("lw" + i));
            props.setProperty("lw" + i + ".baudrate", "9600");
            props.setProperty("lw" + i + ".address", "0C0" + i);
            props.setProperty("lw" + i + ".channel", "19");
            props.setProperty("lw" + i + ".type", "E32-433T30S");
            props.setProperty("lw" + i + ".serial_number", "LORA" + run + i);
            props.setProperty("lw" + i + ".using_status", "1");
        }
        // Must follow the property writes, since the driver takes its devices from this
        // configuration.
        driver.initForLoRa();
        WatchDog watchDog = WatchDog.getInstance();
        // A Thread can be started only once, so the singleton is started only if it isn't already
        // running.
        if (!watchDog.isAlive()) {
            watchDog.setName("otherModemWatchDog");
            watchDog.start();
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The watchdog keeps running after the class ends, so its check interval is lengthened
        // again.
        props.setProperty("settings.device_check_interval", "60");
        for (int i = 1; i <= 2; i++) {
            // Each device is stopped before it is deleted from the driver.
            driver.stopDevice(air.port("lw" + i));
            driver.deleteLora(air.port("lw" + i));
        }
        air.close();
    }

    @Test
    public void restartsADeviceThatWentAwayAndCameBack() throws Exception {
        LoraBean lw1 = driver.findDeviceByGatewayID("lw1");
        air.command("down lw1");
        assertTrue("marked for restart", StandIn.await(() -> "2".equals(lw1.getUsingStatus()), 10));
        // Waiting past one check interval shows the watchdog leaves the status at "2" while the
        // device stays away.
        Thread.sleep(1000);
        assertEquals("no restart while the device is away", "2", lw1.getUsingStatus());

        air.command("up lw1");
        assertTrue("restarted", StandIn.await(() -> "1".equals(lw1.getUsingStatus()), 10));

        // the port was reopened on the device that came back
        OutboundMessage msg = new OutboundMessage("0C02", "after the restart");
        msg.setGatewayId("lw1");
        msg.setMessageID(7171);
        // The port is picked through the gateway ID, so this send goes through lw1's reopened
        // port.
        msg.setUsingPortID(driver.getPortIDByLoop(msg));
        assertTrue(driver.sendMessage(msg));
        driver.readLoraMessages();
        List<InboundMessage> raw = driver.getInMessages();
        driver.updateReceiveDeviceID(raw);
        List<InboundMessage> in = driver.getMessages(StandIn.asTmpMsgs(raw, "LR"));
        // Exactly one message arriving shows the reopened port both sent and received.
        assertEquals(1, in.size());
        assertEquals("after the restart", in.get(0).getText());
    }
}
