package cn.alvarex.routing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

import java.util.Collection;

/**
 * Implements the default routing logic of {@link ARouter}.
 */
public class DefaultRouter extends ARouter {
	@Override
	public Collection<AGateway> customRoute(OutboundMessage msg, Collection<AGateway> gateways) {
		// Returns the filtered candidates unchanged, so only the base class rules apply.
		return gateways;
	}
}
