/*
 * Runs one daemon thread that, on each pass, moves every delayed message whose time has come into
 * the pending queue and then waits up to one second for a pending message to hand to Service for
 * sending. queueMessage picks the queue from the delivery delay; shutdown clears the running flag
 * and interrupts the wait so the loop ends.
 */
package cn.alvarex.queues;

import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.helper.Logger;

import java.util.Date;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queues of Service.queueMessage: messages due now wait in the pending queue, messages with
 * a delivery delay in the delayed queue until their time. One thread sends them in turn.
 */
public class QueueManager extends Thread {
	private final DelayQueue<ScheduledOutboundMessage> pending = new DelayQueue<ScheduledOutboundMessage>();

	private final DelayQueue<ScheduledMessage> delayed = new DelayQueue<ScheduledMessage>();

	private volatile boolean running = true;

	public QueueManager() {
		super("QueueManager");
		setDaemon(true);
	}

	public boolean queueMessage(OutboundMessage msg) {
		if (msg.getDeliveryDelay() > 0) {
			// The delay is added to the current time in milliseconds: 5000 makes the message due
			// five seconds from now.
			return delayed.add(new ScheduledMessage(msg, new Date(System.currentTimeMillis() + msg.getDeliveryDelay())));
		}
		return pending.add(new ScheduledOutboundMessage(msg));
	}

	public void removeAllPendingMessages() {
		pending.clear();
	}

	public void removeAllDelayedMessages() {
		delayed.clear();
	}

	public void shutdown() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				for (ScheduledMessage due = delayed.poll(); due != null; due = delayed.poll()) {
					// Clearing the delay means a later queueMessage of the same message object
					// puts it straight into pending.
					due.getMessage().setDeliveryDelay(0);
					pending.add(new ScheduledOutboundMessage(due.getMessage()));
				}
				ScheduledOutboundMessage next = pending.poll(1, TimeUnit.SECONDS);
				if (next != null) {
					Service.getInstance().sendQueuedMessage(next.getMessage());
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				Logger.getInstance().logError("Queue manager error.", e, null);
			}
		}
	}
}
