package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.AGateway;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Wrapper for incoming and outgoing gateway objects.
 *
 */
public abstract class BaseGatewayInfo {

    /**
     * 网关的id
     */
    private String gatewayId;
    /**
     * 网关的属性
     */
    private PropertiesConfiguration properties;
    private JDSMSServer server;
    private cn.alvarex.AGateway gateway;
    private String description;

    /**
     * Constructor.
     *
     * @param myGatewayId The ID of the gateway.
     * @param myProps     The gateway's properties.
     * @param myServer    The JDSMSServer parent.
     */
    public BaseGatewayInfo(String myGatewayId, PropertiesConfiguration myProps, JDSMSServer myServer) {
        // The references are stored as given. The gateway stays null until a subclass calls
        // setGateway, usually from create.
        this.gatewayId = myGatewayId;
        this.properties = myProps;
        this.server = myServer;
    }

    /**
     * The status argument is not stored, so this behaves exactly like the three-argument
     * constructor.
     */
    public BaseGatewayInfo(String myGatewayId, PropertiesConfiguration myProps, JDSMSServer myServer,short status) {
        this.gatewayId = myGatewayId;
        this.properties = myProps;
        this.server = myServer;
    }

    /**
     * Creates the AGateway object.
     *
     * @return True if creation was successful.
     * @throws Exception If an error occurs with
     *                   generating the
     *                   gateway object.
     */
    public abstract boolean create() throws Exception;

    /**
     * Get gatewayId
     *
     * @return String
     */
    public final String getGatewayId() {
        return gatewayId;
    }

    /**
     * Get properties
     *
     * @return PropertiesConfiguration
     */
    public final PropertiesConfiguration getProperties() {
        return properties;
    }

    /**
     * Get jdsmsserver
     *
     * @return JDSMSServer
     */
    public final JDSMSServer getServer() {
        return server;
    }

    /**
     * Get gateway
     *
     * @return AGateway
     */
    public final cn.alvarex.AGateway getGateway() {
        // Returns null before setGateway has been called.
        return gateway;
    }

    /**
     * Set gateway
     *
     * @param myGateway AGateway
     */
    public final void setGateway(AGateway myGateway) {
        gateway = myGateway;
    }

    /**
     * Get description
     *
     * @return String
     */
    public final String getDescription() {
        // Null unless setDescription was called.
        return description;
    }

    /**
     * Set description
     *
     * @param myDescription String
     */
    public final void setDescription(String myDescription) {
        description = myDescription;
    }

    /**
     * Each subclass supplies its own device settings bean.
     */
    public abstract SerialModemBean getDeviceConfigInfo();

}
