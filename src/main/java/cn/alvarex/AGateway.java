/*
 * Base of every gateway: it holds the id, status, direction flags and protocol, and subclasses
 * supply sending, reading and deleting. Service goes through its gateways and reads status and
 * direction to decide which ones to start, stop or read from. It calls the abstract operations
 * through this type. A new gateway starts STOPPED with both directions on and PDU, so startService
 * picks it up. toString gives, for example, "SerialModemGateway[m1, STARTED]".
 */
package cn.alvarex;

import java.io.IOException;
import java.util.List;

import cn.alvarex.helper.AGatewayHelper;

/**
 * A gateway that sends and receives messages: its id, state, direction and protocol.
 */
public abstract class AGateway extends AGatewayHelper {
	private String gatewayId;

	/**
	 * volatile because Service's starter and reader threads read it while another thread may
	 * change it.
	 */
	private volatile GatewayStatuses status = GatewayStatuses.STOPPED;

	/**
	 * Service reads only from gateways whose inbound flag is true.
	 */
	private boolean inbound = true;

	private boolean outbound = true;

	private Protocols protocol = Protocols.PDU;

	protected AGateway(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setGatewayId(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public GatewayStatuses getStatus() {
		return status;
	}

	public void setStatus(GatewayStatuses status) {
		this.status = status;
	}

	public boolean isInbound() {
		return inbound;
	}

	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}

	public boolean isOutbound() {
		return outbound;
	}

	public void setOutbound(boolean outbound) {
		this.outbound = outbound;
	}

	public Protocols getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocols protocol) {
		this.protocol = protocol;
	}

	/**
	 * Here only the status changes, so an override that does not call super leaves the status as
	 * it was.
	 */
	public void startGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		setStatus(GatewayStatuses.STARTED);
	}

	public void stopGateway() throws TimeoutException, GatewayException, IOException, InterruptedException {
		setStatus(GatewayStatuses.STOPPED);
	}

	/** Sends the message; it carries the result. True when it was sent. */
	public abstract boolean sendMessage(OutboundMessage msg) throws TimeoutException, GatewayException, IOException, InterruptedException;

	/** Adds the received messages of a class to msgList. */
	public abstract void readMessages(List<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws TimeoutException, GatewayException, IOException, InterruptedException;

	/**
	 * Service.deleteMessage hands back this result unchanged.
	 */
	public abstract boolean deleteMessage(InboundMessage msg) throws TimeoutException, GatewayException, IOException, InterruptedException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + gatewayId + ", " + status + "]";
	}
}
