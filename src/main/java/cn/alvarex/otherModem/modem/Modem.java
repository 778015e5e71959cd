/*
 * Base for modem senders. getDriver maps a device type to LoRa for E32-433T30S, Big Dipper for
 * FB3154S and an NB-IoT driver for any other type; subclasses implement sendMessage.
 */
package cn.alvarex.otherModem.modem;

import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.NbIoTDriver;

public abstract class Modem {
	
	public static final ModemDriver getDriver(String deviceType) {
		if (deviceType.equals("E32-433T30S")) {
			return LoRaDriver.getInstance();
		} else if (deviceType.equals("FB3154S")) {
			return BDDriver.getInstance();
		} else {
			return NbIoTDriver.getNbIoTDriver(deviceType);
		}
	}
	
	public abstract void sendMessage(OutboundMessage msg);

}
