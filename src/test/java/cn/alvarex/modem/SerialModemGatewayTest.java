/*
 * Drives a serial modem gateway end to end through the Service singleton, against a Python modem
 * script that serves a pseudo-terminal, a TCP port for the IP-modem case and a control socket for
 * inspection. The class setup writes a minimal configuration into a temp working directory and
 * starts the script. It then parses the script's first stdout line for the two port numbers, and
 * registers and starts one shared gateway. Every test uses that gateway and the script's stored
 * and sent messages, checking them through control(). Teardown stops the Service before it removes
 * the gateway and kills the process.
 */
package cn.alvarex.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.web.GetSerialPortInfo;
import cn.alvarex.jdsmsserver.web.NewAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Modem gateways driven through the Service against the modem stand-in (stubs/modem_standin.py)
 * on a pseudo-terminal (serial) and on TCP (IP modem).
 */
public class SerialModemGatewayTest {
	/**
	 * The Python process. Its first stdout line carries the port numbers, and stop() destroys it.
	 */
	private static Process standin;

	/**
	 * Control port read from the script's ready line; every control() call opens a fresh
	 * connection to it.
	 */
	private static int control;

	/**
	 * TCP port for the IP modem: the script is passed 0, and the number it actually uses is read
	 * back from its ready line.
	 */
	private static int tcp;

	/**
	 * The one gateway registered with the Service for the whole class; every test except the last
	 * two relies on it being started.
	 */
	private static SerialModemGateway gateway;

	@BeforeClass
	public static void start() throws Exception {
		// Resolved before user.dir is pointed at the temp folder below, so the path still refers
		// to the project's stubs directory.
		String script = new File("stubs/modem_standin.py").getAbsolutePath();
		File work = Files.createTempDirectory("core-test").toFile();
		new File(work, "conf").mkdirs();
		// Written under the new user.dir before the reload, so the server's configuration comes
		// from this temp folder and only turns on settings.device_using.
		Files.write(new File(work, "conf/JDSMSServer.conf").toPath(), "settings.device_using=yes\n".getBytes());
		System.setProperty("user.dir", work.getAbsolutePath());
		JDSMSServer.getInstance().loadConfigurationAgain();
		// Short like a real port name: the licence table keeps 40 characters of it.
		String tty = "/tmp/core-tty" + System.nanoTime() % 1000000;
		// The serial-number argument is built from nanoTime, so it differs between runs.
		standin = new ProcessBuilder("python3", script, "--pty", tty, "--tcp", "0", "--imei", "86" + System.nanoTime() % 10000000000000L).start();
		// Blocks until the script prints its ready line, so the pseudo-terminal exists before the
		// gateway tries to open it.
		String ready = new BufferedReader(new InputStreamReader(standin.getInputStream())).readLine();
		// For a ready line such as "... control=4100 tcp=4101", this regex keeps 4100 and the next
		// one keeps 4101.
		control = Integer.parseInt(ready.replaceAll(".*control=(\\d+).*", "$1"));
		tcp = Integer.parseInt(ready.replaceAll(".*tcp=(\\d+).*", "$1"));
		// Set before startService so that the gateway's reset wait during startup lasts 100 rather
		// than the default.
		Service.getInstance().getSettings().AT_WAIT_AFTER_RESET = 100;
		gateway = new SerialModemGateway("core-modem", tty, 115200, "Quectel", "EC20F");
		Service.getInstance().addGateway(gateway);
		// The first test expects the gateway to be STARTED as soon as this returns.
		Service.getInstance().startService();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The Service is a process-wide singleton, so the gateway is also taken out of its list,
		// leaving nothing behind for other test classes.
		Service.getInstance().stopService();
		Service.getInstance().getGateways().remove(gateway);
		standin.destroy();
	}

	/** One control command of the stand-in; its answer lines. */
	private static List<String> control(String cmd) throws Exception {
		// The script answers with lines terminated by "END". Collected lines stop at that marker
		// or at a closed connection, and the marker itself is not returned.
		try (Socket s = new Socket("127.0.0.1", control)) {
			PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out.println(cmd);
			List<String> lines = new ArrayList<String>();
			for (String l = in.readLine(); l != null && !l.equals("END"); l = in.readLine()) {
				lines.add(l);
			}
			return lines;
		}
	}

	@Test
	public void sendsThroughTheServiceOnTheTrialAllowance() throws Exception {
		assertEquals(AGatewayHelper.GatewayStatuses.STARTED, gateway.getStatus());
		String imei = gateway.getSerialNumber();
		// Allowance read before the send, so the last assertion can check that exactly one unit
		// was spent.
		int allowance = NewAuth.getAvaliableNum(imei);
		OutboundMessage msg = new OutboundMessage("+8613912345678", "Hello from the server");
		assertTrue(Service.getInstance().sendMessage(msg));
		assertEquals(OutboundMessage.MessageStatuses.SENT, msg.getMessageStatus());
		// The newest send is the last line of the script's SENT list.
		List<String> sent = control("SENT");
		// The modem's reference, recipient and text; an unregistered device marks its messages
		// and spends its trial allowance.
		assertEquals(msg.getRefNo() + " +8613912345678 <请填写设备注册码>Hello from the server", sent.get(sent.size() - 1));
		assertEquals(allowance - 1, NewAuth.getAvaliableNum(imei));
	}

	@Test
	public void readsAStoredMessageAndDeletesIt() throws Exception {
		// Puts one message into the script's storage, as if the network had delivered it.
		control("DELIVER +8613800000001 你好, inbound");
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		assertTrue(Service.getInstance().thReadMessages(msgs, InboundMessage.MessageClasses.ALL));
		assertEquals(1, msgs.size());
		assertEquals("8613800000001", msgs.get(0).getOriginator());
		assertEquals("你好, inbound", msgs.get(0).getText());
		assertEquals("core-modem", msgs.get(0).getGatewayId());
		assertTrue(Service.getInstance().deleteMessage(msgs.get(0)));
		// An empty STORED list shows that the delete reached the modem and did not just update the
		// server's side.
		assertEquals(0, control("STORED").size());
		// Read once: the next pass finds nothing.
		msgs.clear();
		assertTrue(Service.getInstance().thReadMessages(msgs, InboundMessage.MessageClasses.ALL));
		assertEquals(0, msgs.size());
	}

	@Test
	public void joinsTheTwoPartsOfALongSms() throws Exception {
		StringBuilder text = new StringBuilder();
		// Twenty repetitions of "part text N" at 11 characters each give 220 characters, too long
		// for one part, so the script stores two parts and answers with two lines.
		for (int i = 0; i < 20; i++) {
			text.append("part text ").append(i % 10);
		}
		assertEquals(2, control("DELIVER 10086 " + text).size());
		List<InboundMessage> msgs = new ArrayList<InboundMessage>();
		// The joined message carries the first part's memory index. mpMemIndex names the second
		// part, which is the next index.
		Service.getInstance().readMessages(msgs, InboundMessage.MessageClasses.ALL);
		assertEquals(1, msgs.size());
		assertEquals(text.toString(), msgs.get(0).getText());
		assertEquals(String.valueOf(msgs.get(0).getMemIndex() + 1), msgs.get(0).getMpMemIndex());
	}

	@Test
	public void theHandlerFollowsMakeAndModel() {
		// Each gateway is only constructed, never started. The handler class is chosen from make
		// and model, a null model still selects by make, and an unmatched pair falls back to the
		// base ATHandler.
		assertEquals("ATHandler_TDTech_MH5000", new SerialModemGateway("h1", "/dev/h1", 9600, "TDTech", "MH5000-82M").getATHandler().getClass().getSimpleName());
		assertEquals("ATHandler_Huawei_MH5000_31", new SerialModemGateway("h2", "/dev/h2", 9600, "Huawei", "MH5000-31").getATHandler().getClass().getSimpleName());
		assertEquals("ATHandler_Huawei", new SerialModemGateway("h3", "/dev/h3", 9600, "Huawei", "E3372").getATHandler().getClass().getSimpleName());
		assertEquals("ATHandler_Test", new SerialModemGateway("h4", "/dev/h4", 9600, "Test", null).getATHandler().getClass().getSimpleName());
		assertEquals("ATHandler", new SerialModemGateway("h5", "/dev/h5", 9600, "Quectel", "EC20F").getATHandler().getClass().getSimpleName());
	}

	@Test
	public void anIpModemSendsOverTcp() throws Exception {
		// Connects to the script's TCP port instead of a serial device. It is started by hand
		// before being added, because the Service is already running.
		IPModemGateway ip = new IPModemGateway("core-ip", "127.0.0.1", tcp, "Quectel", "EC20F");
		try {
			ip.startGateway();
			Service.getInstance().addGateway(ip);
			OutboundMessage msg = new OutboundMessage("10086", "over tcp");
			msg.setGatewayId("core-ip");
			assertTrue(Service.getInstance().sendMessage(msg));
			// The explicit gateway id was kept, so the message went over TCP and not through the
			// serial gateway.
			assertEquals("core-ip", msg.getGatewayId());
			List<String> sent = control("SENT");
			assertEquals(msg.getRefNo() + " 10086 <请填写设备注册码>over tcp", sent.get(sent.size() - 1));
		} finally {
			// Removed and stopped even on failure, so later tests see only the serial gateway in
			// the shared Service.
			Service.getInstance().getGateways().remove(ip);
			ip.stopGateway();
		}
	}

	@Test
	public void thePortScanReadsASerialModem() throws Exception {
		String tty = "/tmp/scan-tty" + System.nanoTime() % 1000000;
		// A second script with only a pseudo-terminal: no control socket or TCP port is needed for
		// the scan.
		Process scanned = new ProcessBuilder("python3", new File("stubs/modem_standin.py").getAbsolutePath(), "--pty", tty).start();
		try {
			// The ready line is read only to wait for the pseudo-terminal; its contents are
			// ignored.
			new BufferedReader(new InputStreamReader(scanned.getInputStream())).readLine();
			// Language resources are loaded from app/language before the scan handler runs.
			ResourceManager.getInstance().load(new File("app/language").getAbsolutePath(),
					new File("app/language/resource.conf").getAbsolutePath());
			Properties options = new Properties();
			options.setProperty(GetSerialPortInfo.PORT_NAME, tty);
			options.setProperty(GetSerialPortInfo.BAUDRATE, "115200");
			GetSerialPortInfo info = new GetSerialPortInfo(options);
			info.handler();
			// The signal reading and make come from the script's replies to the scan's queries on
			// that port.
			assertEquals("20,99", info.serialmodem.getCsq());
			assertEquals("Quectel", info.serialmodem.getManufacturer());
		} finally {
			scanned.destroy();
		}
	}

	@Test
	public void aMissingPortEndsNoPort() throws Exception {
		SerialModemGateway missing = new SerialModemGateway("core-missing", "/dev/core-no-such-port", 115200, "Quectel", "EC20F");
		// A port that does not exist makes startGateway return without throwing and leave the
		// status at NOPORT.
		missing.startGateway();
		assertEquals(AGatewayHelper.GatewayStatuses.NOPORT, missing.getStatus());
	}
}
