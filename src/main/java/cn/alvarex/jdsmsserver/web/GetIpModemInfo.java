/*
 * Probes a modem reachable over TCP by sending AT commands and records what it reports in the
 * inherited serialmodem bean. handler calls open to connect, init to take the socket streams and
 * turn off echo, and testOK to confirm the modem answers. It then reads signal strength and
 * manufacturer and, based on manufacturer and then model, runs the matching serial-number and SIM
 * card-number commands. Apart from the bare AT check, every command goes through athandle, which
 * returns the reply with all whitespace removed for the getters to parse. The shared streams must
 * be set by init before any command, and close releases them in handler's finally block.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * Overrides handler to run the whole probe over a socket, filling the serialmodem field it
 * inherits from GetPortInfo.
 */
public class GetIpModemInfo extends GetPortInfo {

	/**
	 * Created and connected by open; the read timeout set there bounds how long athandle's first
	 * blocking read can wait.
	 */
	private java.net.Socket socket = null;
	
	public static final String IP_ADDRESS = "ipaddress", IP_PORT = "ipport";
	private NetDeviceBean deviceBean = null;

	/**
	 * Both streams stay null until init runs, so every command method needs init to be called
	 * first.
	 */
	private InputStream inStream;
	private OutputStream outStream;

	public GetIpModemInfo(NetDeviceBean deviceBean) {
		this.deviceBean = deviceBean;
		// The bean is named by the device address and checking port joined with a colon, and is
		// marked as an IpModem so it can be told apart from serial-port modems.
		serialmodem = new SerialModemBean(deviceBean.getDeviceIp() + ":" + deviceBean.getCheckingPort(), null);
		serialmodem.setModemFlag("IpModem");
		serialmodem.setIpAddress(deviceBean.getDeviceIp());
		serialmodem.setIpPort(deviceBean.getCheckingPort());
	}

	@Override
	public void handler() {
		try {
			// A failed connect, including one that exceeds the 10 second connect timeout, marks
			// the modem FAILURE and skips every AT command.
			open();
		} catch (Exception e) {
			serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			return;
		}
		// Once connected the status is STOPPED; it only changes to FAILURE later if the AT check
		// never ended in OK.
		serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
		try {
			init();
			// 响应OK
			testOK();

			// 信号强度
			getSignal();
			// 制造商
			getManufacturer();
			Logger.getInstance().logInfo("getManufacturer() : " + serialmodem.getManufacturer(), null, null);
			// The manufacturer string set by getManufacturer decides which branch runs;
			// equalsIgnoreCase lets "Wavecom" and "Huawei" match the upper- and lower-case
			// literals here, and an unknown reply has already thrown.
			if (serialmodem.getManufacturer().equalsIgnoreCase("Siemens")) {
				getModel2(); // 电话设备标识
				getCardNumber1(); // 卡号
				getSerialNumber1(); // 序列号
			}else if (serialmodem.getManufacturer().equalsIgnoreCase("huawei")) {
				getModel2(); // 电话设备标识
				// MC323 modems get their serial number from a phonebook entry instead of the IMEI,
				// and are switched to the TEXT protocol first.
				if(serialmodem.getModel().equalsIgnoreCase("MC323")){
					serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
					syncWmsnSerial();
				}
                if(serialmodem.getModel().equalsIgnoreCase("MG301")){
                    
                	String result = null;
            		result = readImei();
            		serialmodem.setSerialnum(result);
                }
				 
                // These models read the IMEI as the serial number and the SIM number through
                // AT^ICCID?; MH5000-31 first passes its IMEI reply through parseImeiLine, while
                // Huawei models outside this list fall back to AT+CCID.
                if(serialmodem.getModel().equalsIgnoreCase("ME909")
						 || serialmodem.getModel().equalsIgnoreCase("MT5710")
						 || serialmodem.getModel().equalsIgnoreCase("MH5000-31")
						 || serialmodem.getModel().equalsIgnoreCase("MH5000-82M")){
					String result = null;
					result = readImei();
					if(serialmodem.getModel().equalsIgnoreCase("MH5000-31")){
						result = parseImeiLine(result);
					}
					serialmodem.setSerialnum(result);

					if(serialmodem.getModel().equalsIgnoreCase("MH5000-31")){
						getCardNumber3();
					} else {
						getCardNumber2();
					}

				} else {
                	getCardNumber();
            	}
			}else if (serialmodem.getManufacturer().equalsIgnoreCase("TDTech")) {
				getModel();
				if(serialmodem.getModel().equalsIgnoreCase("ME909")){
					String result = null;
					result = readImei();
					serialmodem.setSerialnum(result);
					getCardNumber2();
				}
				else if(serialmodem.getModel().equalsIgnoreCase("MH5000-82M")){
					String result = null;
					result = readImei();
					serialmodem.setSerialnum(result);
					getCardNumber2();
				}
				else if(serialmodem.getModel().equalsIgnoreCase("ME901")){
					String result = null;
					result = readImei();
					serialmodem.setSerialnum(result);
					getCardNumber();
				}
				else if(serialmodem.getModel().equalsIgnoreCase("MT5710")){
					String result = null;
					result = readImei();
					serialmodem.setSerialnum(result);
					getCardNumber2();
				}
			}else if (serialmodem.getManufacturer().equalsIgnoreCase("WAVECOM")) {
				getModel1();// 电话设备标识
				if (serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA")) {
					// For WISMOQCDMA the reply to ATI3 decides the source: a firmware string
					// containing WQ2 uses the phonebook serial, anything else uses AT+WMSN.
					if(getVersion().indexOf("WQ2")!= -1)
						syncWmsnSerialWavecom();
					else
						getSerialNumber();

					serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
				}else if((getVersion().indexOf("Q2406B") != -1)) {
                    getSerialNumber1();
                }
				else {
					getSerialNumber();
				}

				getCardNumber(); // 卡号
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel_Ltd")) {
				getModel();	// 电话设备标识
				if (serialmodem.getModel().equalsIgnoreCase("Quectel_M35") || serialmodem.getModel().equalsIgnoreCase("Quectel_M26")) {
					String result = null;
					result = readImei();							
					serialmodem.setSerialnum(result);
				}				
				getCardNumber();
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel")) {
				getModel();	// 电话设备标识
				if (serialmodem.getModel().equalsIgnoreCase("EC20F")) {
					String result = null;
					result = readImei();
					serialmodem.setSerialnum(result);
				}
				getCardNumber();
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("Yuga")){
				getModel();
				Logger.getInstance().logInfo("getModel() : " + serialmodem.getModel(), null, null);

				if(serialmodem.getModel().equalsIgnoreCase("CLM920_RC3")){
					// The IMEI is only read when the serial number is exactly the empty string, so
					// a serial already held by the bean is kept.
					if("".equals(serialmodem.getSerialnum())){
						String result = readImei();
						serialmodem.setSerialnum(result);
					}
					getCardNumber4();
				}else if(serialmodem.getModel().equalsIgnoreCase("CLM920_RV3")){
					if("".equals(serialmodem.getSerialnum())){
						String result = readImei();
						serialmodem.setSerialnum(result);
					}	
					getCardNumber4();
				}else if(serialmodem.getModel().equalsIgnoreCase("CLM920_LV9")){
					if("".equals(serialmodem.getSerialnum())){
						String result = readImei();
						serialmodem.setSerialnum(result);
					}	
					getCardNumber4();
				}else if(serialmodem.getModel().equalsIgnoreCase("CLM920_NC5")){
					if("".equals(serialmodem.getSerialnum())){
						String result = readImei();
						serialmodem.setSerialnum(result);
					}	
						getCardNumber();
				}else{
					getModel1();// 电话设备标识
					if("".equals(serialmodem.getSerialnum())){
						String result = readImei();		
						serialmodem.setSerialnum(result);
					}	
					getCardNumber();
				}
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("INCORPORATED")){
				getModel();	// 电话设备标识
				if(serialmodem.getModel().equalsIgnoreCase("A7600C1_SE")){
					String result = null;
					result = readImei();
					serialmodem.setSerialnum(result);
					getCardNumberForINCORPORATED();
				}else if(serialmodem.getModel().equalsIgnoreCase("7600CE_L") 
						|| serialmodem.getModel().equalsIgnoreCase("7600CE_JT1S")
						|| serialmodem.getModel().equalsIgnoreCase("7600CE_T")){
					String result = null;
                    result = readImei();
                    serialmodem.setSerialnum(result);
                    getCardNumberForINCORPORATED();
				}else if(serialmodem.getModel().equalsIgnoreCase("7600E_H") 
						|| serialmodem.getModel().equalsIgnoreCase("7600G")){
					String result = null;
                    result = readImei();
                    serialmodem.setSerialnum(result);
                    getCardNumberForINCORPORATED();
				}
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("MEIG")){
				getModel();

				if(serialmodem.getModel().equalsIgnoreCase("SLM750_V")){
					if("".equals(serialmodem.getSerialnum())){
						String result = readImei();
						serialmodem.setSerialnum(result);
					}	
					getCardNumber4();
				}else if (serialmodem.getModel().equalsIgnoreCase("SRM821")){
					if("".equals(serialmodem.getSerialnum())){
						String result = readImei();
						serialmodem.setSerialnum(result);
					}	
					getCardNumber4();
				}else if (serialmodem.getModel().equalsIgnoreCase("SLM770A")){
                    if("".equals(serialmodem.getSerialnum())){
                        String result = readImei();
                        serialmodem.setSerialnum(result);
                    }   
                    getCardNumber4();
                }
			}

		} catch (java.lang.Exception e) {
			e.printStackTrace();
			// Failures after the AT check answered OK leave the status at STOPPED; only a modem
			// whose last AT token was not OK is marked FAILURE.
			if(!serialmodem.getAtFlag().equals("OK")){
				serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			}
			return;
		} finally {
			// Runs on success and on every caught failure, so the streams are closed whichever
			// branch ends the probe.
			close();
		}
	}

	/**
	 * Scans the text line by line and returns the first line made of exactly 15 digits, or "" when
	 * no line qualifies; since athandle strips all whitespace the input is normally a single line,
	 * e.g. "861234567890123" is returned as is, while "861234567890123OK" yields "".
	 */
	private String parseImeiLine(String result) {
		StringReader stringReader =
				new StringReader(result);
		BufferedReader reader =
				new BufferedReader(stringReader);

		//使用BufferedReader的readLine方法一次读一行内容，当没有新读取的行时，为null，表示已经读完
		String line = null;
		while(true) {
			line = null;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				Logger.getInstance().logError(result + "解析异常!", null, null);
			}
			if (line == null) break;
			if (line.matches("[0-9]{15}")) {
				return line;
			}
		}

		//关闭打开的stringReader及reader流
		try {
			reader.close();
			stringReader.close();
		} catch (IOException e) {
			Logger.getInstance().logError("数据流关闭异常!", null, null);
		}
		return "";
	}

	/**
	 * Like the other card-number readers, keeps the text after the first colon unless the reply
	 * contains ERROR; for "+CXXCID:8986001" the stored value is "8986001", and with no colon
	 * indexOf gives -1, so the whole reply is kept.
	 */
	protected void getCardNumber1() throws java.lang.Exception {
		String result = null;
		result = athandle("AT+CXXCID\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}
	}

	protected void getCardNumber2() throws java.lang.Exception {
		String result = null;
		result = athandle("AT^ICCID?\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}			
	}

	/**
	 * Uses the same AT^ICCID? query as getCardNumber2.
	 */
	protected void getCardNumber3() throws java.lang.Exception {
		getCardNumber2();
	}

	protected void getCardNumber4() throws java.lang.Exception {
		String result = null;		
		result = athandle("AT+ICCID\r");
		if(result.indexOf("ERROR") == -1){
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}
	}

	/**
	 * Both the connect and the read timeouts are 10 seconds; the read timeout makes athandle throw
	 * instead of hanging when the modem stays silent.
	 */
	public void open() throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(deviceBean.getDeviceIp(), deviceBean.getCheckingPort()), 10 * 1000);
		socket.setSoTimeout(10 * 1000);
	}
	
	protected void getCardNumber() throws java.lang.Exception {
		String result = null;
		result = athandle("AT+CCID\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}		
	}
	
	/**
	 * Used for the INCORPORATED models, which answer AT+CICCID rather than AT+CCID.
	 */
	protected void getCardNumberForINCORPORATED() throws java.lang.Exception {
		String result = null;
		result = athandle("AT+CICCID\r");
		if (result.indexOf("ERROR") == -1) {
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
		}		
	}
	
	/**
	 * Keeps a generated serial number in phonebook entry 1 of the ME store: if the entry is
	 * missing or its text is not "WMSN", a random 17-digit number is written there with type 129
	 * and text "WMSN" and read back.
	 */
	private void syncWmsnSerial() throws Exception {
		String result = null;
		result = athandle("AT+CPBS=\"ME\"\r");
		result = athandle("AT^CPBR=1\r");
		String key = "";
		if (result.indexOf("ERROR") != -1) {
			String wmsn = getWMSN();
			athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
			result = athandle("AT^CPBR=1\r");
		}else{
			key=phonebookKey(result);
			System.out.println("key:"+key);
			// This second write only happens when the first read did not report ERROR, so an
			// existing entry with another text is overwritten while a failed read falls through to
			// the checks below.
			if (result.equals("")||!key.equals("\"WMSN\"")) {
				if (result.indexOf("ERROR") == -1) {
					String wmsn = getWMSN();
					athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
					result = athandle("AT^CPBR=1\r");
				}
			}
		}
		// Drops the reply prefix up to the first colon; for ^CPBR:1,"12345678901234567",129,"WMSN"
		// this leaves 1,"12345678901234567",129,"WMSN".
		result = result.substring(result.indexOf(':') + 1);
		key=phonebookKey(result);
		if (result.indexOf("ERROR") != -1) {
			return;
		}
		if(result.trim().equals("")){
			return;
		}
		if(!key.equals("\"WMSN\"")){
			return;
		}
		// Field 1 of the comma split is the quoted number, and removing its first and last
		// characters strips the quotes, giving 12345678901234567 as the serial.
		String str = (result.split(","))[1];
		serialmodem.setSerialnum(str.substring(1, str.length() - 1));
	}

	/**
	 * Sets the baud rate on the bean to 115200 and sends ATE0 so later replies no longer echo the
	 * command back.
	 */
	protected void init() throws Exception {
		this.inStream = socket.getInputStream();
		this.outStream = socket.getOutputStream();
		serialmodem.setBaudrate(115200);		
		// 关闭回声
		athandle("ATE0\r");
	}
	
	/**
	 * Converts the configured acknowledgement time in seconds, clamped to 3..120, into a count of
	 * 200 ms polls; the default "7" gives 35 polls, about 7 seconds, and a setting of 1 is raised
	 * to 3, giving 15.
	 */
	private int getAckTimeout()
	{
		String sz1;
		int nTime;
		sz1 = JDSMSServer.getInstance().getProperties().getString("settings.at.acktime", "7");
		nTime = Integer.parseInt(sz1);
		if(nTime < 3) nTime = 3;
		if(nTime > 120) nTime = 120;
		return nTime * 5;
	}

	protected void testOK() throws java.lang.Exception {
		// 响应OK
		String response = null;
		String[] result = null;
		// Writes the bare AT directly rather than through athandle, so the raw reply, including
		// its final OK or ERROR token, stays available.
		outStream.write("AT\r".getBytes());
		response = "";
		Thread.sleep(200);
		int count1 = 0;
		int nWaitTime = getAckTimeout();
		// Polls available() instead of blocking, giving up after getAckTimeout polls; if nothing
		// arrives the reply stays empty and the token check below throws.
		while (inStream.available() <= 0) {
			Thread.sleep(200);
			if (++count1 == nWaitTime) {
				break;
			}
		}
		Thread.sleep(200);
		while (inStream.available() > 0) {
			int c = inStream.read();
			response += (char) c;
		}
		// Collapses runs of whitespace and line breaks into spaces so the last space-separated
		// token is the final status; e.g. "\r\nOK\r\n" ends in the token "OK".
		result = response.replaceAll("\\s+\\s+", " ").replaceAll("\n", " ").replaceAll("\r", " ").split(" ");
		if (result[result.length - 1].indexOf("OK") == -1 && result[result.length - 1].indexOf("ERROR") == -1) {
			throw new java.lang.Exception();
		}
		// The stored token is what handler later compares with "OK" to decide whether a failure
		// marks the modem FAILURE.
		serialmodem.setAtFlag(result[result.length - 1]);
	}

	protected String getVersion() throws java.lang.Exception {
		String result = "";
		result = athandle("ATI3\r");
		return result;
	}

	protected void getSignal() throws Exception {
		String result = null;
		// athandle removes spaces, so a reply like "+CSQ: 21,99" arrives as "+CSQ:21,99", matches,
		// and stores "21,99"; a reply with ERROR is ignored, and any other reply throws.
		String matchStr = "\\+CSQ:\\d{1,2},\\d{1,2}";
		result = athandle("AT+CSQ\r");
		if (result.matches(matchStr)) {
			serialmodem.setCsq(result.substring(result.indexOf(':') + 1));
		} else if (result.indexOf("ERROR") == -1) {
			throw new Exception();
		}
	}
	/**
	 * Builds 17 characters, each drawn uniformly from the ten digits, so the number can begin with
	 * 0.
	 */
	private static String getWMSN(){
		char[] nums={'1','2','3','4','5','6','7','8','9','0'};
		java.util.Random rand=new java.util.Random();
		String wmsn="";
		for(int i=0;i<17;i++){
			wmsn += nums[rand.nextInt(10)];
		}
		return wmsn;
	}

	/**
	 * Wavecom variant of syncWmsnSerial using AT+CPBR/AT+CPBW; it sends AT+WAIP=0 before selecting
	 * the ME phonebook.
	 */
	private void syncWmsnSerialWavecom() throws Exception {
		String result = null;
		result = athandle("AT+WAIP=0\r");
		result = athandle("AT+CPBS=\"ME\"\r");
		result = athandle("AT+CPBR=1\r");
		// The entry text is taken as everything after the last comma, so a reply ending in ,"WMSN"
		// gives the key "WMSN" with its quotes.
		String key=result.substring(result.lastIndexOf(',')+1);
		System.out.println("key:"+key);
		if (result.equals("")||!key.equals("\"WMSN\"")) {
			if (result.indexOf("ERROR") == -1) {
				String wmsn = getWMSN();
				athandle("AT+CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
				result = athandle("AT+CPBR=1\r");
			} 
		}
		result = result.substring(result.indexOf(':') + 1);
		key=result.substring(result.lastIndexOf(',')+1);
		if (result.indexOf("ERROR") != -1) {
			return;
		}
		if(result.trim().equals("")){
			return;
		}
		if(!key.equals("\"WMSN\"")){
			return;
		}
		String str = (result.split(","))[1];
		serialmodem.setSerialnum(str.substring(1, str.length() - 1));
	}
	/**
	 * Reads the IMEI reply, keeps the part after any colon and accepts it only if it is purely
	 * alphanumeric; a non-matching reply without ERROR throws and ends the probe.
	 */
	protected void getSerialNumber1() throws Exception{
		String result = null;
		String matchStr = "[a-z0-9A-Z]+";
		result = readImei();
		result = result.substring(result.indexOf(':') + 1);	
		if (result.matches(matchStr)) {
			serialmodem.setSerialnum(result.substring(result.indexOf(':') + 1));
		} else if (result.indexOf("ERROR") == -1 ) {
			throw new Exception();
		}
	}
	/**
	 * Accepts two reply forms once whitespace is gone: SerialNumber followed by the value, or
	 * +WMSN:SerialNumber: followed by the value, and strips the prefix; e.g.
	 * "+WMSN:SerialNumber:AB12" stores "AB12".
	 */
	protected void getSerialNumber() throws Exception {
		String result = null;
		String matchStr = "SerialNumber[a-z0-9A-Z]+";
		String matchStr1 = "\\+WMSN:SerialNumber:[a-z0-9A-Z]+";
		Logger.getInstance().logInfo("TO SEND AT+WMSN (1)", null, null);
		result = athandle("AT+WMSN\r");
		if (result.matches(matchStr) || result.matches(matchStr1)) {
			if (result.matches(matchStr)) {
				serialmodem.setSerialnum(result.replace("SerialNumber", ""));
			} else {
				serialmodem.setSerialnum(result.replaceFirst("\\+WMSN:SerialNumber:", ""));
			}
		} else if (result.indexOf("ERROR") == -1 && result.indexOf("NOT") == -1) {
			throw new Exception();
		}
	}

	/**
	 * Maps the ATI reply to a fixed manufacturer name by substring search; an ERROR reply yields
	 * "", which matches no branch in handler.
	 */
	protected void getManufacturer() throws Exception {
			String result = null;
			result = athandle("ATI\r");
			if (result.indexOf("ERROR") != -1) {
				serialmodem.setManufacturer("");
			} else {
				if (result.indexOf("WAVECOM") != -1 || result.indexOf("WISMOQ") != -1 || result.indexOf("SierraWireless") != -1) {
	            	serialmodem.setManufacturer("Wavecom");
	            } else if (result.indexOf("SIEMENS") != -1) {
					serialmodem.setManufacturer("Siemens");
				} else if (result.indexOf("Quectel_Ltd") != -1) {
					serialmodem.setManufacturer("Quectel_Ltd");
				}else if (result.indexOf("Quectel") != -1) {
					serialmodem.setManufacturer("Quectel");
				}else if (result.indexOf("Yuga") != -1) {
					serialmodem.setManufacturer("Yuga");
				}else if (result.indexOf("TDTech") != -1) {
					serialmodem.setManufacturer("TDTech");
				}else if (result.indexOf("TD Tech") != -1) {
					serialmodem.setManufacturer("TDTech");
				}else if (result.indexOf("MEIG") != -1) {
					serialmodem.setManufacturer("MEIG");
				}else if (result.indexOf("INCORPORATED") != -1) {
					serialmodem.setManufacturer("INCORPORATED");
				}
				else {
					// Huawei is matched case-insensitively as the last resort; any reply naming
					// none of the known makers throws, which handler treats as a probe failure.
					result = result.toLowerCase();
					if (result.indexOf("huawei") == -1) {
						throw new Exception();
					} else {
						serialmodem.setManufacturer("Huawei");
					}
				}
			}
	}

	/**
	 * Reads the firmware revision with AT+CGMR and only recognises WISM in it, storing WISMOQCDMA;
	 * every other reply, including ERROR, stores "".
	 */
	protected void getModel1() throws Exception {
		String result = null;
		result = athandle("AT+CGMR\r");
		System.out.println("debug: " + result);
		if (result.indexOf("ERROR") != -1) {
			serialmodem.setModel("");
		} else {
			if (result.indexOf("WISM") != -1) {
				serialmodem.setModel("WISMOQCDMA");
			} else{
				serialmodem.setModel("");
			}
		}
	}

	/**
	 * Maps the AT+CGMM reply to the model names handler compares against, stored as "" when
	 * nothing matches; the first substring that matches wins.
	 */
	protected void getModel() throws Exception  {
			String result = null;
			result = athandle("AT+CGMM\r");
			if (result.indexOf("ERROR") != -1) {
				serialmodem.setModel("");
			} else {
				if (result.indexOf("Quectel_M35") != -1) {
					serialmodem.setModel("Quectel_M35");
				} else if (result.indexOf("Quectel_M26") != -1) {
					serialmodem.setModel("Quectel_M26");
				} else if (result.indexOf("EC20F") != -1) {
					serialmodem.setModel("EC20F");
				} else if (result.indexOf("MC323") != -1) {
					serialmodem.setModel("MC323");
				}else if (result.indexOf("MG301") != -1) {
					serialmodem.setModel("MG301");
				}else if (result.indexOf("ME909") != -1) {
						serialmodem.setModel("ME909");
				}else if (result.indexOf("MT5710") != -1) {
					serialmodem.setModel("MT5710");
				} else if (result.indexOf("MH5000-82M") != -1) {
					serialmodem.setModel("MH5000-82M");
				}else if (result.indexOf("ME901") != -1) {					
					serialmodem.setModel("ME901");
				}else if (result.indexOf("CLM920_NC5") != -1) {					
					serialmodem.setModel("CLM920_NC5");
				}else if (result.indexOf("CLM920_RC3") != -1) {					
					serialmodem.setModel("CLM920_RC3");
				}else if (result.indexOf("CLM920_RV3") != -1) {					
					serialmodem.setModel("CLM920_RV3");
				}else if (result.indexOf("CLM920_LV9") != -1) {					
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
				}else if (result.indexOf("SRM821") != -1) {					
					serialmodem.setModel("SRM821");
				}else if (result.indexOf("SLM770A") != -1) {					
                    serialmodem.setModel("SLM770A");
                } 
				else {
					serialmodem.setModel("");
				}
			}

	}

	protected void getModel2() throws Exception {
        getModel();
	}

	/**
	 * Sends one command and returns its reply as one whitespace-free string; all the getters parse
	 * this cleaned form.
	 */
	protected String athandle(String cmd) throws java.lang.Exception {
		String response = null;
		outStream.write(cmd.getBytes());
		outStream.flush();
		response = "";
		// blocks until the first byte arrives or the socket times out
		int c = inStream.read();
		// The 200 ms pause lets the rest of the reply arrive so available() reports it before the
		// draining loop starts.
		Thread.sleep(200);
		while (inStream.available() > 0) {
			response += (char) c;
			c = inStream.read();
		}
		Logger.getInstance().logInfo("发送" + cmd + " 返回:" + response, null, null);
		// Removes the echoed command, an OK framed by whitespace and then every remaining
		// whitespace character, e.g. "\r\n+CSQ: 21,99\r\n\r\nOK\r" becomes "+CSQ:21,99".
		response = response.replace(cmd, "").replaceAll("\\s+OK\\s+", "").replaceAll("\\s+", "");
		return response;
	}
	
	/**
	 * Sends AT+CGSN and strips leftover AT, CGSN and OK tokens plus quotes, colons and plus signs,
	 * so "+CGSN:\"861234567890123\"" becomes 861234567890123.
	 */
	private String readImei() throws Exception {
		String szRet = "";

		szRet = athandle("AT+CGSN\r");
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
	 * Closes both streams quietly, ignoring close errors, so close can run in handler's finally
	 * block after any failure.
	 */
	protected void close() {
		IOUtils.closeQuietly(inStream);
		IOUtils.closeQuietly(outStream);
	}
}
