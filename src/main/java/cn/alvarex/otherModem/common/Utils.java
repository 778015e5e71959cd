/*
 * Gathers stateless helpers for serial-port modem code: opening and closing jssc ports, text and
 * byte conversion with a charset fallback, hex and XOR check strings, left padding, byte-array
 * appending, a TCP reachability probe and a database cleanup call. Only the logger and one Random
 * are shared. Failures are logged and turned into false or an empty or fallback result instead of
 * an exception; hexStr2ByteArr is the one method that throws on bad input.
 */
package cn.alvarex.otherModem.common;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Logger;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DbHelper;

/**
 * Static helpers of the LoRa, NB-IoT and BeiDou code: serial ports, text and bytes, frame fields.
 */
public class Utils {
	private static final Logger log = Logger.getLogger(Utils.class);
	private static final Random random = new Random();

	/** True for null or "". */
	public static boolean isEmptyStr(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Opens the port (if it is not open yet) as baud,8,N,1; false when it cannot be opened. A virtual
	 * NB-IoT port ("Vitual-n-COM") has nothing to open; setParams' false (a line without modem
	 * control) is ignored, as the other openers do.
	 */
	public static boolean openPort(int baud, SerialPort serialPort) {
		// A name such as "Vitual-3-COM" matches this pattern, so such ports report success without
		// the serial library being called at all.
		if (serialPort.getPortName().matches("Vitual-[0-9]+-COM")) {
			return true;
		}
		try {
			if (!serialPort.isOpened()) {
				serialPort.openPort();
			}
			// Parameters are applied even to an already open port, so calling again with another
			// baud rate changes the speed of the live port.
			serialPort.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			return true;
		} catch (SerialPortException e) {
			log.error("端口" + serialPort.getPortName() + "打开失败", e);
			return false;
		}
	}

	/** Closes the port if it is open; false when closing fails. */
	public static boolean closePort(SerialPort serialPort) {
		if (serialPort == null || !serialPort.isOpened()) {
			return true;
		}
		try {
			// The library's own boolean is passed on, so false can come back without any exception
			// being logged.
			return serialPort.closePort();
		} catch (SerialPortException e) {
			log.error("端口" + serialPort.getPortName() + "关闭失败", e);
			return false;
		}
	}

	/** The bytes as UTF-8 text; null gives "". */
	public static String getString(byte[] bs) {
		return getString(bs, "UTF-8");
	}

	public static String getString(byte[] bs, String charset) {
		if (bs == null) {
			return "";
		}
		try {
			return new String(bs, charset);
		} catch (UnsupportedEncodingException e) {
			log.error("不支持的编码" + charset, e);
			// An unknown charset name falls back to the platform default charset rather than
			// failing; getByteArray does the same in reverse.
			return new String(bs);
		}
	}

	/** The text as UTF-8 bytes; null gives no bytes. */
	public static byte[] getByteArray(String s) {
		return getByteArray(s, "UTF-8");
	}

	public static byte[] getByteArray(String s, String charset) {
		if (s == null) {
			return new byte[0];
		}
		try {
			return s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			log.error("不支持的编码" + charset, e);
			return s.getBytes();
		}
	}

	/** s without the given prefix (unchanged when it does not start with it). */
	public static String deletePrefix(String s, String prefix) {
		if (s != null && prefix != null && s.startsWith(prefix)) {
			// Example: deletePrefix("AT+CMGS", "AT+") gives "CMGS"; a null s or prefix returns s
			// as it is.
			return s.substring(prefix.length());
		}
		return s;
	}

	/** s without the given suffix (unchanged when it does not end with it). */
	public static String deleteSuffix(String s, String suffix) {
		if (s != null && suffix != null && s.endsWith(suffix)) {
			return s.substring(0, s.length() - suffix.length());
		}
		return s;
	}

	/**
	 * Appends newPart after acc, as the read loops call it: acc = mergeByteArray(newPart, acc). A null
	 * array counts as empty.
	 */
	public static byte[] mergeByteArray(byte[] newPart, byte[] acc) {
		if (newPart == null) {
			newPart = new byte[0];
		}
		if (acc == null) {
			acc = new byte[0];
		}
		// Old bytes go first: merging newPart {3} into acc {1, 2} yields {1, 2, 3}, and both
		// inputs are left untouched.
		byte[] merged = new byte[acc.length + newPart.length];
		System.arraycopy(acc, 0, merged, 0, acc.length);
		System.arraycopy(newPart, 0, merged, acc.length, newPart.length);
		return merged;
	}

	/** "0A1B" gives {0x0A, 0x1B}; an odd length or a non-hex digit throws NumberFormatException. */
	public static byte[] hexStr2ByteArr(String hex) {
		if (hex.length() % 2 != 0) {
			throw new NumberFormatException("odd length: " + hex);
		}
		byte[] bs = new byte[hex.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			// Each digit pair is parsed as a value 0..255 and narrowed, so "FF" becomes the byte
			// -1.
			bs[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bs;
	}

	/** Two lower-case hex digits a byte. */
	public static String byteArr2HexStr(byte[] bs) {
		StringBuilder sb = new StringBuilder(bs.length * 2);
		for (byte b : bs) {
			// Masking after the shift keeps the sign bits of negative bytes out of the high digit:
			// -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}

	/** The XOR of all bytes as two upper-case hex digits, the check sum of a "$...*XX" sentence. */
	public static String getXORCheckStr(byte[] bs) {
		int x = 0;
		for (byte b : bs) {
			// Masking to 0..255 keeps the result within two digits; the bytes 0x41 and 0x42 give
			// "03".
			x ^= b & 0xff;
		}
		return String.format("%02X", x);
	}

	/** s padded on the left with '0' to length len (a longer s is unchanged). */
	public static String complementStrWithZero(String s, int len) {
		return complement(s, len, '0');
	}

	/** s padded on the left with spaces to length len (a longer s is unchanged). */
	public static String complementStrWithSpace(String s, int len) {
		return complement(s, len, ' ');
	}

	private static String complement(String s, int len, char c) {
		StringBuilder sb = new StringBuilder();
		// Counting starts at the current length, so complement("7", 3, '0') gives "007" and a null
		// s gives len pad characters.
		for (int i = s == null ? 0 : s.length(); i < len; i++) {
			sb.append(c);
		}
		return sb.append(s == null ? "" : s).toString();
	}

	/** A list of n empty strings, to be filled with set(i, ...). */
	public static ArrayList<String> getEmptyList(int n) {
		ArrayList<String> list = new ArrayList<String>(n);
		for (int i = 0; i < n; i++) {
			list.add("");
		}
		return list;
	}

	/** A random number from min to max, both included. */
	public static int getRandom(int min, int max) {
		// Random.nextInt needs a positive bound, so max must be at least min; getRandom(1, 6)
		// yields 1 to 6.
		return min + random.nextInt(max - min + 1);
	}

	/** Whether a TCP connection to host:port can be made (within 3 seconds). */
	public static boolean isConnectionOK(String host, int port) {
		Socket socket = new Socket();
		try {
			// The 3000 ms limit covers only the connect; the finally block attempts to close the
			// socket on every path.
			socket.connect(new InetSocketAddress(host, port), 3000);
			return true;
		} catch (Exception e) {
			log.error("无法连接" + host + ":" + port, e);
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/** Deletes the stored raw messages of the given type ("LR", "NB", "BD") that start with pdu. */
	public static void deleteTmpmsg(String pdu, String mark) {
		try {
			// Any failure, including getting the server instance or the helper, is only logged and
			// never reaches the caller.
			DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1").deleteTmpMsgByType(pdu, mark);
		} catch (Exception e) {
			log.error("临时信息删除失败:" + pdu, e);
		}
	}
}
