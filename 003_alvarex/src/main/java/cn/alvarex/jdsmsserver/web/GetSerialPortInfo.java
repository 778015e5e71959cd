/*
 * Identifies a modem attached to a serial port and fills the inherited serialmodem with what it
 * reports. handler opens the port, sets a baud rate, checks that the modem answers AT, then reads
 * signal strength and manufacturer; the manufacturer decides which model query runs, and the model
 * decides which serial-number and SIM card-number commands follow. Every exchange goes through
 * athandle, which returns the reply with all whitespace removed, and a present options key skips
 * the matching query. main runs one probe as a short-lived process: it receives the options over a
 * local socket, runs handler, sends serialmodem back and exits.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.io.IOUtils;

public class GetSerialPortInfo extends GetPortInfo{
	/**
	 * Created in open and used by every AT exchange; handler closes it once probing ends.
	 */
	protected SerialPort serialPort = null;
	private InputStream inStream = null;
	private OutputStream outStream = null;
	/**
	 * Keys such as csq, ccid, model, serialnumber and manufacturer act only by being present: any
	 * value, even empty, makes the matching method return without sending a command.
	 */
	protected Properties options = null;
	/**
	 * Rates tried in this order when no baudrate option is given; handler moves on to the next
	 * only after a pass that ends in FAILURE.
	 */
	public static int[] botelvs = {
             115200,9600
	};
	public static final String PORT_NAME = "portname";
	public static final String BAUDRATE = "baudrate";
	public static final String AT = "at";
	public static final String NOCSQ = "csq";
	public static final String NOCCID = "ccid";
	public static final String NOVERSION = "version";
	public static final String NOMODEL = "model";
	public static final String NOSERIALNUMBER = "serialnumber";
	public static final String NOMANUFACTURER = "manufacturer";
	public static final String CFUN = "cfun";
	/**
	 * Local TCP port that main connects to in order to receive the options and return the result.
	 */
	public static final int SERVER_PORT = 8092;
	public GetSerialPortInfo(Properties options){
    	super();
    	this.options = options;
    	// The port name falls back to an empty string when the portname key is missing, so opening
    	// the port is what reports the problem.
    	serialmodem =  new SerialModemBean(options.getProperty(PORT_NAME,""),null);
    }
    //打开串口
    protected void open() throws Exception{
        try {	
        	serialPort = new SerialPort(serialmodem.getPort());
        	serialPort.openPort();
        	// Zero is jssc's constant for no flow control.
        	serialPort.setFlowControlMode(0);
        } catch (SerialPortException exa) {
        	throw exa;
        }
    }
	//设置波特率
    protected void init(int botelv) throws Exception{
    	try {
    	    // Passes 8 data bits, 1 stop bit and no parity; the rate is recorded in serialmodem
    	    // only after setParams succeeds, so a rejected rate leaves the earlier value.
    	    serialPort.setParams(botelv, // 波特率
    	    		8, // 数据位
    	    		1, // 停止位
    	    		0);// 校验位
    	    serialmodem.setBaudrate(botelv);
    	}catch (SerialPortException e) {
        	throw e;
        }
    }

    //测试OK
    protected void testOK() throws Exception{
    	// The first AT exchange only drains whatever the modem sends first; its reply is read and
    	// thrown away, and only the second reply is judged.
    	String response = "";
    	String[] result = null;
    	int count = 0;
    	boolean flag = serialPort.writeString("AT\r");
    	Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
    	// After AT_WAIT, polls up to 15 times at 200 ms, at most 3 s more, for the first byte.
    	while(serialPort.getInputBufferBytesCount() <= 0){
			Thread.sleep(200);
			count++;
			if(count==15){
				break;
			}
		}
    	// count reaches 15 only through the break; the buffer is checked again because bytes may
    	// have come in during the last sleep.
    	if(count>=15 && serialPort.getInputBufferBytesCount() <= 0){
			Logger.getInstance().logError("\u8d85\u8fc73s\u53d1\u9001at\u6307\u4ee4\u6ca1\u6709\u5f97\u5230\u8fd4\u56de\u6570\u636e", null, null);
			throw new Exception();
		}
    	response = serialPort.readString();//读取之前的
    	flag = serialPort.writeBytes("AT\r".getBytes());
    	Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
    	count = 0;
    	// This wait allows up to 30 polls, 6 s, and does not throw on silence; an empty reply then
    	// fails the OK/ERROR check below.
    	while(serialPort.getInputBufferBytesCount() <= 0){
			Thread.sleep(200);
			count++;
			if(count==30){
				break;
			}
		}
    	
    	response = serialPort.readString();
    	// Runs of two or more whitespace characters become one space, then single line breaks do
    	// too, before splitting on spaces. For example "AT\r\r\nOK\r\n" becomes "AT OK ", which
    	// splits to ["AT","OK"], so the last token is "OK".
    	result=response.replaceAll("\\s+\\s+"," ").replaceAll("\n"," ").replaceAll("\r", " ").split(" ");

		// A last token containing ERROR also counts as an answer here; only a reply with neither
		// word throws.
		if(result[result.length-1].indexOf("OK")==-1 && result[result.length-1].indexOf("ERROR")==-1){
			throw new Exception();
		}
		//测试正常则保存at
		serialmodem.setAtFlag(result[result.length-1]);
    }
    //AT+CCID
	protected void getCardNumber() throws Exception{
		// Each card-number variant follows this shape: send one command and, if no ERROR comes
		// back, keep the text after the first colon. With no colon, indexOf gives -1, the
		// substring starts at 0 and the whole reply is kept; for example "+CCID:ABC123" stores
		// "ABC123".
		if(options.getProperty(NOCCID) != null){
			return ;
		}
		String result = null;
		result = athandle("AT+CCID\r");
		if(result.indexOf("ERROR") == -1){
		    serialmodem.setCcid(result.substring(result.indexOf(':')+1));
		}
	}
	//AT+CICCID
	protected void getCardNumberForINCORPORATED() throws Exception{
		if(options.getProperty(NOCCID) != null){
			return ;
		}
		String result = null;
		result = athandle("AT+CICCID\r");
		if(result.indexOf("ERROR") == -1){
			serialmodem.setCcid(result.substring(result.indexOf(':')+1));
		}
	}
	//AT^ICCID
	protected void getCardNumber2() throws Exception{
		if(options.getProperty(NOCCID) != null){
			return ;
		}
		String result = null;
		result = athandle("AT^ICCID?\r");
		if(result.indexOf("ERROR") == -1){
			serialmodem.setCcid(result.substring(result.indexOf(':')+1));
		}
	}
	protected void getCardNumber3() throws Exception{
		getCardNumber2();
	}
	//AT+CXXCID
	protected void getCardNumber1() throws Exception{
		if(options.getProperty(NOCCID) != null){
			return ;
		}
		String result = null;
		result = athandle("AT+CXXCID\r");
		if(result.indexOf("ERROR") == -1){
		   serialmodem.setCcid(result.substring(result.indexOf(':')+1));
		}
	}
	//AT+ICCID
	protected void getCardNumber4() throws Exception{
		if(options.getProperty(NOCCID) != null){
			return ;
		}
		String result = null;
		result = athandle("AT+ICCID\r");
		if(result.indexOf("ERROR") == -1){
			serialmodem.setCcid(result.substring(result.indexOf(':')+1));
		}
	}
	//获得信号
	//CSQ:
	protected void getSignal() throws Exception{
		if(options.getProperty(NOCSQ) != null){
			return ;
		}
		String result = null;//+CSQ: 21,99
		// athandle has already removed spaces, so "+CSQ: 21,99" arrives as "+CSQ:21,99" and
		// "21,99" is stored. A reply with no match and no ERROR throws, while an ERROR reply
		// leaves csq unchanged.
		String matchStr="\\+CSQ:\\s*\\d{1,2},\\d{1,2}";
    	Pattern signalPattern = Pattern.compile(matchStr);
    	result = athandle("AT+CSQ\r");
    	Matcher signalMatcher = signalPattern.matcher(result);
    	if(signalMatcher.find()){
    		result = signalMatcher.group(0);
    		serialmodem.setCsq(result.substring(result.indexOf(':')+1));
    	}else{
    		if(result.indexOf("ERROR") == -1)
    			throw new Exception();
    	}
	}
	
	/**
	 * Returns the constant "version" when skipped; athandle never returns null, so otherwise the
	 * stripped ATI3 reply is returned and serialmodem is not touched.
	 */
	protected String getVersion() throws Exception{
		if(options.getProperty(NOVERSION) != null){
            return  NOVERSION;
		}
		String result = null;
		result = athandle("ATI3\r");
		if(result == null)
			return NOVERSION;
		return result;
	}
	//AT+WMSN
	protected void getSerialNumber() throws Exception{
		if(options.getProperty(NOSERIALNUMBER) != null){
			return ;
		}
		String result = null;
		// Since athandle strips whitespace, "SerialNumber ABC1" arrives as "SerialNumberABC1" and
		// matches the first pattern, while "+WMSN:SerialNumber:ABC1" matches only the second. Both
		// store "ABC1".
		String matchStr="SerialNumber[a-z0-9A-Z]+";
		String matchStr1="\\+WMSN:SerialNumber:[a-z0-9A-Z]+";
		Logger.getInstance().logInfo("TO SEND AT+WMSN (2)", null, null);
		result = athandle("AT+WMSN\r");
		if(result.matches(matchStr) || result.matches(matchStr1)){
			if(result.matches(matchStr))
				serialmodem.setSerialnum(result.replace("SerialNumber", ""));
			else
			    serialmodem.setSerialnum(result.replaceFirst("\\+WMSN:SerialNumber:", ""));
		}else {
			// Fallback for other shapes: keep everything after the 12 characters of
			// "SerialNumber". Replies with ERROR or NOT fall back to AT+CGSN, and anything else
			// throws.
			if(result.indexOf("SerialNumber") != -1){
		       serialmodem.setSerialnum(result.substring(result.indexOf("SerialNumber")+12));
			}else{
				if(result.indexOf("ERROR") != -1){
		           getSerialNumber1();
				}else if(result.indexOf("NOT") != -1){
					getSerialNumber1();
				}else {
					throw new Exception();
				}
			}
		}
	}
	//AT+CGSN
	protected void getSerialNumber1() throws Exception{
		if(options.getProperty(NOSERIALNUMBER) != null){
			return ;
		}
		String result = null;
		String matchStr="[a-z0-9A-Z]+";
		result = athandle("AT+CGSN\r");
		// Cuts any prefix up to the first colon; a value that then passes the alphanumeric check
		// has no colon left, so the second substring keeps all of it.
		result = result.substring(result.indexOf(':')+1);
		if(result.matches(matchStr)){
			serialmodem.setSerialnum(result.substring(result.indexOf(':')+1));
		}else{
			if(result.indexOf("ERROR") == -1)
				throw new Exception();
		}
	}
	/**
	 * Tests run in order and the first substring hit wins, so the name ending in "_Ltd" must be
	 * tested before its shorter prefix, and the two TDTech spellings give one name. Only the final
	 * test ignores case. An unknown reply throws and leaves the previous manufacturer in place.
	 */
	protected void getManufacturer() throws Exception{
		if(options.getProperty(NOMANUFACTURER) != null){
			return ;
		}
		String result = null;
		result = athandle("ATI\r");
		System.out.println("result="+result);
		if(result.indexOf("ERROR") != -1){
			serialmodem.setManufacturer("");
		}else if(result.indexOf("WAVECOM") != -1 || result.indexOf("WISMOQ") != -1 || result.indexOf("SierraWireless") != -1){
			serialmodem.setManufacturer("Wavecom");
		}else if(result.indexOf("SIEMENS") != -1){
			serialmodem.setManufacturer("Siemens");
		}else if(result.indexOf("Quectel_Ltd") != -1){
			serialmodem.setManufacturer("Quectel_Ltd");
		}else if(result.indexOf("Quectel") != -1){
			serialmodem.setManufacturer("Quectel");
		}else if(result.indexOf("Yuga") != -1){
			serialmodem.setManufacturer("Yuga");
		}else if(result.indexOf("TDTech") != -1){
			serialmodem.setManufacturer("TDTech");
		}else if(result.indexOf("TD Tech") != -1){
			serialmodem.setManufacturer("TDTech");
		}else if(result.indexOf("MEIG") != -1){
			serialmodem.setManufacturer("MEIG");
		}else if(result.indexOf("INCORPORATED") != -1){
			serialmodem.setManufacturer("INCORPORATED");
		}else{
		    result = result.toLowerCase();
		    if(result.indexOf("huawei") != -1){
			   serialmodem.setManufacturer("Huawei");
		    }else {
		    	throw new Exception();
			}
		}
	}
	/**
	 * Reads the revision (AT+CGMR) rather than the model; only the WISM marker is recognised, and
	 * every other reply clears the model.
	 */
	protected void getModel1() throws Exception {
		if(options.getProperty(NOMODEL) != null){
			return ;
		}
		String result = null;
		result = athandle("AT+CGMR\r");
		System.out.println("debug: "+result);
		if(result.indexOf("ERROR") != -1){
			serialmodem.setModel("");
		}else if(result.indexOf("WISM") != -1){
			serialmodem.setModel("WISMOQCDMA");
		}else{
			serialmodem.setModel("");
		}
	}
	
	protected void getModel2() throws Exception {
		getModel();
	}
	
	/**
	 * The first substring hit wins. Several stored names differ from the text matched (hyphen to
	 * underscore, or the SIMCOM_SIM prefix dropped), and handler compares against the stored
	 * names. ERROR or an unknown reply gives "".
	 */
	protected void getModel() throws Exception{
		if(options.getProperty(NOMODEL) != null){
			return ;
		}
		String result = null;
		result = athandle("AT+CGMM\r");
		if(result.indexOf("ERROR") != -1){
			serialmodem.setModel("");
		}else if(result.indexOf("Quectel_M35") != -1){
			serialmodem.setModel("Quectel_M35");
		}else if(result.indexOf("Quectel_M26") != -1){
			serialmodem.setModel("Quectel_M26");
		}else if(result.indexOf("EC20F") != -1){
			serialmodem.setModel("EC20F");
		}else if(result.indexOf("MC323") != -1){
			serialmodem.setModel("MC323");
		}else if(result.indexOf("MG301") != -1){
			serialmodem.setModel("MG301");
		}else if(result.indexOf("ME909") != -1){
			serialmodem.setModel("ME909");
		}else if(result.indexOf("MT5710") != -1){
			serialmodem.setModel("MT5710");
		}else if(result.indexOf("MH5000-82M") != -1){
			serialmodem.setModel("MH5000-82M");
		}else if(result.indexOf("ME901") != -1){
			serialmodem.setModel("ME901");
		}else if(result.indexOf("CLM920_NC5") != -1){
			serialmodem.setModel("CLM920_NC5");
		}else if(result.indexOf("CLM920_RC3") != -1){
			serialmodem.setModel("CLM920_RC3");
		}else if(result.indexOf("CLM920_RV3") != -1){
			serialmodem.setModel("CLM920_RV3");
		}else if(result.indexOf("CLM920_LV9") != -1){
			serialmodem.setModel("CLM920_LV9");
		}else if(result.indexOf("A7600C1-SE") != -1){
			serialmodem.setModel("A7600C1_SE");
		}else if(result.indexOf("SIMCOM_SIM7600CE-L") != -1){
			serialmodem.setModel("7600CE_L");
		}else if(result.indexOf("SIMCOM_SIM7600CE-JT1S") != -1){
			serialmodem.setModel("7600CE_JT1S");
		}else if(result.indexOf("SIMCOM_SIM7600CE-T") != -1){
			serialmodem.setModel("7600CE_T");
		}else if(result.indexOf("SIMCOM_SIM7600E-H") != -1){
			serialmodem.setModel("7600E_H");
		}else if(result.indexOf("MH5000-31") != -1){
			serialmodem.setModel("MH5000-31");
		}else if(result.indexOf("SLM750-V") != -1){
			serialmodem.setModel("SLM750_V");
		}else{
			serialmodem.setModel("");
		}
	}
	/**
	 * Sends one command and collects the bytes that have arrived once the reply wait ends, then strips the
	 * echoed command, an "OK" that has whitespace on both sides, and all remaining whitespace. For
	 * example, "AT+CSQ\r\r\n+CSQ: 21,99\r\n\r\nOK\r\n" becomes "+CSQ:21,99". Because of this,
	 * callers never see spaces or line breaks in the reply.
	 */
	protected String athandle(String cmd) throws Exception{
		String response = null;
		 serialPort.writeBytes(cmd.getBytes());
	     // After AT_WAIT, waits at most 30 × 200 ms for the first byte, then reads only what has
	     // arrived at that moment.
	     Thread.sleep(Service.getInstance().getSettings().AT_WAIT);
	     int count = 0;
	     while(serialPort.getInputBufferBytesCount() <= 0 && count < 30){
	    	 Thread.sleep(200);
	    	 count++;
	     }
	     response = serialPort.readString();
	     // Turning null into "" lets every caller call indexOf and matches on the result without a
	     // null check.
	     if(response == null){
	    	 response = "";
	     }
	     System.out.println(response);
		//去除命令回显、OK和空白字符
	     response = response.replace(cmd, "");
		 response = response.replaceAll("\\s+OK\\s+","");
		 response = response.replaceAll("\\s+","");	
		return response;
	}
	/**
	 * closeQuietly ignores null and swallows close errors; the serial port itself is closed in
	 * handler, not here.
	 */
	protected void close(){
		IOUtils.closeQuietly(inStream);
		IOUtils.closeQuietly(outStream);
	}
	/**
	 * On an open failure, handler marks the port FAILURE and returns before any baud rate is
	 * tried.
	 */
	@Override
	public void handler(){
		
		try {			 
			 open();
	    } catch (Exception e1) {
	    	serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
	    	e1.printStackTrace();
	    	return;
		} 
		for(int i=0;i<GetSerialPortInfo.botelvs.length;i++){ 
			// The default 0 means auto mode, cycling through botelvs; any other value is used as
			// given, and the loop ends after that single pass.
			int botelv = Integer.parseInt(options.getProperty(BAUDRATE,"0"));
			try{
			if(botelv == 0){
				init(botelvs[i]);
			}else{
				init(botelv);
			}
			// Each pass starts as STOPPED, so a FAILURE from an earlier rate does not carry over.
			serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
		    testOK();//如果指令超时 没有放回，舍弃
		    
		    getSignal();
		    getManufacturer();
		    // The manufacturer chooses the model query and the commands for serial and card
		    // number; comparisons ignore case. A manufacturer with no branch gets only signal and
		    // manufacturer.
		    if(serialmodem.getManufacturer().equalsIgnoreCase("Siemens")){
		    	getModel2();
		    	getCardNumber1();
		    	getSerialNumber1();
		    }else if(serialmodem.getManufacturer().equalsIgnoreCase("Huawei")){
		    	getModel2();
		    	// This model switches to text protocol, and its serial number comes from phonebook
		    	// entry 1.
		    	if(serialmodem.getModel().equalsIgnoreCase("MC323")){
		    		serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
		    		storeSerialNumberInPhonebook();
		    	}
		    	if(serialmodem.getModel().equalsIgnoreCase("MG301")){
		    		String result = null;
					// The AT+CGSN reply is stored whole, whitespace-stripped, without the colon
					// cut that getSerialNumber1 applies.
					result = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
		    	}
		    	
		    	getCardNumber();
		    }else if (serialmodem.getManufacturer().equalsIgnoreCase("WAVECOM")){
		    	 getModel1();
		    	 if(serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA")){
		    		getSerialNumber1();
		      	   serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
		    	 }else{
		    		 getSerialNumber();
		    	 }
	    	     getCardNumber();
	   
		    }else if(serialmodem.getManufacturer().equalsIgnoreCase("Yuga")){
		    	getModel();
		    	if(serialmodem.getModel().equalsIgnoreCase("CLM920_RC3")){
		    		getCardNumber4();
		    	}else if(serialmodem.getModel().equalsIgnoreCase("CLM920_RV3")){
		    		getCardNumber4();
		    	}else if(serialmodem.getModel().equalsIgnoreCase("CLM920_LV9")){
		    		getCardNumber4();
		    	}else if(serialmodem.getModel().equalsIgnoreCase("CLM920_NC5")){
		    		getCardNumber();
		    	}
		    }else if(serialmodem.getManufacturer().equalsIgnoreCase("INCORPORATED")){
		    	getModel();
		    	if(serialmodem.getModel().equalsIgnoreCase("A7600C1_SE")){
		    		 String result = null;
					 result = athandle("AT+CGSN\r");
					 serialmodem.setSerialnum(result);
		    		 getCardNumberForINCORPORATED();
		       }else if(serialmodem.getModel().equalsIgnoreCase("7600CE_L")){
		    	   String result = null;
				   result = athandle("AT+CGSN\r");
				   serialmodem.setSerialnum(result);
		    	   getCardNumberForINCORPORATED();
		       }else if(serialmodem.getModel().equalsIgnoreCase("7600CE_JT1S")){
		    	   String result = null;
				   result = athandle("AT+CGSN\r");
				   serialmodem.setSerialnum(result);
		    	   getCardNumberForINCORPORATED();
		       }else if(serialmodem.getModel().equalsIgnoreCase("7600CE_T")){
		    	   String result = null;
				   result = athandle("AT+CGSN\r");
				   serialmodem.setSerialnum(result);
		    	   getCardNumberForINCORPORATED();
		       }else if(serialmodem.getModel().equalsIgnoreCase("7600E_H")){
		    	   String result = null;
				   result = athandle("AT+CGSN\r");
				   serialmodem.setSerialnum(result);
		    	   getCardNumberForINCORPORATED();
		       }
		    }else if(serialmodem.getManufacturer().equalsIgnoreCase("TDTech")){
		    	getModel();
		    	if(serialmodem.getModel().equalsIgnoreCase("ME909")){
		    		 String result = null;
					 result = athandle("AT+CGSN\r");
					 serialmodem.setSerialnum(result);
					 getCardNumber2();
		    	}else if(serialmodem.getModel().equalsIgnoreCase("MH5000-82M")){
		    		String result = null;
				    result = athandle("AT+CGSN\r");
				    serialmodem.setSerialnum(result);
				    getCardNumber2();
		    	}else if(serialmodem.getModel().equalsIgnoreCase("ME901")){
		    		String result = null;
				    result = athandle("AT+CGSN\r");
				    serialmodem.setSerialnum(result);
				    getCardNumber();
		    	}else if(serialmodem.getModel().equalsIgnoreCase("MT5710")){
		    		String result = null;
						result = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(result);
						getCardNumber2();
			    }
		    }else if(serialmodem.getManufacturer().equalsIgnoreCase("MEIG")){
		    	getModel();
		    	if(serialmodem.getModel().equalsIgnoreCase("SLM750_V")){
		    		getCardNumber4();
		    	}
		    }
			}catch(Exception e){
				// An exception after a successful AT test leaves STOPPED and whatever fields were
				// already filled; without an "OK" flag the pass counts as FAILURE.
				if(!serialmodem.getAtFlag().equals("OK")){//如果at指令正常 说明操作没问题 发送的数据可能没问题 但是得到的返回数据有问题
	            	serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
	            }
			}
			// For example, if 115200 gets no AT reply, the pass is FAILURE and 9600 is tried; if
			// 9600 fails too, the loop ends with FAILURE.
			if(serialmodem.getStatus() == AGatewayHelper.GatewayStatuses.FAILURE && botelv == 0)
			    continue;
		    break;
		}
	    // Reached after every pass except an open failure, so the port is released before main
	    // sends the result.
	    if(serialPort!=null && serialPort.isOpened()){
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) throws Exception{
    	Properties options = new Properties();
        try {
        	Socket client = new Socket(); 
        	client.connect(new InetSocketAddress("127.0.0.1", SERVER_PORT), 10*1000);
        	// Accepts only Properties, Hashtable and String during deserialization and refuses
        	// proxy classes; anything else raises InvalidClassException, which is caught as an
        	// IOException, so no probe runs.
        	ObjectInputStream oin = new ObjectInputStream(client.getInputStream()){
        		@Override
        		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        			String name = desc.getName();
        			if(!name.equals(Properties.class.getName()) && !name.equals(Hashtable.class.getName())
        					&& !name.equals(String.class.getName())){
        				throw new InvalidClassException(name, "Unexpected class in options stream");
        			}
        			return super.resolveClass(desc);
        		}
        		@Override
        		protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        			throw new InvalidClassException("Unexpected proxy class in options stream");
        		}
        	};
        	options = (Properties)oin.readObject();
        	GetSerialPortInfo	getter = new GetSerialPortInfo(options);
        	getter.handler();
        	ObjectOutputStream oout = new ObjectOutputStream(client.getOutputStream());
        	// serialmodem must be Serializable for writeObject to succeed.
        	oout.writeObject(getter.serialmodem);
        	oout.flush();
        	// Blocks until the peer sends one byte or closes the connection, so the process does
        	// not exit before the result is taken.
        	client.getInputStream().read();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e){
			e.printStackTrace();
		}
        
    	System.exit(0);
	}
	
	  /**
	   * Builds 17 random decimal digits, used as a generated serial number.
	   */
	  private static String getWMSN(){
			char[] nums = {'1','2','3','4','5','6','7','8','9','0'};
			Random rand = new Random();
			String wmsn = "";
			for(int i=0;i<17;i++){
				wmsn = wmsn + nums[rand.nextInt(10)];
			}
			return wmsn;
		}
	    // Reads the serial number kept in phonebook entry 1 ("WMSN"), writing a generated one first if it is missing
	    private void storeSerialNumberInPhonebook() throws Exception{
	      	String result = null;
	      	String key = "";
			// Selects the ME phonebook storage; the reply is not checked.
			result = athandle("AT+CPBS=\"ME\"\r");
			result = athandle("AT^CPBR=1\r");
			// If entry 1 cannot be read, a generated number is written there under the name WMSN
			// and read back.
			if(result.indexOf("ERROR") != -1){
				String wmsn = getWMSN();
				  athandle("AT^CPBW=1,\""+wmsn+"\",129,\"WMSN\"\r");
				  result = athandle("AT^CPBR=1\r");
			}else{
				// Takes the field between the last two commas, searching for the earlier comma
				// from three characters before the end. For example, for
				// ^CPBR:1,"123",129,"WMSN",0 the key is "WMSN" with its quotes.
				key = result.lastIndexOf(",") == -1 ? "" : result.substring(result.lastIndexOf(',',result.length()-3)+1,result.lastIndexOf(","));
				System.out.println("key:"+key);
				// An empty reply or another name in entry 1 causes it to be overwritten with a
				// generated number; the inner check keeps the ERROR case out.
				if(result.equals("") || !key.equals("\"WMSN\"")){
					if(result.indexOf("ERROR") == -1){
						String wmsn = getWMSN();
					    athandle("AT^CPBW=1,\""+wmsn+"\",129,\"WMSN\"\r");
					    result = athandle("AT^CPBR=1\r");
					}
				}
			}
			// From 1,"123",129,"WMSN",0, field 1 is "123" and the quotes are trimmed, storing 123;
			// each early return leaves serialnum unchanged.
			result = result.substring(result.indexOf(':')+1);
			key = result.lastIndexOf(",") == -1 ? "" : result.substring(result.lastIndexOf(',',result.length()-3)+1,result.lastIndexOf(","));
			if(result.indexOf("ERROR") != -1){
				return ;
			}else if(result.trim().equals("")){
				return ;
			}else if(!key.equals("\"WMSN\"")){
				return ;
			}else {
				String str = result.split(",")[1];
				serialmodem.setSerialnum(str.substring(1, str.length()-1));
			}
		}
	}
