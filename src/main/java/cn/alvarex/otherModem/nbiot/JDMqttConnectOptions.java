/*
 * Builds Paho MQTT connect options from the server's shared properties, taking the credentials
 * from settings and fixing the session and timeout behaviour; each call returns a new options
 * object.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.jdsmsserver.JDSMSServer;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class JDMqttConnectOptions {
    public static MqttConnectOptions getOptions() {
        /**
         * 创建连接配置属性，用户名，密码等等
         */
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // When a key is absent, "0000" is used as the value.
        String mqtt_user = props.getString("settings.mqtt_user", "0000");
        String mqtt_password = props.getString("settings.mqtt_password", "0000");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(mqtt_user);
        options.setPassword(mqtt_password.toCharArray());
        // 默认属性
        options.setCleanSession(false);
        // Paho measures this timeout in seconds, so a connect attempt waits up to 10 seconds.
        options.setConnectionTimeout(10);
        return options;
    }
}
