package cn.alvarex.balancing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

import java.util.Collection;

/**
 * Picks one gateway out of those the router found for a message. Loaded by name (setting
 * jdsmsserver.balancer); the default is {@link RoundRobinLoadBalancer}.
 */
public abstract class LoadBalancer {
	/** The gateway to send through, or null when there is none. */
	public abstract AGateway balance(OutboundMessage msg, Collection<AGateway> candidates);
}
