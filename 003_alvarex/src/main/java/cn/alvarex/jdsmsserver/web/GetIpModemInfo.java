/*
 * Probes a networked modem over a plain TCP socket and fills the inherited serialmodem record with
 * what it reports: reachability status, AT reply flag, signal quality, manufacturer, model, serial
 * number and SIM card number. handler drives it all: open connects, init takes the socket streams,
 * and every later step sends one AT command through athandle and parses the reply. The
 * manufacturer reply picks a branch, and the model reply then picks which serial and card-number
 * commands are used. close releases the streams in a finally block, so each probe run owns one
 * socket from open to close.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.helper.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class GetIpModemInfo extends GetPortInfo
{

	//程序中对参数所取的名字
	private Socket socket=null;
	
	public static final String  IP_ADDRESS =    "ipaddress";
	public static final String  IP_PORT =    "ipport";
	/**
	 * Source of the IP address and checking port; the constructor and open both read it.
	 */
	private NetDeviceBean deviceBean = null;
	
	
	//需要打开端口时声明下面两个参数
	private InputStream inStream;
	/**
	 * Both streams stay null until init runs; athandle and testOK write and read through them, and
	 * close releases them.
	 */
	private OutputStream outStream;

	//constructor
	public GetIpModemInfo(NetDeviceBean deviceBean) {
		this.deviceBean  = deviceBean;
		// The record is keyed by the text host:port, so each address and checking-port pair gets
		// its own record.
		this.serialmodem = new SerialModemBean(deviceBean.getDeviceIp()+":"+deviceBean.getCheckingPort(), null);
		serialmodem.setModemFlag("IpModem");
		serialmodem.setIpAddress(deviceBean.getDeviceIp());
		serialmodem.setIpPort(deviceBean.getCheckingPort());
	}
    //本方法是获取端口信息的核心
	@Override
	public void handler() {
		try {
			// A failed connect marks the record FAILURE and returns before the try block that
			// holds the finally, so close is not reached on this path.
			open(); 			
		}catch(Exception e){
			serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			return;
		}
		// Reaching this point means the TCP connect worked, so STOPPED is recorded before any AT
		// exchange.
		serialmodem.setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
		try {
			// Order matters: init must run first because athandle needs the streams, and testOK
			// records the AT flag that the catch block below checks.
			init();
			testOK();
			getSignal();
			getManufacturer();
			Logger.getInstance().logInfo("getManufacturer() : "+serialmodem.getManufacturer(), null, null);
			// Comparisons ignore case, so the mixed-case tags that getManufacturer stores still
			// match here; an empty manufacturer matches no branch and leaves only the signal
			// result.
			if (serialmodem.getManufacturer().equalsIgnoreCase("Siemens")) {
				getModel2();
				getCardNumber1();
				getSerialNumber1();
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("huawei")) {
				getModel2();
				// These checks are separate ifs, not a chain: the first two models listed here
				// also fall into the final else below and read their card number with AT+CCID.
				if (serialmodem.getModel().equalsIgnoreCase("MC323")) {
					serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);
					this.restoreSerialFromPhonebook();
					
				}
				if (serialmodem.getModel().equalsIgnoreCase("MG301")) {
					String result = null;
                    result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					
				}
				if (serialmodem.getModel().equalsIgnoreCase("ME909") || serialmodem.getModel().equalsIgnoreCase("MT5710")
						|| serialmodem.getModel().equalsIgnoreCase("MH5000-31")||serialmodem.getModel().equalsIgnoreCase("MH5000-82M")) {
					String result = null;
					result=athandle("AT+CGSN\r");
					if (serialmodem.getModel().equalsIgnoreCase("MH5000-31")) {
						// Only this model's serial reply is filtered down to a fifteen-digit line
						// by extractImei.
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

				
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("TDTech")) {
				// In this branch a model outside the four listed gets neither a serial number nor
				// a card number.
				getModel();
				if (serialmodem.getModel().equalsIgnoreCase("ME909")) {
					String result = null;
					result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					
					
					
					getCardNumber2();
				} else if (serialmodem.getModel().equalsIgnoreCase("MH5000-82M")) {
					String result = null;
					result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					
					
					getCardNumber2();
				} else if (serialmodem.getModel().equalsIgnoreCase("ME901")) {
					String result = null;
					result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					
					
					getCardNumber();
				} else if (serialmodem.getModel().equalsIgnoreCase("MT5710")) {
					String result = null;
					result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					
					
					getCardNumber2();
				}
				
				
				
			} else if (serialmodem.getManufacturer().equalsIgnoreCase("WAVECOM")) {
				getModel1();

				if (serialmodem.getModel().equalsIgnoreCase("WISMOQCDMA")) {
					 // The ATI3 version text picks the source of the serial number: a tagged
					 // phonebook entry when it contains one substring, the AT+WMSN reply
					 // otherwise.
					 if (getVersion().indexOf("WQ2") != -1) {
						this.restoreWavecomSerialFromPhonebook();
					} else {
						getSerialNumber();
					}
					serialmodem.setProtocol(AGatewayHelper.Protocols.TEXT);				
				} else {
					if(getVersion().indexOf("Q2406B")!=-1)
						getSerialNumber1();
					else
						getSerialNumber();
				}
			    // Runs for every model in this branch, after the serial number step.
			    getCardNumber();
				
			} else if (serialmodem.getManufacturer()
					.equalsIgnoreCase("Quectel_Ltd")) {
				getModel();

				if (serialmodem.getModel().equalsIgnoreCase("Quectel_M35")
						|| serialmodem.getModel()
								.equalsIgnoreCase("Quectel_M26")) {
					String result = null;
					result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					
				}
				
				getCardNumber();
				
			}else if (serialmodem.getManufacturer().equalsIgnoreCase("Quectel")) {
				getModel();

				if (serialmodem.getModel().equalsIgnoreCase("EC20F")
						) {
					String result = null;
					result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					
				}
				
				getCardNumber();
				
			}else if (serialmodem.getManufacturer().equalsIgnoreCase("Yuga")) {
				this.getModel();
				Logger.getInstance().logInfo("getModel() : "+serialmodem.getModel(), null, null);
				if (serialmodem.getModel().equalsIgnoreCase("CLM920_RC3")) {
					//卡上面有存取imei,ccid的。先取库里的。
					if("".equals(serialmodem.getSerialnum())){
						String result = null;
						result = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(result);
					}
				this.getCardNumber4();
				} else if (serialmodem.getModel().equalsIgnoreCase("CLM920_RV3")) {
					//卡上面有存取imei,ccid的。先取库里的。
					if("".equals(serialmodem.getSerialnum())){
						String result = null;
						result = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(result);
					}
				this.getCardNumber4();
				}else if (serialmodem.getModel().equalsIgnoreCase("CLM920_LV9")) {
				//卡上面有存取imei,ccid的。先取库里的。
				if("".equals(serialmodem.getSerialnum())){
					String result = null;
					result = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
				}
				this.getCardNumber4();
				} 
				else if (serialmodem.getModel().equalsIgnoreCase("CLM920_NC5")) {
				//卡上面有存取imei,ccid的。先取库里的。
				if("".equals(serialmodem.getSerialnum())){
					String result = null;
					result = athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
				}
				getCardNumber();
				}  
				else {
					// getModel1 overwrites the model read by getModel with a tag built from the
					// revision reply, or with an empty string.
					this.getModel1();
					//卡上面有存取imei,ccid的。先取库里的。
					if("".equals(serialmodem.getSerialnum())){
						String result = null;
						result = athandle("AT+CGSN\r");
						serialmodem.setSerialnum(result);
					}
				getCardNumber();
				}
			}else if (serialmodem.getManufacturer().equalsIgnoreCase("INCORPORATED")) {
				this.getModel();
				// Models not listed in this branch get neither a serial number nor a card number.
				if (serialmodem.getModel().equalsIgnoreCase("A7600C1_SE")) {
					String result = null;
                    result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					this.getCardNumberForINCORPORATED();
				}else if (serialmodem.getModel().equalsIgnoreCase("7600CE_L") 
						  ||serialmodem.getModel().equalsIgnoreCase("7600CE_JT1S")
						  ||serialmodem.getModel().equalsIgnoreCase("7600CE_T")) {
					String result = null;
	                result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					this.getCardNumberForINCORPORATED();
				}else if (serialmodem.getModel().equalsIgnoreCase("7600E_H")){
					String result = null;
	                result=athandle("AT+CGSN\r");
					serialmodem.setSerialnum(result);
					this.getCardNumberForINCORPORATED();
				}
			}	else if (serialmodem.getManufacturer().equalsIgnoreCase("MEIG")) {
					this.getModel();
					if (serialmodem.getModel().equalsIgnoreCase("SLM750_V")) {
						
						if("".equals(serialmodem.getSerialnum())){
							String result = null;
							result = athandle("AT+CGSN\r");
							serialmodem.setSerialnum(result);
						}
						this.getCardNumber4();
					}
				}
			

			
		} catch (Exception e) {
			e.printStackTrace();
			// A failure after testOK stored an OK flag leaves the status at STOPPED; only a
			// missing or non-OK flag turns it into FAILURE. The return still runs the finally
			// block.
			if (!serialmodem.getAtFlag().equals("OK")) {
				serialmodem.setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
			}
			return;
		} finally {
			// Runs on success and on failure once the connection exists, so the streams opened by
			// init are always released.
			close();
		}

	}
	/**
	 * 解析获取的imei
	 * @param result 返回的字符串
	 * @return 返回imei
	 */
	private String extractImei(String result) {
		// Scans the reply line by line and stops at the first line made of exactly fifteen digits.
		// For example, with lines "AT+CGSN", "123456789012345" and "OK", it returns the second
		// line.
		StringReader stringReader=new StringReader(result);
		BufferedReader reader =new BufferedReader(stringReader);
		String imei=null;
		while(true){
			imei=null;
		    try {
		    	imei=reader.readLine();
			} catch (IOException e) {
				 Logger.getInstance().logError(result+"\u89e3\u6790\u5f02\u5e38!",null,null);
			}
		    if(imei!=null){
		    	if(!imei.matches("[0-9]{15}")){
		    		continue;
		    	}else{
		    		break;
		    	}
		    }else{
		    	break;
		    }
		}
		try {
			reader.close();
			stringReader.close();
		} catch (IOException e) {
			 Logger.getInstance().logError("\u6570\u636e\u6d41\u5173\u95ed\u5f02\u5e38!",null,null);
		}
		// With no line matching, the loop ends on a null line and an empty string is returned
		// instead.
		return imei==null?"":imei;
	}

	protected void getCardNumber1()    throws Exception
    {
		String result=null;
       
        // Character code 58 is ':', so everything after the first colon is kept: "+CXXCID:ABC123"
        // gives "ABC123". A reply with no colon gives index -1 + 1 = 0 and is kept whole.
        result=athandle("AT+CXXCID\r");
        if(result.indexOf("ERROR")==-1)
        {
            serialmodem.setCcid(result.substring(result.indexOf(58) + 1));
        }
    }
	
	protected void getCardNumber2()    throws Exception
    {
		String result=null;
        result=athandle("AT^ICCID?\r");
         if(result.indexOf("ERROR")==-1)
        {
            serialmodem.setCcid(result.substring(result.indexOf(58) + 1));
        }
    }
	
	protected void getCardNumber3()    throws Exception
    {
       // Reads the card number with the same command and parsing as getCardNumber2.
       getCardNumber2();
    }
	
	protected void getCardNumber4()    throws Exception
    {
		String result=null;
    	result=athandle("AT+ICCID\r");
		// A reply containing ERROR leaves the stored card number unchanged.
		if(result.indexOf("ERROR")!=-1){
    		return;
    	}else{
    		 serialmodem.setCcid(result.substring(result.indexOf(58) + 1));
    	}
    }
	
	
    public void open() throws IOException {
    	this.socket = new Socket();
		// Both the connect and each later read wait up to 10000 ms, so a silent modem makes
		// athandle's first read throw instead of blocking forever.
		this.socket.connect(new InetSocketAddress(deviceBean.getDeviceIp() , deviceBean.getCheckingPort()), 10000);
		this.socket.setSoTimeout(10000);
    }
	
	
    protected void getCardNumber()    throws Exception
    {
        String result=null;
        result=athandle("AT+CCID\r");
        if(result.indexOf("ERROR")==-1)
        {
            serialmodem.setCcid(result.substring(result.indexOf(58) + 1));
        }
    }
	protected void getCardNumberForINCORPORATED()    throws Exception
    {
        String result=null;
        result=athandle("AT+CICCID\r");
        if(result.indexOf("ERROR")==-1)
        {
            serialmodem.setCcid(result.substring(result.indexOf(58) + 1));
        }
    }
    
	/**
	 * Keeps a serial number in phonebook entry 1, marked with the tag "WMSN". If that entry can't
	 * be read, or its tag differs, a random 17-digit number is written there and read back. After
	 * the text up to the colon is dropped, a reply such as 1,"12345",129,"WMSN",0 has the tag
	 * between its last two commas, and the second field, 12345 with the quotes removed, becomes
	 * the serial number.
	 */
	private void restoreSerialFromPhonebook() throws Exception
    {
        String result = null;
        String wmsn="";
        String key="";
        result=athandle("AT+CPBS=\"ME\"\r");
        result=athandle("AT^CPBR=1\r");
        if(result.indexOf("ERROR")!=-1)
        {
            wmsn=getWMSN();
            athandle("AT^CPBW=1,\""+wmsn+"\",129,\"WMSN\"\r");
            result=athandle("AT^CPBR=1\r");

        }else{
        	// The search for the earlier comma starts three characters from the end, so it skips
        	// the final comma and finds the one before the tag field.
        	if(!result.equals(""))
        	key = result.substring(result.lastIndexOf(',', result.length() -3) + 1,
        			result.lastIndexOf(","));System.out.println("key:"+key);
            if(result.equals("") || (!key.equals("\"WMSN\""))){
            	if(result.indexOf("ERROR")==-1){
	                wmsn=getWMSN();
	                athandle("AT^CPBW=1,\""+wmsn+"\",129,\"WMSN\"\r");
	                result=athandle("AT^CPBR=1\r");
            	}
            }

        }
        // Everything up to and including the first colon is removed; the checks below then use
        // only the entry fields.
        result = result.substring(result.indexOf(':') + 1);
        
    	key = result.lastIndexOf(",") == -1 ? "" : result.substring(result.lastIndexOf(',', result.length() -3) + 1,
    			result.lastIndexOf(","));
    	
        if(result.indexOf("ERROR")!=-1)
            return;
        if(result.trim().equals(""))
        {
            return;
        } else
        {
            if(!key.equals("\"WMSN\""))
                return;
        }
        // Field 1 of the comma split is the quoted stored number; the substring removes its first
        // and last characters, which are the quotes.
        String str = result.split(",")[1];
        serialmodem.setSerialnum(str.substring(1, str.length() - 1));
    }
    protected void init() throws Exception
    {
    	// Must run after open; the streams are taken from the connected socket.
    	this.inStream = socket.getInputStream();
    	this.outStream = socket.getOutputStream();   	
        // The baud rate is only recorded on the modem record; nothing here configures the socket
        // with it.
        serialmodem.setBaudrate(115200);
        // ATE0 switches off command echo. athandle still removes any echoed command text from
        // later replies.
        athandle("ATE0\r");
    }
    
     protected void testOK() throws Exception
    {
        String response=null;
      String okstring[]=null;
      int c =0;
      outStream.write("AT\r".getBytes());
      response = "";
      // This first read blocks until a byte arrives or the socket timeout fires; after the 200 ms
      // pause, only bytes already buffered are drained.
      c = inStream.read();
      Thread.sleep(200L);
      while(inStream.available()>0){               
     	     response = response + (char)c;
     	    c = inStream.read();
      }
      // Runs of two or more whitespace characters become one space, and the remaining line breaks
      // become spaces, so splitting on spaces yields the words of the reply.
      response = response.replaceAll("\\s+\\s+", " ");
      response = response.replaceAll("\n", " ");
      response = response.replaceAll("\r", " ");
      okstring=response.split(" ");
      // Only the last word is checked. A reply ending in OK or ERROR is stored as the AT flag;
      // anything else throws and aborts the probe.
      if(okstring[okstring.length-1].indexOf("OK")!=-1 || okstring[okstring.length-1].indexOf("ERROR")!=-1)
            serialmodem.setAtFlag(okstring[okstring.length-1]);
        else
            throw new Exception();
    }

    protected String getVersion() throws Exception
    {
        String result="";
        // Returns the ATI3 reply with whitespace removed; callers only test it for substrings.
        result=athandle("ATI3\r");
        return  result;

    }
    protected void getSignal()    throws Exception
    {
        String result=null;
        // After athandle removes whitespace, a reply like "+CSQ:20,99" matches and "20,99" is
        // stored; a reply that doesn't match and has no ERROR throws.
        String matchStr="\\+CSQ:\\d{1,2},\\d{1,2}";
        result=athandle("AT+CSQ\r");
        if(result.matches(matchStr))
            serialmodem.setCsq(result.substring(result.indexOf(':') + 1));
        else
        if(result.indexOf("ERROR")==-1)
            throw new Exception();
    }

    private static String getWMSN()
    {
        char nums[] = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
        };
        Random rand = new Random();
        String wmsn = "";
        // Builds 17 characters, each one of the ten digits drawn uniformly, so leading zeros are
        // possible.
        for(int i = 0; i < 17; i++)
            wmsn = wmsn + nums[rand.nextInt(10)];

        return wmsn;
    }

    private void restoreWavecomSerialFromPhonebook()
        throws Exception
    {
        String result = null;
        String wmsn="";
        String key="";
        // Same phonebook scheme as restoreSerialFromPhonebook, but here the tag is the last comma
        // field, as in +CPBR:1,"12345",129,"WMSN".
        result=athandle("AT+WAIP=0\r");
        result=athandle("AT+CPBS=\"ME\"\r");
        result=athandle("AT+CPBR=1\r");
        key = result.substring(result.lastIndexOf(',') + 1);System.out.println("key:"+key);
        if(result.equals("") || (!key.equals("\"WMSN\"")))
        {
        	if(result.indexOf("ERROR")==-1)
        	{
	        		wmsn=getWMSN();
	                athandle("AT+CPBW=1,\"" + wmsn + "\",129,\"WMSN\"\r");
	                result=athandle("AT+CPBR=1\r");
        	}

        }
        result = result.substring(result.indexOf(':') + 1);
        key = result.substring(result.lastIndexOf(',') + 1);
        if(result.indexOf("ERROR")!=-1)
            return;
        if(result.trim().equals(""))
        {
            return;
        } else
        {
            if(!key.equals("\"WMSN\""))
                return;
        }
        String str = result.split(",")[1];
        serialmodem.setSerialnum(str.substring(1, str.length() - 1));
    }

    protected void getSerialNumber1()   throws Exception
    {
        String result=null;
        String matchStr="[a-z0-9A-Z]+";
        result=athandle("AT+CGSN\r");
        // Drops the text up to the first colon; the remainder must be letters and digits only, so
        // "+CGSN:ABC123" stores "ABC123".
        result=result.substring(result.indexOf(58) + 1);	       
        if(result.matches(matchStr))
            serialmodem.setSerialnum(result.substring(result.indexOf(58) + 1));
        else
        if(result.indexOf("ERROR")==-1)
            throw new Exception();
    }

    protected void getSerialNumber()    throws Exception
    {
        String result=null;
        String matchStr="SerialNumber[a-z0-9A-Z]+";
        String matchStr1="\\+WMSN:SerialNumber:[a-z0-9A-Z]+";
        Logger.getInstance().logInfo("TO SEND AT+WMSN (1)", null, null);
        result=athandle("AT+WMSN\r");
        // Accepts either "SerialNumber" followed by the value or "+WMSN:SerialNumber:" followed by
        // the value, and strips the matched prefix. Any other reply throws unless it contains
        // ERROR or NOT.
        if(result.matches(matchStr) || result.matches(matchStr1))	       
            if(result.matches(matchStr))	
            	serialmodem.setSerialnum(result.replace("SerialNumber", ""));
            else
            	serialmodem.setSerialnum(result.replaceFirst("\\+WMSN:SerialNumber:", ""));
            	
                
        else
        if(result.indexOf("ERROR")==-1 && result.indexOf("NOT")==-1)
            throw new Exception();
    }


    protected void getManufacturer()
        throws Exception
    {
        String result=null;
        result=athandle("ATI\r");
        // Substring tests on the ATI reply run in order and the first hit wins. An ERROR reply
        // stores an empty manufacturer, which handler's branches then ignore.
        if(result.indexOf("ERROR")!=-1)
        serialmodem.setManufacturer("");
        else
        if(result.indexOf("WAVECOM")!=-1 || result.indexOf("WISMOQ")!=-1 || result.indexOf("SierraWireless")!=-1)
        serialmodem.setManufacturer("Wavecom");
        else
        if(result.indexOf("SIEMENS")!=-1)
        serialmodem.setManufacturer("Siemens");else
            if (result.indexOf("Quectel_Ltd") != -1) {
            	// The longer tag with the _Ltd suffix must be tested before its bare prefix,
            	// because the bare prefix also matches inside it.
            	serialmodem.setManufacturer("Quectel_Ltd");
			}else if (result.indexOf("Quectel") != -1) {
				serialmodem.setManufacturer("Quectel");
			}else if (result.indexOf("Yuga") != -1) {
				serialmodem.setManufacturer("Yuga");
			}else if (result.indexOf("TDTech") != -1) { 
				// Two spellings, with and without the space, map to the same stored tag.
				serialmodem.setManufacturer("TDTech");
			}else if (result.indexOf("TD Tech") != -1) { 
				serialmodem.setManufacturer("TDTech");	
			}else if (result.indexOf("MEIG") != -1) { 
				serialmodem.setManufacturer("MEIG");
			}else if (result.indexOf("INCORPORATED") != -1) { 
				serialmodem.setManufacturer("INCORPORATED");
			}else
        {
            // The last check ignores case; a reply matching none of the tags throws and aborts the
            // probe.
            result=result.toLowerCase();
            if(result.indexOf("huawei")!=-1)
                serialmodem.setManufacturer("Huawei");
                else
            	throw new Exception();
        }
    }

    protected void getModel1() throws Exception
    {
    	 String result=null;
    	 result=athandle("AT+CGMR\r");
    	 System.out.println("debug: "+result);
	      // Reads the AT+CGMR revision reply instead of the model reply, and records a fixed tag
	      // only when that reply contains "WISM".
	      if(result.indexOf("ERROR")!=-1)
	          serialmodem.setModel("");
	          else
	          if(result.indexOf("WISM")!=-1)
	          serialmodem.setModel("WISMOQCDMA");
	          else
	          serialmodem.setModel("");
    }
    
    protected void getModel() 	
    throws Exception
    {
    	    String result=null;
    	    result=athandle("AT+CGMM\r");    	  
	      // Ordered substring tests on the AT+CGMM reply, first hit wins. Hyphenated raw names are
	      // stored with underscores, and a vendor prefix is dropped for some entries; unknown
	      // models and ERROR replies store an empty string.
	      if(result.indexOf("ERROR")!=-1)
	          serialmodem.setModel("");
	          else
	          if(result.indexOf("Quectel_M35")!=-1)
	          serialmodem.setModel("Quectel_M35");
	          else
			 if(result.indexOf("Quectel_M26")!=-1)
			 serialmodem.setModel("Quectel_M26");
			 else
			 if (result.indexOf("EC20F") != -1) {
				serialmodem.setModel("EC20F");
			}else    
	          if (result.indexOf("MC323") != -1) {
			    serialmodem.setModel("MC323");
		      }else    
	          if (result.indexOf("MG301") != -1) {
			    serialmodem.setModel("MG301");
		  }else     
	    	if(result.indexOf("ME909")!=-1)
		    serialmodem.setModel("ME909");
		      else
		    if(result.indexOf("MT5710")!=-1)
		    serialmodem.setModel("MT5710");
		    else
			    if(result.indexOf("MH5000-82M")!=-1)
			    serialmodem.setModel("MH5000-82M");
		    else
		    if(result.indexOf("ME901")!=-1)
		    serialmodem.setModel("ME901");
		
		    else
			if(result.indexOf("CLM920_NC5")!=-1)
			serialmodem.setModel("CLM920_NC5");
		    else
			if(result.indexOf("CLM920_RC3")!=-1)
			serialmodem.setModel("CLM920_RC3");
			else
			if(result.indexOf("CLM920_RV3")!=-1)
			serialmodem.setModel("CLM920_RV3");
			else
			if(result.indexOf("CLM920_LV9")!=-1)			
			serialmodem.setModel("CLM920_LV9");
			else
		    if(result.indexOf("A7600C1-SE")!=-1)
			serialmodem.setModel("A7600C1_SE");
				else
		    if(result.indexOf("SIMCOM_SIM7600CE-L")!=-1)
		    serialmodem.setModel("7600CE_L");
				else
		    if(result.indexOf("SIMCOM_SIM7600CE-JT1S")!=-1)
		    serialmodem.setModel("7600CE_JT1S");
				else
		    if(result.indexOf("SIMCOM_SIM7600CE-T")!=-1)
		    serialmodem.setModel("7600CE_T");
		    	else
			    if(result.indexOf("SIMCOM_SIM7600E-H")!=-1)
			    serialmodem.setModel("7600E_H");
		    else
				if(result.indexOf("MH5000-31")!=-1)
				serialmodem.setModel("MH5000-31");
				else	
				if (result.indexOf("SLM750-V") != -1) {
						serialmodem.setModel("SLM750_V");
			    }
					
		    else
		    serialmodem.setModel("");
    }
    
    
    protected void getModel2() 	
    throws Exception
    {
    	// Gives the same result as getModel.
    	this.getModel();
    }
    
    
    protected String athandle(String cmd) throws Exception
    {
    	String response=null;
      int c =0;
      // Every command must carry its own trailing carriage return; nothing is appended here.
      outStream.write(cmd.getBytes());
      outStream.flush();
      response = "";
      // The first read blocks for up to the 10000 ms socket timeout. After the 200 ms pause, the
      // loop keeps only bytes that have already arrived, so a slower reply can be cut short.
      c = inStream.read();
      Thread.sleep(200L);
      while(inStream.available()>0){               
     	     response = response + (char)c;
     	    c = inStream.read();
      }
      // The raw reply is logged before any cleanup, which helps when a parser rejects it.
      Logger.getInstance().logInfo("\u53d1\u9001"+cmd+" \u8fd4\u56de:"+response,null,null);
      // Removes the echoed command text, then any OK framed by whitespace, then all whitespace. A
      // reply reading "+CSQ: 20,99" followed by OK comes back as "+CSQ:20,99".
      response = response.replace(cmd, "");
	  response = response.replaceAll("\\s+OK\\s+", "");
	  response = response.replaceAll("\\s+", "");
      return response;
    }

    
    //在此关闭端口时不仅要关闭端口,还要关闭需要的的流
    protected void close()
    {
    	// closeQuietly ignores null streams and close errors. Closing a stream taken from a socket
    	// also closes that socket.
    	IOUtils.closeQuietly(inStream);
    	IOUtils.closeQuietly(outStream);
    }
    
    
}
