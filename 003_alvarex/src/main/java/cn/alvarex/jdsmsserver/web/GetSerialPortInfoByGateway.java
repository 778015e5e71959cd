/*
 * Probes a serial-port modem and fills serialmodem with its signal, manufacturer, model, serial
 * number and card number. handler opens the port, then tries each baud rate in botelvs, or only
 * the nonzero "baudrate" option. For each try it calls init, which runs the base test and builds a
 * SerialModemGateway, and then it branches on manufacturer and model to the matching serial-number
 * and card-number reads. athandle overrides the base version: it writes an AT command to
 * serialPort, waits for a reply and flattens it. The phonebook helpers use it to read or store a
 * random 17-digit WMSN as the serial number, and handler's finally block closes the port.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.modem.SerialModemDriver;
import cn.alvarex.modem.SerialModemGateway;
import cn.alvarex.modem.athandler.ATHandler_Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Random;

import jssc.SerialPortException;

/**
 * 通过测试适配完成网关的适配
 */
public class GetSerialPortInfoByGateway extends GetSerialPortInfo {

    /**
     * Built in init and used later by the MC323 and WISMOQCDMA branches, which cast its AT handler
     * to ATHandler_Test, and by close; it stays null until init has run once.
     */
    private SerialModemGateway gateway;

    /**
     * The options are handed to the base class and read later through the inherited options field,
     * e.g. portname, baudrate and serialnumber.
     */
    public GetSerialPortInfoByGateway(Properties options) {
        super(options);
    }

    @Override
    protected void open() throws Exception {
        // Only delegates; handler calls this first, and the text of any exception it throws
        // decides the status there.
        super.open();
    }

    @Override
    protected void init(int botelv) throws Exception {
        super.init(botelv);
        // The test is called through super because this class's testOK is empty, so every baud
        // rate tried by handler gets the base test before a gateway is created.
        super.testOK();

        // The gateway takes its port name from the "portname" option and uses the baud rate just
        // tried, so each init call replaces the previous gateway.
        gateway = new SerialModemGateway("jdsms",
                options.getProperty("portname"), botelv, "Test", null);
    }

    /**
     * Empty so that the testOK call inside handler's loop does nothing; the real test already ran
     * inside init.
     */
    @Override
    protected void testOK() throws Exception {
        // 网关测试时跳过
    }

    @Override
    protected String athandle(String cmd) throws Exception {
        // Passes false, so callers of the one-argument form get the reply with all whitespace
        // removed.
        return athandle(cmd, false);
    }

    /**
     * keepLines is true only for the MH5000-31 serial read, whose reply is later split into lines
     * by extractSerialNumber.
     */
    private String athandle(String cmd, boolean keepLines) throws Exception {
        // 网关适配，网关设置返回解析字符串
        String result = null;

        serialPort.writeBytes(cmd.getBytes());
        // 读取数据慎用sleep机制，此处是分两段读取
        if (cmd.indexOf("AT^CPBR") != -1) {
            // AT^CPBR replies get an extra second, so the first wait before polling is 1.2 s
            // instead of 0.2 s.
            Thread.sleep(1000);
        }
        Thread.sleep(200);

        result = "";
        // 超过6s没有收到数据就报错
        int times = 0;
        // times stops at 3, so the check below fires only when all three 2 s waits found an empty
        // input buffer.
        while (serialPort.getInputBufferBytesCount() <= 0 && times < 3) {
            Thread.sleep(2000);
            times++;
        }

        if (times >= 3) {
            Logger.getInstance().logError(
                    "超过6s发送" + cmd + "指令没有得到返回数据", null, null);
            return "";
        }

        // Reads the bytes already buffered at this point, so the reply is whatever arrived during
        // the waits above.
        result = serialPort.readString();
        Logger.getInstance().logDebug("at指令" + cmd + "返回" + result, null, null);

        // athandle drops the echoed command, an OK framed by whitespace, and then every remaining
        // whitespace character unless keepLines is set. For example,
        // "AT+CGSN\r\r\n123456789012345\r\n\r\nOK\r\n" becomes "123456789012345". Callers
        // therefore parse one unbroken string, and an empty string means no reply.
        result = result.replace(cmd, "");
        if (keepLines) {
            // With keepLines, each OK surrounded by whitespace becomes one newline and the other
            // line breaks stay, e.g. "\r\n123456789012345\r\n\r\nOK\r\n" becomes
            // "\r\n123456789012345\n".
            result = result.replaceAll("\\s+OK\\s+", "\n");
        } else {
            result = result.replaceAll("\\s+OK\\s+", "").replaceAll("\\s+", "");
        }

        return result;
    }

    @Override
    protected void close() {
        // close may run before init has built a gateway, and then there is nothing to stop.
        if (gateway == null) {
            return;
        }

        try {
            gateway.stopGateway();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            // Placed in finally so the driver's port is closed even when stopGateway throws;
            // nothing is done when that port is missing or already closed.
            SerialModemDriver driver = (SerialModemDriver) gateway.getDriver();
            if (driver.getSerialPort() != null
                    && driver.getSerialPort().isOpened()) {
                try {
                    driver.getSerialPort().closePort();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void handler() {
        try {
            long time = System.currentTimeMillis();
            // Any failure to open ends the probe at once, before any baud rate is tried.
            open();
            Logger.getInstance().logInfo(
                    "打开端口耗时" + (System.currentTimeMillis() - time) + "毫秒",
                    null, null);
        } catch (Exception e1) {
            // 打开端口出错这里直接终止
            if (e1.getMessage().indexOf("Port busy.") != -1) {
                // The status comes from matching text in the exception message; any other message
                // leaves the status unchanged.
                serialmodem.setStatus(AGatewayHelper.GatewayStatuses.OCCUPY);
            } else if (e1.getMessage().indexOf("Port not found.") != -1) {
                serialmodem.setStatus(AGatewayHelper.GatewayStatuses.NOPORT);
            }
            // After an open failure the recorded baud rate is the last entry of botelvs.
            serialmodem.setBaudrate(botelvs[botelvs.length - 1]);
            return;
        }

        try {
            for (int i = 0; i < botelvs.length; i++) {

                // Read on every pass; a nonzero value replaces botelvs[i], and the break check
                // below then stops after this single try.
                int userBaudrate = Integer.parseInt(options.getProperty(
                        "baudrate", "0"));

                try {
                    if (userBaudrate == 0) {
                        // 初始化设置波特率
                        init(botelvs[i]);
                    } else {
                        init(userBaudrate);
                    }
                    // STOPPED is set only after init succeeded; an exception in a later step can
                    // still change it to FAILURE in the catch below.
                    serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);

                    // 适配网关的时候不测试达标了
                    testOK();

                    // The manufacturer string, compared ignoring case, picks one branch below; a
                    // manufacturer that matches none gets only the signal and manufacturer reads.
                    getSignal();
                    getManufacturer();
                    // 西门子终端
                    if (serialmodem.getManufacturer()
                            .equalsIgnoreCase("Siemens")) {
                        // Siemens devices use getModel2 with the "1" variants of the card-number
                        // and serial-number reads.
                        getModel2();
                        getCardNumber1();
                        getSerialNumber1();
                    } else if (serialmodem.getManufacturer()
                            .equalsIgnoreCase("huawei")) {
                        // For Huawei the model from getModel2 decides both how the serial number
                        // is read and which card-number method runs.
                        getModel2();
                        // 华为MC323，读取WMSN的值
                        if (serialmodem.getModel()
                                .equalsIgnoreCase("MC323")) {
                            // 使用TEXT协议
                            serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
                            ((ATHandler_Test) gateway.getATHandler())
                                    .settest(true);
                            // 读取华为MC323的唯一标示码
                            readWmsnSerialNumber();
                        }
                        // MG301 takes the flattened AT+CGSN reply directly as its serial number.
                        if (serialmodem.getModel().equalsIgnoreCase("MG301")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                        }
                        if (serialmodem.getModel().equalsIgnoreCase("ME909")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "MT5710")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "MH5000-31")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "MH5000-82M")) {
                            String model = null;
                            // Only MH5000-31 keeps line breaks, because extractSerialNumber needs
                            // separate lines to pick out the 15-digit one; if no line matches, the
                            // serial number is set to an empty string.
                            model = athandle("AT+CGSN\r", serialmodem.getModel()
                                    .equalsIgnoreCase("MH5000-31"));
                            // 华为MH5000-31返回多余字符
                            if (serialmodem.getModel().equalsIgnoreCase(
                                    "MH5000-31")) {
                                model = extractSerialNumber(model);
                            }
                            serialmodem.setSerialnum(model);
                        }
                        // MH5000-31 uses getCardNumber3; ME909, MT5710 and MH5000-82M use
                        // getCardNumber2; any other Huawei model, MC323 and MG301 included, uses
                        // getCardNumber.
                        if (serialmodem.getModel().equalsIgnoreCase(
                                "MH5000-31")) {
                            getCardNumber3();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "ME909")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "MT5710")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "MH5000-82M")) {
                            getCardNumber2();
                        } else {
                            getCardNumber();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase(
                            "WAVECOM")) {
                        // WAVECOM reads the model with getModel1, and the firmware version from
                        // getVersion then picks the serial-number method.
                        getModel1();
                        // WISMOQCDMA，读取WMSN的值
                        if (serialmodem.getModel().equalsIgnoreCase(
                                "WISMOQCDMA")) {
                            // 版本号含WQ2时WMSN存放在电话本中，否则直接读取串号
                            if (getVersion().indexOf("WQ2") != -1)
                                storeSerialNumberInPhonebook();
                            else
                                getSerialNumber();
                            // 使用TEXT协议
                            serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
                            ((ATHandler_Test) gateway.getATHandler())
                                    .settest(true);
                        } else {
                            // Q2406B的串号读取方式特殊
                            if (getVersion().indexOf("Q2406B") != -1)
                                getSerialNumber1();
                            else
                                getSerialNumber();
                        }

                        // Runs for every WAVECOM model, after whichever serial read was chosen
                        // above.
                        getCardNumber();

                    } else if (serialmodem.getManufacturer().equalsIgnoreCase(
                            "Quectel_Ltd")) {
                        // For Quectel_Ltd only M35 and M26 get a serial number from AT+CGSN; every
                        // model gets getCardNumber.
                        getModel();
                        if (serialmodem.getModel().equalsIgnoreCase(
                                "Quectel_M35")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "Quectel_M26")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                        }
                        getCardNumber();
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase(
                            "Quectel")) {
                        // The plain "Quectel" name reads the AT+CGSN serial number for every
                        // model.
                        getModel();
                        String model = null;
                        model = athandle("AT+CGSN\r");
                        serialmodem.setSerialnum(model);
                        getCardNumber();
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase(
                            "Yuga")) {
                        getModel();
                        String model = athandle("AT+CGSN\r");
                        serialmodem.setSerialnum(model);
                        // CLM920_RC3, RV3 and LV9 use getCardNumber4; CLM920_NC5 and unlisted
                        // models use getCardNumber, and unlisted models call getModel a second
                        // time first.
                        if (serialmodem.getModel().equalsIgnoreCase(
                                "CLM920_RC3")) {
                            getCardNumber4();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "CLM920_RV3")) {
                            getCardNumber4();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "CLM920_LV9")) {
                            getCardNumber4();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "CLM920_NC5")) {
                            getCardNumber();
                        } else {
                            getModel();
                            getCardNumber();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase(
                            "INCORPORATED")) {
                        getModel();
                        // Each listed model gets its serial number from AT+CGSN and its card
                        // number from getCardNumberForINCORPORATED; any other model stops after
                        // getModel.
                        if (serialmodem.getModel().equalsIgnoreCase(
                                "A7600C1_SE")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                            getCardNumberForINCORPORATED();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "7600CE_L")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "7600CE_JT1S")
                                || serialmodem.getModel().equalsIgnoreCase(
                                        "7600CE_T")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                            getCardNumberForINCORPORATED();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "7600E_H")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                            getCardNumberForINCORPORATED();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase(
                            "TDTech")) {
                        getModel();
                        // ME909, MH5000-82M and MT5710 use getCardNumber2, ME901 uses
                        // getCardNumber, and any other TDTech model stops after getModel.
                        if (serialmodem.getModel().equalsIgnoreCase("ME909")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                            getCardNumber2();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "MH5000-82M")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                            getCardNumber2();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "ME901")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                            getCardNumber();
                        } else if (serialmodem.getModel().equalsIgnoreCase(
                                "MT5710")) {
                            String model = null;
                            model = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(model);
                            getCardNumber2();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase(
                            "MEIG")) {
                        getModel();
                        String model = athandle("AT+CGSN\r");
                        serialmodem.setSerialnum(model);
                        // MEIG reads the AT+CGSN serial number for every model but reads the card
                        // number only for SLM750_V.
                        if (serialmodem.getModel().equalsIgnoreCase("SLM750_V")) {
                            getCardNumber4();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // When serialmodem's AT flag is "OK", the status set before the exception is
                    // kept, so the loop below stops at this baud rate.
                    if (!serialmodem.getAtFlag().equals("OK")) {
                        serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
                    }
                }
                // 如何serialmodem.getStatus()是OK的话说明波特率适合，否则更换波特率再测试
                if (serialmodem.getStatus() != AGatewayHelper.GatewayStatuses.FAILURE
                        || userBaudrate != 0) {
                    // Stops at the first baud rate whose try did not end in FAILURE, or after one
                    // try when a baud rate was configured; otherwise the next entry of botelvs is
                    // tried, up to the last one.
                    break;
                }
            }
        } finally {
            // Runs after a break, after the last baud rate or after an uncaught exception, so the
            // port is closed once the probe ends.
            if (serialPort != null && serialPort.isOpened()) {
                try {
                    serialPort.closePort();
                } catch (SerialPortException e) {
                    Logger.getInstance().logError(
                            "检测端口" + serialmodem.getPort() + "时关闭端口出现错误", e,
                            serialmodem.getGatewayID());
                }
            }
        }
    }

    /**
     * 通过匹配15位数字获取SerialNumber
     * 
     * @param result 服务读取设备串口返回的数据
     * @return SerialNumber，没有匹配时返回空串
     */
    private String extractSerialNumber(String result) {
        // Returns the first line made of exactly 15 digits; e.g. lines "" and "123456789012345"
        // give "123456789012345". An IOException leaves line null, which ends the loop as at end
        // of input.
        StringReader reader = new StringReader(result);
        BufferedReader breader = new BufferedReader(reader);
        String line = null;

        while (true) {
            line = null;
            try {
                line = breader.readLine();
            } catch (IOException e) {
                Logger.getInstance().logError(result + "解析异常!", null, null);
            }
            if (line == null)
                break;
            if (line.matches("[0-9]{15}"))
                return line;
        }
        try {
            breader.close();
            reader.close();
        } catch (IOException e) {
            Logger.getInstance().logError("数据流关闭异常!", null, null);
        }
        return "";
    }

    /**
     * 通过AT+CPBR读取电话本第1条记录，记录名不是WMSN时生成随机WMSN并用AT+CPBW写入后重新读取，
     * 去掉号码前后的引号后赋值给SerialNumber
     */
    private void storeSerialNumberInPhonebook() throws Exception {
        // 如果用户已经传入了serialnumber就不读取了
        if (options.getProperty("serialnumber") != null) {
            return;
        }

        String model = null;
        String parts = null;

        // The AT+WAIP=0 reply is discarded; AT+CPBS="ME" selects the ME phonebook, and AT+CPBR=1
        // reads its first entry.
        model = athandle("AT+WAIP=0\r");
        model = athandle("AT+CPBS=\"ME\"\r");
        model = athandle("AT+CPBR=1\r");
        // Since athandle strips whitespace, a reply such as +CPBR:1,"12345678901234567",129,"WMSN"
        // gives parts "WMSN" with its quotes; an empty reply gives empty parts and leads to a
        // write.
        parts = model.substring(model.lastIndexOf(',') + 1);
        System.out.println("key:" + parts);
        // A new WMSN is written only when the read reply has no ERROR; a reply with ERROR skips
        // the write and is rejected by the check below.
        if ((model.equals("") || !parts.equals("\"WMSN\""))
                && model.indexOf("ERROR") == -1) {
            String serialNumber = getWMSN();
            // Writes entry 1 with the random number, type 129 and name "WMSN", then reads it back
            // so the parsing below works on what was stored.
            athandle("AT+CPBW=1," + "\"" + serialNumber + "\"" + ",129,"
                    + "\"WMSN\"" + "\r");

            model = athandle("AT+CPBR=1\r");
        }
        // Dropping everything up to the colon leaves 1,"12345678901234567",129,"WMSN"; field 1 of
        // the comma split is the quoted number, and removing its quotes gives 12345678901234567.
        model = model.substring(model.indexOf(':') + 1);
        parts = model.substring(model.lastIndexOf(',') + 1);

        // 读取出错或没有数据时不设置串号
        if ((model.indexOf("ERROR") != -1) || (model.trim().equals(""))) {
            return;
        }
        // 记录名不是WMSN时不设置串号
        if (!parts.equals("\"WMSN\"")) {
            return;
        }
        String str = model.split(",")[1];
        serialmodem.setSerialnum(str.substring(1, str.length() - 1));
    }

    /**
     * 通过AT^CPBR读取电话本中的WMSN，没有时生成随机WMSN并用AT^CPBW写入，
     * 去掉号码前后的引号后赋值给SerialNumber
     */
    private void readWmsnSerialNumber() throws Exception {
        // 如果用户已经传入了serialnumber就不读取了
        if (options.getProperty("serialnumber") != null) {
            return;
        }

        String model = null;
        String parts = null;

        // Same flow as storeSerialNumberInPhonebook but with the caret commands and without
        // AT+WAIP; AT^CPBR replies also get the extra second of waiting inside athandle.
        model = athandle("AT+CPBS=\"ME\"\r");
        model = athandle("AT^CPBR=1\r");
        parts = "";
        // Unlike storeSerialNumberInPhonebook, an ERROR reply to the first read is what causes a
        // WMSN to be written here.
        if (model.indexOf("ERROR") != -1) {
            String serialNumber = getWMSN();
            athandle("AT^CPBW=1," + "\"" + serialNumber + "\"" + ",129,"
                    + "\"WMSN\"" + "\r");

            model = athandle("AT^CPBR=1\r");
        } else {
            // The name is the field between the last comma and the comma found by searching back
            // from three characters before the end; for ^CPBR:1,"12345678901234567",129,"WMSN",0
            // this gives "WMSN" with quotes.
            parts = model.lastIndexOf(',') == -1 ? "" : model.substring(model.lastIndexOf(',', model.length() - 3) + 1,model.lastIndexOf(","));
            if ((model.equals("") || !parts.equals("\"WMSN\""))
                    && model.indexOf("ERROR") == -1) {
                String serialNumber = getWMSN();
                athandle("AT^CPBW=1," + "\"" + serialNumber + "\"" + ",129,"
                        + "\"WMSN\"" + "\r");
    
                model = athandle("AT^CPBR=1\r");
            }
        }
        model = model.substring(model.indexOf(':') + 1);
        // Parsed again after the colon is dropped, so the name check below uses the same rule on
        // the final reply.
        parts = model.lastIndexOf(',') == -1 ? "" : model.substring(model.lastIndexOf(',', model.length() - 3) + 1,model.lastIndexOf(","));

        // 读取出错或没有数据时不设置串号
        if ((model.indexOf("ERROR") != -1) || (model.trim().equals(""))) {
            return;
        }
        // 记录名不是WMSN时不设置串号
        if (!parts.equals("\"WMSN\"")) {
            return;
        }
        // Field 1 is the quoted number, e.g. "12345678901234567", and its first and last
        // characters are removed before it is stored.
        String str = model.split(",")[1];
        serialmodem.setSerialnum(str.substring(1, str.length() - 1));
    }

    /**
     * 生成WMSN
     * 
     * @return 17位0~9随机数字组成的字符串
     */
    private static String getWMSN() {
        // Each of the 17 characters is drawn uniformly from the ten digits, so the result can
        // start with 0; every call creates a new Random.
        char[] tep = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
        Random rand = new Random();
        String WMSN = "";
        for (int i = 0; i < 17; i++) {
            WMSN += tep[rand.nextInt(10)];
        }
        return WMSN;
    }

    public static void main(String[] args) {
    }

}
