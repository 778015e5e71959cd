package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;

/**
 * The handler of a gateway built to probe a port. In test mode (CDMA modems, text protocol) no
 * GSM message settings are sent at init.
 */
public class ATHandler_Test extends ATHandler {
	private boolean test;

	public ATHandler_Test(ModemGateway myGateway) {
		super(myGateway);
	}

	public void settest(boolean test) {
		this.test = test;
	}

	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		if (!test) {
			super.init();
			return;
		}
		getModemDriver().write("ATE0\r");
		getModemDriver().getResponse();
	}
}
