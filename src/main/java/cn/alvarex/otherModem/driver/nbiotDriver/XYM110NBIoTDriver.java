/*
 * Drives an NB-IoT modem over a serial port with AT commands so that it acts as an MQTT client. A
 * connection is normally set up in this order: initDevice reboots the modem, commandNotEcho turns
 * off command echo, networkNormal checks registration, connectSucessed creates and opens the MQTT
 * link, and subSucessed subscribes to a topic named after the device's communication ID.
 * sendMessage publishes UTF-8 text as hex. After most commands, getCompleteMessages drains pending
 * serial lines, spots disconnect notices, parses +MQPUB frames through collectMessages and
 * decodeTail, and hands the decoded texts to the shared message holder. The per-port ComReadWriter
 * objects and one connected flag are shared by all methods, and several methods lock on the
 * SerialPort object around their send and read steps.
 */
package cn.alvarex.otherModem.driver.nbiotDriver;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.ComReadWriter;
import cn.alvarex.otherModem.common.ComReadWriterManager;
import cn.alvarex.otherModem.common.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Only one driver is used, through getInstance; its state is shared by every port it serves.
 */
public class XYM110NBIoTDriver extends NbIoTDriver {
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final XYM110NBIoTDriver XYM110_DRIVER = new XYM110NBIoTDriver();
    
    public static final XYM110NBIoTDriver getInstance() {
        return XYM110_DRIVER;
    }
    
    /**
     * Hands out one ComReadWriter per port; it is looked up by port ID in some methods and by
     * serialport.getPortName() in others.
     */
    private ComReadWriterManager readWriterManager = new ComReadWriterManager();
    /**
     * One flag for the whole driver rather than one per port: connectSucessed sets it to true,
     * getCompleteMessages clears it when a disconnect or timeout line arrives, and connectionOK
     * reads it.
     */
    private boolean connected;
    
    /**
     * The argument is in units of 300 ms, so doThreadWait(15) sleeps 4.5 s and doThreadWait(10)
     * sleeps 3 s; an interruption ends the sleep early and is only printed.
     */
    private static void doThreadWait( int nTime ) {
        try {
            Thread.sleep( nTime * 300 );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends two commands in sequence, MQNEW to set the broker and MQCON to connect, each followed
     * by a 4.5 s wait and a reply read with a 10 s limit. Returns false at the first send or reply
     * failure. The port is closed only when the first send fails.
     */
    @Override
    public boolean connectSucessed( String portID ) {
        
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter(portID);
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        SerialPort serialport = this.nbiotDeviceInfoGetter.getSerialPort(portID);
        NbIoTBean device = this.nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        String mqttServer = props.getString("settings.mqtt_server" ,"mqtt.gateway.example");
        String mqttPort = props.getString( "settings.mqtt_port","1883");
        String mqttUser = props.getString( "settings.mqtt_user","0000");
        String mqttPassword = props.getString( "settings.mqtt_password" , "0000");
        int keepAlive = props.getInt( "settings.mqtt_keepalive",10);
        int mqttAck = props.getInt( "settings.mqtt_ack",8);
        
        // The keep-alive value from the settings is in seconds and is sent in milliseconds, so the
        // default of 10 becomes 10000, e.g. AT+MQNEW="mqtt.gateway.example","1883",10000,990.
        String deviceConnectionConfigCmd = "AT+MQNEW=\"" + mqttServer + "\",\"" + mqttPort + "\"," + (keepAlive*1000) + ",990" + "\r";
        if( !thisReadWriter.send( serialport, deviceConnectionConfigCmd ) ){
            this.log.error("端口" + serialport.getPortName() + "未打开。。" );
            ComReadWriter.xClosePort( serialport );
            return false;
        }
        
        doThreadWait( 15 );
        ComReadWriter.ComReadResult ret = thisReadWriter.recv( serialport, 10000 );
        // A reply counts as success only when code is 1; any other code is logged together with
        // the reply text.
        if( ret.code != 1 ){
            this.log.error(serialport.getPortName() + "配置MQTT服务器连接参数异常:" + ret.szValue );
            return false;
        }
        
        String communicationID = device.getCommunicationID();
        // The device's communication ID is sent as the third argument. The same ID is later used
        // as the subscribe topic and is matched in incoming +MQPUB frames.
        String deviceConnectionServerCmd = "AT+MQCON=0,4,\"" + communicationID + "\",120,0,0\r";
        if( !thisReadWriter.send( serialport, deviceConnectionServerCmd ) ){
            this.log.error("端口" + serialport.getPortName() + "未打开。。" );
            return false;
        }
        
        doThreadWait( 15 );
        ComReadWriter.ComReadResult ret1 = thisReadWriter.recv( serialport, 10000 );
        if( ret1.code != 1 ){
            this.log.error(serialport.getPortName() + "MQTT服务器连接异常:" + ret1.szValue );
            return false;
        }
        
        // The flag is set before the buffer is drained, so a disconnect line already waiting in
        // the buffer clears it again at once.
        this.connected = true;
        this.getCompleteMessages(null, serialport, device, "连接MQTT服务器");     // 读取缓存
        
        return true;
    }

    /**
     * 检查消息是否完整
     * @param messageByteArray 完整的消息字节数组，可能包含0-N条消息
     * @param device 该消息的发生者设备（即哪个设备收到的消息）
     * @param messageList 解析出的消息内容列表，性能要求：多次调用，尽量不要初始化
     * @param incompleteMessageList 不完整的消息列表，本类中未使用
     * @return 消息是否全部完整，完整的消息内容放入messageList中
     */
    @Override
    public boolean isCompleteMessages( byte[] messageByteArray , NbIoTBean device , List<String> messageList , List<String> incompleteMessageList ) {
        // Converts the raw bytes to text and reuses the same parser as getCompleteMessages, so a
        // frame counts as complete by the same rule in both places.
        String messages = Utils.getString( messageByteArray );
        return this.collectMessages( messages, device, messageList );
    }

    @Override
    public String getCommunicationID( String serialNumber ) {
        // 如果序列号返回错误了，那么自动设置通信ID为空
        String communicationID = "";
        // A null or empty serial number gives an empty ID and skips the hashing.
        if( serialNumber != null && !serialNumber.equals("") ){
            // 若配置了合法的随机数种子，则用其代替序列号
            PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
            String pointedOrignStr = props.getString("random_number_seed", "");
            // A configured seed of at least ten letters or digits replaces the serial number.
            // Every device that reads the same settings then gets the same ID.
            if( pointedOrignStr != null && !"".equals( pointedOrignStr ) && pointedOrignStr.length() >= 10 && pointedOrignStr.matches("[0-9a-zA-Z]+") ){
                serialNumber = pointedOrignStr;
            }
            try{
                MessageDigest md=MessageDigest.getInstance("MD5");
                md.update( serialNumber.getBytes( "UTF-8" ) );
                byte[] digestBytes = md.digest();                       // 得到MD5加密后的二进制数字
                // BigInteger drops leading zero nibbles, so the hex text has 32 characters only
                // when the digest's first nibble is non-zero; the result is always the characters
                // at positions 8 to 15 of that text, in upper case, making an 8-character ID.
                communicationID = new BigInteger( 1, digestBytes ).toString(16).substring( 8 , 16 ).toUpperCase();      // 取md5后的8~15位, 最后用来显示的时候需要是大写
            }
            catch (Exception e) {
                // NoSuchAlgorithmException ： MD5 error
                // UnsupportedEncodingException ： MD5 error
                this.log.error( "获取通信ID失败。。。" , e );
                communicationID = "";
            }
            return communicationID;
        }
        return communicationID;
    }
    
    public static String bytes2HexString(byte[] array) {
        if( array == null ){
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for(byte b: array) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 becomes "ff".
            // A single-digit result such as "a" for byte 10 is padded to "0a" below.
            String hex = Integer.toHexString(b & 0xFF);
            if(hex.length() == 1){
                hex = '0' + hex;
            }
            builder.append(hex);
        }
        return builder.toString().toUpperCase();
    }

    public static String createMessageBody( String szTxt ) {
        // 字符串为空
        if( szTxt == null ){
            return "";
        }
        byte[] bzEnc = null;
        try {
            // The text is encoded as UTF-8 and then written as upper-case hex, e.g. "Hi" becomes
            // "4869". If encoding fails, bzEnc stays null and the body is the empty string.
            bzEnc = szTxt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            System.out.println("ERROR:" + e);
        }
        return bytes2HexString( bzEnc );
    }

    @Override
    public boolean sendMessage( String recipient, String text, NbIoTBean nbiotDevice) {
        
        String szMsgBody = createMessageBody( text );
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        String usingPort = nbiotDevice.getPortID();
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter(usingPort);
        SerialPort serialport = this.nbiotDeviceInfoGetter.getSerialPort(usingPort);
        int mqttQos = props.getInt( "settings.mqtt_qos" , 1 );
        
        // The payload length is given in bytes, i.e. half the hex length: "4869" has length 4 and
        // is sent as 2. The recipient is used directly as the MQTT topic.
        String sendMessagecmd = "AT+MQPUB=0,\"" + recipient + "\"," + mqttQos + ",0,0," +szMsgBody.length()/2 +",\"" + szMsgBody + "\"\r";
        // The lock on the port object keeps the send, wait and reply read together, so
        // getCompleteMessages on another thread cannot take this command's reply.
        synchronized( serialport ){
            if( !thisReadWriter.send( serialport, sendMessagecmd ) ){
                this.log.error("端口" + serialport.getPortName() + "未打开。。" );
                ComReadWriter.xClosePort( serialport );
                return false;
            }
            
            doThreadWait( 10 );
            ComReadWriter.ComReadResult ret = thisReadWriter.recv( serialport, 5000 );
            if( ret.code != 1 ){
                this.log.error(serialport.getPortName() + "消息发送失败:" + ret.szValue );
                return false;
            }
        }
        // Runs after the lock is released; getCompleteMessages takes the same lock again to drain
        // any publishes that arrived in the meantime.
        this.getCompleteMessages(null, serialport, nbiotDevice, "发送线程");
        return true;
    }
    
    @Override
    public void commandNotEcho( SerialPort serialPort ){
        // ATE0 turns off command echo, so later replies do not begin with the command just sent.
        // This uses the static xSend and xRecv instead of the port's ComReadWriter.
        if( !ComReadWriter.xSend( serialPort, "ATE0\r" ) ){
            this.log.error("端口" + serialPort.getPortName() + "未打开。。" );
            return ;
        }
        ComReadWriter.ComReadResult ret = ComReadWriter.xRecv( serialPort, 5000 );
        if( ret.code != 1  ){
            this.log.error("关闭命令回显失败");
        }
        else{
            this.log.info("关闭命令回显成功");
        }
    }
    
    @Override
    public boolean subSucessed( String portID ){
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter(portID);
        SerialPort serialport = this.nbiotDeviceInfoGetter.getSerialPort(portID);
        NbIoTBean device = this.nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        
        PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
        // 订阅的QoS，如果在配置文件中没有指定，默认为1
        int mqttQos = props.getInt( "settings.mqtt_qos" , 1 );
        // The topic is the device's own communication ID, so the broker delivers to this modem the
        // frames that collectMessages filters by that ID.
        String subscribeTopic = "AT+MQSUB=0,\"" +device.getCommunicationID() + "\"," + mqttQos + "\r";
        if( !thisReadWriter.send( serialport, subscribeTopic ) ){
            this.log.error("端口" + serialport.getPortName() + "未打开。。" );
            return false;
        }
        // Unlike connect and publish, the reply is read right away with no fixed wait beforehand.
        ComReadWriter.ComReadResult ret = thisReadWriter.recv( serialport, 5000 );
        if( ret.code != 1 ){
            this.log.error(serialport.getPortName() + "消息订阅失败: " + ret.szValue );
            return false;
        }
        this.getCompleteMessages(null, serialport, device, "订阅主题");
        return true;
    }
    
    @Override
    public void disconnectMQTTServer( SerialPort serialport ){
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter( serialport.getPortName() );
        // Sends AT+MQDISCON first with 0 and then with 1. Each reply is read after a 3 s wait and
        // then ignored. The method stops quietly if either send fails.
        if( !thisReadWriter.send( serialport, "AT+MQDISCON=0\r" ) ){
            return ;
        }
        
        doThreadWait( 10 );
        thisReadWriter.recv( serialport, 5000 );
        
        if( !thisReadWriter.send( serialport, "AT+MQDISCON=1\r" ) ){
            return ;
        }
        doThreadWait( 10 );
        thisReadWriter.recv( serialport, 5000 );
    }

    @Override
    public boolean networkNormal( SerialPort serialPort ) {
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter(serialPort.getPortName());
        if( !thisReadWriter.send( serialPort, "AT+CEREG?\r" ) ){
            this.log.error("端口" + serialPort.getPortName() + "未打开。。" );
            return false;
        }
        // 注册成功的返回内容为：
        // +CEREG: 0,1
        // OK
        ComReadWriter.ComReadResult ret = thisReadWriter.recv( serialPort, 5000 );
        if( ret.code != 1 ){
            this.log.info("网络状态获取错误：" + ret.szValue );
            return false;
        }
        
        // Only a stat value of 1 after the leading 0 matches; a reply such as "+CEREG: 0,2" is
        // logged and gives false.
        Pattern pattern = Pattern.compile("CEREG:[\\s]*0,1");          // 已经注册成功，可以下一步了
        Matcher matcher = pattern.matcher( ret.szValue );
        if( matcher.find() ){
            this.log.info( serialPort.getPortName() + "网络正常。。。" );
            return true;
        }
        else{
            this.log.info( "当前网络状态：" + ret.szValue );
        }
        return false;
    }

    @Override
    public boolean initDevice( SerialPort serialPort ){
        if( !ComReadWriter.xSend( serialPort , "AT+RB\r" ) ){
            this.log.error("端口" + serialPort.getPortName() + "未打开。。" );
            return false;
        }
        
        // Passes "ACT" and "ERROR" to xRecv as reply markers, with a 10 s limit. Only code 1 is
        // treated as a finished reboot.
        ComReadWriter.ComReadResult ret = ComReadWriter.xRecv( serialPort, "ACT", "ERROR", 10000 );
        if( ret.code != 1 ){
            this.log.info("设备重启失败：" + ret.szValue );
            return false;
        }
        
        this.log.info("设备重启完成：" + ret.szValue );
        return true;
    }
    
    public static byte[] hexString2Bytes(String hex) {
        if( hex == null ){
            return null;
        }
        int m=0,n=0;
        // Reads two characters per byte and drops a trailing odd character, e.g. "4F" gives 79 and
        // "FF" gives byte -1 after the cast.
        int byteLen = hex.length() / 2;
        byte[] ret = new byte[byteLen];
        for ( int i = 0; i < byteLen; i++) {
                m = i * 2 + 1;
                n = m + 1;
                int intVal = Integer.decode("0x" + hex.substring(i * 2, m) + hex.substring(m, n) );
                ret[i] = Byte.valueOf( (byte)intVal );
        }
        return ret;
    }


    private String decodeTail( String subMessage ) {
        // 如:[ ,46797468]
        // 那么结果为 Fyth
        String szRegex = ",[0-9a-zA-Z]*$";
        // The pattern is anchored at the end, so it takes the last comma and the letters and
        // digits after it; the hex payload of a frame is its last field.
        Pattern tailPattern = Pattern.compile( szRegex );
        Matcher tailMatcher = tailPattern.matcher( subMessage );
        if( !tailMatcher.find() ){
            // 返回错误
            return "";
        }
        
        String szHex = tailMatcher.group(0).replaceAll(",", "");
        String szDec = "";
        try {
            // A hex string of odd length loses its last character before decoding (see
            // hexString2Bytes).
            szDec = new String( hexString2Bytes( szHex ), "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            this.log.info("消息内容解析错误:" + e );
        }
        return szDec;
    }

    
    // 批量收集完整消息
    private boolean collectMessages( String messages , NbIoTBean device , List<String> messageList ) {
        String szCommID = device.getCommunicationID();
        // 将每个 +MQPUB: 段拆开，逐段匹配发给本设备通信ID的消息
        String messageRegex = "\\+JINDIPUB2:\\s*[0-9]," + szCommID + ",[0-9]{1,2},[0-9]{1,2},[0-9]{1,2},[0-9]{1,4},[0-9a-zA-Z]*";
        Pattern messagePattern = Pattern.compile( messageRegex );
        // Each "+MQPUB:" becomes "+JINDIPUB1:+JINDIPUB2:", and the split on the first marker
        // leaves every frame in its own piece that starts with "+JINDIPUB2:", e.g. "x+MQPUB:
        // a+MQPUB: b" splits into "x", "+JINDIPUB2: a" and "+JINDIPUB2: b".
        String szJindi = messages.replaceAll("\\+MQPUB:", "\\+JINDIPUB1:\\+JINDIPUB2:");
        String[] szArray = szJindi.split("\\+JINDIPUB1:");
        boolean bComplete = true;
        for( String szItem : szArray ){
            // Text before the first frame, such as an OK line, does not start with the marker and
            // is skipped without affecting the result.
            if( szItem.indexOf("+JINDIPUB2:") == 0 ){
                Matcher messageMatcher = messagePattern.matcher( szItem );
                if( messageMatcher.find() ){
                    // 尝试对消息解码
                    messageList.add( this.decodeTail( messageMatcher.group(0) ) ); 
                }
                else{
                    // A frame that fails the pattern, whether truncated or addressed to another
                    // ID, marks the whole batch as incomplete, but the frames that did match are
                    // still added.
                    bComplete = false;
                }
            }
        }
        
        return bComplete;
    }
    
    @Override
    public void getCompleteMessages( byte[] responseByteArray, SerialPort serialport, NbIoTBean device, String markForLog ) {
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter( serialport.getPortName() );
        
        List<String> messageList = new ArrayList<String>();
        synchronized( serialport ){
            // 刷新缓冲
            thisReadWriter.recvNoWait( serialport );
            String szLine;
            while( ( szLine = thisReadWriter.getRecvLine() ) != null ) {
                // A check of > 0 means a keyword at the very start of a line is not counted;
                // "+MQDISCON:" matches because of its leading '+'. Every line, whatever branch it
                // takes, is also passed to collectMessages.
                if( szLine.indexOf("MQDISON:") > 0 || szLine.indexOf("MQDISCON:") > 0 || szLine.indexOf("disconnect") > 0 || szLine.indexOf("timeout") > 0 ){
                    this.log.info("RECV: " + szLine);
                    connected = false;
                }
                else if( szLine.indexOf("MQPUB:") > 0 ){
                    this.log.info("RECV: " + szLine);                       // 记录下消息内容
                }
                // 解析消息
                this.collectMessages( szLine  , device , messageList );
            }
        }
                
        // 以上步骤将所有想要的消息都读取到了，下面将消息放入缓冲池中
        for( int i = 0; i < messageList.size(); i++ ){
            // Decoded texts are handed to the message holder only after the port lock is released,
            // in the order they were read.
            this.nbiotMessageHolder.updateMessageList(device, messageList.get( i ) );
        }
    }
    
    @Override
    public String getSignal( SerialPort serialPort ){
        // Returned unchanged when sending fails, no reply arrives, or no +CSQ line matches.
        String signal = "99,99";
        boolean needToClose = false;
        NbIoTBean device = this.nbiotDeviceInfoGetter.findDeviceByPortID( serialPort.getPortName() );
        if( device != null ){
            // An unopened port is closed and reopened at the device's baud rate, then closed again
            // at the end through needToClose.
            if( !this.serialportConnected( serialPort ) ){
                // 先关闭一遍，以防万一
                Utils.closePort( serialPort );
                if( !Utils.openPort( device.getBaudrate(), serialPort ) ){
                    // 端口打开失败，返回默认信号值
                    return signal;
                }
                needToClose = true;
            }
        }
        
        if( !ComReadWriter.xSend( serialPort, "AT+CSQ\r" ) ){
            this.log.error("端口" + serialPort.getPortName() + "未打开。。" );
            return signal;
        }
        
        ComReadWriter.ComReadResult ret = ComReadWriter.xRecv( serialPort , 5000 );
        if( ret.code != 1 ){
            return signal;
        }
        
        //+CSQ: 20,99
        String regex = "\\+CSQ:[\\s\\S]+[0-9]+,[0-9]+";
        Pattern pattern = Pattern.compile( regex );
        Matcher matcher = pattern.matcher( ret.szValue );
        if( matcher.find() ){
            signal = matcher.group(0);
            
        }
        // For the reply "+CSQ: 20,99", removing the prefix and trimming gives "20,99".
        signal = Utils.deletePrefix( signal, "+CSQ:" );
        // 删除space
        signal = signal.trim();
        if( needToClose ){
            // 关闭端口
            Utils.closePort( serialPort );
        }
        
        return signal;
    }

    @Override
    public String getSerialNumber( SerialPort serialPort ){
        boolean needToClose = false;
        NbIoTBean device = this.nbiotDeviceInfoGetter.findDeviceByPortID( serialPort.getPortName() );
        if( device != null ){
            // 打开端口
            if( !this.serialportConnected( serialPort ) ){
                // 先关闭一遍，以防万一
                Utils.closePort( serialPort );
                this.log.info("正在尝试打开端口:" + serialPort.getPortName() );
                if( !Utils.openPort( device.getBaudrate(), serialPort ) ){
                    // 端口打开失败，返回空序列号
                    return "";
                }
                needToClose = true;
            }
        }
        
        // AT+CGSN=1 asks the modem for its serial number (IMEI).
        if( !ComReadWriter.xSend( serialPort, "AT+CGSN=1\r" ) ){
            this.log.error("端口" + serialPort.getPortName() + "未打开。。" );
            return "";
        }
        
        ComReadWriter.ComReadResult ret = ComReadWriter.xRecv( serialPort, 5000 );
        if( ret.code != 1 ){
            return "";
        }
        
        String serialNumber = "";
        
        // Takes the first run of ten or more upper-case letters, digits or commas in the reply.
        // The empty string is returned when none is found.
        String regex = "[A-Z,0-9]{10,}";
        Pattern pattern = Pattern.compile( regex );
        Matcher matcher = pattern.matcher( ret.szValue );
        if( matcher.find() ){
            serialNumber = matcher.group(0);
            
        }

        return serialNumber;
    }
    
    @Override
    public boolean connectionOK( String portID ) {
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter(portID);
        SerialPort serialport = this.nbiotDeviceInfoGetter.getSerialPort(portID);
        NbIoTBean device = this.nbiotDeviceInfoGetter.findDeviceByPortID(portID);
        
        // 线程sleep，然后下次继续检测
        doThreadWait( 1 );
        
        synchronized ( serialport ) {
            // A device whose status is "0" is reported as fine without touching the port, so a
            // closed device does not trigger a reconnect.
            if( "0".equals(device.getUsingStatus() ) ){
                this.log.info("设备" + device.getGatewayID() + "已经关闭。。。" );
                return true;
            }
            // 如果已经明确了断开连接，不再发送测试链接消息
            // 断开标记在读取消息时设置
            if( !connected ){
                // A known disconnect sends MQDISCON and returns false while still holding the port
                // lock.
                this.disconnectMQTTServer( serialport );
                return false;
            }
        }       
                
        // Draining the buffer may read a disconnect or timeout line, so the flag returned below
        // can differ from the one checked above.
        this.getCompleteMessages(null , serialport, device, "检测...");
        
        return this.connected;
    }

    @Override
    public boolean isDeviceAT( SerialPort serialPort ) {
        ComReadWriter thisReadWriter = this.readWriterManager.getReadWriter(serialPort.getPortName());
        // A plain AT probe that succeeds only when the reply code is 1.
        if( !thisReadWriter.send( serialPort, "AT\r" ) ){
            this.log.error("端口" + serialPort.getPortName() + "未打开。。" );
            return false;
        }
        ComReadWriter.ComReadResult ret = thisReadWriter.recv( serialPort, 5000 );
        if( ret.code == 1 ){
            return true;
        }
        
        return false;
    }
}
