/*
 * Probes the modem on one serial port and records what it finds on serialmodem. handler opens the
 * port, then tries baud rates until init succeeds. Each successful attempt reads the signal and
 * the manufacturer, then, depending on manufacturer and model, the model, serial number and card
 * number. athandle is the common AT exchange: it writes a command, waits, polls for a reply and
 * strips the echo and OK from it. The serial number comes either from AT+CGSN, through
 * getAtWaitCycles or parseImei, or from phonebook entry 1 tagged "WMSN", which is written with a
 * random 17-digit value when it is absent. init builds the gateway that close tears down, and
 * handler's finally closes serialPort however the probe ends.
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
 * 通过网关来获取
 *
 */
public class GetSerialPortInfoByGateway extends GetSerialPortInfo {
	/**
	 * Null until init runs, and rebuilt on every init attempt; close stops it and closes its
	 * driver's port.
	 */
	private SerialModemGateway gateway;
	public GetSerialPortInfoByGateway(Properties options) {
		super(options);
	}
	protected void open() throws Exception{
		super.open();
		
	}
	/**
	 * The OK check runs here through super.testOK() before the gateway is built from the
	 * "portname" option, so a modem that doesn't answer fails this attempt before any gateway
	 * exists.
	 */
	protected void init(int botelv)  throws Exception{
		super.init(botelv);
		super.testOK();
		gateway = new SerialModemGateway("jdsms", options.getProperty("portname"), botelv, "Test", null);
	}
	
	/**
	 * Empty override, so the this.testOK() call in handler adds nothing; the real check already
	 * ran inside init.
	 */
	protected void testOK() throws Exception{}
	
	protected String athandle(String cmd)  throws Exception{
		return athandle(cmd, false);
	}

	/**
	 * The whole wait is 200 ms after writing, 1200 ms for AT^CPBR commands, then up to three 2 s
	 * polls. If the buffer is still empty after the third poll, the error is logged and "" is
	 * returned, so callers see an empty reply rather than an exception.
	 */
	private String athandle(String cmd, boolean keepLines)  throws Exception{
		String response = null;
		
		serialPort.writeBytes(cmd.getBytes());
		
		if(cmd.indexOf("AT^CPBR")!=-1){
			Thread.sleep(1000);
		}
		Thread.sleep(200);
			response = "";
			int i = 0;
			
			while(serialPort.getInputBufferBytesCount() <= 0) {
				
				i++;
				Thread.sleep(2000);
				// Trace with no reply: i goes 1, 2, 3 with a 2 s sleep each, and the return
				// happens once i reaches 3, after about 6 s.
				if (i >= 3) {
					Logger.getInstance().logError("超过6s发送"+cmd+"指令没有得到返回数据", null, null);
					return "";
				}
			}
			// Takes whatever is buffered once the first bytes have arrived.
			response = serialPort.readString();
			Logger.getInstance().logDebug("at指令"+cmd+"返回" +response, null, null);
			// Drops the echoed command, an OK with whitespace around it, then every whitespace
			// unless keepLines is set, e.g. "AT+CGSN\r\r\n12345\r\n\r\nOK\r\n" gives "12345".
			response = response.replace(cmd, "");
			if (keepLines) {
				// Turning OK into a newline keeps the line structure that parseImei reads line by
				// line.
				response = response.replaceAll("\\s+OK\\s+", "\n");
			} else {
				response = response.replaceAll("\\s+OK\\s+", "").replaceAll("\\s+", "");
			}
			
		
		return response;
		
		
		
	}
	/**
	 * Sends AT+CGSN and strips whitespace, the words AT, CGSN and OK, quotes, colons and plus
	 * signs. For example, +CGSN: "12345" followed by OK reduces to 12345.
	 */
	private String getAtWaitCycles()  throws Exception{
		
		String szRet = athandle("AT+CGSN\r");
		szRet=szRet.replaceAll("\\s+", "");                                 //去掉空格换行等空字符
		szRet=szRet.replaceAll("AT", "");                                       //去AT
		szRet=szRet.replaceAll("CGSN", "");                                //去CMD
		szRet=szRet.replaceAll("OK", "");                                	//去OK
		szRet=szRet.replaceAll("\"", "");                                 //去"
		szRet=szRet.replaceAll("'", "");                                       //去'
		szRet=szRet.replaceAll(":", "");   
		szRet=szRet.replaceAll("\\+", "");  
		return szRet;
	}
	/**
	 * Only acts once init has built a gateway. A failure in stopGateway is printed, and the
	 * finally still closes the driver's port if it is open.
	 */
	protected void close(){
		if (gateway != null) {
			try {
				gateway.stopGateway();
			}catch(Exception e1)
			{e1.printStackTrace();}finally {
				SerialModemDriver driver = (SerialModemDriver)gateway.getDriver(); 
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
	 * A failed open never reaches init. The status becomes OCCUPY for "Port busy." or NOPORT for
	 * "Port not found."; any other message leaves it unchanged. In every case the baud rate is set
	 * to the last entry of botelvs.
	 */
	public void handler() {
		try {
			long begin = System.currentTimeMillis();
			this.open();
			Logger.getInstance().logInfo("打开端口耗时"+(System.currentTimeMillis()-begin)+"毫秒", null, null);
		}catch (Exception e1) {
			if (e1.getMessage().indexOf("Port busy.") != -1)
				serialmodem.setStatus(AGatewayHelper.GatewayStatuses.OCCUPY);
			else if (e1.getMessage().indexOf("Port not found.") != -1)
				serialmodem.setStatus(AGatewayHelper.GatewayStatuses.NOPORT);
			serialmodem.setBaudrate(botelvs[botelvs.length-1]);
			return;
		}

		try {
			for (int i = 0; i < botelvs.length; i++) {
				// With the default "0", each loop pass tries botelvs[i]. With a fixed rate, that
				// rate is used and the break below ends the loop after one attempt.
				int botelv = Integer.parseInt(this.options.getProperty("baudrate","0"));
				try {
					//初始化端口
					if (botelv == 0) this.init(botelvs[i]);
					else this.init(botelv);

					// Marks the rate as working before any queries run, so a query that fails
					// later only changes this when atFlag isn't "OK".
					serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);

					this.testOK();

					//信号
					this.getSignal();
					//制造商
					this.getManufacturer();
					// Dispatches on manufacturer, ignoring case. Each branch chooses its own model
					// query and its own serial-number and card-number readers. A manufacturer
					// matching no branch gets only the signal and manufacturer.
					if (serialmodem.getManufacturer()
							.equalsIgnoreCase("Siemens")) {
						this.getModel2();
						this.getCardNumber1();
						this.getSerialNumber1();
					} else if (serialmodem.getManufacturer()
							.equalsIgnoreCase("huawei")) {
						
						this.getModel2();
						 // MC323 switches to the TEXT protocol, sets the handler's test flag and
						 // takes its serial number from the phonebook.
						 if (serialmodem.getModel().equalsIgnoreCase("MC323")) {
							 serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
							 ((ATHandler_Test)gateway.getATHandler()).settest(true);
								this.loadSerialNumberFromPhonebook();
							}
						 if (serialmodem.getModel().equalsIgnoreCase("MG301")) {
							 String result = null;
								result = getAtWaitCycles();
								serialmodem.setSerialnum(result);
							}
						// Huawei models outside this list, MC323 and MG301 included, fall to the
						// plain getCardNumber below.
						if(serialmodem.getModel().equalsIgnoreCase("ME909")||serialmodem.getModel().equalsIgnoreCase("MT5710")||serialmodem.getModel().equalsIgnoreCase("MH5000-31")||serialmodem.getModel().equalsIgnoreCase("MH5000-82M"))
						 {
						 String result = null;
							// For this model the reply keeps its lines and the first line of
							// exactly 15 digits is the serial number, otherwise it is set to "".
							if (serialmodem.getModel().equalsIgnoreCase("MH5000-31")) {
								result = parseImei(athandle("AT+CGSN\r", true));
							} else {
								result = getAtWaitCycles();
							}
							serialmodem.setSerialnum(result);
							if (serialmodem.getModel().equalsIgnoreCase("MH5000-31"))
								this.getCardNumber3();
							else
						     this.getCardNumber2();
						 }
						else 
							this.getCardNumber();
					} else if (serialmodem.getManufacturer()
							.equalsIgnoreCase("WAVECOM")) {
						
						this.getModel1();
						
						// On WISMOQCDMA, a version containing "WQ2" reads its serial number from
						// the phonebook via getImei; other versions use getSerialNumber.
						if (serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA")) {
							if (this.getVersion().indexOf("WQ2")!=-1) this.getImei();
							else this.getSerialNumber();
							serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
							((ATHandler_Test)gateway.getATHandler()).settest(true);
						}else{
						if (this.getVersion().indexOf("Q2406B")!=-1) this.getSerialNumber1();
							else this.getSerialNumber();
						}
						this.getCardNumber();
						
					} else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel_Ltd")) {
						
					    this.getModel();
					    if(serialmodem.getModel().equalsIgnoreCase("Quectel_M35")||serialmodem.getModel().equalsIgnoreCase("Quectel_M26"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						}
					    this.getCardNumber();	
					} else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel")) {
					this.getModel();
					String result = null;
					result = getAtWaitCycles();
					serialmodem.setSerialnum(result);
					this.getCardNumber();
					}else if (serialmodem.getManufacturer().equalsIgnoreCase("Yuga")) {
						this.getModel();
						String result = this.getAtWaitCycles();
						serialmodem.setSerialnum(result);
					    // CLM920_RC3, RV3 and LV9 read the card with getCardNumber4, and NC5 with
					    // getCardNumber. Any other Yuga model queries the model again before
					    // getCardNumber.
					    if(serialmodem.getModel().equalsIgnoreCase("CLM920_RC3"))
					       this.getCardNumber4();
					    else if(serialmodem.getModel().equalsIgnoreCase("CLM920_RV3"))
						   this.getCardNumber4();
					    else if(serialmodem.getModel().equalsIgnoreCase("CLM920_LV9"))
						   this.getCardNumber4();
					    else if(serialmodem.getModel().equalsIgnoreCase("CLM920_NC5"))
						   this.getCardNumber();
					    else{
					    	this.getModel();
					    this.getCardNumber();
					    }
					}else if (serialmodem.getManufacturer().equalsIgnoreCase("INCORPORATED")) {
						this.getModel();
						// The three model groups all use the same CGSN and card reads; any other
						// INCORPORATED model gets only its model.
						if(serialmodem.getModel().equalsIgnoreCase("A7600C1_SE"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						this.getCardNumberForINCORPORATED();
						}
						else if(serialmodem.getModel().equalsIgnoreCase("7600CE_L")||serialmodem.getModel().equalsIgnoreCase("7600CE_JT1S")||serialmodem.getModel().equalsIgnoreCase("7600CE_T"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						this.getCardNumberForINCORPORATED();
					    }
						else if(serialmodem.getModel().equalsIgnoreCase("7600E_H")||serialmodem.getModel().equalsIgnoreCase("7600G"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						this.getCardNumberForINCORPORATED();
						}
					}else if(serialmodem.getManufacturer().equalsIgnoreCase("TDTech"))
					{
						// TDTech models other than the four listed get only their model.
						this.getModel();
						if(serialmodem.getModel().equalsIgnoreCase("ME909"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						this.getCardNumber2();
						}
						else if(serialmodem.getModel().equalsIgnoreCase("MH5000-82M"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						this.getCardNumber2();
					    }
						else if(serialmodem.getModel().equalsIgnoreCase("ME901"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						this.getCardNumber();
						}
						else if(serialmodem.getModel().equalsIgnoreCase("MT5710"))
						{
						String result = null;
						result = getAtWaitCycles();
						serialmodem.setSerialnum(result);
						this.getCardNumber2();
						}
					}
					else if(serialmodem.getManufacturer().equalsIgnoreCase("MEIG"))
					{
						this.getModel();
						String result = this.getAtWaitCycles();
						serialmodem.setSerialnum(result);
						if(serialmodem.getModel().equalsIgnoreCase("SLM750_V"))
						{
						this.getCardNumber4();
						}
						else if(serialmodem.getModel().equalsIgnoreCase("SRM821"))
						{
						this.getCardNumber4();
					    }
						else if(serialmodem.getModel().equalsIgnoreCase("SLM770A"))
						{
						this.getCardNumber4();
						}
					}

				
					
				} catch (Exception e) {
					e.printStackTrace();
					// An atFlag of "OK" means the modem answered, so the rate is kept as working
					// despite the exception.
					if (!serialmodem.getAtFlag().equals("OK")) {
						serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
					}
				}
				// Trace: STOPPED breaks on the first working rate. FAILURE with botelv 0 moves to
				// the next rate. If every rate fails, the loop ends with status FAILURE.
				if (serialmodem.getStatus() != AGatewayHelper.GatewayStatuses.FAILURE || botelv != 0) break;

			}
		} finally {
			// Runs after any outcome of the loop; the gateway itself is not stopped here.
			if (serialPort!=null && serialPort.isOpened()) {
				try {
					serialPort.closePort();
				} catch (SerialPortException e) {
					Logger.getInstance().logError("检测端口"+serialmodem.getPort()+"时关闭端口出现错误", e, serialmodem.getGatewayID());
				}
			}
		}
	}
	
	
	/**
	 * Returns the first line of exactly 15 digits, else "". The input is the AT+CGSN reply with
	 * its line breaks kept; each line is cleaned as getAtWaitCycles() cleans the whole reply.
	 */
	private String parseImei(String result) {
		StringReader stringReader = new StringReader(result);
		BufferedReader reader = new BufferedReader(stringReader);
		while (true) {
			String line = null;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				// After an IOException, line stays null and the method returns "".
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
			// Per line, this is the same cleanup as getAtWaitCycles, combined into one
			// alternation.
			line = line.replaceAll("\\s+", "").replaceAll("AT|CGSN|OK|\"|'|:|\\+", "");
			if (line.matches("[0-9]{15}")) {
				return line;
			}
		}
	}
	
	/**
	 * Skipped when the "serialnumber" option is set. The key is the text after the last comma of
	 * the entry 1 reply. An empty reply, or one not tagged "WMSN" and without ERROR, gets a random
	 * entry written and read back. The number is then field 1 with its quotes removed:
	 * +CPBR:1,"12345678901234567",129,"WMSN" gives 12345678901234567.
	 */
	private void getImei() throws Exception {
		Object serialnumber = options.getProperty("serialnumber");
		if (serialnumber != null) return;
		
		String result = null;
		result = athandle("AT+WAIP=0\r");
		
		result = athandle("AT+CPBS=\"ME\"\r");
		result = athandle("AT+CPBR=1\r");
		
		String key = result.substring(result.lastIndexOf(',') + 1);
		System.out.println("key:" + key);
		if (result.equals("") || !key.equals("\"WMSN\"")) {
			if (result.indexOf("ERROR") == -1) {
				String wmsn = getWMSN();
				athandle("AT+CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
				result = athandle("AT+CPBR=1\r");
			}
		}
		result = result.substring(result.indexOf(':') + 1);
		key = result.substring(result.lastIndexOf(',') + 1);
		if (result.indexOf("ERROR") != -1) {
		}else if (result.trim().equals("")) {
		}else if (!key.equals("\"WMSN\"")) {
		}else {
			String str = result.split(",")[1];
			serialmodem.setSerialnum(str.substring(1, str.length() - 1));
		}
	}
	
	/**
	 * Caret variant of getImei. Unlike getImei, a reply containing ERROR is also treated as an
	 * empty entry, so a random WMSN entry is written and read back.
	 */
	private void loadSerialNumberFromPhonebook() throws Exception {
		Object serialnumber = options.getProperty("serialnumber");
		if (serialnumber != null) return;
		
		String result = null;
		result = athandle("AT+CPBS=\"ME\"\r");
		result = athandle("AT^CPBR=1\r");
		String key = "";
		if (result.indexOf("ERROR") != -1) {
			String wmsn = getWMSN();
			athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
			result = athandle("AT^CPBR=1\r");
		} else {
			key = phonebookKey(result);
			if (result.equals("") || !key.equals("\"WMSN\"")) {
				if (result.indexOf("ERROR") == -1) {
					String wmsn = getWMSN();
					athandle("AT^CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
					result = athandle("AT^CPBR=1\r");
				}
			}
		}
		// Drops the "+...:" prefix, so split(",")[1] is the quoted number written by AT^CPBW.
		result = result.substring(result.indexOf(':') + 1);
		key = phonebookKey(result);
		if (result.indexOf("ERROR") != -1) {
		}else if (result.trim().equals("")) {
		}else if (!key.equals("\"WMSN\"")) {
		}else {
			String str = result.split(",")[1];
			serialmodem.setSerialnum(str.substring(1, str.length() - 1));
		}
	}

	/**
	 * Each of the 17 characters is drawn uniformly from the ten digits, so the value can start
	 * with '0'. A new Random is created per call.
	 */
	private static String getWMSN() {
		char[] nums = new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
		Random rand = new Random();
		String wmsn = "";
		for (int i = 0; i < 17; i++) wmsn += nums[rand.nextInt(10)];
		return wmsn;
	}
	
	public static void main(String[] args) {

	}

}
