/*
 * Builds a TCP-reached modem gateway from a serial modem's settings plus an address and a port.
 * create builds the bean first, then an IPModemGateway from it. It puts the bean into
 * DeviceInfoCache, links the returned entry to the gateway, and sets the description to "ip:port".
 */
package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;
import cn.alvarex.modem.IPModemGateway;
import cn.alvarex.modem.ModemGateway;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * A modem reached over TCP, from the configuration (gateway.N = id,IPModem and the keys id.ip,
 * id.port and those of {@link SerialModem}).
 */
public class IPModem extends SerialModem {
	public IPModem(String myGatewayId, PropertiesConfiguration myProps, JDSMSServer myServer) {
		super(myGatewayId, myProps, myServer);
	}

	@Override
	public boolean create() throws Exception {
		SerialModemBean bean = getDeviceConfigInfo();
		// The bean is complete here, so its port already reads "ip:port".
		setGateway(new IPModemGateway(bean));
		DeviceInfoCache.getInstance().put(bean).setGateway((ModemGateway) getGateway());
		setDescription(getProperties().getString(getGatewayId() + ".ip", "") + ":" + getProperties().getString(getGatewayId() + ".port", ""));
		return true;
	}

	@Override
	public SerialModemBean getDeviceConfigInfo() {
		SerialModemBean bean = super.getDeviceConfigInfo();
		// Only the flag and the network fields override what super read.
		bean.setModemFlag("IpModem");
		bean.setIpAddress(getProperties().getString(getGatewayId() + ".ip"));
		// This key has no default, so a missing or non-numeric port stops create before any
		// gateway is built.
		bean.setIpPort(getProperties().getInt(getGatewayId() + ".port"));
		bean.setPort(bean.getIpAddress() + ":" + bean.getIpPort());
		return bean;
	}
}
