/*
 * Carries a call event: the base Notification holds the gateway and this subclass adds the caller
 * ID, which stays replaceable through its setter.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;

public class CallNotification extends Notification {

    private String callerId;

    public CallNotification(AGateway gateway, String callerId) {
        super(gateway);
        setCallerId(callerId);
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

}
