/*
 * Holds the configuration and live readings of one serial modem gateway as a serializable bean for
 * the web layer. Both constructors fill the same defaults and end in the STOPPED status, so every
 * new bean already carries the localized stopped description. setStatus is where state changes
 * spread. Besides storing the status, it picks a description from ResourceManager's default
 * bundle. On FAILURE it also resets the baud rate, manufacturer, model and the readings that
 * clear() handles. The text "-------" is the placeholder for readings not yet known.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.AGatewayHelper.GatewayStatuses;
import cn.alvarex.helper.AGatewayHelper.Protocols;
import cn.alvarex.jdsmsserver.ResourceManager;

import java.io.Serializable;

public class SerialModemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String port;
	private String ipAddress;
	private int ipPort;
	private int baudrate;
	private String csq;
	private String ccid;
	private String authorizePort;
	private String atFlag;
	/**
	 * Only setStatus assigns this field, so the description always matches the last status set.
	 */
	private AGatewayHelper.GatewayStatuses status;
	private String inbound;
	private String outbound;
	private String smsc_number;
	private String init_string;
	private String pin;
	private String model;
	private AGatewayHelper.Protocols protocol;
	private String manufacturer;
	private String gatewayID;
	private String activeid;
	private String serialnum;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getIpPort() {
		return ipPort;
	}

	public void setIpPort(int ipPort) {
		this.ipPort = ipPort;
	}

	/**
	 * Starts empty, but each constructor replaces it through setStatus(STOPPED), because field
	 * initializers run before the constructor body.
	 */
	private String description = "";

	private boolean validate = false;

	/**
	 * Defaults to "SerialModem"; neither constructor changes it.
	 */
	private String modemFlag = "SerialModem";

	private AlertInfo m_alert;

	public AlertInfo getAlert() {
		return m_alert;
	}

	public void setAlert(AlertInfo alert) {
		this.m_alert = alert;
	}

	public String getModemFlag() {
		return modemFlag;
	}

	public void setModemFlag(String modemFlag) {
		this.modemFlag = modemFlag;
	}

	public String getAuthorizePort() {
		return authorizePort;
	}

	public void setAuthorizePort(String authorizePort) {
		this.authorizePort = authorizePort;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public String getCsq() {
		return csq;
	}

	public void setCsq(String csq) {
		this.csq = csq;
	}

	/**
	 * Reading has a side effect: a stored "OK" is rewritten to the "-------" placeholder before it
	 * is returned, so later reads also see the placeholder.
	 */
	public String getCcid() {
		if ("OK".equals(ccid)) {
			this.setCcid("-------");
		}
		return ccid;
	}

	/**
	 * Removes every double quote, so a value that arrives wrapped in quotes is stored without
	 * them. The argument must not be null, because calling replace on null throws
	 * NullPointerException.
	 */
	public void setCcid(String ccid) {
		ccid = ccid.replace("\"", "");
		this.ccid = ccid;
	}

	public String getAtFlag() {
		return atFlag;
	}

	public void setAtFlag(String atFlag) {
		this.atFlag = atFlag;
	}

	public GatewayStatuses getStatus() {
		return status;
	}

	/**
	 * Stores the status first, then sets the description from the default language bundle for the
	 * matching status. A status that no branch names leaves the previous description in place.
	 */
	public void setStatus(GatewayStatuses status) {
		this.status = status;

		// Baud rate falls back to the last entry of GetSerialPortInfo.botelvs, so that array must
		// be non-empty or indexing at length - 1 fails. clear() then resets CCID, CSQ, AT flag and
		// serial number.
		if (status == GatewayStatuses.FAILURE) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_unknown"));
			this.baudrate = GetSerialPortInfo.botelvs[GetSerialPortInfo.botelvs.length - 1];
			this.manufacturer = "";
			this.model = "";
			clear();
		}

		if (status == GatewayStatuses.RESTART) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_Restarting"));
		}

		if (status == GatewayStatuses.STARTED) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_Started"));
		}

		if (status == GatewayStatuses.STARTING) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_Starting"));
		}

		if (status == GatewayStatuses.STOPPED) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_Stopped"));
		}

		if (status == GatewayStatuses.STOPPING) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_Stopping"));
		}

		if (status == GatewayStatuses.NOPORT) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_Non_Existent"));
		}

		if (status == GatewayStatuses.OCCUPY) {
			this.setDescription(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.other_Unavailable"));
		}

	}

	public String getInbound() {
		return inbound;
	}

	public void setInbound(String inbound) {
		this.inbound = inbound;
	}

	public String getOutbound() {
		return outbound;
	}

	public void setOutbound(String outbound) {
		this.outbound = outbound;
	}

	public String getSmsc_number() {
		return smsc_number;
	}

	public void setSmsc_number(String smsc_number) {
		this.smsc_number = smsc_number;
	}

	public String getInit_string() {
		return init_string;
	}

	public void setInit_string(String init_string) {
		this.init_string = init_string;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Protocols getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocols protocol) {
		this.protocol = protocol;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getGatewayID() {
		return gatewayID;
	}

	public void setGatewayID(String gatewayID) {
		this.gatewayID = gatewayID;
	}

	public String getActiveid() {
		return activeid;
	}

	public void setActiveid(String activeid) {
		this.activeid = activeid;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	/**
	 * Sets defaults for a modem on the given port and gateway ID. Because it calls setStatus,
	 * ResourceManager must be able to answer before any bean is built. Baud rate 0 stays until a
	 * caller or a FAILURE status changes it.
	 */
	public SerialModemBean(String port, String gatewayId) {
		this.setPort(port);
		this.setGatewayID(gatewayId);
		this.setInbound("yes");
		// Three ATZ reset commands, each ended by a carriage return.
		this.setInit_string("ATZ\rATZ\rATZ\r");
		this.setManufacturer("");
		this.setModel("");
		this.setOutbound("yes");
		this.setPin("0000");
		this.setProtocol(Protocols.PDU);
		this.setSmsc_number("");
		this.setStatus(GatewayStatuses.STOPPED);
		this.setCcid("-------");
		this.setCsq("-------");
		this.setAtFlag("-------");
		this.setBaudrate(0);
		this.serialnum = "";

		this.setValidate(false);
	}

	/**
	 * Returns this same instance, not a copy; the cast changes nothing, and the declared
	 * CloneNotSupportedException is never thrown here.
	 */
	public SerialModemBean getMyself() throws CloneNotSupportedException {
		return (SerialModemBean) this;
	}

	/**
	 * Same defaults as the two-argument constructor, but with a null port and the gateway ID
	 * "UNKOWN".
	 */
	public SerialModemBean() {
		this.setPort(null);
		this.setGatewayID("UNKOWN");
		this.setInbound("yes");
		this.setInit_string("ATZ\rATZ\rATZ\r");
		this.setManufacturer("");
		this.setModel("");
		this.setOutbound("yes");
		this.setPin("0000");
		this.setProtocol(Protocols.PDU);
		this.setSmsc_number("");
		this.setStatus(GatewayStatuses.STOPPED);
		this.setCcid("-------");
		this.setCsq("-------");
		this.setAtFlag("-------");
		this.setBaudrate(0);
		this.serialnum = "";

		this.setValidate(false);
	}

	/**
	 * Resets only the readings to their placeholders and empties the serial number; status,
	 * description, baud rate, manufacturer and model are left as they are.
	 */
	public void clear() {
		this.setCcid("-------");
		this.setCsq("-------");
		this.setAtFlag("-------");
		this.serialnum = "";
	}

	public String getSerialnum() {
		return serialnum;
	}

	public void setSerialnum(String serialnum) {
		this.serialnum = serialnum;
	}

}
