/*
 * Drives a serial-attached cellular modem with text AT commands. It reads signal quality, serial
 * number and network registration, resets the module, and runs the MQTT session: session and
 * keep-alive settings, open, connect, subscribe, publish and close. It also derives the device's
 * communication ID by hashing. Raw port bytes go through getCompleteMessages, which calls
 * isCompleteMessages and splitMessages to drop status noise, cut the text into RECV notices and
 * check each body before storing it in the message holder. The publish, subscribe, connect and
 * configuration exchanges, and message collection, hold the SerialPort object's lock, and the
 * bean's usingStatus carries restart and availability state between methods.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.BC26NbIoTBean;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Const;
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
 * Uses the inherited device lookup (nbiotDeviceInfoGetter), AT command sender, port-liveness
 * check, logger and message holder. Most operations find the device bean from the serial port's
 * name.
 */
public class BC26NbIoTDriver extends NbIoTDriver {

    /**
     * Created eagerly when the class loads, and getInstance returns this same object. This class
     * declares no per-device fields, so per-device state lives in the beans and port objects
     * passed in.
     */
    private static final BC26NbIoTDriver BC26_DRIVER = new BC26NbIoTDriver();

    public static final BC26NbIoTDriver getInstance() {
        return BC26_DRIVER;
    }

    /**
     * 获取当前信号值
     *
     * @param serialPort
     * @return
     */
    @Override
    public String getSignal(SerialPort serialPort) {

        // Fallback returned when the port cannot be opened or the command cannot be sent. A
        // successful parse yields the same two-number form, e.g. "23,99".
        String signal = "99,99";

        // 是否需要在结束时关闭端口
        boolean needToClose = false;

        // The bean supplies the baud rate used if the port has to be opened here.
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());

        // 判断串口连接状态
        if (!serialPort.isOpened()) {
            log.info("正在尝试打开端口:" + serialPort.getPortName());
            // 连接串口并获取连接结果
            if (!Utils.openPort(device.getBaudrate(), serialPort)) {
                // 返回99,99
                return signal;
            }
            // Records that this call opened the port, so the normal return path closes it again
            // and leaves an already-open port as it was.
            needToClose = true;
        }

        // 发送AT+CSQ获取信号值
        if (!execAtCommand(device, serialPort, "AT+CSQ\r", "UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return signal;
        }

        // Tells getStrResponse what reply shape to wait for. The later pattern has no space
        // because all whitespace is stripped before matching.
        String regex = "[+]{0,1}CSQ: [0-9]+,[0-9]+OK";

        // 获取匹配[+]{0,1}CSQ: [0-9]+,[0-9]+OK的返回值
        signal = ModemDriver.getStrResponse(serialPort, false, regex, "UTF-8");

        // 用正则表达式对获得的信息进行处理
        Pattern pattern = Pattern.compile("[+]{0,1}CSQ:[0-9]+,[0-9]+");
        // Whitespace is removed before matching. A reply "AT+CSQ\r\n+CSQ: 23,99\r\n\r\nOK" becomes
        // "AT+CSQ+CSQ:23,99OK", the pattern finds "+CSQ:23,99" and the replace below leaves
        // "23,99". With no match, signal stays the raw reply text.
        Matcher matcher = pattern.matcher(signal.replaceAll("\\s+", ""));

        if (matcher.find()) { // 重写signal,只保留CSQ:之后的信号值
            // Only the "+CSQ:" form is stripped; a match without the plus sign keeps its "CSQ:"
            // prefix.
            signal = matcher.group(0).replace("+CSQ:", "");
        }

        if (needToClose) {
            Utils.closePort(serialPort);
        }
        return signal;
    }

    /**
     * 提取设备序列号
     *
     * @param serialPort
     * @return
     */
    @Override
    public String getSerialNumber(SerialPort serialPort) {

        // An empty string is the result when the command cannot be sent or the reply is exactly
        // ERROR.
        String serialNumber = "";

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());

        // 发送AT+CGSN,获取设备串号
        if (!execAtCommand(device, serialPort, "AT+CGSN\r", "UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return serialNumber;
        }

        // Expected reply shape handed to getStrResponse. The echoed command and the trailing OK
        // are removed afterwards by the prefix and suffix helpers.
        String regex = "[A-Z,0-9]+";

        // 设置正则表达式过滤
        serialNumber = ModemDriver.getStrResponse(serialPort, false, regex, "UTF-8");
        // Only an exact "ERROR" reply is a failure; any other text goes through the cleanup below.
        if ("ERROR".equals(serialNumber)) {
            log.error("设备序列号取得失败" + serialNumber);
            return "";
        }
        // 删除AT+CGSN
        serialNumber = Utils.deletePrefix(serialNumber, "AT+CGSN");
        // 删除OK
        serialNumber = Utils.deleteSuffix(serialNumber, "OK");
        // 从常量中取得主动上报信息的正则表达式,并从串号中删除
        for (int i = 0; i < Const.UNSOLICITED_RESPONSE_REGEX.size(); i++) {
            // Removes each unsolicited-report pattern listed in Const, so a notice that arrived
            // interleaved with the reply does not end up inside the serial number.
            serialNumber = serialNumber.replaceAll(Const.UNSOLICITED_RESPONSE_REGEX.get(i), "");
        }
        // A second OK trim for when removing the unsolicited patterns exposed a trailing OK. The
        // more-than-17-characters guard leaves short values untouched; e.g. a 19-character value
        // ending in OK becomes 17 characters.
        if (serialNumber.length() > 17 && serialNumber.endsWith("OK")) {
            serialNumber = serialNumber.substring(0, serialNumber.length() - 2);
        }
        return serialNumber;
    }

    /**
     * 获取通信ID
     *
     * @param serialNumber
     * @return
     */
    @Override
    public String getCommunicationID(String serialNumber) {

        String communicationID = "";
        // Null or empty input yields an empty ID without reading the configuration.
        if (serialNumber == null || serialNumber.equals("")) {
            return communicationID;
        }

        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

        // 判断接口方指定随机数的种子是否为""
        String pointedOrignStr = props.getString("random_number_seed", "");
        // A configured seed replaces the serial number as the hash input only if it is at least 10
        // characters and purely letters and digits. For example, "abc123" (6 characters) is
        // ignored and the serial number is hashed instead.
        if (pointedOrignStr != null && !"".equals(pointedOrignStr) && pointedOrignStr.length() >= 10
                && pointedOrignStr.matches("[0-9a-zA-Z]+")) {
            serialNumber = pointedOrignStr;
        }
        // 提取通信ID
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(serialNumber.getBytes("UTF-8"));
            byte[] b = md.digest();
            // BigInteger with signum 1 reads the 16-byte MD5 digest as a positive number. Its hex
            // text is normally 32 digits, and characters 8 to 15 (the second group of eight)
            // become the upper-case ID. toString keeps no leading zeros, so a digest beginning
            // with zero bits gives a shorter string and shifts which digits are taken.
            communicationID = new BigInteger(1, b).toString(16).substring(8, 16).toUpperCase();

        } catch (Exception e) {
            log.error("获取通信ID失败。。。", e);
            // Any exception, whether from the digest, the encoding or an out-of-range substring,
            // gives an empty ID instead of propagating.
            communicationID = "";
        }
        return communicationID;
    }

    /**
     * NBIoT网络检测
     *
     * @param serialPort
     * @return
     */
    @Override
    public boolean networkNormal(SerialPort serialPort) {

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());

        if (!execAtCommand(device, serialPort, "AT+CEREG?\r", "UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return false;
        }

        // 设置正则表达式过滤,获取命令返回值
        String regex = "[+]{0,1}CEREG:[\\s]*[0-9]+,[0-9]+OK";

        // 获取命令返回值
        String response = ModemDriver.getStrResponse(serialPort, false, regex, "UTF-8");

        // Counts as registered only when the reply holds CEREG: followed by "0,1", e.g. "+CEREG:
        // 0,1". Any other pair, such as "0,2", is logged with the raw reply and reported as not
        // normal.
        Pattern pattern = Pattern.compile("[+]{0,1}CEREG:[\\s]*0,1");
        Matcher matcher = pattern.matcher(response);

        if (matcher.find()) {
            // 注册到本地网络
            log.info(serialPort.getPortName() + "网络正常。。。");
            return true;
        } else {
            log.info(serialPort.getPortName() + "当前网络状态：" + response);
            return false;
        }
    }

    /**
     * 验证Server返回的信息是否完整
     * <p>
     * Server返回的信息中，第一条信息可能不完整,如下： OK ERROR +CV
     * RECV:1,577,"1489230268:room temp_610135","3A5FD18C522000170000000000000000000000000800FF080800150000E03002680300050000006930
     *
     * @param messageByteArray
     * @return
     */
    @Override
    public boolean isCompleteMessages(byte[] messageByteArray, NbIoTBean device, List<String> messageList, List<String> incompleteMessageList) {

        // The raw bytes are decoded once and cleaned by splitMessages, which also drops status
        // lines and may request a device restart as a side effect.
        String messages = Utils.getString(messageByteArray);

        // 解码后的信息内容
        String decodedContext = "";
        // 整理收到的信息
        List<String> formattedMessageList = splitMessages(messages, device);

        // 过滤后没有信息
        if (formattedMessageList == null || formattedMessageList.size() == 0) {
            // Nothing usable left counts as incomplete, so getCompleteMessages keeps reading the
            // port.
            return false;
        }

        // A complete message is a RECV notice addressed to this device's communication ID whose
        // quoted body closes with a quote at the very end, e.g. +QMTRECV: 0,3,"ID","...".
        String messageRegex = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + device.getCommunicationID() + "\",\"[\\s\\S]+\"$";
        // A RECV whose first field is empty is logged and skipped, not treated as incomplete.
        String illegalMessageRegex = "(\\+QMT){0,1}RECV:,[0-9]+[\\s]*";

        // 逐条取出信息
        for (int i = 0; i < formattedMessageList.size(); i++) {

            String message = formattedMessageList.get(i);

            if (message.matches(messageRegex)) {

                // Removes the notice header up to and including the ID and its comma, leaving only
                // the quoted body.
                String context = message.replaceFirst("(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + device.getCommunicationID() + "\",", "");

                int sentContextLength = 0;

                if (Utils.isEmptyStr(context)) {
                    log.info("信息内容异常：" + message);
                } else {
                    // 信息内容以一个"开头以一个"结尾,所以去掉首尾的"
                    if (context.startsWith("\"")) {
                        context = context.substring(1);
                    }

                    if (context.endsWith("\"")) {
                        context = context.substring(0, context.length() - 1);
                    }

                    if (Utils.isEmptyStr(context)) {
                        log.info("信息内容异常：" + message);
                    } else {

                        // The body needs more than 38 characters: the 38-character header plus at
                        // least one body character.
                        if (context.length() <= 38) {
                            log.info("信息内容异常：" + message);
                        } else {
                            // 信息头长38个字符，第36~38个字符是正文的长度(16进制)
                            String sentContextLengthStr = context.substring(35, 38);

                            try {
                                // Header characters at indexes 35 to 37 give the expected body
                                // length in hex, e.g. "00A" means 10. A value that cannot be
                                // parsed skips this message but the scan goes on with the next
                                // one.
                                sentContextLength = Integer.valueOf(sentContextLengthStr, 16);
                            } catch (NumberFormatException ex) {
                                log.info("信息内容异常：" + message);
                                continue;
                            }
                            // 默认不解码
                            decodedContext = context;

                            // 第35个字符是编码类型
                            String codingType = context.substring(34, 35);
                            // U类型的正文是16进制字符串,需要解码
                            if ("U".equals(codingType)) {
                                // For type U (index 34) the header stays as text and everything
                                // from index 38 is hex-decoded into bytes and then a string. A
                                // body that fails to decode skips this message.
                                String attachInfo = context.substring(0, 38);
                                String encodedText = context.substring(38);
                                try {
                                    decodedContext = attachInfo + Utils.getString(Utils.hexStr2ByteArr(encodedText));
                                } catch (Exception e) {
                                    log.info("信息内容异常：" + message);
                                    continue;
                                }
                            }

                            // Type S bodies are dropped with only a log line; every other type,
                            // including U, can be stored.
                            if ("S".equals(codingType)) {
                                // 不支持中文信息,不保存
                                log.info("Quectel_BC26不支持支持发送中文信息");
                            } else {
                                // 收到的信息内容正文所占的字节数
                                int receivedContextLength = Utils.getByteArray(context.substring(38)).length;
                                // 如果信息内容正文实际字节数>=应该收到的字节数
                                if (sentContextLength <= receivedContextLength) {

                                    // The length check counts bytes of the body as received, not
                                    // of the decoded text. With an expected 10, a 12-byte body is
                                    // stored and an 8-byte body is logged and dropped.
                                    messageList.add(decodedContext);
                                } else {
                                    log.info("信息内容异常：" + message);
                                }
                            }
                        }
                    }

                }
            } else if (message.matches(illegalMessageRegex)) {
                log.info("信息内容异常：" + message);
            } else {
                // The first line that fits neither pattern is recorded as incomplete and the scan
                // stops there, so later lines are not examined. Messages already accepted stay in
                // messageList.
                incompleteMessageList.add(message);
                return false;
            }
        }
        // True means every line was either accepted or knowingly discarded.
        return true;
    }

    /**
     * 定义一个方法,将收到的内存信息分成一条一条
     * <p>
     * 将串口返回的信息进行预处理,删除干扰信息. 每条信息以[+{0,1}QMTRECV:]开头一条一条的返回
     *
     * @param messages
     * @param device
     * @return
     */
    private List<String> splitMessages(String messages, NbIoTBean device) {

        // Lines that survive filtering are appended here with no separator, because readLine has
        // already removed the line terminators. The joined text is split on RECV: at the end.
        String formatedMessage = "";
        // 逐行分解信息
        StringReader stringReader = new StringReader(messages);
        BufferedReader reader = new BufferedReader(stringReader);

        // 设置正则表达式
        // QMTOPEN是干扰信息,是打开MQTT连接的响应信息
        String openConn = "(\\+QMT){0,1}OPEN: [0-9]+,[0-9]+";
        // QMTSTAT表示连接状态发生变化,需要重启设备
        String connectionRegex = "(\\+QMT){0,1}STAT: [0-9]+,[0-9]+";
        // QMTCONN是干扰信息,+QMTCONN指示模块连接MQTT服务器结果
        String connectSucess1 = "(\\+QMT){0,1}CONN: [0-9]+,[0-9]+,[0-9]+";
        String connectSucess2 = "(\\+QMT){0,1}CONN: [0-9]+,[0-9]+";
        // QMTSUB是干扰信息,指示订阅相关主题
        String subSucess1 = "(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,[0-9]+,[0-9]+";
        String subSucess2 = "(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,[0-9]+";
        // QMTPUB是干扰信息
        String pubSucess1 = "(\\+QMT){0,1}PUB: [0-9]+,[0-9]+,[0-9]";
        String pubSucess2 = "(\\+QMT){0,1}PUB: [0-9]+,[0-9]+,[0-9]";
        // QMTCLOSE是干扰信息,断开与MQTT服务器的连接
        String closeNetwork1 = "(\\+QMT){0,1}CLOSE: [0-9]+,[0-9]";
        String closeNetwork2 = "AT(\\+QMT){0,1}CLOSE: [0-9]+,[0-9]";
        String closeNetwork3 = "AT(\\+QMT){0,1}CLOSE=[0-9]+";

        // SIM and IP status lines are dropped like the MQTT acknowledgements above.
        String cpinNotReady = "[+]{0,1}CPIN: NOT READY";
        String cpinReady = "[+]{0,1}CPIN: READY";

        String ip = "[+]{0,1}IP: [0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+";

        // 固定异常的正则表达式, 遇到异常重启模块重新连接
        String exceptionRegex1 = "[\\s]*------------- Exception called -------------[\\s]*";
        // Each of these patterns matches one line of a fixed exception report. A matching line
        // sets the restart flag and is not appended.
        String exceptionRegex2 = "[\\s]*assert failed: pxQueue[\\s]*";
        String exceptionRegex3 = "[\\s]*file: ../../../../../kernel/rtos/FreeRTOS/Source/queue.c[\\s]*";
        String exceptionRegex4 = "[\\s]*line: 1741[\\s]*";
        String exceptionRegex5 = "[\\s]*genie connected: No[\\s]";
        String exceptionRegex6 = "[\\s]*auto-reboot: Yes[\\s]*";

        // 信息中混入"Rb"的异常
        String exceptionRegex7 = "(Rb[\\S\\s]+B[\\S\\s]+)+";

        /**
         * 用一个布尔值标记是否需要重启设备. 分解前默认为false, 如果收到异常信息(exceptionRegex1~exceptionRegex7)
         * 或连接状态变化信息,程序判定为true
         */
        boolean bNeedRestart = false;

        // Each pass reads one line and either drops it, flags a restart, or appends it. A null
        // line ends the loop, and the method returns from inside it.
        while (true) {

            String line = null;
            try {
                // 取得Reader缓冲器中的内容(1行)
                line = reader.readLine();
            } catch (IOException ex) {
                // A read error leaves line null, which takes the end-of-input branch below.
                log.error("信息解析失败。。。", ex);
            }

            // 如果行字符串是null,表示已读到最后,分解结束
            if (line == null) {

                if (bNeedRestart) {
                    // The restart is requested at most once, after all lines are read, however
                    // many lines asked for it.
                    prepareRestartDevice(device.getPortID());
                }
                try {
                    reader.close();
                    stringReader.close();
                } catch (IOException ex) {
                    log.error("数据流关闭异常", ex);
                }

                // Splitting "+QMTRECV: 0,1,"ID","A"+QMTRECV: 0,2,"ID","B"" on the optional +QMT
                // before RECV: gives an empty first piece, which is skipped, and two bodies. Each
                // body is prefixed with "+QMTRECV:" again so every entry has the same header.
                String[] messageArray = formatedMessage.split("(\\+QMT){0,1}RECV:");
                List<String> messageList = new ArrayList<>();

                for (int i = 0; i < messageArray.length; i++) {
                    if (messageArray[i] == null || messageArray[i].length() == 0) {
                        continue;
                    }
                    messageList.add("+QMTRECV:" + messageArray[i]);
                }

                // String.split drops trailing empty pieces, so text ending in a bare RECV: would
                // vanish. Adding it back as a lone header makes isCompleteMessages see an
                // incomplete message and read more.
                if (formatedMessage.endsWith("RECV:")) {
                    messageList.add("+QMTRECV:");
                }

                return messageList;
            }

            // 如果这一行是空行,或者去掉换行符后正好就是"OK", 这一行丢弃,进入下一个循环
            if (line.trim().equals("") || line.replace("\r", "").replace("\n", "").equals("OK")) {
                continue;
            }
            // 如果这一行以"OK"开头
            // 从第二位起,后面的字符保存在缓冲器中
            else if (line.startsWith("OK")) {
                // An OK joined to the front of a line, e.g. "OK+QMTRECV: ...", loses its first two
                // characters and the rest is kept.
                formatedMessage += line.substring(2);
            } else if (line.replace("\r", "").replace("\n", "").equals("ERROR")) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(connectSucess1)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(connectSucess2)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(connectionRegex)) {
                // A connection-state (STAT) line is dropped and requests a restart.
                bNeedRestart = true;
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(exceptionRegex1)) {
                // These branches do not continue, but because they are part of the else-if chain
                // the line is still not appended; only the final else appends.
                bNeedRestart = true;
            } else if (line.replace("\r", "").replace("\n", "").matches(exceptionRegex2)) {
                bNeedRestart = true;
            } else if (line.replace("\r", "").replace("\n", "").matches(exceptionRegex3)) {
                bNeedRestart = true;
            } else if (line.replace("\r", "").replace("\n", "").matches(exceptionRegex4)) {
                bNeedRestart = true;
            } else if (line.replace("\r", "").replace("\n", "").matches(exceptionRegex5)) {
                bNeedRestart = true;
            } else if (line.replace("\r", "").replace("\n", "").matches(exceptionRegex6)) {
                bNeedRestart = true;
            } else if (line.replace("\r", "").replace("\n", "").matches(exceptionRegex7)) {
                bNeedRestart = true;
            } else if (line.replace("\r", "").replace("\n", "").matches(subSucess1)) {
                // Subscribe, publish, close, SIM, IP and open acknowledgements are all discarded
                // without effect.
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(subSucess2)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(pubSucess1)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(pubSucess2)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(closeNetwork1)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(closeNetwork2)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(closeNetwork3)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(cpinNotReady)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(cpinReady)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(ip)) {
                continue;
            } else if (line.replace("\r", "").replace("\n", "").matches(openConn)) {
                continue;
            } else {

                /**
                 * 删除exceptionRegex7
                 */
                String lineBefore = line;
                // Any "Rb…B…" run is cut from the kept text. The pattern's classes match any
                // character, so it removes from the first Rb to the end of the line once a later B
                // has at least one character after it, e.g. "abcRbxxByy" becomes "abc".
                line = line.replaceAll(exceptionRegex7, "");
                formatedMessage += line;
                // A changed line means such a run was present, so it is logged and a restart is
                // flagged.
                if (!lineBefore.equals(line)) {
                    log.error("设备" + device.getGatewayID() + "收到异常信息：" + lineBefore);
                    bNeedRestart = true;
                }

            }
        }
    }

    /**
     * 发送重置信息
     *
     * @param portID
     */
    private void prepareRestartDevice(String portID) {
        // 取得Device
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);

        // 如果设备不为空
        if (device != null) {

            // A port with no registered device does nothing. Otherwise the bean gets status 2,
            // which sendMessage treats as restarting, and the WatchDog instance is interrupted.
            log.error("设备连接异常，即将重启！【BC26-prepareRestartDevice】");

            // 变更设备自己的状态为[Restart]，即将重启
            device.setUsingStatus("2");

            log.info(device.getGatewayID() + "即将重启。。。");

            // 重启看门狗
            WatchDog.getInstance().interrupt();
        }
    }

    /**
     * 初始化设备
     *
     * @param serialPort
     * @return
     */
    @Override
    public boolean initDevice(SerialPort serialPort) {

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());

        // 发送AT+QRST=1重启模块
        if (!execAtCommand(device, serialPort, "AT+QRST=1\r", "UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return false;
        }

        try {
            // Gives the module 1.5 s after the reset command before the first read.
            Thread.sleep(1500);
        } catch (InterruptedException ex) {
            log.info("设备初始化等待被打断(1)");
        }

        String response = ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");
        // Polling every 300 ms continues only while the accumulated reply starts with "AT+QRST=?",
        // is exactly 22 characters long and no more than 30 waits (about 9 s) have passed. A
        // 31-character reply of that form, any other reply, a timeout or a lost connection ends
        // it.
        int waitTimes = 0;
        while (serialportConnected(serialPort)) {
            waitTimes++;
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                log.info("设备初始化等待被打断(2)");
            }

            // Each poll appends to the text, so the length checks see the whole reply so far.
            response += ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");

            if (response.startsWith("AT+QRST=?") && response.length() == 31) {
                break;
            } else if (!response.startsWith("AT+QRST=?") || response.length() != 22 || waitTimes > 30) {
                break;
            }
        }

        // Any non-empty reply counts as a successful reset, and echo is switched off before
        // returning true.
        if (!Utils.isEmptyStr(response)) {
            // 关闭命令回显
            commandNotEcho(serialPort);
            return true;
        } else {
            log.info("设备初始化异常。。。" + response);
            return false;
        }
    }

    /**
     * 向接口方发送短信
     *
     * @param recipient
     * @param text
     * @return
     */
    @Override
    public boolean sendMessage(String recipient, String text, NbIoTBean device) {

        // The cast expects the bean variant that carries the TCP connect ID and message ID. The
        // type-string check then rejects any other device type.
        BC26NbIoTBean nbiotDevice = (BC26NbIoTBean) device;

        if (!"Quectel_BC26".equals(nbiotDevice.getDeviceType())) {
            log.error(nbiotDevice.getGatewayID() + "访问异常。。");
            return false;
        }

        // Status 0 (stopped) and status 2 (restarting) both refuse to send without touching the
        // port.
        if ("0".equals(nbiotDevice.getUsingStatus())) {
            log.info(nbiotDevice.getGatewayID() + "已经停止。。");
            return false;
        }
        if ("2".equals(nbiotDevice.getUsingStatus())) {
            log.info(nbiotDevice.getGatewayID() + "正在重启。。");
            return false;
        }

        // 取得配置文件
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

        // 设备使用的端口
        String usingPort = nbiotDevice.getPortID();
        boolean publishSucess = false;

        // 通过端口ID取得保存的端口对象
        SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(usingPort);

        // NB模块Mqtt服务器的qos等级
        int mqttQos = props.getInt("settings.mqtt_qos", 1);
        // With QoS 0 the message ID in the command is forced to 0; otherwise the bean's current ID
        // is used as is.
        int messageID = nbiotDevice.getMessageID();

        /*
         * 当qos=0时，消息ID=0
         */
        if (mqttQos == 0) {
            messageID = 0;
        }

        // 主题和正文作为带引号的AT命令参数,不能包含引号或换行符
        if (!isQuotedAtParameter(recipient) || !isQuotedAtParameter(text)) {
            // A quote or line break would end the quoted argument or the command early, so such
            // input is refused before the port is touched.
            log.error("设备" + nbiotDevice.getGatewayID() + "信息发送失败,主题或正文包含引号或换行符。");
            return false;
        }

        // AT+QMTPUB信息发布报文
        String sendMessagecmd = ("AT+QMTPUB=" + nbiotDevice.getTcpConnectID() + "," + messageID + "," + mqttQos + ",0,\"" + recipient
                + "\",\"" + text + "\"\r");

        // MQTT服务器反馈发送成功与否的正则表达式
        String publishSucessRegex = "OK[\\s\\S]*(\\+QMT){0,1}PUB: " + nbiotDevice.getTcpConnectID() + "," + messageID + ",0";
        // For connect ID 0, message ID 5 and QoS 1, the command is
        // AT+QMTPUB=0,5,1,0,"topic","text". Success needs OK followed somewhere by "PUB: 0,5,0",
        // an acknowledgement for this message ID with result 0.
        Pattern publishSucessPattern = Pattern.compile(publishSucessRegex);

        String connectionRegex = "(\\+QMT){0,1}STAT: [0-9]+,[0-9]+";
        // The fixed exception report joined into one pattern and matched against the reply with
        // line breaks removed. Seeing it, or any STAT line, passes the device to
        // prepareRestartDevice and ends the wait.
        String exceptionRegex = "[\\s]*------------- Exception called -------------[\\s]*[\\s]*"
                + "assert failed: pxQueue[\\s]*[\\s]file: ../../../../../kernel/rtos/FreeRTOS/Source/queue.c[\\s]*[\\s]line: 1741[\\s]*"
                + "[\\s]genie connected: No[\\s]*[\\s]auto-reboot: Yes[\\s]*";

        Pattern connectionPattern = Pattern.compile(connectionRegex);
        Pattern exceptionPattern = Pattern.compile(exceptionRegex);

        /**
         * 此处加同步锁原因： 由于监听事件线程属于异步线程，而发送线程是同步线程，所以不加同步锁的话，监听线程和同步线程会同时操作一个串口，
         * 导致“Input/output error ”错误, 导致程序终止
         */
        synchronized (serialport) {
            // 将执行发信命令
            if (!execAtCommand(nbiotDevice, serialport, sendMessagecmd, "UTF-8")) {
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            // 发信命令返回
            byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");

            // Polls up to 300 times at about 300 ms each (roughly 90 s) while the port stays
            // connected. The whole accumulated reply is examined again on every pass.
            int loop = 0;
            while (serialportConnected(serialport)) {

                String response = Utils.getString(responseByteArray);

                // Only a reply that is exactly ERROR fails at once; an ERROR mixed with other text
                // keeps waiting.
                if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    log.info("设备" + nbiotDevice.getGatewayID() + "信息发送失败." + "返回值：" + response);
                    return false;
                }

                Matcher publishSucessMatcher = publishSucessPattern.matcher(response.replace("\r", "").replace("\n", ""));

                // 通过正则表达式来判断MQTT服务器反馈信息的成败
                // 如果得到服务器返回的PUB: [0-9]+,[0-9]+,0字符串，则认为信息发送成功
                if (publishSucessMatcher.find()) {
                    publishSucess = true;
                    break;
                }

                Matcher connectionMatcher = connectionPattern.matcher(response.replace("\r", "").replace("\n", ""));
                // 如果收到连接状态变化或异常信息，则准备重启设备
                Matcher exceptionMatcher = exceptionPattern.matcher(response.replace("\r", "").replace("\n", ""));
                if (connectionMatcher.find() || exceptionMatcher.find()) {
                    // 发送重置信息
                    prepareRestartDevice(serialport.getPortName());
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    log.error("等待发送信息命令的返回结果时被打断。。。");
                }

                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                // Newly read bytes are merged into the buffer, so a match that spans two reads is
                // still found.
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);

                if (++loop >= 300) {
                    break;
                }
            }

            /**
             * RECV:1,163,"1539433195:自动测试","3A608CDC5A0000170000000000000000000000000800FF080800990000E0412200680300050000005B306654595B
             * OK +QMTPUB: 0,0,0
             */
            // 去重,更新,获取
            getCompleteMessages(responseByteArray, serialport, nbiotDevice, "发信线程");

            // getCompleteMessages above also stores any RECV notices that arrived during the
            // publish. That parse, or prepareRestartDevice, can set status 2, and then the publish
            // is reported as failed, as the log says the text must be sent again.
            if ("2".equals(nbiotDevice.getUsingStatus())) {
                log.info("由于设备发生了重启，" + text + "要重新发送！");
                publishSucess = false;
            }

            return publishSucess;
        }
    }

    /**
     * 判断字符串能否作为带引号的AT命令参数
     *
     * @param value
     * @return
     */
    private static boolean isQuotedAtParameter(String value) {
        // Null passes, and so does any string with no double quote, carriage return or line feed;
        // e.g. "a,b" passes and a string containing a quote fails.
        return value == null || (value.indexOf('"') < 0 && value.indexOf('\r') < 0 && value.indexOf('\n') < 0);
    }

    /**
     * 关闭命令回显功能
     *
     * @param serialPort
     */
    @Override
    public void commandNotEcho(SerialPort serialPort) {

        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(serialPort.getPortName());
        if (!execAtCommand(device, serialPort, "ATE0\r", "UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return;
        }

        // Any reply containing OK counts as success. Otherwise there is only an error log, so
        // callers such as initDevice cannot tell the outcome.
        String regex = "[\\s\\S]*OK";
        // 获取命令返回值
        String commandNotEcho = ModemDriver.getStrResponse(serialPort, false, regex, "UTF-8");
        if (commandNotEcho.contains("OK")) {
            log.info("关闭命令回显成功");
        } else {
            log.error("关闭命令回显失败");
        }
    }

    /**
     * 判断Server对主题订阅是否成功
     *
     * @param portID
     * @return
     */
    @Override
    public boolean subSucessed(String portID) {

        // 通过端口ID取得保存的端口对象(之前打开的)
        SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
        // The cast and the type-string check expect a bean with a TCP connect ID and message ID
        // for the subscribe command.
        BC26NbIoTBean device = (BC26NbIoTBean) nbiotDeviceInfoGetter.findDeviceByPortID(portID);

        if (!"Quectel_BC26".equals(device.getDeviceType())) {
            log.error(device.getGatewayID() + "访问异常。。");
            return false;
        }

        // 设定qos
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

        // NB模块主题的qos等级
        int mqttQos = props.getInt("settings.mqtt_qos", 1);

        // Success needs OK, then SUB: with two numbers, result 0 and a granted value equal to the
        // configured QoS; with QoS 1 that is "+QMTSUB: 0,1,0,1". A result of 1 or 2 matches the
        // failure pattern instead.
        String subSucessRegex = "OK[\\s\\S]*(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,0," + mqttQos;
        String subFailedRegex = "OK[\\s\\S]*(\\+QMT){0,1}SUB: [0-9]+,[0-9]+,[1-2]+";
        String exceptionRegex = "[\\s]*------------- Exception called -------------[\\s]*";
        String connectionRegex = "(\\+QMT){0,1}STAT: [0-9]+,[0-9]+";
        // A RECV for this device's ID in the reply also ends the wait, and is later counted as
        // success.
        String messageRegex = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + device.getCommunicationID() + "\",\"[\\s\\S]+\"$";

        // 预先实例化正则表达式的Pattern对象
        Pattern subSucessPattern = Pattern.compile(subSucessRegex);
        Pattern subFailedPattern = Pattern.compile(subFailedRegex);
        Pattern exceptionPattern = Pattern.compile(exceptionRegex);
        Pattern connectionPattern = Pattern.compile(connectionRegex);
        Pattern messagePattern = Pattern.compile(messageRegex);

        // 预先实例化正则表达式的Matcher
        Matcher subSucessMatcher = null;
        // The matchers are declared outside the loop, so the last ones assigned are still there
        // for the verdict after the loop.
        Matcher subFailedMatcher = null;
        Matcher exceptionMatcher = null;
        Matcher connectionMatcher = null;
        Matcher messageMatcher = null;

        /**
         * 此处加同步锁原因： 由于监听事件线程属于异步线程，而发送线程是同步线程，所以不加同步锁的话，监听线程和同步线程会同时操作一个串口， 导致“Input/output
         * error ”错误, 导致程序终止
         */
        synchronized (serialport) {
            // 向MQTT服务器发送订阅信息
            String subscribeTopic = "AT+QMTSUB=" + device.getTcpConnectID() + "," + device.getMessageID() + ",\"" + device.getCommunicationID() + "\"," + mqttQos + "\r";

            // The command has the form AT+QMTSUB=<connect ID>,<message ID>,"<communication
            // ID>",<QoS>, so the topic is the communication ID itself.
            if (!execAtCommand(device, serialport, subscribeTopic, "UTF-8")) {
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");

            int loop = 0;
            String response = "";

            // Up to 300 polls of about 300 ms. Any of the five patterns ends the wait early, and
            // the choice between them is made after the loop.
            while (serialportConnected(serialport)) {

                response = Utils.getString(responseByteArray);

                if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }

                // 通过正则表达式确认订阅是否成功
                subSucessMatcher = subSucessPattern.matcher(response.replace("\r", "").replace("\n", ""));
                subFailedMatcher = subFailedPattern.matcher(response.replace("\r", "").replace("\n", ""));
                exceptionMatcher = exceptionPattern.matcher(response.replace("\r", "").replace("\n", ""));
                connectionMatcher = connectionPattern.matcher(response.replace("\r", "").replace("\n", ""));
                messageMatcher = messagePattern.matcher(response.replace("\r", "").replace("\n", ""));

                if (subSucessMatcher.find()) {
                    break;
                } else if (subFailedMatcher.find()) {
                    break;
                } else if (exceptionMatcher.find()) {
                    break;
                } else if (connectionMatcher.find()) {
                    break;
                } else if (messageMatcher.find()) {
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    log.error("等待MQTT服务器订阅是否成功的反馈信息时被打断。。。");
                }

                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);

                if (++loop >= 300) {
                    break;
                }
            }

            // If the loop never ran, response is still empty and this returns before the matchers,
            // which are still null, are used. An empty read after polling ends here too.
            if (response == null || response.equals("")) {
                return false;
            }

            getCompleteMessages(responseByteArray, serialport, device, "订阅主题");

            // Resetting rewinds each matcher over the text it last examined, so find can run
            // again. Bytes merged after the last check reach getCompleteMessages but are not part
            // of this verdict.
            subSucessMatcher.reset();
            messageMatcher.reset();

            subFailedMatcher.reset();
            exceptionMatcher.reset();
            connectionMatcher.reset();

            // Failure, exception and STAT take priority over success or a received message.
            if (subFailedMatcher.find() || exceptionMatcher.find() || connectionMatcher.find()) {
                log.error("订阅主题失败");
                log.error(serialport.getPortName() + "返回：" + response);
                return false;
            } else if (subSucessMatcher.find() || messageMatcher.find()) {
                log.info("订阅主题成功");
                return true;
            }
        }

        // False when the last examined text held none of the patterns, e.g. after all 300 polls
        // ran out.
        return false;
    }

    /**
     * 是否成功与服务器建立通话
     *
     * @param portID
     * @return
     */
    @Override
    public boolean connectSucessed(String portID) {

        // 通过端口ID取得保存的端口对象(之前打开的)
        SerialPort serialport = nbiotDeviceInfoGetter.getSerialPort(portID);
        // The session setting, keep-alive setting and open must each succeed in that order before
        // the connect command is sent. The first failure ends the call with false, and later steps
        // are not sent.
        BC26NbIoTBean device = (BC26NbIoTBean) nbiotDeviceInfoGetter.findDeviceByPortID(portID);

        if (!"Quectel_BC26".equals(device.getDeviceType())) {
            log.error(device.getGatewayID() + "访问异常。。");
            return false;
        }

        // 设置连接参数[Session = 0]
        if (!setSessionConfig(serialport, device)) {
            return false;
        }

        // 设置连接参数[KeepAlive]
        if (!setKeepAliveConfig(serialport, device)) {
            return false;
        }

        // 打开连接
        if (!openMqttConnection(serialport, device)) {
            return false;
        }

        // ==================== 以上，设置连接参数和打开连接 ======================

        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // User name and password go into the connect command without quotes, and both default to
        // "0000" when not configured.
        String mqttUser = props.getString("settings.mqtt_user", "0000");
        String mqttPassword = props.getString("settings.mqtt_password", "0000");

        // With connect ID 0, ID ABCD1234 and the defaults, the command is
        // AT+QMTCONN=0,"ABCD1234",0000,0000. Success needs OK followed by "CONN: 0,0,0".
        String connectMQTTServerCCCmd = "AT+QMTCONN=" + device.getTcpConnectID() + ",\"" + device.getCommunicationID() + "\"," + mqttUser
                + "," + mqttPassword + "\r";
        String connSucessRegex = "OK[\\s\\S]*(\\+QMT){0,1}CONN: " + device.getTcpConnectID() + ",0,0";

        // NB-IoT模块定义的消息正则表达式
        String messageRegex = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + device.getCommunicationID() + "\",\"[\\s\\S]+\"$";

        // 预先实例化正则表达式的Pattern对象
        Pattern connSucessPattern = Pattern.compile(connSucessRegex);
        Pattern messagePattern = Pattern.compile(messageRegex);

        // 预先实例化正则表达式的Matcher
        Matcher connSucessMatcher = null;
        Matcher messageMatcher = null;

        /**
         * 此处加同步锁原因： 由于监听事件线程属于异步线程，而发送线程是同步线程，所以不加同步锁的话，监听线程和同步线程会同时操作一个串口， 导致“Input/output
         * error ”错误, 导致程序终止
         */
        synchronized (serialport) {

            // 向服务器发送连接命令
            if (!execAtCommand(device, serialport, connectMQTTServerCCCmd, "UTF-8")) {
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");

            int loop = 0;
            String response = "";

            while (serialportConnected(serialport)) {

                // 取出返回结果
                response = Utils.getString(responseByteArray);

                // A reply that is exactly the success pattern returns true at once and skips
                // getCompleteMessages. A success inside longer text instead breaks out and is
                // handled after the loop.
                if (response.replace("\r", "").replace("\n", "").matches(connSucessRegex)) {
                    return true;
                } else if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                    return false;
                }

                // 通过正则表达式来判断MQTT服务器反馈信息的成败
                connSucessMatcher = connSucessPattern.matcher(response.replace("\r", "").replace("\n", ""));
                messageMatcher = messagePattern.matcher(response.replace("\r", "").replace("\n", ""));

                if (connSucessMatcher.find()) {
                    break;
                } else if (messageMatcher.find()) {
                    break;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
                }

                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);

                // 150 polls of about 300 ms, roughly 45 s.
                if (++loop >= 150) {
                    break;
                }
            }

            if (response == null || response.equals("")) {
                return false;
            }

            getCompleteMessages(responseByteArray, serialport, device, "连接MQTT服务器");

            // 返回结果中有连接成功信息或收到了信息，都算连接成功
            connSucessMatcher.reset();
            messageMatcher.reset();
            // A RECV for this device counts as connected too, and it also sets status 1 (usable),
            // which clears the 0 and 2 states that make sendMessage refuse.
            boolean connSucess = connSucessMatcher.find();
            boolean receivedMessage = messageMatcher.find();
            if (!connSucess && !receivedMessage) {
                return false;
            }
            // 收到信息时将设备状态修改为可用
            if (receivedMessage) {
                device.setUsingStatus("1");
            }
            return true;
        }
    }

    /**
     * 发送连接参数(Session)设置命令
     *
     * @param serialport
     * @param device
     * @return
     */
    private boolean setSessionConfig(SerialPort serialport, BC26NbIoTBean device) {

        // Connect ID 0 gives AT+QMTCFG="SESSION",0,0. Only a reply read back as exactly "OK"
        // passes.
        String setConfigCmd = "AT+QMTCFG=" + "\"SESSION\"," + device.getTcpConnectID() + ",0" + "\r";

        /**
         * 此处加同步锁原因： 由于监听事件线程属于异步线程，而发送线程是同步线程，所以不加同步锁的话，监听线程和同步线程会同时操作一个串口， 导致“Input/output
         * error ”错误, 导致程序终止
         */
        synchronized (serialport) {

            if (!execAtCommand(device, serialport, setConfigCmd, "UTF-8")) {
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            // 获取命令返回值
            String response = ModemDriver.getStrResponse(serialport, false, "OK", "UTF-8");

            if ("OK".equals(response)) {
                log.info(device.getGatewayID() + "连接参数【Session】设定成功。");
                return true;
            } else {
                log.error(device.getGatewayID() + "连接参数【Session】设定失败：" + response);
                return false;
            }
        }
    }

    /**
     * 发送连接参数(KeepAlive)设置命令
     *
     * @param serialport
     * @param device
     * @return
     */
    private boolean setKeepAliveConfig(SerialPort serialport, BC26NbIoTBean device) {

        // 发送Keepalive
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // 默认值10
        int keepAlive = props.getInt("settings.mqtt_keepalive", 10);

        // The keep-alive value comes from settings.mqtt_keepalive, default 10; with connect ID 0
        // the command is AT+QMTCFG="KEEPALIVE",0,10.
        String setConfigCmd = "AT+QMTCFG=" + "\"KEEPALIVE\"," + device.getTcpConnectID() + "," + keepAlive + "\r";

        /**
         * 此处加同步锁原因： 由于监听事件线程属于异步线程，而发送线程是同步线程，所以不加同步锁的话，监听线程和同步线程会同时操作一个串口， 导致“Input/output
         * error ”错误, 导致程序终止
         */
        synchronized (serialport) {

            // 发送AT+QMTCFG="KEEPALIVE",<tcpconnectID>,<keep_time>指令
            if (!execAtCommand(device, serialport, setConfigCmd, "UTF-8")) {
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            // 获取命令返回值
            String response = ModemDriver.getStrResponse(serialport, false, "OK", "UTF-8");

            if ("OK".equals(response)) {
                log.info(device.getGatewayID() + "连接参数【KeepAlive】设定成功。");
                return true;
            } else {
                log.error(device.getGatewayID() + "连接参数【KeepAlive】设定失败：" + response);
                return false;
            }
        }
    }

    /**
     * 打开MQTT链接
     * <p>
     * 原型：AT+QMTOPEN=<tcpconnectID>,<host>,<port> 功能：<host>是MQTT服务器的IP地址或主机名，<port>是MQTT服务器的端
     * 口号
     *
     * @param serialport
     * @param device
     * @return
     */
    private boolean openMqttConnection(SerialPort serialport, BC26NbIoTBean device) {

        // 取得配置文件
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

        // 服务器域名或IP
        String mqttServer = props.getString("settings.mqtt_server", "mqtt.gateway.example");
        // 端口号
        String mqttPort = props.getString("settings.mqtt_port", "1883");

        // Success needs OK followed by "OPEN: <connect ID>,0". Because matches is used below, the
        // whole reply must start with OK and fit this pattern, not just contain it.
        String openConectionSucessRegex = "OK[\\s\\S]*(\\+QMT){0,1}OPEN: " + device.getTcpConnectID() + ",0";

        // 打开连接命令
        String setConfigCmd = "AT+QMTOPEN=" + device.getTcpConnectID() + ",\"" + mqttServer + "\"," + mqttPort + "\r";

        /**
         * 此处加同步锁原因： 由于监听事件线程属于异步线程，而发送线程是同步线程，所以不加同步锁的话，监听线程和同步线程会同时操作一个串口， 导致“Input/output
         * error ”错误, 导致程序终止
         */
        synchronized (serialport) {

            // 发送AT+QMTOPEN指令
            if (!execAtCommand(device, serialport, setConfigCmd, "UTF-8")) {
                log.error("端口" + serialport.getPortName() + "未打开。。");
                return false;
            }

            // 获取命令返回值
            String response = ModemDriver.getStrResponse(serialport, false, openConectionSucessRegex, "UTF-8");

            if (response.matches(openConectionSucessRegex)) {
                log.info(device.getGatewayID() + "打开连接成功。");
                return true;
            } else {
                log.error(device.getGatewayID() + "打开连接失败失败：" + response);
                return false;
            }
        }
    }

    /**
     * 断开与MQTT服务器的网络连接
     *
     * @param serialport
     */
    @Override
    public void disconnectMQTTServer(SerialPort serialport) {

        // The bean is looked up directly as the variant with a connect ID, and that ID is turned
        // into text for AT+QMTCLOSE=<id>.
        BC26NbIoTBean BC26device = nbiotDeviceInfoGetter.findBC26NbIoTBeanByPortID(serialport.getPortName());
        String tcpConnectID = BC26device.getTcpConnectID() + "";

        String closeNetworkCmd = "AT+QMTCLOSE=" + tcpConnectID + "\r";

        if (!execAtCommand(BC26device, serialport, closeNetworkCmd, "UTF-8")) {
            log.error("端口" + serialport.getPortName() + "未打开。。");
            return;
        }

        // 正确响应：QMTCLOSE: 0,0
        // 错误响应：QMTCLOSE: 0,1
        // +QMTCLOSE:<tcpconnectID>,<result>;匹配result为0的响应
        String expectResult1 = "(\\+QMT){0,1}CLOSE: [0-9]+,0";

        // A close for any connect ID with result 0 counts as done. A result of 1 is left to time
        // out or to an exact ERROR reply.
        Pattern pattern1 = Pattern.compile(expectResult1);
        Matcher matcher1 = null;

        byte[] responseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");

        int loop = 0;
        String response = "";

        // Waits up to 150 polls (about 45 s). No value is returned, so success or failure only
        // reaches the log.
        while (serialportConnected(serialport)) {

            response = Utils.getString(responseByteArray);

            if (response.replace("\r", "").replace("\n", "").matches(expectResult1)) {
                // 如果返回值匹配QMTCLOSE: [0-9]+,0，则断开连接成功
                log.info(BC26device.getGatewayID() + "网络关闭成功(1)");
                break;
            } else if (response.replace("\r", "").replace("\n", "").equals("ERROR")) {
                // 如果返回ERROR则表示断开网络连接失败
                log.info(BC26device.getGatewayID() + "网络关闭失败(1)。");
                break;
            }

            // 通过正则表达式来判断MQTT服务器反馈信息的成败
            matcher1 = pattern1.matcher(response.replace("\r", "").replace("\n", ""));

            if (matcher1.find()) {
                break;
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                log.error("等待MQTT服务器连接是否成功的反馈信息时被打断。。。");
            }

            byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
            responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);

            if (++loop >= 150) {
                break;
            }
        }

        if (response == null || response.equals("")) {
            // 没有任何返回值则判定断开网络连接失败
            log.info(BC26device.getGatewayID() + "网络关闭失败(2)");

        }

        // Runs even after failure or timeout, so RECV notices mixed into the reply are still
        // stored.
        getCompleteMessages(responseByteArray, serialport, BC26device, "断开MQTT服务器连接");
    }

    /**
     * 判断设备是否正常在线
     *
     * @param portID
     * @return
     */
    @Override
    public boolean connectionOK(String portID) {
        // 取得Device
        NbIoTBean device = nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        // No AT exchange takes place: the port is not used and true is returned whenever the
        // device bean is found.
        log.info("设备" + device.getGatewayID() + "是" + "Quectel_BC26" + "设备，跳过检测。。");
        return true;
    }

    /**
     * 继续读取串口，补全接收不完整的消息
     *
     * @param serialPort
     * @param incompleteMessage
     * @param device
     * @return 补全后的消息
     */
    private byte[] recoverIncompleteMessage(SerialPort serialPort, String incompleteMessage, NbIoTBean device) {

        // A fragment that already ends in a quote and fits the full RECV pattern is returned
        // unchanged as bytes, without reading the port.
        if ("Quectel_BC26".equals(device.getDeviceType()) && incompleteMessage.endsWith("\"")) {
            String messageRegex = "(\\+QMT){0,1}RECV: [0-9]+,[0-9]+,\"" + device.getCommunicationID() + "\",\"[\\s\\S]+\"$";
            if (incompleteMessage.matches(messageRegex)) {
                log.info("信息不完整（设备导致的信息丢失）：" + incompleteMessage);
                return Utils.getByteArray(incompleteMessage);
            }
        }

        /**
         * 逐字节读取串口，补全信息
         */
        int retryTime = 0;

        // rest holds only the bytes read here, for logging. response holds the fragment plus those
        // bytes and is what gets returned.
        byte[] rest = null;
        byte[] moreResponse;
        byte[] response = incompleteMessage.getBytes();

        // Each pass reads at most one byte under the port lock, so other threads can use the port
        // between bytes.
        while (true) {
            synchronized (serialPort) {

                moreResponse = new byte[1];
                if (!serialportConnected(serialPort)) {
                    return null;// 直接跳出
                }
                try {
                    if (serialPort.isOpened()) {
                        // 等待串口有数据可读
                        while (true) {
                            // retryTime is never reset after a byte arrives, so the roughly 49
                            // waits of 300 ms (about 15 s) are a budget for the whole recovery,
                            // not per byte. When it runs out, the bytes gathered so far are
                            // returned.
                            if (serialPort.getInputBufferBytesCount() > 0 || retryTime >= 50) {
                                moreResponse = serialPort.readBytes(1);
                                break;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ex) {
                                log.info("线程等待被打断。。。");
                            }
                            if (++retryTime >= 49) {
                                log.error("设备" + device.getGatewayID() + "未响应!");
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                                return response;
                            }
                        }
                    }
                } catch (SerialPortException ex) {
                    // A read error ends the byte loop, and the text gathered so far is returned at
                    // the end.
                    log.error("读串口" + serialPort.getPortName() + "失败。。。", ex);
                    break;
                }
                // 如果没有读到内容
                if (moreResponse == null) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        log.info("线程等待被打断。。。");
                    }
                    ++retryTime;
                    if (retryTime > 50) {
                        break;
                    }
                } else {
                    rest = Utils.mergeByteArray(moreResponse, rest);
                    response = Utils.mergeByteArray(moreResponse, response);
                    String responseStr = Utils.getString(response);

                    if ("Quectel_BC26".equals(device.getDeviceType())) {

                        // The start of the next notice ends the current one. A buffer ending
                        // "..."\r\n+QMT" is returned without its last four characters, so those
                        // four bytes, already taken from the port, are not in the result.
                        if (responseStr.endsWith("+QMT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + responseStr);
                            return Utils.getByteArray(responseStr.substring(0, responseStr.length() - 4));

                        } else {

                            // STAT: [0-9]+,[0-9]+
                            String connectionRegex = "((\\+QMT){0,1}STAT: [0-9]+,[0-9]+)$";
                            // 设备返回exception
                            String exceptionRegex = "Rb[\\S\\s]+B[\\S\\s]+";

                            // STAT must be at the very end of the text, while the Rb…B… marker may
                            // appear anywhere. Either one marks the bean as restarting, interrupts
                            // the WatchDog and returns the text with both patterns removed.
                            Pattern connectionPattern = Pattern.compile(connectionRegex);
                            Pattern exceptionPattern = Pattern.compile(exceptionRegex);

                            Matcher connectionMatcher = connectionPattern.matcher(responseStr.replace("\r", "").replace("\n", ""));
                            Matcher exceptionMatcher = exceptionPattern.matcher(responseStr.replace("\r", "").replace("\n", ""));

                            // 收到连接状态变化或异常信息,设备需要重新连接
                            if (connectionMatcher.find() || exceptionMatcher.find()) {
                                // 变更设备自己的状态为[Restart]，即将重启
                                device.setUsingStatus("2");

                                // 重启看门狗
                                WatchDog.getInstance().interrupt();
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                                return Utils.getByteArray(responseStr.replaceAll(exceptionRegex, "").replaceAll(connectionRegex, ""));
                            }
                            // A trailing ERROR ends recovery, and every ERROR in the text is
                            // removed from the result.
                            if (responseStr.replace("\r", "").replace("\n", "").endsWith("ERROR")) {
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                                return Utils.getByteArray(responseStr.replace("ERROR", ""));
                            }
                        }
                    }
                    // Branch for a second device type whose notices start with "+MQTT", five
                    // characters, hence the cut of 5 below.
                    if ("M5310-A".equals(device.getDeviceType())) {

                        if (responseStr.endsWith("+MQTT")) {
                            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                            log.info("信息缺失部分已经读完：" + responseStr);
                            return Utils.getByteArray(responseStr.substring(0, responseStr.length() - 5));

                        } else {

                            String reconnectRegex = "(\\+MQTT){0,1}REC:[0-9]+";

                            // 正常发布时平台返回+MQTT:PUBREC
                            String publishSucessWithQosIs2ResponseRegex1 = "(\\+MQTT){0,1}PUBREC:[0-9]+,[0-9]+";

                            Pattern reconnectPattern = Pattern.compile(reconnectRegex);
                            Pattern publishSucessWithQosIs2Pattern1 = Pattern.compile(publishSucessWithQosIs2ResponseRegex1);

                            Matcher reconnectMatcher = reconnectPattern.matcher(responseStr.replace("\r", "").replace("\n", ""));
                            Matcher publishSucessWithQosIs2Matcher1 = publishSucessWithQosIs2Pattern1
                                    .matcher(responseStr.replace("\r", "").replace("\n", ""));

                            // The REC pattern also matches inside PUBREC text such as
                            // "PUBREC:1,2". The second check keeps that case from setting restart;
                            // only a REC without a PUBREC does.
                            if (reconnectMatcher.find() && (!publishSucessWithQosIs2Matcher1.find())) {
                                // 变更设备自己的状态为[Restart]，即将重启
                                device.setUsingStatus("2");

                                // 重启看门狗
                                WatchDog.getInstance().interrupt();
                                log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
                                return Utils.getByteArray(responseStr.replaceAll(reconnectRegex, ""));
                            }

                            // M5310返回的重启原因信息
                            String exception1 = "REBOOT_CAUSE_APPLICATION_WATCHDOG";
                            String exception2 = "REBOOT_CAUSE_PROTOCOL_RPC_TIMEOUT";

                            // These reboot-cause strings stop the device through stopDevice but do
                            // not end recovery; reading goes on.
                            if (responseStr.contains(exception1) || responseStr.contains(exception2)) {
                                // 停止设备
                                stopDevice(serialPort.getPortName());
                            }
                        }
                    }
                }
            }
        }
        // Reached after a read error or after more than 50 retries in the null-read case.
        if (response != null && response.length != 0) {
            log.info("从端口" + serialPort.getPortName() + "读到消息(字节)：【" + Utils.getString(rest) + "】");
        }
        return response;
    }

    /**
     * 取得返回信息数组的正确信息
     *
     * @param responseByteArray
     * @param serialport
     * @param device
     * @param markForLog
     */
    @Override
    public void getCompleteMessages(byte[] responseByteArray, SerialPort serialport, NbIoTBean device, String markForLog) {

        // Counts re-reads of the port. After 15, or with more than 50 parsed messages, the method
        // stops waiting and tries byte-by-byte recovery.
        int readTimes = 0;

        List<String> messageList = new ArrayList<>();
        // 不完整的信息List
        List<String> incompleteMessageList = new ArrayList<>();

        /**
         * 此处加同步锁原因： 由于监听事件线程属于异步线程，而发送线程是同步线程，所以不加同步锁的话，监听线程和同步线程会同时操作一个串口， 导致“Input/output
         * error ”错误, 导致程序终止
         */
        synchronized (serialport) {
            // Each pass parses the whole merged buffer again from scratch, so the restart check in
            // splitMessages runs again on the same text.
            while (!isCompleteMessages(responseByteArray, device, messageList, incompleteMessageList)) {

                log.debug("收到不完整信息：【" + markForLog + "】" + Utils.getString(responseByteArray));

                // (0)读取次数达到15次或者信息数量过多(>50)
                if (readTimes >= 15 || messageList.size() > 50) {

                    log.info("读串口次数:" + readTimes);
                    log.info("内存中信息条数：" + messageList.size());

                    // Only the first incomplete message is recovered. If the recovered bytes still
                    // do not parse fully, the messages found in them are discarded and the
                    // leftovers are only logged.
                    if (!incompleteMessageList.isEmpty()) {
                        log.info("信息接收完整前" + incompleteMessageList.get(0));
                        // 补全不完整的信息
                        byte[] lastMessageInByteArray = recoverIncompleteMessage(serialport, incompleteMessageList.get(0), device);
                        log.info("信息接收完整后" + Utils.getString(lastMessageInByteArray));
                        List<String> tmpMessageList = new ArrayList<>();
                        incompleteMessageList = new ArrayList<>();
                        // 检验lastMessageInByteArray完整性
                        if (!isCompleteMessages(lastMessageInByteArray, device, tmpMessageList, incompleteMessageList)) {
                            log.error("下列信息未接收完。。。。");

                            for (int i = 0; i < incompleteMessageList.size(); i++) {
                                log.info(incompleteMessageList.get(i));
                            }
                        } else {
                            messageList.addAll(tmpMessageList);
                        }
                    }
                    // Once a limit is hit the loop ends here, whether recovery succeeded or not.
                    break;
                }

                // (1)检查设备
                if (!serialportConnected(serialport)) {
                    log.info("设备" + device.getGatewayID() + "掉线了。。。");
                    log.info("信息可能有丢失：" + Utils.getString(responseByteArray));
                    break;
                }

                // (2)等待
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                }

                // (3)再次读取
                byte[] tmpResponseByteArray = ModemDriver.getBytesResponse(serialport, "UTF-8");
                responseByteArray = Utils.mergeByteArray(tmpResponseByteArray, responseByteArray);

                // 合并后的数据会重新整体解析,所以两个List都需要重新new
                messageList = new ArrayList<>();
                incompleteMessageList = new ArrayList<>();
                readTimes++;
            }
        }
        /**
         * 将接收到的正确信息保存到内存池
         */
        for (int i = 0; i < messageList.size(); i++) {
            // After the lock is released, each accepted message is passed to updateMessageList in
            // list order. This includes messages parsed before a disconnect or limit ended the
            // loop.
            nbiotMessageHolder.updateMessageList(device, messageList.get(i));
        }
    }

    /**
     * 判断设备是否响应AT命令
     *
     * @param serialPort
     * @return
     */
    @Override
    public boolean isDeviceAT(SerialPort serialPort) {

        // 发送AT命令
        if (!execAtCommand(null, serialPort, "AT\r", "UTF-8")) {
            log.error("端口" + serialPort.getPortName() + "未打开。。");
            return false;
        }

        // A 300 ms pause gives the module time to answer before the single read; a slower reply is
        // not waited for.
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            log.info("等待AT响应时被打断");
        }

        // 获取设备返回内容
        String response = ModemDriver.getStrResponse(serialPort, false, "", "UTF-8");

        // Every AT is removed, which covers an echoed command. For example, "ATOK" becomes "OK"
        // and passes, while "ATERROR" becomes "ERROR" and fails.
        response = response.replace("AT", "");

        if ("OK".equals(response)) {
            return true;
        }
        return false;
    }
}
