package cn.alvarex.modem;

import cn.alvarex.GatewayException;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import java.io.IOException;

/**
 * Extends the generic ModemGateway class to implement IP Modem specific
 * behaviour.
 */
public class IPModemGateway extends ModemGateway {
	/**
	 * Gateway constructor, create a gateway instance.
	 * 
	 * @param gatewayId
	 *            the ID you want to assign to this gateway.
	 * @param ipAddress
	 *            the IP address used by this gateway.
	 * @param ipPort
	 *            the IP port used by this gateway.
	 * @param manufacturer
	 *            the modem manufacturer.
	 * @param model
	 *            the modem model.
	 */
	public IPModemGateway(String gatewayId, String ipAddress, int ipPort,
			String manufacturer, String model) {
		super(ModemTypes.IP, gatewayId, ipAddress, ipPort, manufacturer, model);
	}

	@Override
	public void setStatus(AGatewayHelper.GatewayStatuses myStatus) {
		super.setStatus(myStatus);
		// The cache key is device and parameters joined by a colon, and a missing entry is skipped
		// silently. super.setStatus runs first so getStatus returns the new value.
		SerialModemBean serialBean = DeviceInfoCache.getInstance().get(
				this.getModemDevice() + ":" + this.getModemParms());
		if (serialBean != null) {
			serialBean.setStatus(this.getStatus());
		}
	}
	/**
	 * 构造方法重载
	 * 
	 * @param bean
	 *            设备信息
	 */
	public IPModemGateway(SerialModemBean bean) {
		super(ModemTypes.IP, bean.getGatewayID(), bean.getIpAddress(), bean
				.getIpPort(), bean.getManufacturer(), bean.getModel());
		this.setProtocol(bean.getProtocol());
		// Only "yes", in any case, enables inbound or outbound; every other value disables it.
		if (bean.getInbound().equalsIgnoreCase("yes")) {
			this.setInbound(true);
		} else {
			this.setInbound(false);
		}

		if (bean.getOutbound().equalsIgnoreCase("yes")) {
			this.setOutbound(true);
		} else {
			this.setOutbound(false);
		}
		this.setSimPin(bean.getPin());
		this.setCustomInitString(bean.getInit_string());
		this.setSmscNumber(bean.getSmsc_number());
	}

	/**
	 * 启动网关
	 */
	@Override
	public void startGateway() throws TimeoutException, GatewayException,
			IOException, InterruptedException {

		DeviceInfoCache.getInstance().get(this.getGatewayId());

		// STARTING is published before connecting so the cache shows it while super.startGateway
		// runs.
		this.setStatus(AGatewayHelper.GatewayStatuses.STARTING);
		try {
			super.startGateway();
		} catch (GatewayException e) {
			e.printStackTrace();
			if (e instanceof GatewayException) {
				// A start failure is mapped to a status from its message text and the method
				// returns normally, so callers see no exception and judgeAuthorize is skipped.
				if (e.getMessage().indexOf("NoSuchPort") != -1) {
					this.setStatus(AGatewayHelper.GatewayStatuses.NOPORT);
				} else if (e.getMessage().indexOf("PortInUse") != -1) {
					this.setStatus(AGatewayHelper.GatewayStatuses.OCCUPY);
				} else {
					this.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
				}
				return;
			} else
				throw e;
		}

		// Judge authorization
		judgeAuthorize();
	}

	/**
	 * 停止网关
	 */
	@Override
	public void stopGateway() throws TimeoutException, GatewayException,
			IOException, InterruptedException {

		this.setStatus(AGatewayHelper.GatewayStatuses.STOPPING);
		super.stopGateway();
		
	}

}
