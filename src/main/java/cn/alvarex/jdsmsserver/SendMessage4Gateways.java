/*
 * Sends a fixed Chinese SMS through serial modem gateways owned by a shared Service, once a
 * minute. The constructor caches the Service singleton in a static field, startService registers
 * outbound-enabled gateways and starts it, and doIt then loops forever sending messages through
 * it.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.AGateway;
import cn.alvarex.IOutboundMessageNotification;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.modem.SerialModemGateway;

public class SendMessage4Gateways {
	private static Service srv;

	/**
	 * Lazily fetches Service.getInstance() on first call; synchronized so concurrent first calls
	 * store a single instance.
	 */
	public static synchronized Service getInstance() {
		if (srv == null) {
			srv = Service.getInstance();
		}
		return srv;
	}

	public SendMessage4Gateways() {
		srv = getInstance();
	}

	public void startService() throws Exception {
		SerialModemGateway gateway = new SerialModemGateway("短信猫", "COM3", 9600, "Wavecom", null);
		SerialModemGateway gateway1 = new SerialModemGateway("短信猫", "COM4", 115200, "Wavecom", null);
		SerialModemGateway gateway2 = new SerialModemGateway("短信猫", "COM5", 115200, "Wavecom", null);
		gateway.setOutbound(true);
		gateway.setSimPin("0000"); // 必须设置为SIM卡密码
		gateway1.setOutbound(true);
		gateway1.setSimPin("0000");
		gateway2.setOutbound(true);
		gateway2.setSimPin("0000");
		srv.addGateway(gateway);
		srv.addGateway(gateway1);
		// Gateways are added before the service is started.
		srv.startService();
	}

	public void doIt() throws Exception {
		while (true) {
			System.out.println("发送...");
			OutboundMessage msg = new OutboundMessage("13000000000",
					"您好！欢迎使用示例JAVA短信开发包V3.4。");
			// UCS2 is needed because the GSM 7-bit alphabet cannot encode Chinese characters.
			msg.setEncoding(Message.MessageEncodings.ENCUCS2);
			msg.setStatusReport(true);
			srv.sendMessage(msg);
			System.out.println(msg);
			System.out.println("进入下一条短信发送...");
			// Waits 60000 ms, one minute, between sends; the loop has no exit, so doIt only
			// returns by throwing.
			Thread.sleep(60000);
		}
	}

	/* 实现当短信发送后自动运行的动作 */
	public class OutboundNotification implements IOutboundMessageNotification {
		@Override
		public void process(AGateway gateway, OutboundMessage msg) {
			System.out.println("Outbound handler called from Gateway: " + gateway.getGatewayId());
			System.out.println(msg);
		}
	}

	public static void main(String[] args) {
		int i = 0;
		SendMessage4Gateways app = new SendMessage4Gateways();
		try {
			app.startService();
			app.doIt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
