/*
 * NbIoTBean that holds an MQTT client and one prepared Paho message. The message is built at
 * construction with the retained flag off and a QoS from settings.mqtt_qos (1 if unset).
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.jdsmsserver.JDSMSServer;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class VitualNbIoTBean extends NbIoTBean {
    private MqttClient client;
    private MqttMessage message;

    public VitualNbIoTBean() {
        super();
        setDeviceType("Vitual-NbIoT");
        // Settings are read only here, so a later change to the QoS setting reaches this bean only
        // if setMessage supplies a new message.
        message = createMessage();
    }

    private MqttMessage createMessage() {
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        int mqttQos = props.getInt("settings.mqtt_qos", 1);
        MqttMessage message = new MqttMessage();
        message.setRetained(false);
        message.setQos(mqttQos);
        return message;
    }

    public MqttClient getClient() {
        return client;
    }

    public void setClient(MqttClient client) {
        this.client = client;
    }

    public MqttMessage getMessage() {
        return message;
    }

    public void setMessage(MqttMessage message) {
        this.message = message;
    }

}
