/*
 * Wraps a jssc serial port with send and poll-until-tag helpers for AT-style command exchanges, in
 * two parallel forms: instance methods that also feed every received chunk into a per-object
 * ComRecvBuffer, and static x-prefixed methods that keep no state. A send first drains whatever
 * input is pending on the port, then writes the text as UTF-8. Each recv variant repeatedly polls
 * the port without blocking and appends the decoded text to a ComReadResult. It stops when the
 * text contains a success tag or an error tag, when the clamped timeout passes, or, in the stater
 * variants, when an external counter asks it to stop. Every port read and write first goes through
 * xIsPortOk.
 */
package cn.alvarex.otherModem.common;

import cn.alvarex.tools.IntStater;
import cn.alvarex.tools.TimeChecker;
import cn.alvarex.util.ComRecvBuffer;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

/**
 * Holds the id that ComReadWriterManager uses to find this object, and the receive buffer that
 * only the instance methods fill.
 */
public class ComReadWriter {

    private String idInfo;

    /**
     * 获取ID信息
     */
    public String getIdInfo() {
        return idInfo;
    }

    /**
     * 设置ID信息
     * @param idInfo
     */
    public void setIdInfo(String idInfo) {
        this.idInfo = idInfo;
    }

    /**
     * Fed only by recvNoWait, which includes the bytes that send drains before writing. It is read
     * through getRecvLine and emptied by clearRecv.
     */
    private ComRecvBuffer recvBuffer = new ComRecvBuffer();

    /**
     * Returns the next line taken from the text that recvNoWait has gathered, as ComRecvBuffer
     * splits it.
     */
    public String getRecvLine() {
        return recvBuffer.popLineString();
    }

    public void clearRecv() {
        recvBuffer.reset();
    }

    /**
     * Returns false without writing when the port is null or closed; write errors are printed and
     * also give false. Pending input is drained first so that a following recv starts from the
     * reply to this command, but the drained bytes still land in recvBuffer.
     */
    public boolean send(SerialPort port, String szValue) {
        if (!xIsPortOk(port)) {
            return false;
        }
        recvNoWait(port);
        Logger.getRootLogger().info(port.getPortName() + "-SENDING(1):" + szValue);
        boolean bOk = false;
        try {
            // Always encodes as UTF-8, the same charset that recvNoWait decodes with.
            bOk = port.writeBytes(szValue.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }

        return bOk;
    }

    /**
     * Reads whatever bytes the port holds right now, without waiting, and returns them as text. A
     * closed port, a read error or no data gives "". The raw bytes are appended to recvBuffer
     * before decoding, so the buffer keeps them even if decoding fails.
     */
    public String recvNoWait(SerialPort port) {
        if (!xIsPortOk(port)) {
            return "";
        }
        byte[] szBytes = null;
        try {
            szBytes = port.readBytes();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
        if (szBytes == null) {
            return "";
        }
        if (szBytes.length < 1) {
            return "";
        }

        recvBuffer.append(szBytes);
        String szRet = "";
        try {
            szRet = new String(szBytes, Const.DEFAULT_CODING_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return szRet;
    }

    /**
     * Waits for the usual AT reply tags, "OK" or "ERROR".
     */
    public ComReadResult recv(SerialPort port, long nWaitMilliSeconds) {
        return recv(port, "OK", "ERROR", nWaitMilliSeconds);
    }

    /**
     * Result code 1 means the success tag appeared, 2 the error tag, and 3 that the timeout
     * passed. The port is not checked here: on a closed port recvNoWait keeps returning "", so the
     * loop runs until code 3.
     */
    public ComReadResult recv(SerialPort port, String szOkTag, String szErrorTag, long nWaitMilliSeconds) {
        ComReadResult result = new ComReadResult();
        long nTimeOut = nWaitMilliSeconds;
        // A negative or over-long wait is replaced by the one-minute cap, e.g. -1 and 120000 both
        // become 60000.
        if (nTimeOut < 0 || nTimeOut > 1000 * 60) {
            nTimeOut = 1000 * 60;
        }

        String szOk = szOkTag;
        String szError = szErrorTag;
        // Null or empty tags fall back to the defaults; an empty tag would match at index 0 of any
        // text.
        if (szOk == null) {
            szOk = "OK";
        }
        if (szOk.length() < 1) {
            szOk = "OK";
        }

        if (szError == null) {
            szError = "ERROR";
        }
        if (szError.length() < 1) {
            szError = "ERROR";
        }

        long lastTime = TimeChecker.currentMilliSeconds();
        // The whole accumulated text is searched on each pass, so a tag split across two reads is
        // still found. The success tag is checked first, so text containing both tags ends with
        // code 1.
        while (result.code == 0) {
            result.szValue += recvNoWait(port);
            if (result.szValue.indexOf(szOk) >= 0) {
                result.code = 1;
                break;
            }
            if (result.szValue.indexOf(szError) >= 0) {
                result.code = 2;
                break;
            }

            // Between polls the thread sleeps about one millisecond instead of spinning.
            if (TimeChecker.checkTimeoutMillSeconds(lastTime, nTimeOut)) {
                result.code = 3;
                break;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Same loop as the single-tag recv, but any tag in a list counts. The success list is searched
     * before the error list.
     */
    public ComReadResult recv(SerialPort port,
                              List<String> szOkTagList,
                              List<String> szErrorTagList,
                              long nWaitMilliSeconds) {
        ComReadResult result = new ComReadResult();

        // If either list is empty, both lists are ignored and the default "OK"/"ERROR" wait is
        // used instead.
        if (szOkTagList.size() < 1 || szErrorTagList.size() < 1) {
            return recv(port, nWaitMilliSeconds);
        }

        long nTimeOut = nWaitMilliSeconds;
        if (nTimeOut < 0 || nTimeOut > 1000 * 60) {
            nTimeOut = 1000 * 60;
        }

        long lastTime = TimeChecker.currentMilliSeconds();
        while (result.code == 0) {
            result.szValue += recvNoWait(port);
            boolean bFind = false;
            for (String szOk : szOkTagList) {
                if (result.szValue.indexOf(szOk) >= 0) {
                    bFind = true;
                    result.code = 1;
                    break;
                }
            }
            if (bFind) {
                break;
            }

            for (String szError : szErrorTagList) {
                if (result.szValue.indexOf(szError) >= 0) {
                    bFind = true;
                    result.code = 2;
                    break;
                }
            }
            if (bFind) {
                break;
            }

            if (TimeChecker.checkTimeoutMillSeconds(lastTime, nTimeOut)) {
                result.code = 3;
                break;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public ComReadResult recvWithStater(SerialPort port,
                                        long nWaitMilliSeconds,
                                        IntStater stater) {
        return recvWithStater(port, "OK", "ERROR", nWaitMilliSeconds, stater);
    }

    /**
     * Like recv, with an extra early stop: before each sleep the stater is read, and a value of
     * 99900 or more ends the loop with code still 0, which callers can tell apart from codes 1 to
     * 3. A null stater turns the check off.
     */
    public ComReadResult recvWithStater(SerialPort port,
                                        String szOkTag,
                                        String szErrorTag,
                                        long nWaitMilliSeconds,
                                        IntStater stater) {
        ComReadResult result = new ComReadResult();
        long nTimeOut = nWaitMilliSeconds;
        if (nTimeOut < 0 || nTimeOut > 1000 * 60) {
            nTimeOut = 1000 * 60;
        }

        String szOk = szOkTag;
        String szError = szErrorTag;
        if (szOk == null) {
            szOk = "OK";
        }
        if (szOk.length() < 1) {
            szOk = "OK";
        }

        if (szError == null) {
            szError = "ERROR";
        }
        if (szError.length() < 1) {
            szError = "ERROR";
        }

        long lastTime = TimeChecker.currentMilliSeconds();
        while (result.code == 0) {
            result.szValue += recvNoWait(port);
            if (result.szValue.indexOf(szOk) >= 0) {
                result.code = 1;
                break;
            }
            if (result.szValue.indexOf(szError) >= 0) {
                result.code = 2;
                break;
            }

            if (TimeChecker.checkTimeoutMillSeconds(lastTime, nTimeOut)) {
                result.code = 3;
                break;
            } else {
                boolean bGoOn = true;
                if (stater != null) {
                    if (stater.getVal() >= 99900) {
                        bGoOn = false;
                    }
                }
                if (bGoOn == true) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * code stays 0 until a wait ends with 1, 2 or 3, and remains 0 after a stater stop or after
     * xRecv finds the port unusable. szValue holds all text read during the wait.
     */
    public static class ComReadResult {
        public int code = 0;
        public String szValue = "";
    }

    /**
     * A port is usable only if it is non-null and jssc reports it open.
     */
    public static boolean xIsPortOk(SerialPort port) {
        if (port == null) {
            return false;
        }
        if (!port.isOpened()) {
            return false;
        }

        return true;
    }

    /**
     * Null or already closed ports are ignored; close errors are only printed.
     */
    public static void xClosePort(SerialPort port) {
        if (!xIsPortOk(port)) {
            return;
        }

        try {
            port.closePort();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static twin of send: pending input is drained with xRecvNoWait, which discards it instead of
     * buffering it.
     */
    public static boolean xSend(SerialPort port, String szValue) {
        if (!xIsPortOk(port)) {
            return false;
        }
        xRecvNoWait(port);
        Logger.getRootLogger().info(port.getPortName() + "-SENDING(0):" + szValue);
        boolean bOk = false;
        try {
            bOk = port.writeBytes(szValue.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }

        return bOk;
    }

    /**
     * Same polling read as recvNoWait, but nothing is stored.
     */
    public static String xRecvNoWait(SerialPort port) {
        if (!xIsPortOk(port)) {
            return "";
        }

        byte[] szBytes = null;
        try {
            szBytes = port.readBytes();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
        if (szBytes == null) {
            return "";
        }
        if (szBytes.length < 1) {
            return "";
        }

        String szRet = "";
        try {
            szRet = new String(szBytes, Const.DEFAULT_CODING_TYPE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return szRet;
    }

    public static ComReadResult xRecv(SerialPort port, long nWaitMilliSeconds) {
        return xRecv(port, "OK", "ERROR", nWaitMilliSeconds);
    }

    /**
     * Unlike the instance recv, an unusable port returns at once with code 0 and empty text rather
     * than waiting for the timeout.
     */
    public static ComReadResult xRecv(SerialPort port, String szOkTag, String szErrorTag, long nWaitMilliSeconds) {
        ComReadResult result = new ComReadResult();
        if (port == null) {
            return result;
        }
        if (!xIsPortOk(port)) {
            return result;
        }
        long nTimeOut = nWaitMilliSeconds;
        if (nTimeOut < 0 || nTimeOut > 1000 * 60) {
            nTimeOut = 1000 * 60;
        }

        String szOk = szOkTag;
        String szError = szErrorTag;
        if (szOk == null) {
            szOk = "OK";
        }
        if (szOk.length() < 1) {
            szOk = "OK";
        }

        if (szError == null) {
            szError = "ERROR";
        }
        if (szError.length() < 1) {
            szError = "ERROR";
        }

        long lastTime = TimeChecker.currentMilliSeconds();
        while (result.code == 0) {
            result.szValue += xRecvNoWait(port);
            if (result.szValue.indexOf(szOk) >= 0) {
                result.code = 1;
                break;
            }
            if (result.szValue.indexOf(szError) >= 0) {
                result.code = 2;
                break;
            }

            if (TimeChecker.checkTimeoutMillSeconds(lastTime, nTimeOut)) {
                result.code = 3;
                break;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static ComReadResult xRecvWithStater(SerialPort port,
                                                long nWaitMilliSeconds,
                                                IntStater stater) {
        return xRecvWithStater(port, "OK", "ERROR", nWaitMilliSeconds, stater);
    }

    /**
     * Static twin of recvWithStater. The port is not checked first, so a closed port waits until
     * the timeout or a stater stop.
     */
    public static ComReadResult xRecvWithStater(SerialPort port,
                                                String szOkTag,
                                                String szErrorTag,
                                                long nWaitMilliSeconds,
                                                IntStater stater) {
        ComReadResult result = new ComReadResult();
        long nTimeOut = nWaitMilliSeconds;
        if (nTimeOut < 0 || nTimeOut > 1000 * 60) {
            nTimeOut = 1000 * 60;
        }

        String szOk = szOkTag;
        String szError = szErrorTag;
        if (szOk == null) {
            szOk = "OK";
        }
        if (szOk.length() < 1) {
            szOk = "OK";
        }

        if (szError == null) {
            szError = "ERROR";
        }
        if (szError.length() < 1) {
            szError = "ERROR";
        }

        long lastTime = TimeChecker.currentMilliSeconds();
        while (result.code == 0) {
            result.szValue += xRecvNoWait(port);
            if (result.szValue.indexOf(szOk) >= 0) {
                result.code = 1;
                break;
            }
            if (result.szValue.indexOf(szError) >= 0) {
                result.code = 2;
                break;
            }

            if (TimeChecker.checkTimeoutMillSeconds(lastTime, nTimeOut)) {
                result.code = 3;
                break;
            } else {
                boolean bGoOn = true;
                if (stater != null) {
                    if (stater.getVal() >= 99900) {
                        bGoOn = false;
                    }
                }

                if (bGoOn == true) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }

        return result;
    }
}
