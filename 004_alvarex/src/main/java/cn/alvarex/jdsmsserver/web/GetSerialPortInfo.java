/*
 * Probes a GSM modem on a serial port and reports what it finds to a local parent process over a
 * socket. main reads a Properties object from the socket, and handler opens the port named by
 * "portname". It then tries baud rates, checks that the modem answers AT, and asks for signal,
 * manufacturer, model, card id and serial number. Each result goes into the shared serialmodem
 * bean, which main sends back. The instance methods share the port and stream fields, so open must
 * run before init, and init before any AT query.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class GetSerialPortInfo {
	
	/**
	 * Stays open across baud-rate attempts and is closed only at the end of handler.
	 */
	protected SerialPort serialPort = null;

	private CommPortIdentifier portId = null;
	
	private InputStream inStream = null;
	private OutputStream outStream = null;

	public SerialModemBean serialmodem = null;
	
	protected Properties options = null;
	
	/**
	 * Rates tried in order when no "baudrate" option is given: 115200 first, then 9600.
	 */
	public static int[] botelvs=new int[]{
		115200,
		9600
	};

	public static final String PORT_NAME = "portname";

	public static final String BAUDRATE = "baudrate";

	public static final String AT = "at";

	public static final String NOCSQ = "csq";

	public static final String NOCCID = "ccid";

	public static final String NOMODEL = "model";

	public static final String NOSERIALNUMBER = "serialnumber";

	public static final String NOMANUFACTURER = "manufacturer";
	
	public static final String CFUN = "cfun";
	
	public static final int SERVER_PORT = 8092;
	
	public GetSerialPortInfo(Properties options) {
		this.options = options;
		// Uses an empty port name when "portname" is absent; open then looks up that name.
		serialmodem = new SerialModemBean(options.getProperty("portname", ""),null);
	}
	
	protected void open() throws Exception {
		portId = CommPortIdentifier
				.getPortIdentifier(serialmodem.getPort());

		// Waits up to 1200 ms for the port if another owner holds it.
		serialPort = (SerialPort) portId.open("jdsmsCommTester", 1200);

		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
		// A read returns after 7 bytes arrive or 200 ms pass, whichever comes first. The read
		// loops below depend on this to end.
		serialPort.enableReceiveThreshold(7);
		serialPort.enableReceiveTimeout(200);
	}

	protected void init(int botelv) throws Exception {

		serialPort.setSerialPortParams(botelv,SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		// Streams are fetched again on every init because close() shuts them after each attempt.
		inStream = serialPort.getInputStream();

		outStream = serialPort.getOutputStream();
		
		serialmodem.setBaudrate(botelv);
	}

	protected void testOK() throws Exception {
		String response = null;

		String[] result = null;

		outStream.write("AT\r".getBytes());

		response = "";

		int c = inStream.read();

		while (c != -1) {

			response += (char) c;

			c = inStream.read();
		}

		// Example: "AT\r\r\nOK\r\n" becomes "AT OK ", which splits to ["AT","OK"] because trailing
		// empty strings are dropped. An empty reply gives [""], which fails the check below.
		result = response.replaceAll("\\s+\\s+", " ").replaceAll("\n", " ")
				.replaceAll("\r", " ").split(" ");
		
		if (result[result.length - 1].indexOf("OK") == -1
				&& result[result.length - 1].indexOf("ERROR") == -1)
			throw new Exception();

		// Stores the last token, "OK" or one containing "ERROR". handler reads it to decide
		// whether a failure counts.
		serialmodem.setAtFlag(result[result.length - 1]);
	}

	//获取CCID
	protected void getCardNumber() throws Exception {
		// The presence of the key skips the query, whatever its value.
		if (options.getProperty(NOCCID) != null) {
			return;
		}
		String result = null;

		result = athandle("AT+CCID\r");
		
		if(result.indexOf("ERROR")==-1)
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
	}
	
	//获取CCID
	protected void getCardNumber1() throws Exception {
		if (options.getProperty(NOCCID) != null) {
			return;
		}
		String result = null;

		result = athandle("AT+CXXCID\r");
		
		if(result.indexOf("ERROR")==-1)
			serialmodem.setCcid(result.substring(result.indexOf(':') + 1));
	}
	
	protected void getSignal() throws Exception {
		if (options.getProperty(NOCSQ) != null) {
			return;
		}

		String result = null;
		String matchStr="\\+CSQ:\\d{1,2},\\d{1,2}";

		result = athandle("AT+CSQ\r");

		// Example: "+CSQ:18,99" matches and stores "18,99". A reply that fits neither the pattern
		// nor contains ERROR aborts the attempt.
		if(result.matches(matchStr))
			serialmodem.setCsq(result.substring(result.indexOf(':') + 1));
		else if(result.indexOf("ERROR")==-1)
			throw new Exception();
	}
	
	//获取 serial number
	protected void getSerialNumber() throws Exception {
		if (options.getProperty(NOSERIALNUMBER) != null) {
			return;
		}

		String result = null;
		String matchStr="SerialNumber[a-z0-9A-Z]+";
		
		result = athandle("AT+WMSN\r");

		// Example: "SerialNumber12AB" stores "12AB".
		if(result.matches(matchStr))
			serialmodem.setSerialnum(result.replace("SerialNumber",""));
		else if(result.indexOf("ERROR")==-1)
			throw new Exception();
	}
	
	//获取 serial number
	protected void getSerialNumber1() throws Exception {
		if (options.getProperty(NOSERIALNUMBER) != null) {
			return;
		}

		String result = null;
		String matchStr="[a-z0-9A-Z]+";
		
		result = athandle("AT+CGSN\r");

		// With no ':' in the reply, indexOf gives -1, so the whole string is kept.
		result=result.substring(result.indexOf(':')+1);
		
		if(result.matches(matchStr))
			serialmodem.setSerialnum(result.substring(result.indexOf(':')+1));
		else if(result.indexOf("ERROR")==-1)
			throw new Exception();
	}

	protected void getManufacturer() throws Exception {
		if (options.getProperty(NOMANUFACTURER) != null) {
			return;
		}

		String result = null;

		result = athandle("ATI\r");

		// An ERROR reply leaves the manufacturer empty, so handler runs none of its per-vendor
		// branches. Any unrecognised text throws instead.
		if(result.indexOf("ERROR")!=-1)
			serialmodem.setManufacturer("");
		else if(result.indexOf("WAVECOM")!=-1)
			serialmodem.setManufacturer("Wavecom");
		else if(result.indexOf("SIEMENS")!=-1)
			serialmodem.setManufacturer("Siemens");
		else if(result.indexOf("huawei")!=-1)
			serialmodem.setManufacturer("Huawei");
		else
			throw new Exception();
	}
	
	protected void getModel1() throws Exception {
		if (options.getProperty(NOMODEL) != null) {
			return;
		}
		
		String result = null;

		result = athandle("AT+CGMR\r");
		
		System.out.println("debug: "+result);

		if(result.indexOf("ERROR")!=-1)
			serialmodem.setModel("");
		else if(result.indexOf("WISM")!= -1)
			serialmodem.setModel("WISMOQCDMA");
		else
			serialmodem.setModel("");
	}
	
	protected void getModel2() throws Exception {
		if (options.getProperty(NOMODEL) != null) {
			return;
		}
		
		String result = null;

		result = athandle("AT+CGMM\r");

		if(result.indexOf("ERROR")!=-1)
			serialmodem.setModel("");
		else
			serialmodem.setModel(result);
	}
	
	protected String athandle(String cmd) throws Exception{
		String response = null;
		outStream.write(cmd.getBytes());
		outStream.flush();

		response = "";
		int c = inStream.read();

		while (c != -1) {
			response += ((char) c);
			c = inStream.read();

		}
		
		System.out.println(response);
		
		// Removes the echoed command, then the trailing OK with its surrounding whitespace, then
		// all remaining whitespace. Example: "AT+CSQ\r\r\n+CSQ: 18,99\r\n\r\nOK\r\n" becomes
		// "+CSQ:18,99".
		response = response.replace(cmd, "").replaceAll("\\s+OK\\s+", "").replaceAll("\\s+", "");
		
		return response;
	}

	protected void close()
	{
		// Closes only the streams; the port itself stays open for the next baud attempt.
		IOUtils.closeQuietly(inStream);
		IOUtils.closeQuietly(outStream);
	}

	public void handler()  {
		
		try {
			open();
		}
		catch(Exception e)
		{
			serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			e.printStackTrace();
			return;
		}

		for (int i=0;i<botelvs.length;i++) {

			// Read on each pass. When a rate is configured, the loop breaks after one attempt
			// whatever the outcome.
			int botelv = Integer.parseInt(options.getProperty(BAUDRATE, "0"));
			try {
				if(botelv==0)
				{
					init(botelvs[i]);//寻找最大的波特率
				}
				else
					init(botelv);//使用指定的波特率
				
				// Marked STOPPED before testing, so a later exception downgrades it to FAILURE
				// only when the AT check did not store "OK".
				serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
				
				testOK();

				getSignal();

				getManufacturer();
				
				// Each vendor uses different commands for model, card id and serial number.
				if(serialmodem.getManufacturer().equalsIgnoreCase("Siemens"))
				{
					getModel2();
					getCardNumber1();
					getSerialNumber1();
				}else if(serialmodem.getManufacturer().equalsIgnoreCase("huawei"))
				{
					getModel2();
					getCardNumber();
					getSerialNumber1();
				}else if(serialmodem.getManufacturer().equalsIgnoreCase("WAVECOM"))
				{
					getModel1();
					//区别型号，wismoqcdma内镶的是CDMA电信模块，SMS模式为文本模式
					if(serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA"))
					{
						getSerialNumber1();
						serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
					}else
					{
						getSerialNumber();
					}
					getCardNumber();
				}
			} catch (Exception e) {
				if(!serialmodem.getAtFlag().equals("OK"))
					serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			}finally
			{
				close();
			}

			// Moves on to the next rate only while auto-detecting and the attempt failed. If both
			// rates fail, the status stays FAILURE.
			if(serialmodem.getStatus()==AGatewayHelper.GatewayStatuses.FAILURE&&botelv==0)
				continue;
			
			break;
		}
		
		if (serialPort != null) {
			serialPort.close();
		}
	}
	
	public static void main(String[] args) throws Exception {
		Properties options = new Properties();
	
		try{

			Socket client = new Socket();

			// Gives up connecting to the parent after 10 seconds.
			client.connect(new InetSocketAddress("127.0.0.1",SERVER_PORT), 10*1000);
			
			//读取Properties
			ObjectInputStream oin = new ObjectInputStream(client.getInputStream()) {
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Deserialization accepts only the Properties, Hashtable and String classes.
					// Any other class in the stream raises InvalidClassException, an IOException
					// handled below.
					if (!name.equals(Properties.class.getName())
							&& !name.equals(java.util.Hashtable.class.getName())
							&& !name.equals(String.class.getName()))
						throw new InvalidClassException(name, "unexpected class in options stream");
					return super.resolveClass(desc);
				}
			};
			
			options = (Properties) oin.readObject();

			//处理数据
			GetSerialPortInfo getter=new GetSerialPortInfo(options);

			getter.handler();

			//发送数据
			ObjectOutputStream oout=new ObjectOutputStream(client.getOutputStream());

			// Sends the bean even when probing failed, so the parent reads the status field.
			oout.writeObject(getter.serialmodem);
			oout.flush();
			
			//等待父进程读取完数据才结束运行
			client.getInputStream().read();
		}catch(IOException e)
		{
			e.printStackTrace();
		}catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		
		// Exits with code 0 in every case, so the parent must inspect the returned bean rather
		// than the exit code.
		System.exit(0);
	}
}
