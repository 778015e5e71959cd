/*
 * Abstract routing step: a subclass receives one message and the candidate gateways and returns
 * those allowed to send it.
 */
package cn.alvarex.routing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

import java.util.Collection;

/**
 * Chooses the gateways that may send a message. Loaded by name (setting jdsmsserver.router); the
 * rules are in {@link ARouter}, the default is {@link DefaultRouter}.
 */
public abstract class Router {
	public abstract Collection<AGateway> route(OutboundMessage msg, Collection<AGateway> gateways);
}
