/*
 * Runs an end-to-end exchange between two NB-IoT devices registered in the shared configuration: a
 * Quectel_BC26 entry on a StandIn port and a JD-VITUAL-NBIOT-DEVICE entry. setUp writes the MQTT
 * settings and both device entries before initForNbIoT loads them, then starts each driver, and
 * tearDown stops and deletes them. Tests send through NbIoTModem, choosing the device by gateway
 * id, and read back with receive, which polls every device once. The trial test changes the
 * NewAuth quota for the virtual device and restores it in a finally block.
 */
package cn.alvarex.otherModem.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.StandIn;
import cn.alvarex.otherModem.driver.nbiotDriver.BC26NbIoTDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.VirtualNbIoTDriver;
import cn.alvarex.otherModem.nbiot.JDMqttConnectOptions;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;

import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A BC26 module (stand-in on a pseudo-terminal, its own MQTT link) and a virtual NB-IoT device (Paho)
 * sending to each other through the Mosquitto broker on 127.0.0.1:1883.
 */
public class NbIoTModemTest {
    static StandIn module;
    static NbIoTDeviceInfoGetter devices = NbIoTDeviceInfoGetter.getInstance();
    /**
     * Adds up to ten clock digits to a fixed 15-digit base, so each run registers a new serial; a
     * remainder of 1234567890 gives 860001234567890.
     */
    static String imei = String.valueOf(860000000000000L + System.nanoTime() % 10000000000L);
    static String moduleId, virtualId;

    @BeforeClass
    public static void setUp() throws Exception {
        module = new StandIn("nbiot_bc26.py", "nt1:" + imei);
        PropertiesConfiguration props = StandIn.config();
        props.setProperty("settings.mqtt_server", "127.0.0.1");
        props.setProperty("settings.mqtt_port", "1883");
        props.setProperty("settings.mqtt_authorize_server", "127.0.0.1");
        props.setProperty("settings.nbiot_outbound_slip_interval", "0");
        props.setProperty("settings.send_mode", "sync");
        // The BC26 id is derived from the serial and the virtual id from an empty string; both are
        // written into the entries below, and the tests address messages to them.
        moduleId = BC26NbIoTDriver.getInstance().getCommunicationID(imei);
        virtualId = VirtualNbIoTDriver.getInstance().getCommunicationID("");
        // The value names the key prefix nt1 used by the nt1.* entries that follow.
        props.setProperty("nbiotDevice.201", "nt1,NbIoT");
        props.setProperty("nt1.port", module.port("nt1"));
        props.setProperty("nt1.device_type", "Quectel_BC26");
        props.setProperty("nt1.serial_number", imei);
        props.setProperty("nt1.communication_id", moduleId);
        props.setProperty("nbiotDevice.202", "nt2,NbIoT");
        props.setProperty("nt2.port", "Vitual-99-COM");
        props.setProperty("nt2.device_type", "JD-VITUAL-NBIOT-DEVICE");
        props.setProperty("nt2.serial_number", virtualId);
        props.setProperty("nt2.communication_id", virtualId);
        // Must run after every property above is set, because it loads the device entries from the
        // configuration.
        devices.initForNbIoT();
        // started as the console's device page starts them
        assertTrue(Modem.getDriver("Quectel_BC26").startDevice(module.port("nt1")));
        assertTrue(Modem.getDriver("JD-VITUAL-NBIOT-DEVICE").startDevice("Vitual-99-COM"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Modem.getDriver("Quectel_BC26").stopDevice(module.port("nt1"));
        devices.deleteNbIoT(module.port("nt1"));
        devices.deleteNbIoT("Vitual-99-COM");
        module.close();
    }

    static OutboundMessage message(String from, String to, String text, int id) {
        OutboundMessage msg = new OutboundMessage(to, text);
        msg.setGatewayId(from);
        msg.setMessageID(id);
        msg.setEncoding(Message.MessageEncodings.ENCUCS2);
        return msg;
    }

    /** What NbIoTInboundPollingThread does: read every device, then rebuild through the temp table. */
    static List<InboundMessage> receive() throws InterruptedException {
        // Gives the broker time to deliver before the single poll; a message that arrives later is
        // missed and the size checks fail.
        Thread.sleep(500);
        NbIoTModem.getInstance().readNbIoTMessages();
        List<InboundMessage> raw = NbIoTMessageHolder.getInstance().getInMessages();
        return NbIoTModem.getInstance().getMessages(StandIn.asTmpMsgs(raw, "NB"));
    }

    @Test
    public void moduleAndVirtualDeviceSendToEachOther() throws Exception {
        OutboundMessage toVirtual = message("nt1", virtualId, "from the module, 你好", 6161);
        NbIoTModem.getInstance().sendMessage(toVirtual);
        // The status is read as soon as sendMessage returns, which relies on the sync send mode
        // set in setUp.
        assertEquals(OutboundMessage.MessageStatuses.SENT, toVirtual.getMessageStatus());
        List<InboundMessage> in = receive();
        assertEquals(1, in.size());
        assertEquals("nt2", in.get(0).getGatewayId());
        // The originator is the sender's communication id, so the two directions check moduleId
        // and then virtualId.
        assertEquals(moduleId, in.get(0).getOriginator());
        // endsWith allows text before the body, and the full text becomes the failure message.
        assertTrue(in.get(0).getText(), in.get(0).getText().endsWith("from the module, 你好"));

        OutboundMessage toModule = message("nt2", moduleId, "from the virtual device", 6162);
        NbIoTModem.getInstance().sendMessage(toModule);
        assertEquals(OutboundMessage.MessageStatuses.SENT, toModule.getMessageStatus());
        in = receive();
        assertEquals(1, in.size());
        assertEquals("nt1", in.get(0).getGatewayId());
        assertEquals(virtualId, in.get(0).getOriginator());
        assertTrue(in.get(0).getText(), in.get(0).getText().endsWith("from the virtual device"));
    }

    /** The virtual device logs in to the broker with the user and password of the settings. */
    @Test
    public void theVirtualDeviceLogsInWithTheSettingsUser() throws Exception {
        // Set after setUp, so this passes only if getOptions reads the settings at call time.
        StandIn.config().setProperty("settings.mqtt_user", "nbuser");
        StandIn.config().setProperty("settings.mqtt_password", "nbpass");
        MqttConnectOptions options = JDMqttConnectOptions.getOptions();
        assertEquals("nbuser", options.getUserName());
        assertEquals("nbpass", new String(options.getPassword()));
    }

    @Test
    public void theLastMessageOfTheTrialGoesThenTheDeviceIsRefused() throws Exception {
        // A quota of one lets exactly one message through: the first send takes it to 0 and the
        // second is refused.
        NewAuth.updateAvaliableNum(virtualId, 1);
        try {
            OutboundMessage last = message("nt2", moduleId, "last of the trial", 6163);
            NbIoTModem.getInstance().sendMessage(last);
            assertEquals(OutboundMessage.MessageStatuses.SENT, last.getMessageStatus());
            assertEquals(0, NewAuth.getAvaliableNum(virtualId));

            OutboundMessage refused = message("nt2", moduleId, "over the trial", 6164);
            NbIoTModem.getInstance().sendMessage(refused);
            assertNotEquals(OutboundMessage.MessageStatuses.SENT, refused.getMessageStatus());
            // Only the first message reaches the module, so exactly one inbound message is
            // expected.
            List<InboundMessage> in = receive();
            assertEquals(1, in.size());
            assertTrue(in.get(0).getText().endsWith("last of the trial"));
        } finally {
            // Runs whatever the outcome, so tests run after this one can still send from nt2.
            NewAuth.updateAvaliableNum(virtualId, 88);
        }
    }
}
