/*
 * Reacts to MQTT client events for virtual NB-IoT devices. When the connection drops, it finds the
 * device by the stored communication id, sets its using status to "2" and interrupts the WatchDog
 * singleton. When a message arrives, it finds the device by topic, decodes the payload through
 * VirtualNbIoTDriver and appends non-empty text to that device's list in NbIoTMessageHolder.
 * Delivery confirmations are only logged.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.nbiotDriver.VirtualNbIoTDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * mqtt的回调
 */
public class DeviceMqttCallback implements MqttCallback {

    /**
     * Set by the constructor or the setter; only connectionLost uses it for the device lookup,
     * while messageArrived looks the device up by topic.
     */
    private String communicationId;

    public DeviceMqttCallback(String communicationID) {
        this.communicationId = communicationID;
    }

    public static final Logger log = Logger.getRootLogger();

    public void connectionLost(Throwable cause) {
        log.error("connectionLost:" + cause.getMessage());
        NbIoTBean device = NbIoTDeviceInfoGetter.getInstance().findVitualNbIoTBeanByCommunicationID(communicationId);
        if (null != device) {
            log.info("设备" + device.getGatewayID() + "即将重启");
            device.setUsingStatus("2");
            WatchDog.getInstance().interrupt();
        }

    }

    public void messageArrived(String topic, MqttMessage message)
            throws Exception {
        // The topic string serves as the communication id; if no device matches, device is null
        // and updateMessageList later drops the message.
        NbIoTBean device = NbIoTDeviceInfoGetter.getInstance().findVitualNbIoTBeanByCommunicationID(topic);
        String context = "";
        boolean bDecodeOk = false;
        // Only StringIndexOutOfBoundsException counts as a decode error; any other exception from
        // decodeMessage leaves messageArrived and reaches the MQTT client.
        try {
            context = VirtualNbIoTDriver.getInstance().decodeMessage(message.toString());
            bDecodeOk = true;
        } catch (StringIndexOutOfBoundsException ignore) {

        }
        if (!bDecodeOk) {
            log.info("receive: [topic]:" + topic + "  [msg] 解码错误");
            return;
        }
        // A payload that decodes to empty text is logged as lost and is not stored.
        if (Utils.isEmptyStr(context)) {
            log.info("receive: [topic]:" + topic + "  [msg]:" + message.toString() + "丢失！");
        } else {
            NbIoTMessageHolder.getInstance().updateMessageList(device, context);
            log.info("receive: [topic]:" + topic + "  [msg]:" + message.toString());
        }
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
        log.info("[isComplete]:" + token.isComplete() + "       " + token.getTopics());
    }

    public String getCommunicationID() {
        return communicationId;
    }

    public void setCommunicationID(String communicationID) {
        this.communicationId = communicationID;
    }
}
