/*
 * Turns an id's configuration keys into a SerialModemBean and builds a SerialModemGateway from it.
 * create then registers the bean in DeviceInfoCache, links the returned entry to that gateway and
 * sets the description to the port name. IPModem reuses getDeviceConfigInfo and changes only the
 * network parts.
 */
package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.modem.SerialModemGateway;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * A modem on a serial port, from the configuration (gateway.N = id,SerialModem and the keys
 * id.port, id.baudrate, id.manufacturer, id.model, id.protocol, id.pin, id.inbound, id.outbound,
 * id.smsc_number, id.init_string).
 */
public class SerialModem extends BaseGatewayInfo {
	public SerialModem(String myGatewayId, PropertiesConfiguration myProps, JDSMSServer myServer) {
		super(myGatewayId, myProps, myServer);
	}

	@Override
	public boolean create() throws Exception {
		SerialModemBean bean = getDeviceConfigInfo();
		// The bean is read first, so a bad setting fails before any gateway exists.
		setGateway(new SerialModemGateway(bean));
		DeviceInfoCache.getInstance().put(bean).setGateway((ModemGateway) getGateway());
		setDescription(getProperties().getString(getGatewayId() + ".port", ""));
		return true;
	}

	@Override
	public SerialModemBean getDeviceConfigInfo() {
		PropertiesConfiguration p = getProperties();
		String id = getGatewayId();
		SerialModemBean bean = new SerialModemBean(p.getString(id + ".port"), id);
		// Missing keys take defaults: 115200 baud, PDU, inbound and outbound "yes", and empty
		// strings for the rest.
		bean.setBaudrate(p.getInt(id + ".baudrate", 115200));
		bean.setManufacturer(p.getString(id + ".manufacturer", ""));
		bean.setModel(p.getString(id + ".model", ""));
		// Upper-casing lets "text" or "pdu" match. Any other word makes valueOf throw
		// IllegalArgumentException, which create passes on.
		bean.setProtocol(AGatewayHelper.Protocols.valueOf(p.getString(id + ".protocol", "PDU").toUpperCase()));
		bean.setPin(p.getString(id + ".pin", ""));
		// Kept as the text of the setting; it is not turned into a boolean here.
		bean.setInbound(p.getString(id + ".inbound", "yes"));
		bean.setOutbound(p.getString(id + ".outbound", "yes"));
		bean.setSmsc_number(p.getString(id + ".smsc_number", ""));
		bean.setInit_string(p.getString(id + ".init_string", ""));
		return bean;
	}
}
