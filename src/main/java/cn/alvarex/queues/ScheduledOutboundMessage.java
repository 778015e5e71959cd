/*
 * Wraps an OutboundMessage as a Delayed element, using its delivery delay in milliseconds both as
 * the remaining delay and for ordering.
 */
package cn.alvarex.queues;

import cn.alvarex.OutboundMessage;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class ScheduledOutboundMessage implements Delayed {

    private OutboundMessage message;

    public ScheduledOutboundMessage(OutboundMessage message) {
        this.message = message;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Reads the stored value without subtracting elapsed time. For example, 1500 ms converted
        // to SECONDS gives 1.
        return unit.convert(message.getDeliveryDelay(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        // A shorter delay sorts first. The cast assumes the other element is also a
        // ScheduledOutboundMessage.
        if (this.message.getDeliveryDelay() < ((ScheduledOutboundMessage) o).message.getDeliveryDelay()) {
            return -1;
        }
        if (this.message.getDeliveryDelay() > ((ScheduledOutboundMessage) o).message.getDeliveryDelay()) {
            return 1;
        }
        return 0;
    }

    public OutboundMessage getMessage() {
        return message;
    }
}
