/*
 * Wraps an outbound message with the time it should be sent, so it can be ordered and released by
 * time through the Delayed interface. getDelay reports the time left until that moment, and
 * compareTo orders entries by their scheduled instant.
 */
package cn.alvarex.queues;

import cn.alvarex.OutboundMessage;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * An internal wrapper for scheduled messages.
 */
class ScheduledMessage implements Delayed {
	OutboundMessage message;
	Date scheduledAt;

	public ScheduledMessage(OutboundMessage msg, Date at) {
		setMessage(msg);
		setScheduledAt(at);
	}

	/**
	 * Casts the argument to ScheduledMessage, so comparing against any other Delayed type throws
	 * ClassCastException. For example, an entry due at 1000 ms sorts before one due at 2000 ms,
	 * giving -1.
	 */
	public int compareDelay(Delayed object) {
		if (getScheduledAt().getTime() < ((ScheduledMessage) object)
				.getScheduledAt().getTime())
			return -1;
		else if (getScheduledAt().getTime() > ((ScheduledMessage) object)
				.getScheduledAt().getTime())
			return 1;
		else
			return 0;
	}

	public long getDelay(TimeUnit unit) {
		// This goes negative once the scheduled time has passed. A message due 1500 ms from now
		// gives getDelay(SECONDS) == 1, because convert truncates.
		long n = getScheduledAt().getTime() - System.currentTimeMillis();
		return unit.convert(n, TimeUnit.MILLISECONDS);
	}

	public OutboundMessage getMessage() {
		return message;
	}

	public void setMessage(OutboundMessage msg) {
		this.message = msg;
	}

	public Date getScheduledAt() {
		return scheduledAt;
	}

	public void setScheduledAt(Date at) {
		this.scheduledAt = at;
	}

	@Override
	public String toString() {
		return "Scheduled: " + getScheduledAt();
	}

	@Override
	public int compareTo(Delayed o) {
		return compareDelay(o);
	}
}
