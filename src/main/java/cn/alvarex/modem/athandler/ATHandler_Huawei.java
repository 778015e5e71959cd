package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;

import java.io.IOException;

/**
 * Huawei modems: periodic status reports (^RSSI, ^BOOT...) are switched off so they do not mix
 * into responses.
 */
public class ATHandler_Huawei extends ATHandler {
	public ATHandler_Huawei(ModemGateway myGateway) {
		super(myGateway);
	}

	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.init();
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
	}
}
