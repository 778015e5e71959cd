package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * 说明：NB-IoT模块M5310A驱动类
 */
public class M5310ANbIoTDriver extends NbIoTDriver{

    /**
     * 静态变量（单例设计模式）
     */
    private static final M5310ANbIoTDriver M5310A_DRIVER = new M5310ANbIoTDriver();

    /**
     * 获取本实例
     * @return 本实例
     */
    public static final M5310ANbIoTDriver getInstance() {
        // The field is static final and created eagerly, so every caller shares one driver object
        // for all ports.
        return M5310A_DRIVER;
    }

    /**
     * 获取设备的信号强度（检测时加锁）
     * @param serialport 串口实例
     * @return 设备的信号强度
     */
    //如果返回值有问题的话，直接返回默认值
    public String getSignal(SerialPort serialport) {
        // Returned unchanged when the port cannot be opened, the command fails, or the reply holds
        // no CSQ line.
        String signal = "99,99";
        // Records whether this call opened the port itself, so only a port opened here is closed
        // again at the end.
        boolean needToClose = false;

        // The device record supplies the baud rate for reopening the port and is passed on to
        // execAtCommand.
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialport.getPortName());

        // Holding the port monitor keeps the open, query and close steps from interleaving with
        // other methods that lock the same port.
        synchronized (serialport) {
            //如果串口未打开
            if (!serialportConnected(serialport)) {
                Utils.closePort(serialport);

                log.info("正在尝试打开端口:" + serialport.getPortName());
                //没有成功打开端口，则返回默认值
                if (!Utils.openPort(device.getBaudrate(), serialport)) {
                    // Nothing was opened, so the default goes back with no close.
                    return signal;
                }
                needToClose = true;
            }
            //发送读信号指令
            //如果端口未能打开
            if (!this.execAtCommand(device, serialport, "AT+CSQ\r", "UTF-8")) {
                // The port was opened above when it was down, so a send failure here is reported
                // with the default value.
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return signal;
            }
            //预计结果
            String regex = "\\+CSQ:[0-9]+,[0-9]+OK";

            // The pattern is given to getStrResponse as the expected reply and then compiled again
            // below to pull the CSQ part out of whatever text came back.
            String response = ModemDriver.getStrResponse(serialport, false, regex, "UTF-8");
            //使用正则表达式匹配，获取信号的位置
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(response);

            // find rather than matches, so echo or other text before the CSQ reply does not
            // prevent a hit.
            if (matcher.find()) {
                signal = matcher.group(0);
            }
            //信号字符串处理
            signal = Utils.deleteSuffix(signal, "OK");
            // Trimming both ends leaves the two numbers, e.g. +CSQ:21,99OK becomes 21,99; with no
            // match, the default is what gets trimmed.
            signal = Utils.deletePrefix(signal, "+CSQ:");

            //如果端口之前处于关闭状态，则关闭端口
            if (needToClose) {
                // Restores the closed state the port had when the method was entered.
                Utils.closePort(serialport);
            }

            return signal;
        }
    }

    /**
     * 获取设备的序列号
     * @param serialport 串口实例
     * @return 设备的序列号
     */
    public String getSerialNumber(SerialPort serialport) {
        // Stays empty when the command cannot be sent.
        String serialNumber = "";

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialport.getPortName());
        //如果读取序列号失败，说明设备可能掉线或端口未开启
        if (!this.execAtCommand(device, serialport, "AT+CGSN\r", "UTF-8")) {
            log.error("端口" + serialport.getPortName() + "未打开。。");
            return serialNumber;
        }

        //预计结果
        String regex = "[A-Z,0-9]+-[A-Z,0-9]+-[A-Z,0-9]+-[A-Z,0-9]+-[A-Z,0-9]+";
        // The expected reply is five dash-separated groups of capitals, digits or commas; OK is
        // then stripped from the end of the returned text.
        serialNumber = ModemDriver.getStrResponse(serialport, false, regex, "UTF-8");
        serialNumber = Utils.deleteSuffix(serialNumber, "OK");

        return serialNumber;
    }

    @Override
    public void commandNotEcho(SerialPort serialport) {

    }

    /**
     * 获取设备的CommunicationID<br/>
     * 注：从SN中获取
     * @param serialNumber 设备SN
     * @return 设备的CommunicationID
     */
    public String getCommunicationID(String serialNumber)
    {
        // Stays empty for a null or empty serial number and after any digest failure.
        String communicationID = "";

        if (serialNumber == null || serialNumber.equals("")) {
            return communicationID;
        } else {
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            // A seed of at least ten letters or digits replaces the serial number as the hash
            // input, so with a seed configured every device reading these properties gets the same
            // ID; a shorter or non-alphanumeric seed is ignored.
            String pointedOrignStr = props.getString("random_number_seed", "");
            if (null != pointedOrignStr && !"".equals(pointedOrignStr)) {
                if (pointedOrignStr.length() >= 10 && pointedOrignStr.matches("[0-9a-zA-Z]+")) {
                    serialNumber = pointedOrignStr;
                }
            }
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(serialNumber.getBytes("UTF-8"));
                // The 16-byte digest is read as a positive BigInteger, printed in hex, and the
                // characters at index 8 through 15 are kept and uppercased: from a hex string
                // 0123456789abcdef..., the ID would be 89ABCDEF. Because toString drops leading
                // zeros, a digest that starts with a zero byte gives a shorter string and the
                // eight kept characters come from further along the digest.
                byte[] b = md.digest();
                //取MD5十六进制串的第8至16位作为通信ID
                communicationID = new BigInteger(1, b).toString(16).substring(8, 16).toUpperCase();
            } catch (Exception e) {
                // Any exception from the digest, the encoding or the substring lands here and the
                // ID falls back to empty.
                log.error("获取通信ID失败。。。", e);
                communicationID = "";
            }

            return communicationID;
        }
    }

    /**
     * 获取网络状态
     * @param serialport 串口实例
     * @return true:网络正常;false:网络不正常
     */
    public boolean networkNormal(SerialPort serialport) {

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialport.getPortName());

        //1。返回不等于“OK”时,端口未打开
        if(!this.execAtCommand(device,serialport,"AT+CEREG?\r", "UTF-8")){
            log.error("端口" + serialport.getPortName() + "未打开。。");
            return false;
        }
        //2。模块网络正常时返回“+CEREG:0,1”
        String regex = "+CEREG:0,1";
        // Reads up to OK and then strips it, so the comparison below is against the bare status
        // text.
        String response = ModemDriver.getStrResponse(serialport, false, "OK", "UTF-8");
        response = Utils.deleteSuffix(response, "OK");

        // Plain equality, not a regex despite the variable name: only a reply that is exactly
        // +CEREG:0,1 once OK is removed counts as normal; any other status or extra text fails.
        if (regex.equals(response)) {
            log.info(serialport.getPortName() + "网络正常。。。");
            return true;
        } else {
            log.info(response + "当前网络状态：" + response);
            return false;
        }

    }

    /**
     * 判断消息是否完整
     * @param messageByteArray 消息字节数组
     * @param device 设备实例
     * @param messageList 符合格式的消息列表
     * @param incomepletMessageList 不符合格式的消息列表
     * @return true:全部消息均符合格式;false:消息中存在不符合格式的消息
     */
    public boolean isCompleteMessages(byte[] messageByteArray, NbIoTBean device, List<String> messageList, List<String> incomepletMessageList) {

        // The raw bytes are decoded once and parseMessages splits the text into PUBLISH frames.
        String messages = Utils.getString(messageByteArray);
        String decodedContext = "";

        //1。解析消息
        List<String> formattedMessageList = this.parseMessages(messages, device);

        //2。判断消息是否完整
        if (formattedMessageList == null || formattedMessageList.size() == 0) {
            // No frames at all counts as complete; a reboot-cause line leads here too, because
            // parseMessages then returns its still-empty list.
            return true;
        } else {
            //消息格式：PUBLISH:数字,数字,数字,数字,通信ID,数字,消息内容（前缀+MQTT可有可无）
            String messageRegex = "(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + device.getCommunicationID() + ",[0-9]+,[\\s\\S]*";
            // Frames are checked in order and the first bad one ends the check, so messageList
            // holds only the complete frames before it and incomepletMessageList holds just that
            // one frame.
            for (int i=0;i<formattedMessageList.size();i++) {
                String message = formattedMessageList.get(i);
                if (message.matches(messageRegex)) {
                    // Removes the header with the same pattern used for the match, leaving a
                    // payload that starts with a fixed 38-character prefix.
                    String context = message.replaceFirst("(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + device.getCommunicationID() + ",[0-9]+,", "");
                    int sentContextLength = 0;
                    // A payload of 38 characters or fewer cannot hold the prefix plus any body, so
                    // it is treated as cut short.
                    if (Utils.isEmptyStr(context) || context.length()<=38) {
                        incomepletMessageList.add(message);
                        return false;
                    } else {

                        // Characters 35 to 37 carry the declared body length in hex: 01A means 26,
                        // so the frame is complete only once at least 26 bytes follow index 38.
                        String sentContextLengthStr = context.substring(35, 38);
                        try {
                            // A length field that is not hex marks the frame incomplete instead of
                            // propagating the exception.
                            sentContextLength = Integer.valueOf(sentContextLengthStr, 16);
                        } catch (NumberFormatException e1) {
                            incomepletMessageList.add(message);
                            return false;
                        }
                        decodedContext = context;
                        // Character 34 selects the body coding; for U the body after the prefix is
                        // hex text, decoded to bytes and then to a string, with the 38-character
                        // prefix kept in front.
                        String codingType = context.substring(34, 35);
                        if ("U".equals(codingType)) {
                            String attachInfo = context.substring(0, 38);//附加信息

                            String encodedText = context.substring(38);
                            try {
                                // A body that fails to decode is reported as incomplete.
                                decodedContext = attachInfo + Utils.getString(Utils.hexStr2ByteArr(encodedText));
                            } catch (Exception e) {
                                incomepletMessageList.add(message);
                                return false;
                            }
                        }

                        // The received length is measured on the undecoded body in bytes, so for U
                        // coding it counts hex characters rather than decoded bytes.
                        int receivedContextLength = Utils.getByteArray(context.substring(38)).length;
                        // Extra trailing bytes are accepted; only a shortfall marks the frame
                        // incomplete.
                        if (sentContextLength <= receivedContextLength) {
                            messageList.add(decodedContext);
                        } else {
                            incomepletMessageList.add(message);
                            return false;
                        }
                    }
                } else {
                    incomepletMessageList.add(message);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * 从接收到的Message中解析成规定格式的消息
     * @param messages 接收到的Messages
     * @return 规定格式的消息
     */
    private List<String> parseMessages(String messages, NbIoTBean device) {

        String formatedMessage = "";

        // Filled only after every line has been read, so the early return inside the loop hands
        // back an empty list.
        List<String> messageList = new ArrayList<String>();

        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        StringReader stringReader = new StringReader(messages);
        //BufferedReader 对象是为了实现按行读取字符串方式
        BufferedReader reader = new BufferedReader(stringReader);

        String line = null;
        // Defaults to QoS 1; the value decides which acknowledgement lines are dropped below.
        int mqttQos = props.getInt("settings.mqtt_qos", 1);

        /**
         * 1、状态检测
         */
        String connectionOKRegex = "(\\+MQTT){0,1}STAT:[0-9]+";

        /**
         * 2、连接服务器
         */
        String connectSucessedRegex = "(\\+MQTT){0,1}OPEN:OK";

        /**
         * 3、订阅主题
         */
        String subSucesseRegex = "(\\+MQTT){0,1}SUBACK:[0-9]+," + mqttQos + "," + device.getCommunicationID();

        /**
         * 4、Qos0/Qos1
         */
        String pubSucessedRegex = "(\\+MQTT){0,1}PUBACK:[0-9]+,[0-9]+";//为能匹配进入Qos1的消息
        /**
         * 5、Qos2
         */
        String pubSucessedRegex1 = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
        // Used only when the QoS is 2, to drop the final handshake line.
        String pubSucessedRegex2 = "(\\+MQTT){0,1}PUBCOMP:[0-9]+,[0-9]+";
        /**
         * 6、disconnect
         */
        String disconnectSucess = "(\\+MQTT){0,1}DISC:OK";
        if (mqttQos != 1 && mqttQos != 0) {
            pubSucessedRegex = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+[\\s\\S]*(\\+MQTT){0,1}PUBCOMP:[0-9]+,[0-9]+";//为能匹配进入Qos2的消息
        }

        /**
         * 7、断开重连提醒
         */
        String reconnectRegex = "(\\+MQTT){0,1}REC:[0-9]+";
        /**
         * 8、请求超时、网络状态
         */
        String noRequestRegex = "(\\+MQTT){0,1}TO:[0-9]+";
        // CEREG status lines in the stream are discarded rather than joined into message text.
        String netState = "\\+CEREG:[0-9]+,[0-9]+";
        /**
         * 9、设备异常情况
         */
        //看门狗咬死
        String exception1 = "REBOOT_CAUSE_APPLICATION_WATCHDOG";
        //MQTT连接异常
        String exception2 = "REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT";

        // Each line is classified: acknowledgements and status reports are dropped, reboot causes
        // stop the device, a reconnect report requests a restart, and every other line is
        // concatenated without separators into formatedMessage, which lets a frame split across
        // lines join back together.
        while (true) {
            line = null;
            try {
                // An IOException also leaves line null and ends the loop, the same as reaching the
                // end of the input.
                line = reader.readLine();
            } catch (IOException e) {
                log.error("信息解析失败。。。", e);
            }
            if (line == null) {
                break;
            }
            if (line.trim().equals("")) {
                continue;
            }

            //1。去除OK
            if (line.replace("\r", "").replace("\n", "").equals("OK")) {
                continue;
            } else if (line.startsWith("OK")) {
                // A line such as OK+MQTTPUBLISH:... keeps everything after the two leading
                // characters, so a frame glued to an OK reply is not lost.
                formatedMessage += line.substring(2);
            }//2。去除Error、连接服务器、连接状态等回应
            else if (line.replace("\r", "").replace("\n", "").equals("ERROR")
                    || line.replace("\r", "").replace("\n", "").matches(connectionOKRegex)
                    || line.replace("\r", "").replace("\n", "").matches(connectSucessedRegex)
                    || line.replace("\r", "").replace("\n", "").matches(subSucesseRegex)
                    || (mqttQos == 1 || mqttQos == 0) && line.replace("\r", "").replace("\n", "").matches(pubSucessedRegex))
            {
                // These lines answer earlier commands and carry no message text; the PUBACK test
                // only applies at QoS 0 or 1.
                continue;
            }//异常重启
            else if (line.replace("\r", "").replace("\n", "").contains(exception1)|| line.replace("\r", "").replace("\n", "").contains(exception2) ) {
                // Either reboot cause anywhere in a line stops the device and abandons parsing,
                // and the whole input is logged.
                log.error("设备【" + device.getGatewayID() + "】发生严重异常！即将停止！");
                log.info("错误信息："+messages);
                stopDevice(device.getPortID());
                return messageList;
            }//3。去除mqtt服务器回应
            else if ((mqttQos == 2 && line.replace("\r", "").replace("\n", "").matches(pubSucessedRegex1))//Qos2消息
                    || (mqttQos == 2 && line.replace("\r", "").replace("\n", "").matches(pubSucessedRegex2)))//Qos2消息
            {
                // PUBREC and PUBCOMP lines are dropped only at QoS 2; at other values they reach
                // the later branches.
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(reconnectRegex)) {//重新连接MQTT服务器
                // A REC line requests a device restart and is itself not kept; parsing goes on
                // with the next line.
                prepareRestartDevice(device.getPortID());
            } else if (line.replace("\r", "").replace("\n", "").matches(noRequestRegex)//请求超时
                    || line.replace("\r", "").replace("\n", "").matches(disconnectSucess)//断开连接成功
                    || line.replace("\r", "").replace("\n", "").matches(netState)//网络状态
            ) {
                continue;
            } else {
                /**
                 * 有些设备没有+MQTT前缀
                 */
                //为有些设备去掉多余前缀“+MQTTSTAT:5”
                if (line.startsWith("+MQTTSTAT:5")) {
                    // A line that begins with +MQTTSTAT:5 but has more after it fails the
                    // full-line STAT test above, so just that prefix is removed:
                    // +MQTTSTAT:5+MQTTPUBLISH:... keeps its frame.
                    line = line.replace("+MQTTSTAT:5", "");
                }
                formatedMessage += line;
            }

        }

        try {
            reader.close();
            stringReader.close();
        } catch (IOException e) {
            log.error("数据流关闭异常", e);
        }

        // Splitting +MQTTPUBLISH:a+MQTTPUBLISH:b gives an empty piece, a and b; the empty piece is
        // skipped and the others get the header back, so frames that arrived with a bare PUBLISH:
        // come out with +MQTT added.
        String[] messageArray = formatedMessage.split("(\\+MQTT){0,1}PUBLISH:");
        for (int i = 0; i < messageArray.length; i++) {
            if (messageArray[i] == null || messageArray[i].length() == 0) {
                continue;
            }
            messageList.add("+MQTT" + "PUBLISH:" + messageArray[i]);
        }
        //视为最后一条消息有问题，在后续操作中
        if (formatedMessage.endsWith("PUBLISH:")) {
            // split drops a trailing empty piece, so a buffer ending in a bare header would
            // vanish; the bare header added here fails the frame pattern in isCompleteMessages, is
            // reported as incomplete, and so leads to further reading.
            messageList.add("+MQTT" + "PUBLISH:");
        }

        return messageList;
    }

    /**
     * 准备重启设备
     *
     * @param portID 端口号
     */
    private void prepareRestartDevice(String portID) {
        // Looked up by port so callers pass only the port ID; an unknown port does nothing.
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        if (device != null) {
            log.error("设备连接异常，即将重启！【M5310A-prepareRestartDevice】");
            device.setUsingStatus("2");
            log.info(device.getGatewayID() + "即将重启。。。");
            WatchDog.getInstance().interrupt();
        }
    }

    /**
     * 将模块初始化
     * @param serialport 串口实例
     * @return true:数据初始化成功;false:数据初始化失败
     */
    public boolean initDevice(SerialPort serialport){

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialport.getPortName());

        //1。，返回不等于“OK”时,端口未打开
        if(!this.execAtCommand(device,serialport,"AT+NRB\r", "UTF-8")){
            log.error("端口" + serialport.getPortName() + "未打开。。");
            return false;
        }
        // AT+NRB reboots the module; the whole reply must begin with REBOOTING and end with OK,
        // and anything else, an empty reply included, counts as failure.
        String response = ModemDriver.getStrResponse(serialport, false, "REBOOTING[\\s\\S]*OK", "UTF-8");
        if(response.matches("REBOOTING[\\s\\S]*OK")){
            return true;
        }else{
            log.info("设备重启失败：" + response);
            return false;
        }
    }

    /**
     * 发送消息
     * @param recipient 接收方号码（此处指消息队列注册器地址）
     * @param text 消息主体
     * @param nbiotDevice nbiot模块设备实例
     * @return true:发送成功;false:发送失败
     */
    public boolean sendMessage(String recipient, String text,NbIoTBean nbiotDevice){

        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        String usingPort = nbiotDevice.getPortID();
        boolean publishSucess = false;
        SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(usingPort);

        // The same QoS value goes into the publish command and picks which acknowledgement counts
        // as success.
        int mqttQos = props.getInt("settings.mqtt_qos", 1);
        // Builds AT+MQTTPUB with the recipient as topic, the configured QoS, three fixed 0 fields
        // and the text between quotes.
        String sendMessagecmd = "AT+MQTTPUB=\"" + recipient + "\"," + mqttQos + ",0,0," + 0 + ",\"" + text + "\"\r";
        // Since the whitespace may match nothing, find succeeds on any OK anywhere in the reply,
        // so at QoS 0 the command's own OK is success.
        String publishSucessWithQosIs0ResponseRegex = "[\\s]*OK[\\s]*";
        String publishSucessWithQosIs1ResponseRegex = "(\\+MQTT){0,1}PUBACK:[0-9]+,[0-9]+";
        String publishSucessWithQosIs2ResponseRegex1 = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
        String publishSucessWithQosIs2ResponseRegex2 = "(\\+MQTT){0,1}PUBCOMP:[0-9]+,[0-9]+";
        // A TO:2 report or a REC report can end the wait with a restart request, as decided below.
        String publishTimeOutResponseRegex = "(\\+MQTT){0,1}TO:2";
        String reconnectRegex = "(\\+MQTT){0,1}REC:[0-9]+";

        Pattern publishSucessWithQosIs0Pattern = Pattern.compile(publishSucessWithQosIs0ResponseRegex);
        Pattern publishSucessWithQosIs1Pattern = Pattern.compile(publishSucessWithQosIs1ResponseRegex);
        Pattern publishSucessWithQosIs2Pattern1 = Pattern.compile(publishSucessWithQosIs2ResponseRegex1);
        Pattern publishSucessWithQosIs2Pattern2 = Pattern.compile(publishSucessWithQosIs2ResponseRegex2);
        Pattern publishTimeOutPattern = Pattern.compile(publishTimeOutResponseRegex);
        Pattern reconnectPattern = Pattern.compile(reconnectRegex);

        //加锁
        synchronized (serialport) {

            //1。			返回不等于“OK”时,端口未打开
            if(!this.execAtCommand(nbiotDevice, serialport, sendMessagecmd, "UTF-8")){
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            // The first read follows the command directly; later reads are merged into this buffer
            // so the patterns are tested against everything received so far.
            byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
            //每隔300ms读取一次模块回应，无回应的情况下最多读取300次
            int loop = 0;
            //qos为：0时：最多发送1次 ,1时：至少发送1次，2时：准确传送
            while (serialportConnected(serialport)) {

                // Up to 300 rounds of 300 ms, about 90 seconds plus read time, unless the port
                // drops, the reply is exactly ERROR, success is seen or a timeout or reconnect
                // report arrives.
                String response = Utils.getString(responseByteArray);

                // Only a reply that is ERROR alone fails fast; ERROR mixed with other text keeps
                // the loop waiting.
                if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    log.info("设备" + nbiotDevice.getGatewayID() + "信息发送失败.返回值：" + response);
                    return false;
                }

                Matcher publishSucessWithQosIs0Matcher = publishSucessWithQosIs0Pattern.matcher(response.replace("\r", "").replace("\n", ""));
                Matcher publishSucessWithQosIs1Matcher = publishSucessWithQosIs1Pattern.matcher(response.replace("\r", "").replace("\n", ""));
                Matcher publishSucessWithQosIs2Matcher1 = publishSucessWithQosIs2Pattern1.matcher(response.replace("\r", "").replace("\n", ""));
                Matcher publishSucessWithQosIs2Matcher2 = publishSucessWithQosIs2Pattern2.matcher(response.replace("\r", "").replace("\n", ""));
                Matcher publishTimeOutMatcher = publishTimeOutPattern.matcher(response.replace("\r", "").replace("\n", ""));
                Matcher reconnectMatcher = reconnectPattern.matcher(response.replace("\r", "").replace("\n", ""));

                boolean publishSucessWithQosIs0 = publishSucessWithQosIs0Matcher.find();
                boolean publishSucessWithQosIs1 = publishSucessWithQosIs1Matcher.find();
                // QoS 2 needs both PUBREC and PUBCOMP somewhere in the buffer; when PUBREC is
                // missing, PUBCOMP is not searched.
                boolean publishSucessWithQos2 = publishSucessWithQosIs2Matcher1.find() && publishSucessWithQosIs2Matcher2.find();
                boolean publishTimeOut = publishTimeOutMatcher.find();
                boolean reconectting = reconnectMatcher.find();

                if ((mqttQos == 0 && publishSucessWithQosIs0) ||
                        (mqttQos == 1 && publishSucessWithQosIs1) ||
                        (mqttQos == 2 && publishSucessWithQos2)) {
                    // publishSucess is the only value returned, so a timeout, a reconnect, an
                    // exhausted loop or a dropped port all report false.
                    publishSucess = true;
                    break;
                } else if ((publishTimeOut || reconectting) && !publishSucessWithQosIs2Matcher1.reset().find()) {
                    //请求超时或断开重连时，准备重启设备
                    prepareRestartDevice(nbiotDevice.getPortID());
                    // Reached on a timeout or REC report with no PUBREC in the buffer. The PUBREC
                    // matcher is reset first because its earlier find already moved past its hit,
                    // and the check matters because PUBREC contains REC: followed by digits, which
                    // the reconnect pattern would otherwise match.
                    break;
                }

                try {
                    // The InterruptedException clears the thread's interrupt flag and is only
                    // logged, so the loop keeps running its remaining rounds.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待发送信息命令的返回结果时被打断。。。");
                }
                //获取把新获取的数据拼接到旧数字
                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);
                loop++;
                //读取300次还未收到应答，关闭接收
                if (loop >= 300) {
                    break;
                }
            }

            //从收上来的数据中获取完整的消息
            this.getCompleteMessages(responseByteArray, serialport, nbiotDevice, "发信线程");

            // Any PUBLISH frames that came in with the acknowledgements were forwarded by the
            // getCompleteMessages call just above.
            return publishSucess;
        }
    }

    /**
     * 订阅指定队列消息
     * @param portID 端口号
     * @return true:主题订阅成功;false:主题订阅失败
     */
    public boolean subSucessed(String portID) {

        SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);

        synchronized (serialport) {
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            int mqttQos = props.getInt("settings.mqtt_qos", 1);

            // The topic is the device's communication ID, and the SUBACK pattern below expects
            // that same QoS and ID echoed back.
            String subscribeTopic = "AT+MQTTSUB=\"" + device.getCommunicationID() + "\"," + mqttQos + "\r";
            //1。			返回不等于“OK”时,端口未打开
            if(!this.execAtCommand(device, serialport, subscribeTopic, "UTF-8")){
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            // Polled like sendMessage but for at most 150 rounds, about 45 seconds.
            byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
            //每隔300ms读取一次模块回应，无回应的情况下最多读取150次
            int loop = 0;
            //预计结果：订阅成功的应答，或已收到推送的消息

            String expectResult1 = "OK[\\s\\S]*(\\+MQTT){0,1}SUBACK:[0-9]+," + mqttQos + "," + device.getCommunicationID();
            // A PUBLISH on the device's own topic shows the subscription is live, so it also ends
            // the wait.
            String expectResult2 = "(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + device.getCommunicationID() + ",[0-9]+,[\\s\\S]*";
            Pattern pattern1 = Pattern.compile(expectResult1);
            Pattern pattern2 = Pattern.compile(expectResult2);
            Matcher matcher1 = null;
            Matcher matcher2 = null;

            String response = "";

            while (serialportConnected(serialport)) {

                response = Utils.getString(responseByteArray);
                // When the whole reply is just OK followed by SUBACK, success returns at once and
                // getCompleteMessages is not called on this path.
                if(response.replace("\r","").replace("\n","").matches(expectResult1)){
                    return true;
                }
                if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }

                // find lets SUBACK appear among other text such as pushed frames; the loop then
                // stops and the frames are handled below.
                matcher1 = pattern1.matcher(response.replace("\r", "").replace("\n", ""));
                if(matcher1.find()){
                    break;
                }

                matcher2 = pattern2.matcher(response.replace("\r","").replace("\n",""));
                if(matcher2.find()){
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器订阅是否成功的反馈信息时被打断。。。");
                }
                //获取把新获取的数据拼接到旧数字
                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);
                loop++;
                //读取150次还未收到应答，关闭接收
                if (loop >= 150) {
                    break;
                }
            }

            // An empty reply fails; this also covers a port that was down before the first round,
            // the only case in which matcher1 would still be null.
            if (response == null || response.equals("")) {
                return false;
            }

            //从response中获取相应的消息
            this.getCompleteMessages(responseByteArray, serialport, device, "订阅主题");

            // Both matchers were advanced by find in the loop, so they are reset before the final
            // check; matcher2 is null when the loop stopped at the SUBACK check in its first
            // round.
            matcher1.reset();
            if (matcher2 != null) {
                matcher2.reset();
            }

            // The matchers still hold the text of the last round, so the frames forwarded by
            // getCompleteMessages do not change this result.
            if (!matcher1.find() && (matcher2 == null || !matcher2.find())) {
                return false;
            }

            return true;

        }
    }

    /**
     * 连接MQTT服务器
     * @param portID 端口号
     * @return true:消息队列服务器连接成功;false:消息队列服务器连接失败
     */
    public boolean connectSucessed(String portID) {
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);

        String mqttServer = props.getString("settings.mqtt_server", "mqtt-gateway.example");
        String mqttPort = props.getString("settings.mqtt_port", "1883");
        String mqttUser = props.getString("settings.mqtt_user", "0000");
        String mqttPassword = props.getString("settings.mqtt_password", "0000");
        int keepAlive = props.getInt("settings.mqtt_keepalive", 10);
        int ack = props.getInt("settings.mqtt_ack", 8);

        //配置连接mqtt服务器参数
        String deviceConnectionConfigCmd = "AT+MQTTCFG=\"" + mqttServer + "\"," + mqttPort + ",\"" + device.getCommunicationID() + "\"," + keepAlive + ",\"" + mqttUser + "\",\"" + mqttPassword + "\",0\r";

        // The communication ID doubles as the MQTT client ID in the configuration command; a
        // failed send or any reply other than exactly OK stops the device and ends the attempt.
        String response;
        //返回不等于“OK”时,端口未打开
        if (!this.execAtCommand(device, serialport, deviceConnectionConfigCmd, "UTF-8")) {
            log.error("端口" + serialport.getPortName() + "未打开。。");
            stopDevice(device.getPortID());
            return false;
        } else {
            // The equality test needs the returned text to be OK with nothing else in it.
            response = ModemDriver.getStrResponse(serialport, false, "OK", "UTF-8");
            if (!"OK".equals(response)) {
                log.error(serialport.getPortName() + "配置MQTT服务器连接参数异常:" + response);
                stopDevice(device.getPortID());
                return false;
            }
        }

        //配置MQTT服务器响应时间
        String deviceACKCmd = "AT+MQTTTO=" + ack + "\r";
        if (!this.execAtCommand(device, serialport, deviceACKCmd, "UTF-8")) {
            log.error("端口" + serialport.getPortName() + "未打开。。");
            stopDevice(device.getPortID());
            return false;
        } else {
            response = ModemDriver.getStrResponse(serialport, false, "OK", "UTF-8");
            if (!"OK".equals(response)) {
                log.error(serialport.getPortName() + "MQTT服务器响应时间设定异常" + response + "采用默认设定（10S）...");
                stopDevice(device.getPortID());
                return false;
            }
        }

        //加锁
        synchronized (serialport) {
            String communicationID = device.getCommunicationID();

            //设备没有设置用户名、密码,则选择匿名登录
            String userFlag = mqttUser.equals("0000") ? "1" : "0";
            // Each flag is 1 when its setting equals the default value and 0 otherwise, and both
            // go into AT+MQTTOPEN with a trailing 0.
            String passwordFlag = mqttPassword.equals("0000") ? "1" : "0";

            //连接mqtt服务器
            String deviceConnectionServerCmd = "AT+MQTTOPEN=" + userFlag + "," + passwordFlag + ",0\r";

            if (!this.execAtCommand(device, serialport, deviceConnectionServerCmd, "UTF-8")) {
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            // Success is OK followed later by an OPEN:OK report, with or without the +MQTT prefix.
            String openConnSucessRegex = "OK[\\s\\S]*(\\+MQTT){0,1}OPEN:OK";
            String messageRegex = "(\\+MQTT){0,1}PUBLISH:[0-9]+,[0-9]+,[0-9]+,[0-9]+," + communicationID + ",[0-9]+,[\\s\\S]*";
            Pattern openConnSucessPattern = Pattern.compile(openConnSucessRegex);
            Pattern messagePattern = Pattern.compile(messageRegex);
            Matcher openConnSucessMatcher = null;
            Matcher messageMatcher = null;

            // A whole-reply match returns true without draining messages, while a match inside
            // other text, or a PUBLISH on the device's topic, breaks out so the buffer is
            // processed below.
            byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
            //每隔300ms读取一次模块回应，无回应的情况下最多读取150次
            int loop = 0;
            while (serialportConnected(serialport)) {
                response = Utils.getString(responseByteArray);

                //0设备返回结果
                if (response.replace("\r", "").replace("\n", "").matches(openConnSucessRegex)) {
                    return true;
                } else if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }

                openConnSucessMatcher = openConnSucessPattern.matcher(response.replace("\r", "").replace("\n", ""));
                if (openConnSucessMatcher.find()) {
                    break;
                }

                messageMatcher = messagePattern.matcher(response.replace("\r", "").replace("\n", ""));
                if (messageMatcher.find()) {
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
                }
                //获取把新获取的数据拼接到旧数字
                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);
                loop++;
                //读取150次还未收到应答，关闭接收
                if (loop >= 150) {
                    break;
                }
            }

            //如果返回的字符串为空
            if (response == null || response.equals("") || openConnSucessMatcher == null) {
                // openConnSucessMatcher is assigned in every round, so it is null only when the
                // port was down before the first round.
                return false;
            } else {
                // Frames received during the connect are forwarded before the result is decided.
                this.getCompleteMessages(responseByteArray, serialport, device, "连接MQTT服务器");
            }

            openConnSucessMatcher.reset();
            if (messageMatcher != null) {
                messageMatcher.reset();
            }

            boolean connSucess = openConnSucessMatcher.find();
            boolean receivedMessage = messageMatcher != null && messageMatcher.find();

            // A PUBLISH seen during the connect sets status "1" as well as returning true; OPEN:OK
            // alone returns true without touching the status.
            if (connSucess || receivedMessage) {
                if (receivedMessage) {
                    device.setUsingStatus("1");
                }
                return true;
            }

            // Reached when the rounds ran out or the port dropped with neither OPEN:OK nor a
            // PUBLISH in the last text.
            return false;
        }
    }

    /**
     * 退出MQTT服务器
     * @param serialport 串口实例
     */
    public void disconnectMQTTServer(SerialPort serialport) {

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialport.getPortName());

        // Disconnect and then delete the client; the method returns nothing and each failure along
        // the way is only logged.
        String disconnectCmd = "AT+MQTTDISC\r";
        if (!this.execAtCommand(device, serialport, disconnectCmd, "UTF-8")) {
            log.error("端口" + serialport.getPortName() + "未打开。。");
        }
        // The pattern has no leading +, so find also hits +MQTTDISC:OK, while the equality test in
        // the loop needs the reply to be exactly MQTTDISC:OK.
        String expectResult1 = "MQTTDISC:OK";

        Pattern pattern1 = Pattern.compile(expectResult1);

        Matcher matcher1 = null;
        // Same 300 ms, 150-round polling as the connect path, without this method taking the port
        // monitor itself.
        byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
        int loop = 0;

        String response = "";
        while (serialportConnected(serialport)) {
            response = Utils.getString(responseByteArray);
            if (response.replace("\r", "").replace("\n", "").equals(expectResult1)) {
                log.info(device.getGatewayID() + "断开连接成功(1)");
                break;
            }
            else if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                log.info(device.getGatewayID() + "断开连接失败(1)。");
                break;
            }

            matcher1 = pattern1.matcher(response.replace("\r", "").replace("\n", ""));
            if (matcher1.find()) {
                break;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
            }
            //获取把新获取的数据拼接到旧数字
            byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
            responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);
            loop++;
            //读取150次还未收到应答，关闭接收
            if (loop >= 150) {
                break;
            }
        }

        //如果返回的字符串为空
        if (response == null || response.equals("")) {
            log.info(device.getGatewayID() + "断开连接失败(2)");
        }
        //将推下来的数据完全消耗掉
        this.getCompleteMessages(responseByteArray, serialport, device, "断开MQTT服务器连接");

        //删除客户端实例
        String deleteClientObjCmd = "AT+MQTTDEL\r";

        if (!this.execAtCommand(device, serialport, deleteClientObjCmd, "UTF-8")) {
            log.error("端口" + serialport.getPortName() + "未打开。。");
        }

        // Deleting the client needs only an OK somewhere in the reply, since contains is used
        // rather than equality.
        expectResult1 = "OK";
        response = ModemDriver.getStrResponse(serialport, false, expectResult1, "UTF-8");

        if (!response.contains(expectResult1)) {
            log.error("没有成功清除客户端实例。。。");
        }
    }

    /**
     * 判断是否与服务器是否连接正常<br/>
     * 注：如果重启设备，在初始化时需同时改变设备的状态为2
     * @param portID 端口号
     * @return true:与服务器连接正常;false:与服务器连接异常
     */
    public boolean connectionOK(String portID){
        SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        synchronized (serialport) {
            // A device with status "0" is reported as connected without any AT traffic, and the
            // same holds when the status is "0" after the command fails to send.
            if ("0".equals(device.getUsingStatus())) {
                log.info("设备"+ device.getGatewayID()+"已经关闭。。。");
                return true;
            }

            //连接正常返回“+MQTTSTAT:5”
            String expectResult1 = "(\\+MQTT){0,1}STAT:5";
            Pattern pattern1 = Pattern.compile(expectResult1);
            // The module reports state 5 for a live connection; any other state leaves the loop
            // waiting until its 50 rounds, about 15 seconds, run out.
            String getStateCmd = "AT+MQTTSTAT?\r";
            if (!this.execAtCommand(device, serialport, getStateCmd, "UTF-8")) {
                if ("0".equals(device.getUsingStatus())) {
                    log.info("设备" + device.getGatewayID() + "已经关闭。。。");
                    return true;
                } else {
                    return false;
                }
            }

            byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
            //每隔300ms读取一次模块回应，无回应的情况下最多读取50次
            int loop = 0;

            Matcher matcher1 = null;

            String response = "";
            while (serialportConnected(serialport)) {
                response = Utils.getString(responseByteArray);
                if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }

                matcher1 = pattern1.matcher(response.replace("\r", "").replace("\n", ""));
                if (matcher1.find()) {
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("等待MQTT服务器连接是否正常的反馈信息时被打断。。。");
                }
                //获取把新获取的数据拼接到旧数字
                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);
                loop++;
                //读取50次还未收到应答，关闭接收
                if (loop >= 50) {
                    break;
                }
            }

            // An empty buffer, or a port that was down before the first round, counts as no
            // answer.
            if (responseByteArray == null || responseByteArray.length == 0 || matcher1 == null) {
                log.info("设备" + device.getGatewayID() + "状态检测无响应。");
                return false;
            } else {
                this.getCompleteMessages(responseByteArray, serialport, device, "判断连接状态");
            }

            // Reset because the loop's find consumed the hit; the result reflects only the text of
            // the last round.
            matcher1.reset();
            boolean findExpectResult1 = matcher1.find();

            if (findExpectResult1) {
                return true;
            } else {
                log.info("设备" + device.getGatewayID() + "与服务器连接异常！检测返回值：" + response);
                return false;
            }
        }
    }

    /**
     * 继续从串口读取不完整消息的剩余部分
     * @param serialPort 串口实例
     * @param incompleteMessage 不完整的消息
     * @param device 设备实例
     * @return 读取后的消息字节数组
     */
    private byte[] readRemainingMessage(SerialPort serialPort, String incompleteMessage, NbIoTBean device) {

        //BC26的消息以双引号结尾且符合格式时，视为设备导致的信息丢失，直接返回
        if("Quectel_BC26".equals(device.getDeviceType()) && incompleteMessage.endsWith("\"")){
            // For the device type using +QMT frames, a message that already ends in a quote and
            // matches the full RECV layout for this device's ID is taken as final and returned
            // without reading further.
            String messageRegex = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\""+device.getCommunicationID()+"\",\"[\\s\\S]+\"$";
            if(incompleteMessage.matches(messageRegex)){
                log.info("信息不完整（设备导致的信息丢失）："+incompleteMessage);
                return Utils.getByteArray(incompleteMessage);
            }
        }

        // retryTime is never reset, so the wait budget of about 49 sleeps of 300 ms covers the
        // whole read, not each byte.
        int retryTime = 0;
        byte[] rest = null;
        // response starts from the incomplete text and grows by each byte read, while rest
        // collects only the newly read bytes for the log.
        byte[] response = incompleteMessage.getBytes();
        while (true) {
            // The monitor is taken per byte, so other methods locking the port can run between
            // bytes.
            synchronized (serialPort) {
                byte[] moreResponse = new byte[1];
                //1.端口未开启，终止读取
                if (!serialportConnected(serialPort)) {
                    // A dropped port returns null instead of the partial text.
                    return null;
                }
                try {
                    if (serialPort.isOpened()) {
                        // Waits while the input buffer is empty; once 49 sleeps have accumulated,
                        // the text read so far is returned without a closing marker.
                        while ( !(serialPort.getInputBufferBytesCount() > 0 || retryTime >= 50) ) {//串口接收缓冲区中是否有数据
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                log.info("线程等待被打断。。。");
                            }
                            retryTime++;
                            //300毫秒一次循环
                            if (retryTime >= 50 - 1) {
                                log.error("设备" + device.getGatewayID() + "未响应!");
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                                return response;
                            }
                        }
                        //每次读取一个字节
                        moreResponse = serialPort.readBytes(1);
                    }
                } catch (SerialPortException e) {
                    // A read failure leaves the outer loop and falls through to return whatever
                    // was gathered.
                    log.error("读串口" + serialPort.getPortName() + "失败。。。", e);
                    break;
                }

                // A null read costs a 300 ms sleep and counts toward the same retry total, ending
                // the read once it passes 50.
                if (moreResponse == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        log.info("线程等待被打断。。。");
                    }
                    retryTime++;
                    //300毫秒读取一次，最多重试50次
                    if (retryTime > 50) {
                        break;
                    }
                } else {
                    rest = Utils.mergeByteArray(moreResponse, rest);
                    response = Utils.mergeByteArray(moreResponse, response);

                    String responseStr = Utils.getString(response);
                    if("Quectel_BC26".equals(device.getDeviceType())){
                        // A trailing +QMT is the start of the next frame, so reading stops and
                        // those four characters are cut off.
                        if (responseStr.endsWith("+QMT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + responseStr);
                            return Utils.getByteArray(responseStr.substring(0, responseStr.length() - 4));
                        }

                        // A trailing STAT report, or text matching the exception pattern, triggers
                        // a restart request and both are removed from the returned text.
                        String connectionRegex = "((\\+QMT){0,1}STAT: [0-9]+,[0-9]+)$";
                        String exceptionRegex = "Rb[\\S\\s]+B[\\S\\s]+";

                        Pattern connectionPattern = Pattern.compile(connectionRegex);
                        Pattern exceptionPattern = Pattern.compile(exceptionRegex);

                        Matcher connectionMatcher = connectionPattern.matcher(responseStr.replace("\r", "").replace("\n", ""));
                        Matcher exceptionMatcher = exceptionPattern.matcher(responseStr.replace("\r", "").replace("\n", ""));

                        if (connectionMatcher.find() || exceptionMatcher.find()) {//若包含STAT: 则认定为多余信息
                            // Status "2" with the watchdog interrupted is the same restart request
                            // that prepareRestartDevice makes.
                            device.setUsingStatus("2");
                            WatchDog.getInstance().interrupt();
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            return Utils.getByteArray(responseStr.replaceAll(exceptionRegex, "").replaceAll(connectionRegex, ""));
                        }

                        //错误退出
                        if(responseStr.replace("\r", "").replace("\n", "").endsWith("ERROR")){
                            // A trailing ERROR ends the read, and every ERROR in the text is
                            // removed.
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            return Utils.getByteArray(responseStr.replace("ERROR", ""));
                        }
                    }

                    // For this driver's own device type, a trailing +MQTT marks the start of the
                    // next frame and its five characters are cut off.
                    if("M5310-A".equals(device.getDeviceType())){
                        if (responseStr.endsWith("+MQTT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + responseStr);
                            return Utils.getByteArray(responseStr.substring(0, responseStr.length() - 5));
                        }

                        String reconnectRegex = "(\\+MQTT){0,1}REC:[0-9]+";
                        String publishSucessWithQosIs2ResponseRegex1 = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";
                        Pattern reconnectPattern = Pattern.compile(reconnectRegex);
                        Pattern publishSucessWithQosIs2Pattern1 = Pattern.compile(publishSucessWithQosIs2ResponseRegex1);

                        Matcher reconnectMatcher = reconnectPattern.matcher(responseStr.replace("\r", "").replace("\n", ""));
                        Matcher publishSucessWithQosIs2Matcher1 = publishSucessWithQosIs2Pattern1.matcher(responseStr.replace("\r", "").replace("\n", ""));

                        // A REC report triggers the restart only when the text holds no PUBREC,
                        // because PUBREC contains REC: followed by digits and would otherwise
                        // match.
                        if (reconnectMatcher.find() && !publishSucessWithQosIs2Matcher1.find()) {
                            device.setUsingStatus("2");
                            WatchDog.getInstance().interrupt();
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            return Utils.getByteArray(responseStr.replaceAll(reconnectRegex, ""));
                        }

                        String exception1 = "REBOOT_CAUSE_APPLICATION_WATCHDOG";
                        String exception2 = "REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT";
                        //设备异常重启时停止设备
                        if (responseStr.contains(exception1) || responseStr.contains(exception2)) {
                            // This branch does not return, so reading goes on until another exit
                            // is reached.
                            stopDevice(serialPort.getPortName());
                        }
                    }
                }
            }
        }

        // Reached after a read failure or too many null reads; the partial text is returned as it
        // stands.
        if (response != null && response.length != 0) {
            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
        }
        return response;
    }

    /**
     * 获取NbIoT模块的应答(将应答信息分成完整与不完整两组信息)
     * @param responseByteArray 字节数组
     * @param serialport 串口实例
     * @param device NbIoT模块实例
     * @param markForLog 日志标记
     */
    public void getCompleteMessages(byte[] responseByteArray, SerialPort serialport, NbIoTBean device, String markForLog){

        // Counts 300 ms rereads; after 15 of them, about 4.5 seconds, the method stops waiting for
        // the whole buffer to complete.
        int readTimes = 0;
        List<String> messageList = new ArrayList<String>();
        List<String> incomepletMessageList = new ArrayList<String>();

        // The whole reassembly runs under the port monitor, so other methods that lock the port
        // cannot read the bytes that complete a frame.
        synchronized (serialport){
            //消息不完整时继续读取串口
            while (!this.isCompleteMessages(responseByteArray, device, messageList, incomepletMessageList)) {

                log.debug("收到不完整信息：【" + markForLog + "】" + Utils.getString(responseByteArray));

                //相差时间(毫秒)，一次循环为300毫秒，一次性最多读取15次 or 内存中积累信息过多时
                if (readTimes >= 15 || messageList.size() > 50) {
                    // Either 15 rereads or more than 50 complete frames ahead of a broken one ends
                    // the normal wait.
                    log.info("读串口次数:" + readTimes);
                    log.info("内存中信息条数：" + messageList.size());

                    // The first incomplete frame is finished byte by byte; if it then parses, its
                    // frames join the complete ones found before it, otherwise they are logged.
                    // Frames that followed it in the buffer are not checked again.
                    if (!incomepletMessageList.isEmpty()) {

                        log.info("信息接收完整前" + incomepletMessageList.get(0));
                        byte[] lastMessageInByteArray = this.readRemainingMessage(serialport, incomepletMessageList.get(0), device);
                        log.info("信息接收完整后" + Utils.getString(lastMessageInByteArray));

                        List<String> tmpMessageList = new ArrayList<String>();
                        // A fresh list is needed because the outer one still holds the frame just
                        // completed.
                        incomepletMessageList = new ArrayList<String>();
                        if (!this.isCompleteMessages(lastMessageInByteArray, device, tmpMessageList, incomepletMessageList)) {
                            log.error("下列信息未接收完。。。。");
                            for (int i = 0; i < incomepletMessageList.size(); i++) {
                                log.info(incomepletMessageList.get(i));
                            }
                        } else {
                            messageList.addAll(tmpMessageList);
                        }
                    }
                    break;
                }
                // A dropped port keeps whatever complete frames the last check found and forwards
                // them below.
                if (!serialportConnected(serialport)) {
                    log.info("设备" + device.getGatewayID() + "掉线了。。。");
                    log.info("信息可能有丢失：" + Utils.getString(responseByteArray));
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                }
                // Each reread grows the buffer and the whole buffer is parsed again from the
                // start, which is why both lists are cleared below rather than appended to.
                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");

                //将新读上来的数据拼接在原来的数据组之前
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);

                messageList = new ArrayList<String>();
                incomepletMessageList = new ArrayList<String>();

                readTimes++;
            }
        }

        //如果是完整的信息，则直接放到队列注册器中
        for(int i=0;i<messageList.size();i++){
            String message = messageList.get(i);
            // Frames are forwarded in parse order, one updateMessageList call each; nothing is
            // forwarded when the buffer held no complete frames.
            nbiotMessageHolder.updateMessageList(device, message);
        }
    }

    /**
     * 判断设备是否响应AT指令
     * @param serialPort 串口实例
     *
     */
    public boolean isDeviceAT(SerialPort serialPort){

        //1。返回不等于“OK"时,端口未打开
        if(!this.execAtCommand(null,serialPort, "AT\r", "UTF-8")){
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return false;
        }


        // A fixed 300 ms pause gives the module time to answer before a single read; there is no
        // polling here.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            log.info("等待AT响应时被打断");
        }
        //模块正常返回下面字段
        String response = ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");
        // Removes every AT, an echoed command included, so an echoed reply such as ATOK leaves OK
        // and passes; any other leftover text fails.
        response = response.replace("AT","");

        if("OK".equals(response)){
            return true;
        }else {
            return false;
        }
    }


}
