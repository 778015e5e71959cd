/*
 * Base event holding the gateway it came from; the four notification classes here extend it.
 */
package cn.alvarex.notify;

import cn.alvarex.AGateway;

public class Notification implements Comparable<Object>{
    private AGateway gateway;

    public Notification(AGateway gateway) {
        setGateway(gateway);
    }

    public AGateway getGateway() {
        return gateway;
    }

    public void setGateway(AGateway gateway) {
        this.gateway = gateway;
    }

    /**
     * Returns 0 for any argument, so sorting treats all notifications as equal and a stable sort
     * keeps their existing order.
     */
    @Override
    public int compareTo(Object arg0) {
        return 0;
    }
}
