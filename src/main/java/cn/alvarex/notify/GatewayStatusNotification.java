/*
 * Reports a gateway moving from one status to another: the base Notification keeps the gateway and
 * this subclass records the status before and after the change.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;
import cn.alvarex.helper.AGatewayHelper;

public class GatewayStatusNotification extends Notification {

    private AGatewayHelper.GatewayStatuses oldStatus;
    private AGatewayHelper.GatewayStatuses newStatus;

    /**
     * Neither status is checked, so null values or equal old and new values are stored as given.
     */
    public GatewayStatusNotification(AGateway gateway, AGatewayHelper.GatewayStatuses oldStatus, AGatewayHelper.GatewayStatuses newStatus) {
        super(gateway);
        setOldStatus(oldStatus);
        setNewStatus(newStatus);
    }

    public AGatewayHelper.GatewayStatuses getOldStatus() {
        return oldStatus;
    }

    public void setOldStatus(AGatewayHelper.GatewayStatuses oldStatus) {
        this.oldStatus = oldStatus;
    }

    public AGatewayHelper.GatewayStatuses getNewStatus() {
        return newStatus;
    }

    public void setNewStatus(AGatewayHelper.GatewayStatuses newStatus) {
        this.newStatus = newStatus;
    }

}
