package cn.alvarex.modem;

import cn.alvarex.GatewayException;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import java.io.IOException;

/**
 * Extends the generic ModemGateway class to implement serial Modem specific
 * behaviour.
 */
public class SerialModemGateway extends ModemGateway {
	/**
	 * Gateway constructor, create a gateway instance.
	 * 
	 * @param gatewayId
	 *            the ID you want to assign to this gateway.
	 * @param comPort
	 *            the communication port used by this gateway.
	 * @param baudRate
	 *            the baud rate at which to open the connection with the phone.
	 * @param manufacturer
	 *            the modem manufacturer.
	 * @param model
	 *            the modem model.
	 */
	public SerialModemGateway(String gatewayId, String comPort, int baudRate,
			String manufacturer, String model) {
		super(ModemTypes.SERIAL, gatewayId, comPort, baudRate, manufacturer,
				model);
	}

	@Override
	public void setStatus(AGatewayHelper.GatewayStatuses myStatus) {
		super.setStatus(myStatus);
		// Unlike the IP gateway, the cache key is the modem device alone. A missing entry is
		// logged as an error on every status change. super.setStatus runs first so getStatus
		// returns the new value.
		SerialModemBean serialBean = DeviceInfoCache.getInstance().get(
				this.getModemDevice());
		if (serialBean != null) {
			serialBean.setStatus(this.getStatus());
		} else {
			Logger.getInstance().logError("设备状态更新失败。 ", null, null);
		}

	}

	/**
	 * 继承ModemGateway构造方法重载
	 * 
	 * @param serialBean
	 *            设备信息
	 */
	public SerialModemGateway(SerialModemBean serialBean) {
		super(ModemTypes.SERIAL, serialBean.getGatewayID(), serialBean
				.getPort(), serialBean.getBaudrate(), serialBean
				.getManufacturer(), serialBean.getModel());
		this.setProtocol(serialBean.getProtocol());
		// Only "yes", ignoring case, enables inbound or outbound; anything else disables it.
		if (serialBean.getInbound().equalsIgnoreCase("yes")) {
			this.setInbound(true);
		} else {
			this.setInbound(false);
		}

		if (serialBean.getOutbound().equalsIgnoreCase("yes")) {
			this.setOutbound(true);
		} else {
			this.setOutbound(false);
		}
		this.setSimPin(serialBean.getPin());
		this.setCustomInitString(serialBean.getInit_string());
		this.setSmscNumber(serialBean.getSmsc_number());

	}

	/**
	 * 启动网关
	 */
	@Override
	public void startGateway() throws TimeoutException, GatewayException,
			IOException, InterruptedException {

		// STARTING is published before connecting so the cache reflects it while
		// super.startGateway runs.
		this.setStatus(AGatewayHelper.GatewayStatuses.STARTING);
		try {
			
			super.startGateway();
		} catch (GatewayException e) {
			e.printStackTrace();
			if (e instanceof GatewayException) {
				// Failures map to NOPORT, OCCUPY or STOPPED by message text, then the method
				// returns normally. The exception does not reach callers and judgeAuthorize is not
				// run.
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
