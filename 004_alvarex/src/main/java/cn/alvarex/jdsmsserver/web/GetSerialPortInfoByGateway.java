/*
 * Probes a modem on a serial port and records its status, baud rate, manufacturer, model, serial
 * number and card number in the inherited serialmodem record. handler() opens the port, then tries
 * each rate in botelvs, or only the configured "baudrate" option, through init(), which also
 * builds a SerialModemGateway for the port. It then branches on the reported manufacturer and
 * model to choose which AT queries to send. athandle() writes a command to the inherited
 * serialPort, waits for input and returns the reply with the echo removed, which the read helpers
 * then parse. For some models the serial number is kept in phonebook entry 1 tagged "WMSN", and
 * that entry is written with a random 17-digit number when it is missing.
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

public class GetSerialPortInfoByGateway extends GetSerialPortInfo {
    /**
     * Null until init() runs and replaced on every baud-rate attempt; close() stops it, and the
     * text-protocol branches reach its AT handler through it.
     */
    private SerialModemGateway gateway;

    public GetSerialPortInfoByGateway(Properties options) {
        super(options);
    }

    protected void open() throws Exception {
        super.open();

    }

    /**
     * The parent's testOK is called explicitly because this class overrides testOK with an empty
     * body, so only this call runs the parent's check. The gateway uses ID "jdsms" and the
     * "portname" option, and is created only after that check passes.
     */
    protected void init(int botelv) throws Exception {
        super.init(botelv);
        super.testOK();
        gateway = new SerialModemGateway("jdsms", this.options.getProperty("portname"),
                botelv, "Test", null);
    }

    /**
     * Left empty so that the testOK() call in handler() does nothing, since the parent check has
     * already run inside init().
     */
    protected void testOK() throws Exception {
    }

    protected String athandle(String cmd) throws Exception {
        return athandle(cmd, false);
    }

    /**
     * Waits 200 ms, plus another second for AT^CPBR commands, then checks the input buffer and
     * waits 2 s each time it is empty. After three empty checks it logs an error and returns "". A
     * reply that arrives after 3 s is picked up on the third check.
     */
    private String athandle(String cmd, boolean keepLines) throws Exception {
        String response = null;
        serialPort.writeBytes(cmd.getBytes());
        if (cmd.indexOf("AT^CPBR") != -1) {
            Thread.sleep(1000);
        }
        Thread.sleep(200);
        response = "";
        int i = 0;
        while (serialPort.getInputBufferBytesCount() <= 0 && i < 3) {
            Thread.sleep(2000);
            i++;
        }
        if (i >= 3) {
            Logger.getInstance().logError("超过6s发送" + cmd + "指令没有得到返回数据", null, null);
            return "";
        }
        response = serialPort.readString();
        Logger.getInstance().logDebug("at指令" + cmd + "返回" + response, null, null);
        // Removes the echoed command so that only the modem's answer remains.
        response = response.replace(cmd, "");
        // With keepLines, each OK becomes a newline so extractImei can still scan line by line.
        if (keepLines) {
            return response.replaceAll("\\s+OK\\s+", "\n");
        }
        // A reply of "\r\n123\r\n\r\nOK\r\n" becomes "\r\n123" after this step and "123" after the
        // next one, so callers can compare or split it without trimming.
        response = response.replaceAll("\\s+OK\\s+", "");
        response = response.replaceAll("\\s+", "");
        return response;
    }

    /**
     * Does something only if init() created a gateway. Failures are printed and never thrown, and
     * the finally block closes the driver's port even when stopGateway fails.
     */
    protected void close() {
        if (gateway != null) {
            try {
                gateway.stopGateway();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                SerialModemDriver driver = (SerialModemDriver) gateway.getDriver();
                if (driver.getSerialPort() != null && driver.getSerialPort().isOpened())
                    try {
                        driver.getSerialPort().closePort();
                    } catch (SerialPortException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Fills in serialmodem instead of returning a result. Callers read its status afterwards:
     * OCCUPY or NOPORT when the open fails, STOPPED after a successful init, and FAILURE when
     * probing fails before the AT check has passed.
     */
    public void handler() {
        try {
            long begin = System.currentTimeMillis();
            open();
            Logger.getInstance().logInfo("打开端口耗时" + (System.currentTimeMillis() - begin) + "毫秒", null, null);
        } catch (Exception e1) {
            // The status is chosen from the exception message text. Other open failures leave the
            // status unchanged, and in every failure case the last entry of botelvs is recorded as
            // the baud rate.
            if (e1.getMessage().indexOf("Port busy.") != -1) {
                serialmodem.setStatus(AGatewayHelper.GatewayStatuses.OCCUPY);
            } else if (e1.getMessage().indexOf("Port not found.") != -1) {
                serialmodem.setStatus(AGatewayHelper.GatewayStatuses.NOPORT);
            }
            serialmodem.setBaudrate(this.botelvs[botelvs.length - 1]);
            return;
        }
        try {
            for (int i = 0; i < botelvs.length; i++) {
                // A missing option gives 0, which means each rate in botelvs is tried in turn; any
                // other value is used on every pass instead of botelvs[i].
                int botelv = Integer.parseInt(this.options.getProperty("baudrate", "0"));
                try {
                    if (botelv == 0) {
                        init(botelvs[i]);
                    } else {
                        init(botelv);
                    }
                    serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
                    testOK();
                    getSignal();
                    getManufacturer();
                    // Manufacturer names are compared ignoring case. Each branch queries the model
                    // first, because the model decides the serial-number and card-number readers
                    // to use.
                    if (serialmodem.getManufacturer().equalsIgnoreCase("Siemens")) {
                        getModel2();
                        getCardNumber1();
                        getSerialNumber1();
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("huawei")) {
                        getModel2();
                        if (serialmodem.getModel().equalsIgnoreCase("MC323")) {
                            // Switches to text protocol and puts the gateway's AT handler into
                            // test mode. The cast requires that handler to be an ATHandler_Test.
                            serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
                            ((ATHandler_Test) this.gateway.getATHandler()).settest(true);
                            readWmsnSerialAt();
                        }
                        if (serialmodem.getModel().equalsIgnoreCase("MG301")) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                        }
                        if (serialmodem.getModel().equalsIgnoreCase("ME909") ||
                                serialmodem.getModel().equalsIgnoreCase("MH5000-31") ||
                                serialmodem.getModel().equalsIgnoreCase("MH5000-82M")
                        ) {
                            String result = null;
                            // For one of these three models the reply keeps its lines, and the
                            // 15-digit IMEI line is picked out by extractImei; the other two use
                            // the flattened reply directly.
                            result = athandle("AT+CGSN\r", serialmodem.getModel().equalsIgnoreCase("MH5000-31"));
                            if (serialmodem.getModel().equalsIgnoreCase("MH5000-31")) {
                                result = extractImei(result);
                            }
                            serialmodem.setSerialnum(result);
                            if (serialmodem.getModel().equalsIgnoreCase("MH5000-31")) {
                                getCardNumber3();
                            } else {
                                getCardNumber2();
                            }
                        } else {
                            getCardNumber();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("WAVECOM")) {
                        getModel1();
                        if (serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA")) {
                            // getVersion() decides how the serial number is read: a version
                            // containing "WQ2" stores it in the phonebook, other versions use the
                            // parent's getter.
                            if (getVersion().indexOf("WQ2") != -1) {
                                readWmsnSerial();
                            } else {
                                getSerialNumber();
                            }
                            serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
                            ((ATHandler_Test) this.gateway.getATHandler()).settest(true);
                        } else {
                            if (getVersion().indexOf("Q2406B") != -1) {
                                getSerialNumber1();
                            } else {
                                getSerialNumber();
                            }
                        }
                        getCardNumber();
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel_Ltd")) {
                        getModel();
                        if (serialmodem.getModel().equalsIgnoreCase("Quectel_M35")
                                || serialmodem.getModel().equalsIgnoreCase("Quectel_M26")
                        ) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                        }
                        getCardNumber();
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel")) {
                        getModel();
                        if (serialmodem.getModel().equalsIgnoreCase("EC20F")) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                        }
                        getCardNumber();
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("Yuga")) {
                        getModel();
                        String result = null;
                        result = athandle("AT+CGSN\r");
                        serialmodem.setSerialnum(result);
                        if (serialmodem.getModel().equalsIgnoreCase("CLM920_RC3")) {
                            getCardNumber4();
                        } else if (serialmodem.getModel().equalsIgnoreCase("CLM920_RV3")) {
                            getCardNumber4();
                        } else if (serialmodem.getModel().equalsIgnoreCase("CLM920_NC5")) {
                            getCardNumber();
                        } else {
                            getModel();
                            getCardNumber();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("INCORPORATED")) {
                        getModel();
                        if (serialmodem.getModel().equalsIgnoreCase("A7600C1_SE")) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                            getCardNumberForINCORPORATED();
                        } else if (serialmodem.getModel().equalsIgnoreCase("7600CE_L") || serialmodem.getModel().equalsIgnoreCase("7600CE_JT1S") || serialmodem.getModel().equalsIgnoreCase("7600CE_T")) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                            getCardNumberForINCORPORATED();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("TDTech")) {
                        getModel();
                        if (serialmodem.getModel().equalsIgnoreCase("ME909")) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                            getCardNumber2();
                        } else if (serialmodem.getModel().equalsIgnoreCase("MH5000-82M")) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                            getCardNumber2();
                        } else if (serialmodem.getModel().equalsIgnoreCase("ME901")) {
                            String result = null;
                            result = athandle("AT+CGSN\r");
                            serialmodem.setSerialnum(result);
                            getCardNumber();
                        }
                    } else if (serialmodem.getManufacturer().equalsIgnoreCase("MEIG")) {
                        getModel();
                        String result = null;
                        result = athandle("AT+CGSN\r");
                        serialmodem.setSerialnum(result);
                        if (serialmodem.getModel().equalsIgnoreCase("SLM750_V")) {
                            getCardNumber4();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure after the AT check reported "OK" keeps the earlier status, so the
                    // loop stops instead of trying another rate.
                    if (!serialmodem.getAtFlag().equals("OK")) {
                        serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
                    }
                }
                // 成功或已指定波特率时不再尝试其他波特率
                if (serialmodem.getStatus() != AGatewayHelper.GatewayStatuses.FAILURE || botelv != 0) {
                    break;
                }
            }
        } finally {
            // Closes the port opened by open() whatever happened, including an early break or an
            // exception; close() is not called here.
            if (serialPort != null && serialPort.isOpened())
                try {
                    serialPort.closePort();
                } catch (SerialPortException e) {
                    Logger.getInstance().logError("检测端口" + serialmodem.getPort() + "时关闭端口出现错误", e, serialmodem.getGatewayID());
                }
        }
    }

    /**
     * Returns the first line that is exactly 15 digits, or "" once all lines have been read. For
     * example, "\n\n123456789012345\n" yields "123456789012345".
     */
    private String extractImei(String result) {
        StringReader stringReader = new StringReader(result);
        BufferedReader reader = new BufferedReader(stringReader);
        while (true) {
            String line = null;
            try {
                line = reader.readLine();
            } catch (IOException e) {
                Logger.getInstance().logError(result + "解析异常!", null, null);
            }
            if (line == null) {
                try {
                    reader.close();
                    stringReader.close();
                } catch (IOException e) {
                    Logger.getInstance().logError("数据流关闭异常!", null, null);
                }
                return "";
            }
            if (line.matches("[0-9]{15}")) {
                return line;
            }
        }
    }

    /**
     * Does nothing when a "serialnumber" option is set. The AT+WAIP reply is discarded. If entry 1
     * of the ME phonebook is empty or its last field is not "WMSN" in quotes, and the reply has no
     * ERROR, a random number tagged WMSN is written there and read back.
     */
    private void readWmsnSerial() throws Exception {
        if (this.options.getProperty("serialnumber") != null) {
            return;
        }
        String result = null;
        result = athandle("AT+WAIP=0\r");
        result = athandle("AT+CPBS=\"ME\"\r");
        result = athandle("AT+CPBR=1\r");
        String key = result.substring(result.lastIndexOf(',') + 1);
        System.out.println("key:" + key);
        if (result.equals("") || !key.equals("\"WMSN\"")) {
            if (result.indexOf("ERROR") == -1) { //如果联系人内无WMSN就写入一条
                String wmsn = getWMSN();
                athandle("AT+CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
                result = athandle("AT+CPBR=1\r");
            }
        }
        // Because athandle strips whitespace, a reply like +CPBR:1,"12345678901234567",129,"WMSN"
        // becomes 1,"12345678901234567",129,"WMSN" here. Its second field, with the quotes
        // dropped, becomes the serial number.
        result = result.substring(result.indexOf(':') + 1);
        key = result.substring(result.lastIndexOf(',') + 1);
        if (result.indexOf("ERROR") != -1) {
            return;
        }
        if (result.trim().equals("")) {
            return;
        }
        if (!key.equals("\"WMSN\"")) {
            return;
        }
        String str = result.split(",")[1];
        serialmodem.setSerialnum(str.substring(1, str.length() - 1));
    }

    /**
     * Does the same as readWmsnSerial with the AT^ commands, but an ERROR on the first read also
     * leads to writing the entry. The tag is found with cpbrKey because this reply carries a field
     * after the tag.
     */
    private void readWmsnSerialAt() throws Exception {
        if (this.options.getProperty("serialnumber") != null) {
            return;
        }
        String result = null;
        result = athandle("AT+CPBS=\"ME\"\r");
        result = athandle("AT^CPBR=1\r");
        String key = "";
        if (result.indexOf("ERROR") != -1) { //如果联系人内无WMSN就写入一条
            String wmsn = getWMSN();
            athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
            result = athandle("AT^CPBR=1\r");
        } else {
            key = cpbrKey(result);
            if (result.equals("") || !key.equals("\"WMSN\"")) {
                if (result.indexOf("ERROR") == -1) { //如果联系人内无WMSN就写入一条
                    String wmsn = getWMSN();
                    athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
                    result = athandle("AT^CPBR=1\r");
                }
            }
        }
        result = result.substring(result.indexOf(':') + 1);
        key = cpbrKey(result);
        if (result.indexOf("ERROR") != -1) {
            return;
        }
        if (result.trim().equals("")) {
            return;
        }
        if (!key.equals("\"WMSN\"")) {
            return;
        }
        String str = result.split(",")[1];
        serialmodem.setSerialnum(str.substring(1, str.length() - 1));
    }

    /**
     * Returns the field between the last two commas. For 1,"123",129,"WMSN",0 the last comma is at
     * 18 and the search from 17 finds 11, which gives "WMSN" with its quotes. When the final field
     * is longer than one character, start passes end and "" is returned.
     */
    private static String cpbrKey(String result) {
        int end = result.lastIndexOf(",");
        int start = result.lastIndexOf(',', result.length() - 3) + 1;
        return start > end ? "" : result.substring(start, end);
    }

    /**
     * Builds 17 characters, each drawn uniformly from the ten digits by a new Random, so repeated
     * calls give independent values.
     */
    private static String getWMSN() {
        char[] nums = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
        Random rand = new Random();
        String wmsn = "";
        for (int i = 0; i < 17; i++) {
            wmsn += nums[rand.nextInt(10)];
        }
        return wmsn;
    }


    public static void main(String[] args) {
    }

}
