package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.modem.AModemDriver;
import cn.alvarex.modem.ModemGateway;
import cn.welrenix.pduUtils.gsm3040.Pdu;
import cn.welrenix.pduUtils.gsm3040.PduParser;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The AT commands of a GSM modem (3GPP TS 27.005/27.007). Modems that need other commands have
 * a subclass named ATHandler_&lt;manufacturer&gt;[_&lt;model&gt;], chosen by {@link #load}.
 */
public class ATHandler {
	private final ModemGateway gateway;

	/** Storage areas to read, two letters each ("SM", "ME", "SMME"); "--" keeps the modem's own. */
	private String storageLocations = "--";

	/**
	 * Regular expressions that end a response (whole-text match); index 0 is a successful end.
	 */
	protected String[] terminators = { "(?s).*\\bOK\\s*", "(?s).*\\bERROR(: *\\d+)?\\s*",
			"(?s).*\\+CM[SE] ERROR: *\\d+\\s*", "(?s).*>\\s*", "(?s).*\\bNO CARRIER\\s*", "(?s).*\\bBUSY\\s*",
			"(?s).*\\bNO ANSWER\\s*", "(?s).*\\bNO DIALTONE\\s*" };

	/** The line break(s) after a +CMGR header, to join header and PDU with a single "\r". */
	protected Pattern delLineSeparatorAfterCMGR = Pattern.compile("(\\+CMGR:.*?)[\r|\n]{2,}");

	public ATHandler(ModemGateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * The handler for a modem: ATHandler_&lt;manufacturer&gt;_&lt;model&gt; ('-' read as '_'), then
	 * the same with the model cut at its last '_' (MH5000_82M gives MH5000), then
	 * ATHandler_&lt;manufacturer&gt;, then ATHandler itself.
	 */
	public static ATHandler load(ModemGateway gateway, String manufacturer, String model) {
		String base = ATHandler.class.getName();
		String name = base;
		if (manufacturer != null && manufacturer.trim().length() > 0) {
			name = base + "_" + manufacturer.trim();
			if (model != null && model.trim().length() > 0) {
				name = name + "_" + model.trim().replace('-', '_');
			}
		}
		while (true) {
			try {
				Class<?> c = Class.forName(name);
				return (ATHandler) c.getConstructor(ModemGateway.class).newInstance(gateway);
			} catch (ClassNotFoundException e) {
				int cut = name.lastIndexOf('_');
				name = cut > base.length() - 1 ? name.substring(0, cut) : base;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + name, e);
			}
		}
	}

	public ModemGateway getGateway() {
		return gateway;
	}

	public AModemDriver getModemDriver() {
		return gateway.getDriver();
	}

	public void threadWait(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	public void setStorageLocations(String loc) {
		storageLocations = loc;
	}

	public String getStorageLocations() {
		return storageLocations;
	}

	/** Index of the terminator the response ends with, -1 while it is incomplete. */
	public int findMatchingTerminator(String response) {
		for (int i = 0; i < terminators.length; i++) {
			if (response.matches(terminators[i])) {
				return i;
			}
		}
		return -1;
	}

	/** Brings the modem to its default settings and drops what it said meanwhile. */
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("ATZ\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
		getModemDriver().clearBuffer();
	}

	/** Echo off, caller id on, new messages stored and announced. */
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("ATE0\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT+CLIP=1\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT+CNMI=1,1,0,0,0\r");
		getModemDriver().getResponse();
	}

	/** Called when the gateway stops, before the link closes. */
	public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CNMI=0,0,0,0,0\r");
		getModemDriver().getResponse();
	}

	/** Sends a command line that is already terminated. */
	public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
		getModemDriver().write(atCommand);
		return getModemDriver().getResponse();
	}

	public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT\r");
		getModemDriver().getResponse();
	}

	/** Re-checks the network mode; nothing to do for a plain modem. */
	public void checkMode() throws TimeoutException, GatewayException, IOException, InterruptedException {
	}

	/** Sets how MMS notices are received; nothing to do for a plain modem. */
	public void modifyMMSRemindWay() throws IOException, InterruptedException {
	}

	/** Waits for the modem to be ready and returns its message format (+CMGF: 0|1). */
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
		getModemDriver().write("AT+CMGF?\r");
		return getModemDriver().getResponse();
	}

	public boolean setPduProtocol() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CMGF=0\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	public boolean setTextProtocol() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CMGF=1\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	/** Answers true when no PIN is needed or the given one is taken. */
	public boolean enterPin(String pin) throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CPIN?\r");
		String response = getModemDriver().getResponse();
		if (response.indexOf("READY") >= 0 || response.indexOf("SIM PIN") < 0) {
			return true;
		}
		getModemDriver().write("AT+CPIN=\"" + pin + "\"\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	public boolean setSmscNumber(String smscNumber) throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CSCA=\"" + smscNumber + "\"\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	/** "--" keeps the current storage. */
	public boolean switchStorageLocation(String mem) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (mem.equalsIgnoreCase("--")) {
			return true;
		}
		getModemDriver().write("AT+CPMS=\"" + mem + "\"\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	/** The stored messages of a class, in the modem's +CMGL form, ending with OK. */
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
		boolean pdu = getGateway().getProtocol() == AGatewayHelper.Protocols.PDU;
		String stat;
		if (messageClass == InboundMessage.MessageClasses.UNREAD) {
			stat = pdu ? "0" : "\"REC UNREAD\"";
		} else if (messageClass == InboundMessage.MessageClasses.READ) {
			stat = pdu ? "1" : "\"REC READ\"";
		} else {
			stat = pdu ? "4" : "\"ALL\"";
		}
		getModemDriver().write("AT+CMGL=" + stat + "\r");
		return getModemDriver().getResponse();
	}

	public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (memLocation != null && memLocation.length() > 0 && !switchStorageLocation(memLocation)) {
			return false;
		}
		getModemDriver().write("AT+CMGD=" + memIndex + "\r");
		getModemDriver().getResponse();
		return getModemDriver().isOk();
	}

	/**
	 * Sends one message part: in PDU mode the hex PDU of size octets (SMSC octets not counted),
	 * in text mode the text to phone. Gives the message reference, or -1.
	 */
	public int sendMessage(int size, String pdu, String phone, String text) throws TimeoutException, GatewayException, IOException, InterruptedException {
		boolean pduMode = getGateway().getProtocol() == AGatewayHelper.Protocols.PDU;
		getModemDriver().write(pduMode ? "AT+CMGS=" + size + "\r" : "AT+CMGS=\"" + phone + "\"\r");
		String response = getModemDriver().getResponse();
		if (response.indexOf('>') < 0) {
			Logger.getInstance().logError("No prompt for message: " + response.trim(), null, getGateway().getGatewayId());
			return -1;
		}
		threadWait(Service.getInstance().getSettings().AT_WAIT_CGMS);
		getModemDriver().write((pduMode ? pdu : text) + "\u001a");
		response = getModemDriver().getResponse();
		Matcher m = Pattern.compile("\\+CMGS: *(\\d+)").matcher(response);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** Parts the text takes in text mode. */
	public int getTextSplitNum(String text) {
		return text.length() <= 160 ? 1 : (text.length() - 1) / 153 + 1;
	}

	/** The modem's IMEI (AT+CGSN). */
	public String getSerialNo() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CGSN\r");
		String response = getModemDriver().getResponse();
		Matcher m = Pattern.compile("\\d{14,17}").matcher(response);
		return m.find() ? m.group() : response.replaceAll("\\s+|OK|\\+CGSN:?", "");
	}

	public String getSerialNumber() throws TimeoutException, GatewayException, IOException, InterruptedException {
		return getSerialNo();
	}

	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CCID\r");
		return getModemDriver().getResponse();
	}

	public String getCSQ() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT+CSQ\r");
		return getModemDriver().getResponse();
	}

	/** Signal strength 0..31 (99 = unknown), -1 when the reply has none. */
	public int getCSQValue() throws TimeoutException, GatewayException, IOException, InterruptedException {
		Matcher m = Pattern.compile("\\+CSQ: *(\\d+)").matcher(getCSQ());
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** The PDU parsed, or null when it is empty or not a PDU. */
	public Pdu checkNullPduParse(String pdu) {
		if (pdu == null || pdu.trim().length() == 0) {
			return null;
		}
		try {
			return new PduParser().parsePdu(pdu.trim());
		} catch (Exception e) {
			Logger.getInstance().logError("Bad PDU: " + pdu, e, getGateway().getGatewayId());
			return null;
		}
	}

	public String offlineCfun() {
		return "AT+CFUN=0,0\r";
	}

	public String onlineCfun() {
		return "AT+CFUN=1,0\r";
	}

	/** Milliseconds between radio restarts; the first one is due this much earlier. */
	public long getCheckTimeCfun(boolean first) {
		return first ? 870000 : 900000;
	}

	public long getWaitTimeCfun0() {
		return 25000;
	}

	public long getWaitTimeCfun1() {
		return 30000;
	}

	/** Rings a phone; plain modems have no such feature. */
	public void doExRing(String szPhone, int nRingLen) {
		Logger.getInstance().logError("Ring not supported by this modem.", null, getGateway().getGatewayId());
	}

	/** Calls a phone and reads a text to it; plain modems have no such feature. */
	public void doExVoice(String szPhone, String szMsg, int nRingLen) {
		Logger.getInstance().logError("Voice not supported by this modem.", null, getGateway().getGatewayId());
	}
}
