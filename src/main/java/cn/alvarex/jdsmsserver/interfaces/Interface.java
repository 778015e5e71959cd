/*
 * Holds the id, direction and settings view of one interface, plus a map of OutboundMessage keyed
 * by T that subclasses use to track messages. Each hook and getter here is a default: the hooks
 * ignore their input and the getters return a new empty list. A subclass that overrides nothing
 * therefore stores nothing and sends nothing. Settings are always read through getProperty, which
 * adds the "<id>." prefix.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Base of the server's interfaces (database, HTTP push, mailbox). JDSMSServer builds them by name
 * through the public (id, properties, server, type) constructor and hands them the messages read
 * and asks them for the messages to send; every hook does nothing unless a subclass overrides it.
 * The settings of an interface are the keys "&lt;id&gt;.&lt;key&gt;".
 */
public abstract class Interface<T> {

	public enum InterfaceTypes {
		INBOUND, OUTBOUND, INOUTBOUND
	}

	private final String id;

	protected final PropertiesConfiguration props;

	private final InterfaceTypes type;

	private String description = "";

	/**
	 * ConcurrentHashMap, so neither keys nor values may be null. Subclasses reach it only through
	 * getMessageCache.
	 */
	private final Map<T, OutboundMessage> messageCache = new ConcurrentHashMap<T, OutboundMessage>();

	/**
	 * The server argument is accepted but not stored.
	 */
	public Interface(String id, PropertiesConfiguration props, JDSMSServer server, InterfaceTypes type) {
		this.id = id;
		this.props = props;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public InterfaceTypes getType() {
		return type;
	}

	/**
	 * INOUTBOUND counts as both inbound and outbound.
	 */
	public boolean isInbound() {
		return type == InterfaceTypes.INBOUND || type == InterfaceTypes.INOUTBOUND;
	}

	public boolean isOutbound() {
		return type == InterfaceTypes.OUTBOUND || type == InterfaceTypes.INOUTBOUND;
	}

	/** The value of "&lt;id&gt;.key", or null when it is not set. */
	public String getProperty(String key) {
		return props.getString(id + "." + key);
	}

	/**
	 * The default is returned only when the prefixed key is absent from the configuration.
	 */
	public String getProperty(String key, String defaultValue) {
		return props.getString(id + "." + key, defaultValue);
	}

	public Service getService() {
		return Service.getInstance();
	}

	public Map<T, OutboundMessage> getMessageCache() {
		return messageCache;
	}

	public void messagesReceived(Collection<InboundMessage> msgList) throws Exception {
	}

	public void LoRaMessagesReceived(Collection<InboundMessage> msgList) throws Exception {
	}

	public void BDMessagesReceived(Collection<InboundMessage> msgList) throws Exception {
	}

	public void pushMessages(Collection<InboundMessage> msgList) throws Exception {
	}

	public void callReceived(String gatewayId, String callerId) throws Exception {
	}

	/** Scheduled messages that are due. */
	public Collection<OutboundMessage> getMessagesToSend() throws Exception {
		// Returns a new list on every call, so callers may modify it.
		return new ArrayList<OutboundMessage>();
	}

	/** Messages with no send date. */
	public Collection<OutboundMessage> getMessagesToSendNoDate() throws Exception {
		return new ArrayList<OutboundMessage>();
	}

	public void markMessage(OutboundMessage msg) throws Exception {
	}

	public void start() throws Exception {
	}

	public void stop() throws Exception {
	}

	public void callDebug(int type, String value) {
	}
}
