/*
 * Abstract serializable base holding a gateway id, text content and a USSDDcs, with plain
 * accessors that subclasses inherit.
 */
package cn.alvarex;

import java.io.Serializable;

public abstract class USSDDatagram implements Serializable {
    /**
     * Fixed so serialized instances stay readable while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    private String gatewayId;

    private String content;

    /**
     * Serializing an instance fails unless this value is null or serializable.
     */
    private USSDDcs dcs;

    public USSDDatagram() {
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String aGtwId) {

        this.gatewayId = aGtwId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String aContent) {
        this.content = aContent;
    }

    public USSDDcs getDcs() {
        return dcs;
    }

    public void setDcs(USSDDcs aDcs) {

        this.dcs = aDcs;
    }

}
