/*
 * One counter is shared by all messages and guarded by the synchronized balance. The candidates
 * are copied into a list so they can be indexed.
 */
package cn.alvarex.balancing;

import cn.alvarex.AGateway;
import cn.alvarex.OutboundMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Takes the candidate gateways in turn.
 */
public class RoundRobinLoadBalancer extends LoadBalancer {
	private int next;

	@Override
	public synchronized AGateway balance(OutboundMessage msg, Collection<AGateway> candidates) {
		List<AGateway> list = new ArrayList<AGateway>(candidates);
		if (list.isEmpty()) {
			return null;
		}
		// next is advanced before use, so with three candidates the picks are 1, 2, 0. A count
		// left from a longer list wraps: next 4 with two candidates gives 1.
		next = (next + 1) % list.size();
		return list.get(next);
	}
}
