/*
 * Drives a Huawei modem with storage set to "ME", using the vendor ^HCMGL, ^HCMGR and ^HCMGS
 * commands. To list incoming messages it first collects indexes from an ^HCMGL reply. It then
 * reads each index with ^HCMGR and builds a text listing of header, index and decoded body, ending
 * in OK. Outgoing text becomes two-byte big-endian code units and is sent whole when it fits in
 * 140 bytes, or otherwise in 130-byte parts with a "(n/k)" prefix. Each send waits up to 60
 * seconds for a ^HCMGSS or ^HCMGSF report. The serial-number lookups read phonebook entry 1 of
 * "ME" and accept it only when its tag field is "WMSN".
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.Logger;
import cn.alvarex.modem.ModemGateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATHandler_Huawei_MC323 extends ATHandler_Huawei
{
	public ATHandler_Huawei_MC323(ModemGateway myGateway) {
		super(myGateway);
		setStorageLocations("ME");
	}

	/**
	 * Held by sendMessage around each command, body, terminator and poll sequence, so two threads
	 * using this instance cannot interleave writes to the modem.
	 */
	private Object lock = new Object();

	/**
	 * Returns the raw reply to the standard registration-status query AT+CREG?, without parsing
	 * it.
	 */
	public String getNetworkOperator() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		getModemDriver().write("AT+CREG?\r");
		return getModemDriver().getResponse();
	}

	/**
	 * Selects the "ME" phonebook and reads entry 1. It returns the unquoted second comma field as
	 * the serial, or "N/A" when the reply has no comma, contains ERROR, is empty, or has a field
	 * before the last that is not "WMSN".
	 */
	@Override
	public String getSerialNo() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		getModemDriver().write("AT+CPBS=\"ME\"\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT^CPBR=1\r");
		String result = getModemDriver().getResponse();
		// Removes OK and every whitespace character, so later steps can cut fields purely by comma
		// positions.
		result = result.replaceAll("AT^CPBR=1\r", "").replaceAll("\\s+OK\\s+", "").replaceAll("\\s+", "");
		// Keeps the text after the first colon; with no colon, indexOf gives -1 and the whole
		// string is kept.
		result = result.substring(result.indexOf(':') + 1);
		if (result.lastIndexOf(",") == -1)
		{
			return "N/A";
		}
		// Searching back from length-3 finds the comma before the last one only when the last
		// field is one character. For 1,"X12",129,"WMSN",0 the last comma is at 18 and the search
		// finds 11, so key is "WMSN" with its quotes.
		String key = result.substring(result.lastIndexOf(',', result.length() - 3) + 1, result.lastIndexOf(","));
		if (result.indexOf("ERROR") != -1)
		{
			return "N/A";
		}
		else if (result.trim().equals(""))
		{
			return "N/A";
		}
		else if (!key.equals("\"WMSN\""))
		{
			return "N/A";
		}
		// For the same example, field 1 is "X12", and cutting the first and last characters
		// removes the quotes to give X12.
		String str = result.split(",")[1];
		return str.substring(1, str.length() - 1);
	}

	/**
	 * Performs the same phonebook lookup and parsing as getSerialNo, with the same "N/A" cases.
	 */
	@Override
	public String getSerialNumber() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		getModemDriver().write("AT+CPBS=\"ME\"\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT^CPBR=1\r");
		String result = getModemDriver().getResponse();
		result = result.replaceAll("AT^CPBR=1\r", "").replaceAll("\\s+OK\\s+", "").replaceAll("\\s+", "");
		result = result.substring(result.indexOf(':') + 1);
		if (result.lastIndexOf(",") == -1)
		{
			return "N/A";
		}
		String key = result.substring(result.lastIndexOf(',', result.length() - 3) + 1, result.lastIndexOf(","));
		if (result.indexOf("ERROR") != -1)
		{
			return "N/A";
		}
		else if (result.trim().equals(""))
		{
			return "N/A";
		}
		else if (!key.equals("\"WMSN\""))
		{
			return "N/A";
		}
		String str = result.split(",")[1];
		return str.substring(1, str.length() - 1);
	}

	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		// Clears pending input first, so the reply read next belongs to AT^CURC=0.
		getModemDriver().clearBuffer();
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
	}

	/**
	 * Returns one record per readable message, each a header line followed by the body, then a
	 * final OK line.
	 */
	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		StringBuffer msgList = new StringBuffer();
		getModemDriver().clearBuffer();
		// Only ALL, UNREAD and READ send a list command, using ^HCMGL status 4, 0 and 1.
		if (messageClass == InboundMessage.MessageClasses.ALL)
		{
			getModemDriver().write("AT^HCMGL=4\r");
		}
		else if (messageClass == InboundMessage.MessageClasses.UNREAD)
		{
			getModemDriver().write("AT^HCMGL=0\r");
		}
		else if (messageClass == InboundMessage.MessageClasses.READ)
		{
			getModemDriver().write("AT^HCMGL=1\r");
		}

		String listMsgRespons = getModemDriver().getResponse();// 获取所有消息索引

		ArrayList<Integer> memIndexs = parseMessageIndexes(listMsgRespons);

		for (int x = 0; x < memIndexs.size(); x++)
		{
			int memIndex = memIndexs.get(x);
			String header = "";
			String msgText = "";
			getModemDriver().write("AT^HCMGR=" + memIndex + "\r");
			// Read as raw bytes because a type-6 body is decoded in byte pairs below.
			byte[] text = getModemDriver().getResponseByteArray();
			int i = 0;
			// The header is every byte before the first CR; if there is no CR, the whole reply
			// becomes the header and the body is empty.
			for (i = 0; i < text.length; i++)
			{
				if (text[i] == '\r')
				{
					break;
				}
				header += (char) text[i];
			}
			// Steps over the CR, so i points at the first body byte.
			i++;
			// Matches eight comma-separated numeric fields in the header; the last single digit is
			// the body encoding, so a header ending in ",0,6" gives encoding '6'.
			String regx = "(\\d{4},)(\\d{2},)(\\d{2},)(\\d{2},)(\\d{2},)(\\d{2},)(\\d,)(\\d)";
			Pattern pat = Pattern.compile(regx);
			Matcher matcher = pat.matcher(header);

			// A header without this pattern produces no record for that index.
			if (matcher.find())
			{
				String format = matcher.group();
				String charType = matcher.group().substring(format.lastIndexOf(",") + 1, format.length()).trim();
				char encoding = charType.charAt(0);
				String msgContentStr = "";
				if (encoding == '6')
				{
					// Takes the bytes from i up to four before the end of the reply, and
					// unicode2Ascii decodes them two bytes per character.
					byte[] tmp = new byte[text.length - i - 4];
					for (int j = 0; j < tmp.length; j++)
					{
						tmp[j] = text[i + j];
					}
					msgContentStr = unicode2Ascii(tmp);
				}
				else
				{
					// Any other encoding maps each byte to one char and drops every 0x1a byte.
					while (i < text.length)
					{
						if (text[i] == 0x1a)
						{
							i++;
						}
						else
						{
							msgContentStr += (char) text[i++];
						}
					}
				}
				// When the body starts with char 1280 (0x0500), its first three chars are removed.
				if (msgContentStr.length() > 0 && msgContentStr.charAt(0) == 1280)
				{
					msgContentStr = msgContentStr.substring(3);
				}
				// Embeds the memory index between # marks after the header, so readers of the
				// listing can tell which slot each body came from.
				msgText = header + "#" + memIndex + "#\r" + msgContentStr + "\r";
				msgList.append(msgText);
			}
		}
		// OK is appended even when no index matched, so the list is never empty.
		msgList.append("OK\r");
		return msgList.toString();
	}

	// 获取短信索引号
	private ArrayList<Integer> parseMessageIndexes(String respons) throws IOException
	{
		// Returns the index of every ^HCMGL line, in reply order; an empty or all-blank reply
		// gives an empty list.
		ArrayList<Integer> msgIndexs = new ArrayList<Integer>();
		BufferedReader reader = new BufferedReader(new StringReader(respons));
		String line;
		// Skips leading blank lines so the main loop starts on the first non-blank line.
		do
		{
			line = reader.readLine();
			if (line == null)
			{
				break;
			}
			line = line.trim();
		}
		while (line.length() <= 0);
		// Stops at OK or at the end of input; lines that are not ^HCMGL headers, such as bodies,
		// are passed over.
		while (line != null)
		{
			line = line.trim();
			if (line.length() <= 0 || line.equalsIgnoreCase("OK"))
			{
				break;
			}
			// For "^HCMGL: 3,0,..." the digits between the colon and the first comma, trimmed,
			// give index 3.
			if (line.matches("^\\^HCMGL:\\s*\\d+,.*"))
			{
				int i = line.indexOf(':');
				int j = line.indexOf(',');
				int memIndex = Integer.parseInt(line.substring(i + 1, j).trim());
				msgIndexs.add(memIndex);
			}
			line = reader.readLine();
			// Skips blank lines between entries, so they do not end the scan early.
			while (line != null && line.trim().length() == 0)
			{
				line = reader.readLine();
			}
		}
		reader.close();
		return msgIndexs;
	}

	/**
	 * Sets text mode with AT+CMGF=1 and then sends AT^HSMSSS=0,0,6,0. The second command is
	 * skipped when the first fails, and the result is true only if both reply OK.
	 */
	@Override
	public boolean setTextProtocol() throws TimeoutException, GatewayException, IOException, InterruptedException
	{
		getModemDriver().write("AT+CMGF=1\r");
		getModemDriver().getResponse();
		if (getModemDriver().isOk())
		{
			getModemDriver().write("AT^HSMSSS=0,0,6,0\r");
			getModemDriver().getResponse();
			if (getModemDriver().isOk())
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		else
		{
			return false;
		}
	}

	/**
	 * Counts 130-byte parts of the two-byte encoding, as sendMessage does. For example, 100 chars
	 * give 200 bytes and 199/130+1 = 2 parts; empty text gives (−1)/130 = 0, so 1 part.
	 */
	@Override
	public int getTextSplitNum(String text)
	{
		byte[] unicodeBytes = ascii2UnicodeBytes(text, false);
		int nSplitNum = (unicodeBytes.length - 1) / 130 + 1;
		return nSplitNum;
	}

	/**
	 * Splits by characters and prefixes each piece with "(i/n)", where i starts at 0 and n =
	 * length/size. Up to 70 chars give one unprefixed piece, and longer than 6237 chars gives an
	 * empty list.
	 */
	private ArrayList<String> splitText(String text)
	{
		ArrayList<String> array = new ArrayList<String>();
		String strTemp = "";
		int nLen = text.length();
		int nKey = 70;
		if (nLen <= nKey)
		{
			array.add(text);
		}
		else if (nLen > nKey)
		{
			int nBegin;
			int nEnd;
			// Up to 585 chars uses 65-char pieces; for 100 chars n = 1, giving "(0/1)" plus chars
			// 0–64 and "(1/1)" plus chars 65–99.
			if (nLen <= 39 * 15)
			{
				nKey = 65;
				int nNum = nLen / nKey;
				for (int i = 0; i <= nNum; i++)
				{
					nBegin = i * nKey;
					nEnd = nBegin + (((nBegin + nKey) > nLen) ? nLen % nKey : nKey);
					String str = text.substring(nBegin, nEnd);
					strTemp = "(" + String.valueOf(i) + "/" + String.valueOf(nNum) + ")";
					strTemp += str;
					array.add(strTemp);
				}
			}
			else if (nLen > 39 * 15 && nLen <= 6237)
			{
				// From 586 to 6237 chars uses 63-char pieces, and indexes below 10 are zero-padded
				// to two digits.
				nKey = 63;
				int nNum = nLen / nKey;
				for (int i = 0; i <= nNum; i++)
				{
					nBegin = i * nKey;
					nEnd = nBegin + (((nBegin + nKey) > nLen) ? nLen % nKey : nKey);
					String str = text.substring(nBegin, nEnd);
					strTemp = "";
					if (i < 10)
					{
						strTemp = "(0" + String.valueOf(i) + "/" + String.valueOf(nNum) + ")";
					}
					else
					{
						strTemp = "(" + String.valueOf(i) + "/" + String.valueOf(nNum) + ")";
					}
					strTemp += str;
					array.add(strTemp);
				}
			}

		}
		return array;
	}

	/**
	 * Returns the reference number reported for the last part sent, or -1 on a ^HCMGSF report or
	 * when no report arrives within 60 seconds.
	 */
	@Override
	public int sendMessage(int size, String pdu, String phone, String text) throws GatewayException, IOException, InterruptedException
	{
		threadWait(Service.getInstance().getSettings().AT_WAIT_CGMS);
		String response = "";
		int refNo = -1;
		boolean isBreak = true;
		Logger.getInstance().logDebug("wait...", null, getGateway().getGatewayId());
		byte[] unicodeBytes = ascii2UnicodeBytes(text, false);
		// Loop bound and part size differ. For 300 bytes, i runs 0..2 with parts of 130, 130 and
		// 40 bytes; for 260 bytes, i=2 gives length 0, and that part is skipped.
		for (int i = 0; i <= (unicodeBytes.length - 1) / 120; i++)
		{
			int length = (unicodeBytes.length < 130 * (i + 1) ? (unicodeBytes.length - 130 * (i))
					: 130);
			byte[] sendingBytes = null;
			if (length > 0)
			{
				sendingBytes = new byte[length];
				try
				{
					System.arraycopy(unicodeBytes, i * 130, sendingBytes, 0, length);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Logger.getInstance().logDebug(text + " : 的unicode bytes are: " + new String(unicodeBytes), null, getGateway().getGatewayId());
				synchronized (lock)
				{
					getModemDriver().clearBuffer();
					// A body of at most 140 bytes is sent in one piece, with mode argument 0 and
					// no prefix.
					if (unicodeBytes.length <= 140)
					{
						getModemDriver().write("AT^HCMGS=\"_1_\",_2_\r".replaceAll("_1_", phone).replaceAll("_2_", "0"));
						threadWait(200);
						Logger.getInstance().logDebug("开始发短信:" + ("AT^HCMGS=\"_1_\"\r").replaceAll("_1_", phone), null, getGateway().getGatewayId());
						getModemDriver().write(unicodeBytes);
						// Ends the part loop after this single send.
						isBreak = false;
					}
					else
					{
						// Part count k uses the same formula as getTextSplitNum; for 300 bytes k =
						// 3, giving prefixes "(1/3)" to "(3/3)", which are encoded and placed
						// before each chunk.
						int k = (unicodeBytes.length - 1) / 130 + 1;

						String prefix = "(" + (i + 1) + "/" + k + ")";
						byte[] prefixUnicodeBytes = ascii2UnicodeBytes(prefix, false);

						byte[] fullUnicodeBytes = new byte[prefixUnicodeBytes.length + sendingBytes.length];
						System.arraycopy(prefixUnicodeBytes, 0, fullUnicodeBytes, 0, prefixUnicodeBytes.length);
						System.arraycopy(sendingBytes, 0, fullUnicodeBytes, prefixUnicodeBytes.length, sendingBytes.length);

						getModemDriver().write("AT^HCMGS=\"_1_\"\r".replaceAll("_1_", phone));
						threadWait(200);
						Logger.getInstance().logDebug("开始发短信:" + ("AT^HCMGS=\"_1_\"\r").replaceAll("_1_", phone), null, getGateway().getGatewayId());
						getModemDriver().write(fullUnicodeBytes);
					}
					Logger.getInstance().logDebug("短信内容: " + text, null, getGateway().getGatewayId());
					// The two bytes 0x00, 0x1a are written after every body to end the message
					// input.
					byte[] b2 =
					{ 0x0, 0x1a };

					getModemDriver().write(b2);
					boolean th = true;
					boolean second = false;
					threadWait(1000);
					// The 60-second limit is measured from here and applies to each part
					// separately.
					long startTime = System.currentTimeMillis();
					while (th)
					{
						if ((System.currentTimeMillis() - startTime) / 1000 >= 60)
						{
							refNo = -1;
							break;
						}
						Logger.getInstance().logDebug("response 开始响应...", null, getGateway().getGatewayId());
						try
						{
							// The first poll uses getResponse after a 100 ms pause; once a reply
							// lacks a report, later polls use getResponseString. A
							// TimeoutException is printed and polling continues with the previous
							// response.
							if (second)
							{
								response = getModemDriver().getResponseString();
								System.out.println("发短信响应2: " + response);
							}
							else
							{
								threadWait(100);
								response = getModemDriver().getResponse();
								System.out.println("发短信响应1: " + response);

							}
						}
						catch (TimeoutException e)
						{
							e.printStackTrace();
						}
						Logger.getInstance().logDebug("response 已经响应,返回的响应: " + response, null, getGateway().getGatewayId());
						// Only a ^HCMGSS or ^HCMGSF report ends polling; any other reply keeps the
						// loop going until the time limit.
						if (response.indexOf("^HCMGSS:") != -1 || response.indexOf("^HCMGSF:") != -1)
						{
							String checkString = response.substring(0, response.length());
							if (checkString.indexOf("^HCMGSS") != -1)
							{
								StringBuilder tmp = new StringBuilder();
								// Skips from the colon to the first digit and collects the run of
								// digits, so "^HCMGSS: 12" gives refNo 12.
								int n = response.indexOf(":");
								while (!(Character.isDigit(response.charAt(n))))
								{
									n++;
								}
								while (Character.isDigit(response.charAt(n)))
								{
									tmp.append(response.charAt(n));
									n++;
								}
								refNo = Integer.parseInt(tmp.toString());
							}
							else
							{
								refNo = -1;
							}
							Logger.getInstance().logDebug("返回响应: " + response, null, getGateway().getGatewayId());
							break;
						}
						else
						{
							second = true;
						}

					}
				}
				if (!isBreak)
				{
					break;
				}
			}
		}
		return refNo;
	}

	/**
	 * Writes each char as two bytes, high byte first; for 'A' (0x0041) this gives 0x00, 0x41.
	 * escapeSpace is not read.
	 */
	public static byte[] ascii2UnicodeBytes(String theString, boolean escapeSpace)
	{
		int len = theString.length();
		int buflen = len * 2;
		// len*2 turns negative once len exceeds 2^30 chars, and that case is replaced by
		// Integer.MAX_VALUE.
		if (buflen < 0)
		{
			buflen = Integer.MAX_VALUE;
		}
		byte[] outBuffer = new byte[buflen];
		for (int i = 0; i < len; i++)
		{
			char aChar = theString.charAt(i);
			outBuffer[2 * i] = (byte) (aChar >> 8);

			// The char widens to int, and shifting left then right by 8 keeps its low eight bits
			// for the cast.
			outBuffer[2 * i + 1] = (byte) (((aChar << 8) >> 8));
		}
		return outBuffer;
	}

	/**
	 * Inverse of ascii2UnicodeBytes: each byte pair becomes one char, and an odd last byte is
	 * ignored.
	 */
	public static String unicode2Ascii(byte[] in)
	{
		char[] out = new char[in.length / 2];
		for (int i = 0; i < out.length; i++)
		{
			// Masking the low byte with 255 stops its sign from setting the high bits; the high
			// byte's sign bits fall off in the char cast.
			out[i] = (char) ((in[2 * i] << 8 | in[2 * i + 1] & 255));
		}
		return new String(out);
	}

}
