package cn.alvarex.modem;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.modem.athandler.ATHandler;
import cn.welrenix.pduUtils.gsm3040.Pdu;
import cn.welrenix.pduUtils.gsm3040.PduGenerator;
import cn.welrenix.pduUtils.gsm3040.PduUtils;
import cn.welrenix.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.welrenix.pduUtils.gsm3040.SmsStatusReportPdu;
import cn.welrenix.pduUtils.gsm3040.SmsSubmitPdu;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GSM modem gateway: its link (serial port or TCP) and the ATHandler for its make and model,
 * both created here. Calls on one modem are serialized.
 */
public class ModemGateway extends AGateway {
	public enum ModemTypes {
		SERIAL, IP
	}

	/** Text put before messages of a device without a registration code. */
	private static final String UNREGISTERED = "<请填写设备注册码>";

	private static final Pattern CMGL = Pattern.compile("\\+CMGL: *(\\d+),[^\r\n]*[\r\n]+\\s*([0-9A-Fa-f]+)");

	private static final Pattern HCMGR = Pattern.compile("\\^HCMGR: *\"?([^,\"]*)\"?,(\\d{4}),(\\d{2}),(\\d{2}),(\\d{2}),(\\d{2}),(\\d{2}),[^#]*#(\\d+)#\r([^\r]*)\r");

	private static final Pattern CMGL_TEXT = Pattern.compile("\\+CMGL: *(\\d+),\"[^\"]*\",\"([^\"]*)\",[^,\r\n]*,\"([^\"]*)\"[^\r\n]*\r?\n([^\r\n]*)");

	private final String modemDevice;

	private final int modemParms;

	private final AModemDriver driver;

	private final ATHandler atHandler;

	private String simPin = "";

	private String customInitString = "";

	private String smscNumber = "";

	private String serialNo = "";

	private boolean authorized;

	private int mpRefNo;

	/** Parts of concatenated messages still waiting for the others, by originator and reference. */
	private final Map<String, TreeMap<Integer, InboundMessage>> parts = new HashMap<String, TreeMap<Integer, InboundMessage>>();

	public ModemGateway(ModemTypes type, String gatewayId, String device, int parms, String manufacturer, String model) {
		super(gatewayId);
		this.modemDevice = device;
		this.modemParms = parms;
		this.driver = type == ModemTypes.SERIAL ? new SerialModemDriver(this, device, parms) : new IPModemDriver(this, device, parms);
		this.atHandler = ATHandler.load(this, manufacturer, model);
	}

	public String getModemDevice() {
		return modemDevice;
	}

	public int getModemParms() {
		return modemParms;
	}

	public AModemDriver getDriver() {
		return driver;
	}

	public ATHandler getATHandler() {
		return atHandler;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin == null ? "" : simPin;
	}

	public void setCustomInitString(String customInitString) {
		this.customInitString = customInitString == null ? "" : customInitString;
	}

	public void setSmscNumber(String smscNumber) {
		this.smscNumber = smscNumber == null ? "" : smscNumber;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	/**
	 * Opens the link and sets the modem up. A port that is missing or taken gives a
	 * GatewayException saying NoSuchPort or PortInUse; a modem that does not answer gives a
	 * GatewayException too, with the link closed again.
	 */
	@Override
	public synchronized void startGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		driver.connect();
		try {
			atHandler.reset();
			for (String cmd : customInitString.split("[\r\n]+")) {
				if (cmd.trim().length() > 0) {
					atHandler.sendCustomATCommand(cmd.trim() + "\r");
				}
			}
			atHandler.init();
			if (simPin.length() > 0 && !atHandler.enterPin(simPin)) {
				throw new GatewayException("SIM PIN refused.");
			}
			if (smscNumber.length() > 0) {
				atHandler.setSmscNumber(smscNumber);
			}
			boolean mode = getProtocol() == AGatewayHelper.Protocols.PDU ? atHandler.setPduProtocol() : atHandler.setTextProtocol();
			if (!mode) {
				throw new GatewayException("Modem refused the " + getProtocol() + " protocol.");
			}
			atHandler.modifyMMSRemindWay();
		} catch (TimeoutException | IOException | GatewayException e) {
			driver.disconnect();
			throw new GatewayException("Modem " + getGatewayId() + " on " + modemDevice + " failed to start: " + e.getMessage());
		}
		super.startGateway();
		Logger.getInstance().logInfo("Gateway started.", null, getGatewayId());
	}

	@Override
	public synchronized void stopGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		try {
			if (driver.isConnected()) {
				atHandler.done();
			}
		} catch (TimeoutException | GatewayException | IOException e) {
			Logger.getInstance().logError("Modem did not take the stop commands.", e, getGatewayId());
		} finally {
			driver.disconnect();
			super.stopGateway();
		}
	}

	/**
	 * The licence check of the device: its IMEI must carry a valid registration code. An
	 * unregistered device gets its trial record and works on that allowance.
	 */
	public void judgeAuthorize() throws TimeoutException, GatewayException, IOException, InterruptedException {
		serialNo = getSerialNumber();
		authorized = NewAuth.checkDeviceAuth(serialNo);
		try {
			NewAuth.updateAuthorizeTemp(modemDevice, serialNo);
		} catch (Exception e) {
			Logger.getInstance().logError("Cannot record the device licence.", e, getGatewayId());
		}
		Logger.getInstance().logInfo(authorized ? "设备授权有效" : "设备未授权", null, getGatewayId());
	}

	/**
	 * For an unregistered device each message takes one from its trial allowance; false when
	 * none is left.
	 */
	private boolean takeTrial() {
		if (authorized) {
			return true;
		}
		int num = NewAuth.getAvaliableNum(serialNo);
		if (num < 1) {
			Logger.getInstance().logError("设备未授权，收发短信条数已达到最大限制数88条,已停止收发短信", null, getGatewayId());
			return false;
		}
		try {
			NewAuth.updateAvaliableNum(serialNo, num - 1);
		} catch (Exception e) {
			Logger.getInstance().logError("Cannot update the trial allowance.", e, getGatewayId());
			return false;
		}
		return true;
	}

	public synchronized String getSerialNumber() throws TimeoutException, GatewayException, IOException, InterruptedException {
		return atHandler.getSerialNumber();
	}

	public synchronized String getSerialNumber1() throws TimeoutException, GatewayException, IOException, InterruptedException {
		return atHandler.getSerialNo();
	}

	public synchronized String sendCustomATCommand(String atCommand) throws TimeoutException, GatewayException, IOException, InterruptedException {
		return atHandler.sendCustomATCommand(atCommand);
	}

	/**
	 * Sends the message (split into parts as needed) and sets its status, reference, dispatch
	 * date and failure cause. True when every part was taken by the network.
	 */
	public synchronized boolean sendMessage(OutboundMessage msg) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (getStatus() != AGatewayHelper.GatewayStatuses.STARTED) {
			throw new GatewayException("Gateway " + getGatewayId() + " is not started.");
		}
		if (!takeTrial()) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			msg.setFailureCause(OutboundMessage.FailureCauses.NO_CREDIT);
			return false;
		}
		String text = authorized ? msg.getText() : UNREGISTERED + msg.getText();
		int refNo = -1;
		if (getProtocol() == AGatewayHelper.Protocols.PDU) {
			SmsSubmitPdu pdu = new SmsSubmitPdu();
			pdu.setAddress(msg.getRecipient());
			// Text the default alphabet cannot carry goes as UCS2.
			boolean gsm = PduUtils.septetsToString(PduUtils.stringToSeptets(text)).equals(text);
			pdu.setDataCodingScheme(msg.getEncoding() == Message.MessageEncodings.ENCUCS2 || !gsm && msg.getEncoding() == Message.MessageEncodings.ENC7BIT ? 0x08
					: msg.getEncoding() == Message.MessageEncodings.ENC8BIT ? 0x04 : 0x00);
			pdu.setDecodedText(text);
			pdu.setMessageReference(0);
			pdu.setValidityPeriod(24);
			pdu.setStatusReportRequest(msg.getStatusReport());
			mpRefNo = (mpRefNo + 1) % 256;
			List<String> hexList = new PduGenerator().generatePduList(pdu, mpRefNo);
			for (String hex : hexList) {
				refNo = atHandler.sendMessage(hex.length() / 2 - 1, hex, msg.getRecipient(), text);
				if (refNo < 0) {
					break;
				}
			}
		} else {
			refNo = atHandler.sendMessage(0, null, msg.getRecipient(), text);
		}
		msg.setGatewayId(getGatewayId());
		if (refNo >= 0) {
			msg.setRefNo(String.valueOf(refNo));
			msg.setDispatchDate(new Date());
			msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			msg.setFailureCause(OutboundMessage.FailureCauses.NO_ERROR);
			return true;
		}
		msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
		msg.setFailureCause(OutboundMessage.FailureCauses.GATEWAY_FAILURE);
		return false;
	}

	/**
	 * Reads the stored messages of a class from every storage area into msgList. Parts of a
	 * concatenated message are joined; a part whose others have not come yet waits here.
	 */
	public synchronized void readMessages(List<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (getStatus() != AGatewayHelper.GatewayStatuses.STARTED || !isInbound()) {
			return;
		}
		atHandler.keepLinkOpen();
		atHandler.checkMode();
		String locations = atHandler.getStorageLocations();
		for (int i = 0; i + 2 <= locations.length(); i += 2) {
			String loc = locations.substring(i, i + 2);
			if (!atHandler.switchStorageLocation(loc)) {
				continue;
			}
			String listing = atHandler.listMessages(msgClass);
			List<InboundMessage> read = getProtocol() == AGatewayHelper.Protocols.PDU ? parsePduList(listing, loc) : parseTextList(listing, loc);
			for (InboundMessage msg : read) {
				if (takeTrial()) {
					msgList.add(msg);
				}
			}
		}
	}

	/** Notes where the message sits in the modem's storage, so that it can be deleted there. */
	private InboundMessage located(InboundMessage msg, String loc, int index) {
		msg.setMemIndex(index);
		msg.setMemLocation(loc);
		msg.setMessageID(getGatewayId() + "-" + loc + "-" + index);
		return msg;
	}

	private List<InboundMessage> parsePduList(String listing, String loc) {
		List<InboundMessage> result = new ArrayList<InboundMessage>();
		Matcher m = CMGL.matcher(listing);
		while (m.find()) {
			int index = Integer.parseInt(m.group(1));
			Pdu pdu = atHandler.checkNullPduParse(m.group(2));
			if (pdu instanceof SmsStatusReportPdu) {
				SmsStatusReportPdu r = (SmsStatusReportPdu) pdu;
				result.add(located(new InboundMessage(r.getDischargeTime(), r.getAddress(),
						r.getStatus() < 0x20 ? "DELIVERED" : r.getStatus() < 0x40 ? "KEEPTRYING" : "ABORTED", getGatewayId(),
						String.valueOf(r.getMessageReference()), r.getTimestamp()), loc, index));
				continue;
			}
			if (!(pdu instanceof SmsDeliveryPdu)) {
				continue;
			}
			SmsDeliveryPdu d = (SmsDeliveryPdu) pdu;
			InboundMessage msg = located(new InboundMessage(d.getTimestamp(), d.getAddress(), d.getDecodedText(), getGatewayId()), loc, index);
			int dcs = d.getDataCodingScheme() & 0x0C;
			msg.setEncoding(dcs == 0x08 ? Message.MessageEncodings.ENCUCS2 : dcs == 0x04 ? Message.MessageEncodings.ENC8BIT : Message.MessageEncodings.ENC7BIT);
			if (!d.isConcatMessage()) {
				result.add(msg);
				continue;
			}
			String key = d.getAddress() + "/" + d.getMpRefNo();
			TreeMap<Integer, InboundMessage> got = parts.get(key);
			if (got == null) {
				got = new TreeMap<Integer, InboundMessage>();
				parts.put(key, got);
			}
			got.put(d.getMpSeqNo(), msg);
			if (got.size() >= d.getMpMaxNo()) {
				parts.remove(key);
				InboundMessage first = got.firstEntry().getValue();
				StringBuilder text = new StringBuilder();
				StringBuilder others = new StringBuilder();
				for (InboundMessage part : got.values()) {
					text.append(part.getText());
					if (part != first) {
						others.append(others.length() > 0 ? "," : "").append(part.getMemIndex());
					}
				}
				first.setText(text.toString());
				first.setMpMemIndex(others.toString());
				result.add(first);
			}
		}
		return result;
	}

	/**
	 * Text-mode listings: "+CMGL: index,stat,sender,,date\r\ntext", or those of CDMA modems
	 * "^HCMGR: caller,yyyy,MM,dd,HH,mm,ss,...#index#\rtext\r".
	 */
	private List<InboundMessage> parseTextList(String listing, String loc) {
		List<InboundMessage> result = new ArrayList<InboundMessage>();
		Matcher m = CMGL_TEXT.matcher(listing);
		while (m.find()) {
			result.add(textMessage(m.group(2), m.group(3).replaceAll("[^0-9]", ""), "yyMMddHHmmss", m.group(4), m.group(1), loc));
		}
		m = HCMGR.matcher(listing);
		while (m.find()) {
			InboundMessage msg = textMessage(m.group(1), m.group(2) + m.group(3) + m.group(4) + m.group(5) + m.group(6) + m.group(7), "yyyyMMddHHmmss", m.group(9), m.group(8), loc);
			msg.setCdmaFlag(true);
			result.add(msg);
		}
		return result;
	}

	private InboundMessage textMessage(String originator, String date, String format, String text, String index, String loc) {
		Date when;
		try {
			when = new SimpleDateFormat(format).parse(date.substring(0, Math.min(date.length(), format.length())));
		} catch (java.text.ParseException e) {
			when = new Date();
		}
		return located(new InboundMessage(when, originator, text, getGatewayId()), loc, Integer.parseInt(index));
	}

	/** Deletes the message (and its other parts) from the modem's storage. */
	public synchronized boolean deleteMessage(InboundMessage msg) throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (getStatus() != AGatewayHelper.GatewayStatuses.STARTED) {
			return false;
		}
		boolean ok = atHandler.deleteMessage(msg.getMemIndex(), msg.getMemLocation());
		if (msg.getMpMemIndex() != null && msg.getMpMemIndex().length() > 0) {
			for (String index : msg.getMpMemIndex().split(",")) {
				ok &= atHandler.deleteMessage(Integer.parseInt(index.trim()), msg.getMemLocation());
			}
		}
		return ok;
	}
}
