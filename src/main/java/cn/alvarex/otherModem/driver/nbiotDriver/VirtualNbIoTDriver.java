/*
 * Makes a modem driver that talks MQTT instead of a serial modem, with each device held as a
 * VitualNbIoTBean found by port ID. Since connectionOK always returns true, the signal, network
 * and init queries give fixed healthy answers. Call connectSucessed before subSucessed: it puts a
 * freshly generated, connected client on the bean, and subSucessed then subscribes that client to
 * the device's communication-ID topic. sendMessage publishes through the same client.
 * decodeMessage checks a length header, and readRemainingMessage and getCompleteMessages rebuild
 * split serial messages for the Quectel_BC26 and M5310-A device types.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.bean.VitualNbIoTBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.nbiot.JDMqttConnectOptions;
import cn.alvarex.otherModem.thread.WatchDog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class VirtualNbIoTDriver extends NbIoTDriver {

    /**
     * Created once when the class loads; getInstance hands out this one shared driver.
     */
    private static final VirtualNbIoTDriver VITUAL_NBIOT_DRIVER = new VirtualNbIoTDriver();

    public static final VirtualNbIoTDriver getInstance() {
        return VITUAL_NBIOT_DRIVER;
    }

    @Override
    public String getSignal(SerialPort serialPort) {
        // The "99,99" default is returned only when connectionOK is false, which this class never
        // reports, so callers always get "30,00".
        String signal = "99,99";
        if (this.connectionOK("")) {
            return "30,00";
        }
        return signal;
    }

    /**
     * Returns an empty serial number; nothing is read from the port.
     */
    @Override
    public String getSerialNumber(SerialPort serialPort) {
        String serialNumber = "";
        return serialNumber;
    }

    /**
     * 获取通信地址
     */
    @Override
    public String getCommunicationID(String serialNumber) {
        // A timestamp plus a random UUID makes each call's hash input different, so two calls
        // almost never give the same ID, even in the same instant. The serialNumber argument is
        // not used.
        String randomString = UUID.randomUUID().toString();
        String nowStr = Const.DATEFORMAT.format(new Date());
        // 生成通信地址
        String communicationID = nowStr + randomString;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(communicationID.getBytes("UTF-8"));
            byte[] digest = md.digest();
            // The signum 1 keeps the value positive. toString(16) drops leading zero nibbles, so
            // characters 8 to 15 are taken from the unpadded hex. The result is an 8-character
            // upper-case ID such as "3FA0C19B".
            communicationID = new BigInteger(1, digest).toString(16).substring(8, 16).toUpperCase();
        } catch (Exception e) {
            log.error("获取通信ID失败。。。", e);
            // Any failure, such as a missing algorithm or encoding, gives an empty ID rather than
            // an exception.
            communicationID = "";
        }
        return communicationID;
    }

    @Override
    public boolean networkNormal(SerialPort serialPort) {
        if (this.connectionOK("")) {
            return true;
        }
        return false;
    }

    /**
     * Every byte array counts as complete here, and the lists are left as passed in.
     */
    @Override
    public boolean isCompleteMessages(byte[] messageByteArray, NbIoTBean device, List<String> messageList, List<String> incompleteMessageList) {
        return true;
    }

    @Override
    public boolean initDevice(SerialPort serialPort) {
        return true;
    }

    @Override
    public boolean sendMessage(String recipient, String text, NbIoTBean device) {
        // 强转
        VitualNbIoTBean nbiotDevice = (VitualNbIoTBean) device;
        // The cast above comes before this check, so a bean of another class fails with
        // ClassCastException rather than returning false. Status "0" means stopped and "2" means
        // restarting, the value readRemainingMessage sets. Any other status is allowed to publish.
        if (!"JD-VITUAL-NBIOT-DEVICE".equals(nbiotDevice.getDeviceType())) {
            log.error(nbiotDevice.getGatewayID() + "访问异常。。");
            return false;
        } else if ("0".equals(nbiotDevice.getUsingStatus())) {
            log.info(nbiotDevice.getGatewayID() + "已经停止。。");
            return false;
        } else if ("2".equals(nbiotDevice.getUsingStatus())) {
            log.info(nbiotDevice.getGatewayID() + "正在重启。。");
            return false;
        }
        try {
            // The bean's MqttMessage object is reused: its old payload is cleared and the new text
            // set before each publish to the recipient topic.
            MqttMessage messageToSend = nbiotDevice.getMessage();
            messageToSend.clearPayload();
            messageToSend.setPayload(Utils.getByteArray(text));
            nbiotDevice.getClient().publish(recipient, messageToSend);
            return true;
        } catch (Exception e) {
            log.error("信息【" + text + "】发送失败", e);
            return false;
        }
    }

    /**
     * No-op; there is no serial echo to turn off.
     */
    @Override
    public void commandNotEcho(SerialPort serialPort) {

    }

    @Override
    public boolean subSucessed(String portID) {
        // Subscribes on the bean's current client, so connectSucessed must already have set and
        // connected one.
        VitualNbIoTBean vitualDevice = nbiotDeviceInfoGetter.findVitualNbIoTBeanByPortID(portID);
        try {
            vitualDevice.getClient().subscribe(vitualDevice.getCommunicationID());
        } catch (Exception e) {
            log.error("虚拟设备" + vitualDevice.getGatewayID() + "订阅主题失败！", e);
        }
        // 订阅失败时也返回true
        return true;
    }

    @Override
    public boolean connectSucessed(String portID) {
        VitualNbIoTBean vitualDevice = nbiotDeviceInfoGetter.findVitualNbIoTBeanByPortID(portID);
        // The client is replaced on every call before the isConnected test, so that test checks
        // the newly generated client, not any earlier one.
        vitualDevice.setClient(nbiotDeviceInfoGetter.generateMqttClient(vitualDevice.getCommunicationID()));
        try {
            if (vitualDevice.getClient().isConnected()) {
                return true;
            }
            // Connects with the shared connect options. Any exception is logged and reported as
            // false, leaving the new, unconnected client on the bean.
            vitualDevice.getClient().connect(JDMqttConnectOptions.getOptions());
            log.info("设备" + vitualDevice.getGatewayID() + "已经成功连接到MQTT服务器！");
        } catch (Exception e) {
            log.error("虚拟设备" + vitualDevice.getGatewayID() + "连接MQTT服务器失败！", e);
            return false;
        }
        return true;
    }

    @Override
    public void disconnectMQTTServer(SerialPort serialport) {
        // The serial port's name is the key used to find the bean. Disconnect errors are
        // swallowed.
        VitualNbIoTBean vitualDevice = nbiotDeviceInfoGetter.findVitualNbIoTBeanByPortID(serialport.getPortName());
        try {
            vitualDevice.getClient().disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Always reports the connection as fine, whatever port ID is given.
     */
    @Override
    public boolean connectionOK(String portID) {
        return true;
    }

    /**
     * 解码收到的信息，信息未接收完整时返回空字符串
     */
    public String decodeMessage(String context) {
        // The header is 38 characters. Character 34 is the coding type, and characters 35 to 37
        // hold the payload byte count as three hex digits, so "01A" means 26 and "FFF" (4095) is
        // the most it can say.
        String decodedContext = "";
        int sentContextLength = 0;
        // 实际传输的信息的长度
        if (context.length() < 38) {
            log.info("信息未接收完(1)");
            return "";
        }
        String sentContextLengthStr = context.substring(35, 38);
        try {
            // Non-hex header characters also mean the message is treated as incomplete.
            sentContextLength = Integer.valueOf(sentContextLengthStr, 16);
        } catch (NumberFormatException e) {
            log.info("信息未接收完(1)");
            return "";
        }
        // 编码类型
        String codingType = context.substring(34, 35);
        decodedContext = context;
        // Coding "U" means the payload after the header is hex text, decoded to bytes and then to
        // a string. Any other coding returns the context unchanged.
        if ("U".equals(codingType)) {
            // 信息的附加部分
            String attachInfo = context.substring(0, 38);
            // 需要解码部分
            String encodedText = context.substring(38);
            try {
                decodedContext = attachInfo + Utils.getString(Utils.hexStr2ByteArr(encodedText));
            } catch (Exception e) {
                log.info("信息未接收完(2)");
                return "";
            }
        }
        // 接收到的实际的消息长度
        int receivedContextLength = Utils.getByteArray(context.substring(38)).length;
        // The count is compared with the byte length of the raw text after the header, not the
        // decoded text. So for "U" a 10-character hex payload needs a header of "00A", provided
        // Utils.getByteArray gives one byte per ASCII character.
        if (sentContextLength != receivedContextLength) {
            log.info("信息未接收完(3)");
            return "";
        }
        return decodedContext;
    }

    /**
     * 读取串口中剩余部分的信息
     */
    private byte[] readRemainingMessage(SerialPort serialPort, String incompleteMessage, NbIoTBean device) {
        // 设备导致的信息丢失
        if ("Quectel_BC26".equals(device.getDeviceType()) && incompleteMessage.endsWith("\"")) {
            // For a BC26, a message that already ends in a closing quote and has the full RECV
            // shape for this device's communication ID is returned as is, without reading the
            // port.
            String messageRegex = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + device.getCommunicationID() + "\",\"[\\s\\S]+\"$";
            if (incompleteMessage.matches(messageRegex)) {
                log.info("信息不完整（设备导致的信息丢失）：" + incompleteMessage);
                return Utils.getByteArray(incompleteMessage);
            }
        }

        // retryTime is declared outside the read loop and never reset, so all bytes share one wait
        // budget of about 49 polls of 300 ms (about 14.7 s) for the whole call.
        int retryTime = 0;
        byte[] rest = null;
        byte[] response = incompleteMessage.getBytes();
        while (true) {
            // Locks on the port so that other code synchronizing on it cannot read while bytes are
            // pulled one at a time.
            synchronized (serialPort) {
                byte[] moreResponse = new byte[1];
                // A disconnected port returns null rather than the partial response, so callers
                // must handle null.
                if (!serialportConnected(serialPort)) {
                    return null;
                }
                try {
                    if (serialPort.isOpened()) {
                        // 等待串口数据，超时则视为设备未响应
                        boolean timedOut = true;
                        do {
                            // Reads one byte as soon as one is buffered. Otherwise it sleeps and
                            // counts a retry until 49 is reached.
                            if (serialPort.getInputBufferBytesCount() > 0 || retryTime >= 50) {
                                moreResponse = serialPort.readBytes(1);
                                timedOut = false;
                                break;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                log.info("线程等待被打断。。。");
                            }
                        } while (++retryTime < 49);
                        if (timedOut) {
                            log.error("设备" + device.getGatewayID() + "未响应!");
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            // On timeout the incomplete message plus any bytes already read are
                            // returned; rest holds only the new bytes and is used for logging.
                            return response;
                        }
                    }
                } catch (SerialPortException e) {
                    log.error("读串口" + serialPort.getPortName() + "失败。。。", e);
                    break;
                }
                // A null read waits and counts toward the same retry limit; past 50 it leaves the
                // loop and returns what has been collected.
                if (moreResponse == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        log.info("线程等待被打断。。。");
                    }
                    retryTime++;
                    if (retryTime <= 50) {
                        continue;
                    }
                    break;
                } else {
                    rest = Utils.mergeByteArray(moreResponse, rest);
                    response = Utils.mergeByteArray(moreResponse, response);
                    String responseStr = Utils.getString(response);

                    if ("Quectel_BC26".equals(device.getDeviceType())) {
                        //  捕获接收不完整
                        if (responseStr.endsWith("+QMT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + responseStr);
                            // Ending in "+QMT" means the next message's prefix has started, so
                            // those 4 characters are cut off and the message so far is returned.
                            return Utils.getByteArray(responseStr.substring(0, responseStr.length() - 4));
                        }
                        // 正则表达式，连接失败或者异常结束
                        String connectionRegex = "((\\+QMT){0,1}STAT: [0-9]+,[0-9]+)$";
                        // 正则表达式，异常
                        String exceptionRegex = "Rb[\\S\\s]+B[\\S\\s]+";
                        // 编译正则表达式，连接失败或者异常结束
                        Pattern connectionPattern = Pattern.compile(connectionRegex);
                        // 编译正则表达式，异常
                        Pattern exceptionPattern = Pattern.compile(exceptionRegex);
                        // Line breaks are removed before matching so that a STAT line or an
                        // "Rb...B" reboot trace split across lines is still detected.
                        Matcher connectionMatcher = connectionPattern.matcher(
                                responseStr.replace("\r", "").replace("\n", ""));
                        Matcher exceptionMatcher = exceptionPattern.matcher(
                                responseStr.replace("\r", "").replace("\n", ""));
                        // 连接失败或者异常结束
                        if (connectionMatcher.find() || exceptionMatcher.find()) {
                            // 标记设备为重启中
                            device.setUsingStatus("2");
                            // 唤醒看门狗
                            WatchDog.getInstance().interrupt();
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            // The device is marked restarting (status "2"), which also makes
                            // sendMessage refuse to publish, and the watchdog thread is woken. The
                            // matched text is then removed from the returned bytes.
                            return Utils.getByteArray(responseStr.replaceAll(exceptionRegex, "")
                                    .replaceAll(connectionRegex, ""));
                        }

                        // ERROR捕获
                        if (responseStr.replace("\r", "").replace("\n", "").endsWith("ERROR")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            // A trailing ERROR returns the text with every "ERROR" removed.
                            return Utils.getByteArray(responseStr.replace("ERROR", ""));
                        }
                    }

                    if ("M5310-A".equals(device.getDeviceType())) {
                        // 捕获接收不完整
                        if (responseStr.endsWith("+MQTT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + responseStr);
                            // Same as the BC26 case, but "+MQTT" is 5 characters long.
                            return Utils.getByteArray(responseStr.substring(0, responseStr.length() - 5));
                        }
                        // 正则表达式，重新连接
                        String reconnectRegex = "(\\+MQTT){0,1}REC:[0-9]+";
                        // "PUBREC:1,2" contains "REC:1", so a QoS 2 publish acknowledgement would
                        // also match the reconnect pattern. A reconnect is assumed only when no
                        // PUBREC is present.
                        String publishSucessWithQosIs2ResponseRegex1 = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
                        // 编译正则表达式，重新连接
                        Pattern reconnectPattern = Pattern.compile(reconnectRegex);
                        Pattern publishSucessWithQosIs2Pattern1
                                = Pattern.compile(publishSucessWithQosIs2ResponseRegex1);
                        Matcher reconnectMatcher = reconnectPattern.matcher(
                                responseStr.replace("\r", "").replace("\n", ""));
                        Matcher publishSucessWithQosIs2Matcher1 = publishSucessWithQosIs2Pattern1.matcher(
                                responseStr.replace("\r", "").replace("\n", ""));

                        // 捕获重新连接
                        if (reconnectMatcher.find() && !publishSucessWithQosIs2Matcher1.find()) {
                            // 标记设备为重启中
                            device.setUsingStatus("2");
                            // 唤醒看门狗
                            WatchDog.getInstance().interrupt();
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            return Utils.getByteArray(responseStr.replaceAll(reconnectRegex, ""));
                        }
                        String exception1 = "REBOOT_CAUSE_APPLICATION_WATCHDOG";
                        String exception2 = "REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT";
                        // A reboot-cause string stops the device but does not return; reading goes
                        // on with the next byte.
                        if (responseStr.contains(exception1) || responseStr.contains(exception2)) {
                            this.stopDevice(serialPort.getPortName());
                        }
                    }
                }
            }
        }
        // Reached after a serial read failure or after the retry limit ends the loop; the whole
        // accumulated response is returned.
        if (response != null && response.length != 0) {
            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
        }
        return response;
    }

    @Override
    public void getCompleteMessages(byte[] responseByteArray, SerialPort serialport, NbIoTBean device, String markForLog) {
        // readTimes limits how often more bytes are pulled from the port before the leftover
        // incomplete message is read byte by byte.
        int readTimes = 0;
        List<String> messageList = new ArrayList<>();
        List<String> incompleteMessageList = new ArrayList<>();
        synchronized (serialport) {
            // The body runs only while isCompleteMessages reports false; the override in this
            // class returns true at once.
            while (!this.isCompleteMessages(responseByteArray, device, messageList, incompleteMessageList)) {
                log.debug( "收到不完整信息：【" + markForLog + "】" + Utils.getString(responseByteArray));
                // After 15 extra reads, or once more than 50 messages have piled up, only the
                // first incomplete message is finished by readRemainingMessage and checked again;
                // then the loop ends either way.
                if (readTimes >= 15 || messageList.size() > 50) {
                    log.info("读串口次数:" + readTimes);
                    log.info("内存中信息条数：" + messageList.size());
                    if (!incompleteMessageList.isEmpty()) {
                        log.info("信息接收完整前" + incompleteMessageList.get(0));
                        byte[] lastMessageInByteArray = this.readRemainingMessage(
                                serialport, incompleteMessageList.get(0), device);
                        log.info("信息接收完整后" + Utils.getString(lastMessageInByteArray));
                        List<String> tmpMessageList = new ArrayList<>();
                        incompleteMessageList = new ArrayList<>();
                        // Fresh lists are passed here, so only messages found in the re-read bytes
                        // are added to messageList.
                        if (!this.isCompleteMessages(
                                lastMessageInByteArray, device, tmpMessageList, incompleteMessageList)) {
                            log.error("下列信息未接收完。。。。");
                            for (int index = 0; index < incompleteMessageList.size(); index++) {
                                log.info(incompleteMessageList.get(index));
                            }
                        } else {
                            messageList.addAll(tmpMessageList);
                        }
                    }
                    break;
                } else if (!this.serialportConnected(serialport)) {
                    log.info("设备" + device.getGatewayID() + "掉线了。。。");
                    log.info("信息可能有丢失：" + Utils.getString(responseByteArray));
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                // Waits 300 ms, then merges newly available port bytes into the buffer so the next
                // check sees the larger byte array.
                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);
                // isCompleteMessages fills the lists on each call, so they are reset to keep
                // messages from an earlier pass from being counted twice.
                messageList = new ArrayList<>();
                incompleteMessageList = new ArrayList<>();
                readTimes++;
            }
        }
        // 将收取到的消息保存入队列。
        for (int index = 0; index < messageList.size(); index++) {
            // Each complete message is handed to the message holder in the order it was found.
            nbiotMessageHolder.updateMessageList(device, messageList.get(index));
        }
    }

    /**
     * Always reports the device as AT-capable without sending anything.
     */
    @Override
    public boolean isDeviceAT(SerialPort serialPort) {
        return true;
    }
}
