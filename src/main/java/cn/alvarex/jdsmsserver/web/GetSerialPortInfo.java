/*
 * Probes a cellular modem on one serial port with AT commands and records what it finds (baud
 * rate, AT result, signal, manufacturer, model, serial number, SIM identifier and protocol) in the
 * inherited serialmodem bean. main receives a Properties object over a local TCP socket, builds
 * the prober with it, runs handler and sends the filled bean back on the same socket. handler
 * opens the port and, for each baud rate, sets the line parameters and checks that AT answers. It
 * then reads signal and manufacturer and picks further queries from the manufacturer and model
 * strings. Every query after the AT check goes through athandle, which writes a command and polls
 * the serial input buffer; most queries return early when their key is present in options.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.io.IOUtils;

/**
 * 获取serialmodem信息设定值
 * <p>
 * 1.该类继承GetPortInfo类,通过执行AT指令获取端口信息 2.若有任何一条AT指令无法获取到对应信息,则将
 * serialmodem的status设置为FAILURE.
 * 
 */
public class GetSerialPortInfo extends GetPortInfo {

	// 串口对象
	protected SerialPort serialPort = null;
	// 输入流
	private InputStream inStream = null;
	// 输出流
	private OutputStream outStream = null;
	// 设置
	protected Properties options = null;
	// 波特率
	public static int[] botelvs = { 115200, 9600 };

	/// <summary>
	/// 串口名关键字
	/// </summary>
	public static final String PORT_NAME = "portname";
	/// <summary>
	/// 波特率关键字
	/// </summary>
	public static final String BAUDRATE = "baudrate";
	/// <summary>
	/// AT命令关键字
	/// </summary>
	public static final String AT = "at";
	/// <summary>
	/// 信号强度关键字
	/// </summary>
	public static final String NOCSQ = "csq";
	/// <summary>
	/// SIM卡号关键字
	/// </summary>
	public static final String NOCCID = "ccid";
	/// <summary>
	/// 设备版本关键字
	/// </summary>
	public static final String NOVERSION = "version";
	/// <summary>
	/// 设备标识关键字
	/// </summary>
	public static final String NOMODEL = "model";
	/// <summary>
	/// 序列号关键字
	/// </summary>
	public static final String NOSERIALNUMBER = "serialnumber";
	/// <summary>
	/// 制造厂商关键字
	/// </summary>
	public static final String NOMANUFACTURER = "manufacturer";
	/// <summary>
	/// 通讯模块启始关键字
	/// </summary>
	public static final String CFUN = "cfun";
	/// <summary>
	/// 服务端口
	/// </summary>
	public static final int SERVER_PORT = 8092;

	/**
	 * 构造函数
	 * 
	 * @param options
	 */
	public GetSerialPortInfo(Properties options) {
		super();
		this.options = options;
		// The bean starts with the configured port name, or an empty string when options has no
		// portname key; open later passes this name to SerialPort, so the constructor must run
		// before open.
		serialmodem = new SerialModemBean(options.getProperty(PORT_NAME, ""),
				null);
	}

	/**
	 * 打开串口
	 * 
	 * @throws Exception
	 */
	protected void open() throws Exception {
		// open must run before init and every AT method, since they all use serialPort; if opening
		// throws, handler marks the bean FAILURE and returns without trying any baud rate.
		serialPort = new SerialPort(serialmodem.getPort()); // 初始化串口
		serialPort.openPort(); // 打开串口
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE); // 设置串口流控模式为不使用流控模式
	}

	/**
	 * 初始化串口波特率
	 * @throws Exception
	 */
	protected void init(int botelv) throws Exception {
		// Frames are fixed at 8 data bits, 1 stop bit and no parity; only the rate varies, and the
		// bean records it, so the reported rate is the last one tried.
		serialPort.setParams(botelv, SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		serialmodem.setBaudrate(botelv);
	}

	/**
	 * 获取结果重试次数
	 * @return
	 */
	private int getAtWaitCycles() {
		// Converts the settings.at.acktime seconds (default 7) into a count of 200 ms polls:
		// clamped to 3..120 seconds, then multiplied by 5 polls per second. For example 7 gives 35
		// polls (about 7 s), 1 is raised to 3 and gives 15, and 500 is lowered to 120 and gives
		// 600. A non-numeric value makes parseInt throw NumberFormatException.
		String timeText = JDSMSServer.getInstance().getProperties()
				.getString("settings.at.acktime", "7");
		int timeSeconds = Integer.parseInt(timeText);

		if (timeSeconds < 3) {
			timeSeconds = 3;
		}

		if (timeSeconds > 120) {
			timeSeconds = 120;
		}

		return timeSeconds * 5;
	}

	/**
	 * 检查AT命令
	 * @throws Exception
	 */
	protected void testOK() throws Exception {
		// Sends AT twice: the first reply only proves that the modem answers and is read to empty
		// the input buffer; the second reply is the one parsed.
		String response = "";
		String[] result = null;
		boolean written = serialPort.writeString("AT\r");
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		int waitCount = 0;
		int nWaitTime = getAtWaitCycles();
		// Polls every 200 ms until bytes arrive or nWaitTime polls pass; waitCount reaches
		// nWaitTime only on timeout.
		while (serialPort.getInputBufferBytesCount() <= 0) {
			Thread.sleep(200);
			if (++waitCount == nWaitTime)
				break;
		}

		// A timeout with still no bytes is logged with the wait in seconds (nWaitTime / 5) and
		// thrown, so handler's catch decides whether to try the next baud rate.
		if (waitCount >= nWaitTime && serialPort.getInputBufferBytesCount() <= 0) {
			Logger.getInstance().logError(
					"端口" + serialPort.getPortName() + "发送at指令超过"
							+ (nWaitTime / 5) + "秒没有得到返回数据", null, null);
			throw new Exception();
		}

		// This read discards the first reply so that it is not mixed with the answer to the second
		// AT.
		response = serialPort.readString();
		written = serialPort.writeBytes("AT\r".getBytes());
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		waitCount = 0;
		// The second wait allows twice as many polls and does not throw on timeout; whatever has
		// arrived is read and checked below.
		while (serialPort.getInputBufferBytesCount() <= 0) {
			Thread.sleep(200);
			waitCount++;
			if (waitCount == nWaitTime * 2) {
				break;
			}
		}

		response = serialPort.readString();

		// Runs of whitespace become single spaces so the reply splits into words, and split drops
		// trailing empty tokens, so the last element is the last word. Example: AT\r\r\nOK\r\n
		// becomes "AT OK ", splits into [AT, OK], and atFlag becomes OK.
		response = response.replaceAll("\\s+\\s+", " ");
		response = response.replaceAll("\n", " ");
		response = response.replaceAll("\r", " ");
		result = response.split(" ");

		// Either OK or ERROR counts as a live modem and is stored as atFlag; handler's catch marks
		// FAILURE only when atFlag is not exactly OK, so a modem that answered ERROR is marked
		// FAILURE if any later step throws.
		if (result[result.length - 1].indexOf("OK") == -1
				&& result[result.length - 1].indexOf("ERROR") == -1) {
			throw new Exception();
		} else {
			serialmodem.setAtFlag(result[result.length - 1]);
		}

	}

	/**
	 * 获取CCID
	 * @throws Exception
	 */
	protected void getCardNumber() throws Exception {
		// The ICCID is the text after the first colon of the AT+CCID reply, or the whole reply
		// when it has no colon (indexOf gives -1, so substring starts at 0); a reply containing
		// ERROR leaves the bean's ccid unchanged.
		if (options.getProperty(NOCCID) != null)
			return;

		String result = null;
		result = athandle("AT+CCID\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}
	}

	/**
	 * 获取CCID
	 * @throws Exception
	 */
	protected void getCardNumberForINCORPORATED() throws Exception {
		// Same parsing as getCardNumber, but with AT+CICCID; handler uses it for the INCORPORATED
		// models.
		if (options.getProperty(NOCCID) != null)
			return;

		String result = null;
		result = athandle("AT+CICCID\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}
	}

	/**
	 * 获取CCID
	 * @throws Exception
	 */
	protected void getCardNumber2() throws Exception {
		if (options.getProperty(NOCCID) != null)
			return;

		String result = null;
		// Same parsing as getCardNumber, but with the query form AT^ICCID?; handler uses it for
		// the TDTech ME909, MH5000-82M and MT5710.
		result = athandle("AT^ICCID?\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}
	}

	/**
	 * Delegates to getCardNumber2, so it also sends AT^ICCID?.
	 */
	protected void getCardNumber3() throws Exception {
		getCardNumber2();
	}

	/**
	 * 获取CCID
	 * @throws Exception
	 */
	protected void getCardNumber1() throws Exception {
		if (options.getProperty(NOCCID) != null)
			return;

		String result = null;
		// Same parsing with AT+CXXCID, which handler sends only for Siemens modems.
		result = athandle("AT+CXXCID\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}
	}

	/**
	 * Same parsing with AT+ICCID, used for the Yuga CLM920 RC3/RV3/LV9 and the three MEIG models.
	 */
	protected void getCardNumber4() throws Exception {
		if (options.getProperty(NOCCID) != null)
			return;

		String result = null;
		result = athandle("AT+ICCID\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}
	}

	/**
	 * 获取当前信号强度
	 * @throws Exception
	 */
	protected void getSignal() throws Exception {
		if (options.getProperty(NOCSQ) != null)
			return;

		String result = null;
		// athandle strips whitespace, so the regex also allows none after the colon. For "+CSQ:
		// 20,99" the match is +CSQ:20,99 and csq becomes 20,99.
		String matchStr = "\\+CSQ:\\s*\\d{1,2},\\d{1,2}";
		Pattern signalPattern = Pattern.compile(matchStr);
		result = athandle("AT+CSQ\r");
		Matcher signalMatcher = signalPattern.matcher(result);
		if (signalMatcher.find()) {
			result = signalMatcher.group(0);
			serialmodem.setCsq(result.substring(result.indexOf(':') + 1));
		} else {
			// A reply without a match is tolerated only when it contains ERROR; any other reply
			// throws to handler.
			if (result.indexOf("ERROR") == -1)
				throw new Exception();
		}
	}

	/**
	 * 获取版本号
	 * @return
	 */
	protected String getVersion() throws Exception {
		// A configured version key short-circuits to the key text itself rather than to a value;
		// otherwise the ATI3 reply, with whitespace removed by athandle, is returned as is.
		if (options.getProperty(NOVERSION) != null)
			return (NOVERSION);

		String result = null;
		result = athandle("ATI3\r");

		if (result == null) {
			return (NOVERSION);
		}

		return result;
	}

	/**
	 * SerialNumber
	 * @throws Exception
	 */
	protected void getSerialNumber() throws Exception {
		if (options.getProperty(NOSERIALNUMBER) != null)
			return;

		String result = null;
		// Two whole-string forms are accepted, both letters and digits only after the prefix:
		// SerialNumberAB12 and +WMSN:SerialNumber:AB12 each yield AB12.
		String matchStr = "SerialNumber[a-z0-9A-Z]+";
		String matchStr1 = "\\+WMSN:SerialNumber:[a-z0-9A-Z]+";

		Logger.getInstance().logInfo("TO SEND AT+WMSN (2)", null, null);
		result = athandle("AT+WMSN\r");

		if (result.matches(matchStr) || result.matches(matchStr1)) {
			if (result.matches(matchStr)) {
				serialmodem.setSerialnum(result.replace("SerialNumber", ""));
			} else {
				serialmodem.setSerialnum(result.replaceFirst(
						"\\+WMSN:SerialNumber:", ""));
			}

		} else {
			// Otherwise everything after the first SerialNumber (12 characters) is kept, so
			// X:SerialNumber:AB gives :AB.
			if (result.indexOf("SerialNumber") != -1) {
				serialmodem.setSerialnum(result.substring(result
						.indexOf("SerialNumber") + 12));
			} else {
				// A reply containing ERROR or NOT falls back to the IMEI as the serial number; any
				// other reply throws.
				if (result.indexOf("ERROR") != -1) {
					getSerialNumber1();
				} else {
					if (result.indexOf("NOT") != -1) {
						getSerialNumber1();
					} else {
						// error!!!
						throw new Exception();
					}
				}
			}
		}
	}

	/**
	 * 以IMEI作为序列号
	 * @throws Exception
	 */
	protected void getSerialNumber1() throws Exception {
		if (options.getProperty(NOSERIALNUMBER) != null)
			return;

		String result = null;
		String matchStr = "[a-z0-9A-Z]+";

		// 发送at指令 取得imei为串口号
		result = getImei();
		// getImei has already removed colons, so this substring and the one below keep the whole
		// string.
		result = result.substring(result.indexOf(':') + 1);

		// 若匹配imei成功
		if (result.matches(matchStr)) {
			serialmodem.setSerialnum(result.substring(result.indexOf(':') + 1));
		} else {
			if (result.indexOf("ERROR") == -1)
				throw new Exception();
		}
	}

	/**
	 * 获取当前制作模块的厂商
	 * @throws Exception
	 */
	protected void getManufacturer() throws Exception {
		if (options.getProperty(NOMANUFACTURER) != null)
			return;

		String result = null;
		result = athandle("ATI\r");
		System.out.println("result=" + result);
		// An ERROR reply sets an empty manufacturer, which matches no branch in handler, so only
		// signal and manufacturer are collected.
		if (result.indexOf("ERROR") != -1) {
			serialmodem.setManufacturer("");
		} else {
			// WAVECOM, WISMOQ and SierraWireless replies all map to Wavecom. The other checks run
			// in order and the first hit wins; Quectel_Ltd must come before Quectel because the
			// shorter name is contained in it. Huawei is matched case-insensitively after
			// lowercasing, and an unrecognised reply throws to handler.
			if (result.indexOf("WAVECOM") == -1 && result.indexOf("WISMOQ") == -1 && result.indexOf("SierraWireless") == -1) {
				if (result.indexOf("SIEMENS") != -1) {
					serialmodem.setManufacturer("Siemens");
				} else if (result.indexOf("Quectel_Ltd") != -1) {
					serialmodem.setManufacturer("Quectel_Ltd");
				}else if (result.indexOf("Quectel") != -1) {
					serialmodem.setManufacturer("Quectel");
				} else if (result.indexOf("Yuga") != -1) {
					serialmodem.setManufacturer("Yuga"); //Yuga CLM920
				} else if(result.indexOf("TDTech") != -1){
					serialmodem.setManufacturer("TDTech");
				} else if(result.indexOf("TD Tech") != -1){
					serialmodem.setManufacturer("TDTech");
				}else if(result.indexOf("MEIG") != -1){
					serialmodem.setManufacturer("MEIG");

				}else if(result.indexOf("INCORPORATED") != -1){
					serialmodem.setManufacturer("INCORPORATED");
				} else {
					result = result.toLowerCase();
					if (result.indexOf("huawei") != -1) {
						serialmodem.setManufacturer("Huawei");
					} else {
						// error!!!
						throw new Exception();
					}
				}
			} else {
				serialmodem.setManufacturer("Wavecom");
			}
		}
	}

	/**
	 * 获取当前制作模块的Model
	 * @throws Exception
	 */
	protected void getModel1() throws Exception {
		if (options.getProperty(NOMODEL) != null)
			return;

		String result = null;
		// Only an AT+CGMR reply containing WISM gives a model (WISMOQCDMA); every other reply,
		// ERROR included, sets an empty model, which handler's Wavecom branch answers with
		// AT+WMSN.
		result = athandle("AT+CGMR\r");
		System.out.println("debug: " + result);
		if (result.indexOf("ERROR") != -1) {
			serialmodem.setModel("");
		} else {
			if (result.indexOf("WISM") != -1) {
				serialmodem.setModel("WISMOQCDMA");
			} else {
				serialmodem.setModel("");
			}
		}
	}

	/**
	 * Delegates to getModel; handler uses it for Siemens and Huawei.
	 */
	protected void getModel2() throws Exception {
		getModel();
	}

	/**
	 * 获取当前模块的设备编码
	 * @throws Exception
	 */
	protected void getModel() throws Exception {
		if (options.getProperty(NOMODEL) != null)
			return;

		String result = null;
		// The AT+CGMM reply is mapped by the first listed name it contains, so earlier entries
		// win. Some names are normalised (hyphens to underscores, SIMCOM_SIM prefix dropped, e.g.
		// SIMCOM_SIM7600CE-L becomes 7600CE_L), and handler compares against these normalised
		// names. An unlisted or ERROR reply sets an empty model, which skips handler's
		// model-specific branches.
		result = athandle("AT+CGMM\r");

		if (result.indexOf("ERROR") != -1) {
			serialmodem.setModel("");
		} else {
			if (result.indexOf("Quectel_M35") != -1) {
				serialmodem.setModel("Quectel_M35");
			} else if (result.indexOf("Quectel_M26") != -1) {
				serialmodem.setModel("Quectel_M26");
			} else if(result.indexOf("EC20F") != -1) {
				serialmodem.setModel("EC20F");
			} else if(result.indexOf("MC323") != -1) {
				serialmodem.setModel("MC323");
			} else if(result.indexOf("MG301") != -1) {
				serialmodem.setModel("MG301");
			} else if(result.indexOf("ME909") != -1) {
				serialmodem.setModel("ME909");
			} else if(result.indexOf("MT5710") != -1) {
				serialmodem.setModel("MT5710");
			}else if(result.indexOf("MH5000-82M") != -1) {
				serialmodem.setModel("MH5000-82M");
			}else if(result.indexOf("ME901") != -1) {
				serialmodem.setModel("ME901");
			}else if(result.indexOf("CLM920_NC5") != -1) {
				serialmodem.setModel("CLM920_NC5");
			}else if(result.indexOf("CLM920_RC3") != -1) {
				serialmodem.setModel("CLM920_RC3");
			}else if(result.indexOf("CLM920_RV3") != -1) {
				serialmodem.setModel("CLM920_RV3");
			}else if(result.indexOf("CLM920_LV9") != -1) {
				serialmodem.setModel("CLM920_LV9");
			}else if(result.indexOf("A7600C1-SE") != -1) {
				serialmodem.setModel("A7600C1_SE");
			}else if(result.indexOf("SIMCOM_SIM7600CE-L") != -1) {
				serialmodem.setModel("7600CE_L");
			}else if(result.indexOf("SIMCOM_SIM7600CE-JT1S") != -1) {
				serialmodem.setModel("7600CE_JT1S");
			}else if(result.indexOf("SIMCOM_SIM7600CE-T") != -1) {
				serialmodem.setModel("7600CE_T");
			}else if(result.indexOf("SIMCOM_SIM7600E-H") != -1) {
				serialmodem.setModel("7600E_H");
			}else if(result.indexOf("SIMCOM_SIM7600G") != -1) {
				serialmodem.setModel("7600G");
			}else if(result.indexOf("MH5000-31") != -1) {
				serialmodem.setModel("MH5000-31");
			}else if(result.indexOf("SLM750-V") != -1) {
				serialmodem.setModel("SLM750_V");
			}else if(result.indexOf("SRM821") != -1) {
				serialmodem.setModel("SRM821");
			}else if(result.indexOf("SLM770A") != -1) {
				serialmodem.setModel("SLM770A");
			} else {
				serialmodem.setModel("");
			}
		}

	}

	/**
	 * 执行at指令,自动处理字段
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	protected String athandle(String cmd) throws Exception {
		String response = null;

		// 写入AT指令
		serialPort.writeBytes(cmd.getBytes());
		// AT_WAIT comes from the Service settings and is slept before polling, on top of up to
		// getAtWaitCycles() polls of 200 ms.
		Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
		// 返回数据
		response = "";
		// Waits for data as testOK does and reads what has arrived, then strips the echoed
		// command, an OK surrounded by whitespace, and then every whitespace character, so callers
		// match against text without spaces.
		int waitCount = 0;
		int nWaitTime = getAtWaitCycles();
		while (serialPort.getInputBufferBytesCount() <= 0) {
			Thread.sleep(200);
			if (++waitCount == nWaitTime)
				break;
		}
		// A single read takes whatever has arrived by this point.
		String part = serialPort.readString();
		if (part != null) {
			response += part;
		}
		System.out.println(response);
		// 将结尾的OK删除
		response = response.replace(cmd, "").replaceAll("\\s+OK\\s+", "")
				.replaceAll("\\s+", "");
		// For the command AT+CSQ\r and the reply AT+CSQ\r\r\n+CSQ: 20,99\r\n\r\nOK\r\n, removing
		// the echo, the whitespace-wrapped OK and the remaining whitespace returns +CSQ:20,99.
		return response;
	}

	/**
	 * 获取模块的IMEI号
	 * @return
	 * @throws Exception
	 */
	private String getImei() throws Exception {

		// Removes the AT and CGSN echoes, OK, quotes, colons and plus signs so only the identifier
		// remains; for +CGSN:"123456" the result is 123456. The text ERROR passes through
		// unchanged.
		String szRet = this.athandle("AT+CGSN\r");
		szRet = szRet.replaceAll("\\s+", "");
		szRet = szRet.replaceAll("AT", "");
		szRet = szRet.replaceAll("CGSN", "");
		szRet = szRet.replaceAll("OK", "");
		szRet = szRet.replaceAll("\"", "");
		szRet = szRet.replaceAll("'", "");
		szRet = szRet.replaceAll(":", "");
		szRet = szRet.replaceAll("\\+", "");
		return szRet;
	}

	/**
	 * closeQuietly ignores null streams and swallows close errors; the serial port itself is
	 * closed at the end of handler.
	 */
	protected void close() {
		IOUtils.closeQuietly(inStream);
		IOUtils.closeQuietly(outStream);
	}

	/**
	 * Runs the whole probe. Each pass first marks the bean STOPPED, and only the catch changes it
	 * to FAILURE, so FAILURE after return means the port did not open or a step threw while atFlag
	 * was not OK.
	 */
	@Override
	public void handler() {
		try {
			open();
		} catch (Exception e1) {
			if (e1 instanceof RuntimeException) {
			}
			serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);

			e1.printStackTrace();
			return;
		}

		for (int i = 0; i < botelvs.length; i++) {
			// The baudrate option is re-read on every pass. When it is absent (0), the pass uses
			// botelvs[i], 115200 then 9600; otherwise the configured rate is tried once, because
			// the loop breaks after the first pass.
			int botelv = Integer.parseInt(options.getProperty(BAUDRATE, "0"));
			try {
				// 设置波特率
				if (botelv == 0) {
					init(botelvs[i]);
				} else {
					init(botelv);
				}

				// Reset before the AT check so that a FAILURE from a previous rate does not carry
				// over.
				serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);

				// AT测试
				testOK();

				// 取得信号
				getSignal();

				// 取得制作商
				getManufacturer();

				// 判断是否是"Siemens"
				if (serialmodem.getManufacturer().equalsIgnoreCase("Siemens")) {
					// 取得设备型号
					getModel2();

					// For Siemens the ICCID comes from AT+CXXCID and the serial number is the
					// IMEI.
					getCardNumber1(); // 获取ICCID
					// 获取IMEI
					getSerialNumber1();
				}
				// 判断是否是"Huawei"
				else if (serialmodem.getManufacturer().equalsIgnoreCase(
						"Huawei")) {
					// 取得设备型号
					getModel2();

					// Huawei MC323 switches the bean to the TEXT protocol and keeps its serial
					// number in phonebook entry 1; MG301 uses the IMEI. Every Huawei model then
					// reads the ICCID with AT+CCID.
					if (serialmodem.getModel().equalsIgnoreCase("MC323")) {
					    serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
						loadSerialNumberFromPhonebook();
					}

					if (serialmodem.getModel().equalsIgnoreCase("MG301")) {
						//获取imei
						String result = null;
						// The direct getImei calls here and in the branches below do not check the
						// serialnumber option, unlike getSerialNumber1.
						result = getImei();
						serialmodem.setSerialnum(result);
					}

					getCardNumber();
				} else if (serialmodem.getManufacturer().equalsIgnoreCase(
						"WAVECOM")) {
					// 取得设备型号
					getModel1();

					// WISMOQCDMA modules use the IMEI and the TEXT protocol; any other Wavecom
					// model is asked for its serial number with AT+WMSN.
					if (serialmodem.getModel()
							.equalsIgnoreCase("WISMOQCDMA")) {
						// 取得序列号
						getSerialNumber1();
						serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
					} else {
						getSerialNumber();
					}
					getCardNumber();
				} else if (serialmodem.getManufacturer().equalsIgnoreCase(
						"Yuga")) {
					getModel();
					// For Yuga, the RC3, RV3 and LV9 variants read the ICCID with AT+ICCID and NC5
					// with AT+CCID; other models get nothing more.
					if (serialmodem.getModel().equalsIgnoreCase("CLM920_RC3")) {
						getCardNumber4();
					} else if (serialmodem.getModel()
							.equalsIgnoreCase("CLM920_RV3")) {
						getCardNumber4();
					} else if (serialmodem.getModel()
							.equalsIgnoreCase("CLM920_LV9")) {
						getCardNumber4();
					} else if (serialmodem.getModel()
							.equalsIgnoreCase("CLM920_NC5")) {
						getCardNumber();
					}
				}else if( serialmodem.getManufacturer().equalsIgnoreCase("INCORPORATED") ){
					getModel();
					// Each listed SIM7600 variant takes the IMEI as its serial number and the
					// ICCID from AT+CICCID.
					if ( serialmodem.getModel().equalsIgnoreCase("A7600C1_SE") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumberForINCORPORATED();
					}else if ( serialmodem.getModel().equalsIgnoreCase("7600CE_L") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumberForINCORPORATED();
					}else if ( serialmodem.getModel().equalsIgnoreCase("7600CE_JT1S") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumberForINCORPORATED();
					}else if ( serialmodem.getModel().equalsIgnoreCase("7600CE_T") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumberForINCORPORATED();
					}else if ( serialmodem.getModel().equalsIgnoreCase("7600E_H") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumberForINCORPORATED();
					}else if ( serialmodem.getModel().equalsIgnoreCase("7600G") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumberForINCORPORATED();
					}

				}else if( serialmodem.getManufacturer().equalsIgnoreCase("TDTech") ){
					getModel();
					// ME909, MH5000-82M and MT5710 use AT^ICCID? and ME901 uses AT+CCID; all four
					// take the IMEI as their serial number.
					if ( serialmodem.getModel().equalsIgnoreCase("ME909") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumber2();
					}else if ( serialmodem.getModel().equalsIgnoreCase("MH5000-82M") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumber2();
					}else if ( serialmodem.getModel().equalsIgnoreCase("ME901") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumber();
					}else if ( serialmodem.getModel().equalsIgnoreCase("MT5710") ) {
						String result = null;
						result = getImei();
						serialmodem.setSerialnum(result);
						getCardNumber2();
					}
				}else if( serialmodem.getManufacturer().equalsIgnoreCase("MEIG") ) {
					getModel();
					// MEIG takes the IMEI for every model, before the model check; only the three
					// listed models also read an ICCID.
					String result = null;
					result = getImei();
					serialmodem.setSerialnum(result);
					if ( serialmodem.getModel().equalsIgnoreCase("SLM750_V") ) {
						getCardNumber4();
					}else if ( serialmodem.getModel().equalsIgnoreCase("SRM821") ) {
						getCardNumber4();
					}else if ( serialmodem.getModel().equalsIgnoreCase("SLM770A") ) {
						getCardNumber4();
					}
				}
			} catch (Exception e) {
				// Any step's exception ends this pass. Status becomes FAILURE only when the AT
				// check did not store exactly OK, so a modem that answered OK keeps STOPPED with
				// whatever fields were filled before the failing step.
				if (!serialmodem.getAtFlag().equals("OK")) {
					// 设定serialmodem的状态为FAILURE
					serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
				}
			}

			// Only an automatic rate search moves on after FAILURE; success, or any outcome with a
			// configured rate, stops the loop. Example: with no baudrate option, a pass at 115200
			// that ends in FAILURE is followed by a pass at 9600, and then the loop ends.
			if (serialmodem.getStatus() == AGatewayHelper.GatewayStatuses.FAILURE
					&& botelv == 0) {
				continue;
			} else {
				break;
			}
		}

		// The port is closed here whether the loop ended by success or by running out of rates.
		if (serialPort != null) {
			if (serialPort.isOpened()) {
				try {
					serialPort.closePort();
				} catch (SerialPortException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 启动方法
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		Properties options = new Properties();

		try {
			Socket client = new Socket();
			client.connect(new InetSocketAddress("127.0.0.1", SERVER_PORT),
					10000);

			ObjectInputStream oin = new ObjectInputStream(
					client.getInputStream()) {
				// Only Properties, Hashtable and String may be resolved from the stream; any other
				// class name raises InvalidClassException before the class is loaded, and the
				// IOException handler prints it.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!Properties.class.getName().equals(name)
							&& !java.util.Hashtable.class.getName().equals(name)
							&& !String.class.getName().equals(name)) {
						throw new InvalidClassException(name,
								"Unexpected class in options stream");
					}
					return super.resolveClass(desc);
				}
			};
			options = (Properties) oin.readObject();

			GetSerialPortInfo getter = new GetSerialPortInfo(options);
			getter.handler();

			ObjectOutputStream oout = new ObjectOutputStream(
					client.getOutputStream());
			// The bean is written through a new ObjectOutputStream on the same socket after
			// handler finishes, so the peer waits for the whole probe.
			oout.writeObject(getter.serialmodem);
			oout.flush();

			// Blocks until the peer sends one byte or closes the connection, which keeps the
			// socket open until the bean has been taken.
			client.getInputStream().read();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// The process exits with status 0 in every case, including after a connection or stream
		// error.
		System.exit(0);
	}

	//生成17位随机数字序列号
	private static String getWMSN() {
		// The array holds each decimal digit once, so each of the 17 nextInt(10) picks is an even
		// choice among ten digits, and a leading 0 is possible.
		char[] nums = { '1','2', '3', '4', '5', '6', '7', '8', '9', '0' };

		Random rand = new Random();
		String wmsn = "";

		for (int i = 0; i < 17; i++) {
			wmsn += nums[rand.nextInt(10)] ;
		}

		return wmsn;
	}

	//从模块电话簿读取序列号,没有则写入随机序列号
	private void loadSerialNumberFromPhonebook() throws Exception{

		String result = null;
		// Selects the module's ME phonebook and reads entry 1, where the serial number is kept
		// under the name WMSN.
		result=athandle("AT+CPBS=\"ME\"\r");
		result = athandle("AT^CPBR=1\r");

		String key="";
		//判断:手机中没有设定序列号
		if (result.indexOf("ERROR") != -1) {
			String wmsn = getWMSN();
			athandle("AT^CPBW=1,\""+ wmsn +"\",129,\"WMSN\"\r");
			result = athandle("AT^CPBR=1\r");
		} else {
			key=phonebookKey(result);
			System.out.println("key:"+key);
			// An empty entry, or one whose key from phonebookKey is not "WMSN" with its quotes, is
			// overwritten in the same way.
			if(result.equals("")||!key.equals("\"WMSN\""))
				if(result.indexOf("ERROR")==-1){
					String wmsn = getWMSN();
					athandle("AT^CPBW=1,\""+ wmsn +"\",129,\"WMSN\"\r");
					result = athandle("AT^CPBR=1\r");
				}

		}


		//前面拿到手机序列号,无论如何手机中已经设定序列号
		//下面保存在 modem
		result=result.substring(result.indexOf(':')+1);
		// Example: the stripped reply ^CPBR:1,"12345678901234567",129,"WMSN" becomes
		// 1,"12345678901234567",129,"WMSN" after the colon, and its second comma field is the
		// quoted number.
		key=phonebookKey(result);

		// A failed read, an empty entry or a wrong key leaves the bean's serial number unchanged.
		if (result.indexOf("ERROR") != -1) {
			return;
		}

		if ( result.trim().equals("") || !key.equals("\"WMSN\"") ){
			return;
		}

		String serialNum=result.split(",")[1];
		// Dropping the first and last characters removes the quotes and gives 12345678901234567.
		serialmodem.setSerialnum(serialNum.substring(1,serialNum.length()-1));

	}

}
