package cn.alvarex.routing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;
import cn.alvarex.helper.AGatewayHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * A router selects an available gateway for sending a message.
 * </p>
 * <p>
 * The default routing logic is:
 * <ul>
 * <li>If the requested gatewayId is '*', then the message can be routed to any
 * STARTED gateway.</li>
 * <li>If the requested gatewayId is NOT '*', then the message must be routed to
 * a gateway with a matching ID.</li>
 * </ul>
 * </p>
 */
public abstract class ARouter extends Router {
	/**
	 * Given a set of gateways, which ones are suitable for routing this
	 * message. The default routing logic is: - if the requested gatewayId is
	 * '*', then the message can be routed to any STARTED gateway - if the
	 * requested gatewayId is NOT '*', then the message must be routed to a
	 * gateway with a matching ID
	 */
	public Collection<AGateway> route(OutboundMessage msg,
			Collection<AGateway> gateways) {
		// A new list is built each call, so the caller's gateway collection is never modified.
		Collection<AGateway> candidates = new ArrayList<AGateway>();
		Iterator<AGateway> iter = gateways.iterator();
		while (iter.hasNext()) {
			AGateway gtw = iter.next();
			// Only outbound gateways in STARTED state are considered, before any ID matching.
			if (gtw.isOutbound()
					&& gtw.getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
				// "*" accepts every such gateway. The message's gateway ID must not be null.
				// Matching ignores case.
				if (msg.getGatewayId().equalsIgnoreCase("*")) {
					candidates.add(gtw);
				} else {
					if (msg.getGatewayId()
							.equalsIgnoreCase(gtw.getGatewayId())) {
						candidates.add(gtw);
					}
				}
			}
		}
		iter = null;
		// The candidates may be empty when nothing matches. The subclass decides the final set.
		return customRoute(msg, candidates);
	}

	/**
	 * Given a set of routes, which ones are suitable for routing this message.
	 * You should override this method to implement your own message routing
	 * logic.
	 */
	public abstract Collection<AGateway> customRoute(OutboundMessage msg,
			Collection<AGateway> gateways);
}
