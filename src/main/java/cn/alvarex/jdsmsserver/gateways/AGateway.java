/*
 * Abstract base for SMS gateways: holds a gateway ID, configuration properties and owning server
 * fixed at construction, plus a device gateway and description set later. Subclasses supply
 * create() and getDeviceConfigInfo().
 */
package cn.alvarex.jdsmsserver.gateways;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.SerialModemBean;

import java.util.Properties;

public abstract class AGateway {
  private String gatewayId;// sms网关ID

  private Properties props;// sms网关配置

  private JDSMSServer server;// 服务端

  /**
   * Stays null until setGateway is called, because neither constructor sets it.
   */
  private cn.alvarex.AGateway gateway;// 短信设备网关

  private String description;// 描述

  public AGateway(String myGatewayId, Properties myProps,
      JDSMSServer myServer) {
    gatewayId = myGatewayId;
    props = myProps;
    server = myServer;
  }

  public AGateway(String myGatewayId, Properties myProps,
      JDSMSServer myServer, short status) {
    gatewayId = myGatewayId;
    props = myProps;
    server = myServer;
  }

  public final String getGatewayId() {
    return gatewayId;
  }

  /**
   * Returns the stored Properties reference itself, so a caller's changes affect this gateway's
   * configuration.
   */
  public final Properties getProperties() {
    return props;
  }

  public final JDSMSServer getServer() {
    return server;
  }

  public final cn.alvarex.AGateway getGateway() {
    return gateway;
  }

  public final void setGateway(cn.alvarex.AGateway myGateway) {
    gateway = myGateway;
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String myDescription) {
    description = myDescription;
  }

  /**
   * Declared to throw any Exception, so callers must handle failure.
   */
  public abstract void create() throws Exception;

  public abstract SerialModemBean getDeviceConfigInfo();
}
