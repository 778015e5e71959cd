/*
 * Sends and receives BeiDou short messages between two devices served by one Python script,
 * through the BDModem and BDDriver singletons. setUp writes per-device entries and settings into
 * the shared configuration before initForBD reads them. Each test sends from bt1 to bt2's card
 * number, then replays the inbound polling thread: raw slices come from BDMessageHolder and are
 * rebuilt through temp-table rows. Settings a test changes are restored, because the configuration
 * object outlives the class.
 */
package cn.alvarex.otherModem.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.StandIn;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;

import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BeiDou short messages between two FB3154S stand-ins. */
public class BDModemTest {
    /**
     * The device script; tearDown closes it after stopping and deleting both devices.
     */
    static StandIn sky;
    static BDDeviceInfoGetter devices = BDDeviceInfoGetter.getInstance();

    @BeforeClass
    public static void setUp() throws Exception {
        // Each spec is name and card number, matching the card_number entries written below.
        sky = new StandIn("bd_fb3154s.py", "bt1:0211001", "bt2:0211002");
        PropertiesConfiguration props = StandIn.config();
        // No wait between outbound slices and no resends by default, so one send produces exactly
        // the slices counted below.
        props.setProperty("settings.bd_outbound_slip_interval", "0");
        props.setProperty("settings.resend_times", "0");
        String run = String.valueOf(System.nanoTime());
        for (int i = 1; i <= 2; i++) {
            props.setProperty("BDDevice." + (200 + i), "bt" + i + ",BD");
            props.setProperty("bt" + i + ".port", sky.port("bt" + i));
            props.setProperty("bt" + i + ".baudrate", "115200");
            // The serial number is made unique per run from nanoTime.
            props.setProperty("bt" + i + ".serial_number", "BD" + run + i);
            props.setProperty("bt" + i + ".card_number", "021100" + i);
            props.setProperty("bt" + i + ".using_status", "1");
        }
        // Must follow the configuration entries, since initialization reads them.
        devices.initForBD();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        for (int i = 1; i <= 2; i++) {
            BDDriver.getInstance().stopDevice(sky.port("bt" + i));
            devices.deleteBD(sky.port("bt" + i));
        }
        sky.close();
    }

    @Test
    public void sendAndReceiveInSlices() throws Exception {
        String text = "北斗短报文：一条要分成两段发送的信息，Hello BeiDou";
        OutboundMessage msg = new OutboundMessage("0211002", text);
        msg.setGatewayId("bt1");
        msg.setMessageID(5151);
        msg.setEncoding(Message.MessageEncodings.ENCUCS2);
        // sendMessage reports only through the message status, which is checked next.
        BDModem.getInstance().sendMessage(msg);
        assertEquals(OutboundMessage.MessageStatuses.SENT, msg.getMessageStatus());

        // what BigDipperInboundPollingThread does: read, keep SC apart, the rest through the temp table
        BDDriver.getInstance().readBigDipperMessages();
        List<InboundMessage> raw = BDMessageHolder.getInstance().getInMessages();
        // The UCS2 text arrives as two slices; getMessages joins them into the single message
        // checked next.
        assertEquals(2, raw.size());
        List<InboundMessage> in = BDDriver.getInstance().getMessages(StandIn.asTmpMsgs(raw, "BD"));
        assertEquals(1, in.size());
        // Received on bt2 with bt1's card number as originator, and the text ends with the
        // original after any prefix.
        InboundMessage got = in.get(0);
        assertEquals("bt2", got.getGatewayId());
        assertEquals("0211001", got.getOriginator());
        assertFalse(got.isError());
        assertTrue(got.getText(), got.getText().endsWith(text));

        // 8-bit text goes as it is, spaces and all
        msg = new OutboundMessage("0211002", "abd hello 1");
        msg.setGatewayId("bt1");
        msg.setMessageID(5152);
        msg.setEncoding(Message.MessageEncodings.ENC8BIT);
        BDModem.getInstance().sendMessage(msg);
        assertEquals(OutboundMessage.MessageStatuses.SENT, msg.getMessageStatus());
        BDDriver.getInstance().readBigDipperMessages();
        in = BDDriver.getInstance().getMessages(StandIn.asTmpMsgs(BDMessageHolder.getInstance().getInMessages(), "BD"));
        assertEquals(1, in.size());
        assertTrue(in.get(0).getText(), in.get(0).getText().endsWith("abd hello 1"));
    }

    @Test
    public void aMessageSentAtTheFirstTryGoesOnceWithResendsSet() throws Exception {
        PropertiesConfiguration props = StandIn.config();
        // With resends allowed, a first-try success must still arrive only once, which the size
        // check below asserts.
        props.setProperty("settings.resend_times", "2");
        try {
            OutboundMessage msg = new OutboundMessage("0211002", "at 9, gate 2, ok");
            msg.setGatewayId("bt1");
            msg.setMessageID(5153);
            msg.setEncoding(Message.MessageEncodings.ENC8BIT);
            BDModem.getInstance().sendMessage(msg);
            assertEquals(OutboundMessage.MessageStatuses.SENT, msg.getMessageStatus());
            BDDriver.getInstance().readBigDipperMessages();
            List<InboundMessage> in = BDDriver.getInstance().getMessages(StandIn.asTmpMsgs(BDMessageHolder.getInstance().getInMessages(), "BD"));
            assertEquals(1, in.size());
            // commas in 8-bit text stay in it
            assertTrue(in.get(0).getText(), in.get(0).getText().endsWith("at 9, gate 2, ok"));
        } finally {
            // Put back to the class's default so that later tests again send without resends.
            props.setProperty("settings.resend_times", "0");
        }
    }
}
