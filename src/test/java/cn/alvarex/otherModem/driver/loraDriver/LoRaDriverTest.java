/*
 * Exercises the LoRa driver singleton against two devices served by one Python script. setUp
 * writes per-device entries and shared settings into the server configuration, then calls
 * initForLoRa to read them. send() and receive() replay the steps of the outbound and inbound
 * polling threads, so the tests run without threads. The devices, driver state and licence
 * allowances are shared across tests, which is why a frame left unread in one test can be read by
 * a later receive().
 */
package cn.alvarex.otherModem.driver.loraDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LoRa send and receive between two E32-433T30S stand-ins, DES frames keyed by settings.secretkey. */
public class LoRaDriverTest {
    /**
     * The device script; tearDown closes it after both devices are stopped and deleted.
     */
    static StandIn air;
    static LoRaDriver driver = LoRaDriver.getInstance();
    /**
     * Per-run serial prefix: lt1 and lt2 get this plus 1 and 2, which are the keys the trial test
     * passes to NewAuth.
     */
    static String serial = "LORA" + System.nanoTime();

    @BeforeClass
    public static void setUp() throws Exception {
        // Each spec is name, address and channel, matching the lt1 and lt2 entries written below.
        air = new StandIn("lora_e32.py", "lt1:0A01:17", "lt2:0A02:17");
        PropertiesConfiguration props = StandIn.config();
        // Both devices use this one key, so each can decrypt the other's frames.
        props.setProperty("settings.secretkey", "Kx7pLoRa2q");
        // Outbound slip interval and response wait are kept short so that sends return quickly.
        props.setProperty("settings.lora_outbound_slip_interval", "1");
        props.setProperty("settings.lora_wait_response", "300");
        for (int i = 1; i <= 2; i++) {
            props.setProperty("loraDevice." + (200 + i), "lt" + i + ",LoRa");
            props.setProperty("lt" + i + ".port", air.port("lt" + i));
            props.setProperty("lt" + i + ".baudrate", "9600");
            props.setProperty("lt" + i + ".address", "0A0" + i);
            props.setProperty("lt" + i + ".channel", "17");
            props.setProperty("lt" + i + ".type", "E32-433T30S");
            props.setProperty("lt" + i + ".serial_number", serial + i);
            props.setProperty("lt" + i + ".using_status", "1");
        }
        // Must come after the entries above, since initialization reads them from the
        // configuration.
        driver.initForLoRa();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        for (int i = 1; i <= 2; i++) {
            driver.stopDevice(air.port("lt" + i));
            driver.deleteLora(air.port("lt" + i));
        }
        air.close();
    }

    /** What LoraInboundPollingThread does with what the device read. */
    static List<InboundMessage> receive() {
        // Reads what the devices received into the driver's list, then sets the receiving device
        // on each. The result is turned into temp-table rows marked "LR", which getMessages
        // rebuilds into whole messages.
        driver.readLoraMessages();
        List<InboundMessage> raw = driver.getInMessages();
        driver.updateReceiveDeviceID(raw);
        return driver.getMessages(StandIn.asTmpMsgs(raw, "LR"));
    }

    /** What LoraOutboundPollingThread does with a queued message. */
    static boolean send(OutboundMessage msg) {
        // The chosen port is stored on the message before the check. && means a refused device
        // never reaches sendMessage.
        String port = driver.getPortIDByLoop(msg);
        msg.setUsingPortID(port);
        return driver.checkAuthorizeInfo(port, msg) && driver.sendMessage(msg);
    }

    @Test
    public void sendAndReceiveOverTheAir() throws Exception {
        String text = "LoRa 你好，一条分成两段的信息";
        OutboundMessage msg = new OutboundMessage("0A02", text);
        msg.setGatewayId("lt1");
        msg.setMessageID(4242);
        msg.setEncoding(Message.MessageEncodings.ENCUCS2);
        assertTrue(send(msg));

        List<InboundMessage> in = receive();
        assertEquals(1, in.size());
        InboundMessage got = in.get(0);
        // Received by lt2, whose address is the recipient. The originator is the sending device's
        // address.
        assertEquals("lt2", got.getGatewayId());
        assertEquals("0A01", got.getOriginator());
        assertEquals(Message.MessageEncodings.ENCUCS2, got.getEncoding());
        assertFalse(got.isError());
        // an unregistered device marks its messages, then the text follows whole
        assertTrue(got.getText(), got.getText().endsWith(text));
        // Longer than the text because of the marker put in front of an unregistered device's
        // messages.
        assertTrue(got.getText().length() > text.length());
    }

    @Test
    public void aStoppedDeviceInWorkModeStartsAgain() throws Exception {
        String port = air.port("lt1");
        assertTrue(driver.stopDevice(port));
        // While lt1 is stopped, the script switches it to work mode; the check below expects it to
        // stay silent.
        air.command("mode lt1 work");
        // as DeviceConfigAction.startLoras: only a module that stays silent to C1 C1 C1 is started
        assertEquals("OK", driver.checkDeviceMode(driver.getSerialPort(port)));
        assertTrue(driver.startDevice(port, new ArrayList<String>()));

        OutboundMessage out = new OutboundMessage("0A02", "sent again");
        out.setGatewayId("lt1");
        out.setMessageID(4246);
        assertTrue(send(out));
        // One direction after the restart. The reply below checks that lt1 also listens again.
        assertTrue(receive().get(0).getText().endsWith("sent again"));
        OutboundMessage back = new OutboundMessage("0A01", "heard again");
        back.setGatewayId("lt2");
        back.setMessageID(4247);
        assertTrue(send(back));
        InboundMessage got = receive().get(0);
        assertEquals("lt1", got.getGatewayId());
        assertTrue(got.getText().endsWith("heard again"));
    }

    @Test
    public void aDeviceWhoseTrialIsUsedUpIsRefused() throws Exception {
        // lt2's allowance is set to zero: it may neither send nor read.
        NewAuth.updateAvaliableNum(serial + "2", 0);
        try {
            OutboundMessage out = new OutboundMessage("0A01", "no more");
            out.setGatewayId("lt2");
            out.setMessageID(4244);
            assertFalse(send(out));

            OutboundMessage in = new OutboundMessage("0A02", "unheard");
            in.setGatewayId("lt1");
            in.setMessageID(4245);
            // lt1 still sends, but lt2 reads nothing while its allowance is zero.
            assertTrue(send(in));
            assertTrue(receive().isEmpty());
        } finally {
            // Restored even on failure, so other tests that send from lt2 are not refused.
            NewAuth.updateAvaliableNum(serial + "2", 88);
        }
        // the frame waited in the port: with its allowance back the device reads it
        assertTrue(receive().get(0).getText().endsWith("unheard"));
    }
}
