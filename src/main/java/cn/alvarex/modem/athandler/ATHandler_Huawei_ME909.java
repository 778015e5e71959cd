/*
 * Handles a modem that stores messages in "SM" and returns them in PDU form. Each listing asks
 * AT+CMGD=? for the stored indexes and reads each one with AT+CMGR. It keeps a message only if its
 * PDU parses, rewriting the +CMGR header as a +CMGL line. It then deletes that index whether or
 * not it parsed, so listing also empties storage and deleteMessage has nothing left to do.
 */
package cn.alvarex.modem.athandler;

import cn.welrenix.pduUtils.gsm3040.Pdu;
import cn.welrenix.pduUtils.gsm3040.PduParser;
import cn.welrenix.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.helper.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

public class ATHandler_Huawei_ME909 extends ATHandler {

	public ATHandler_Huawei_ME909(ModemGateway myGateway) {
		super(myGateway);
		setStorageLocations("SM");

	}

	/**
	 * Sends AT^CURC=0 and then the standard caller-ID setting AT+CLIP=1, reading each reply before
	 * the next write.
	 */
	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT+CLIP=1\r");
		getModemDriver().getResponse();
	}

	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().clearBuffer();
		getModemDriver().write("AT^CURC=0\r");
		getModemDriver().getResponse();
	}

	/**
	 * Any reply containing OK anywhere counts as terminator 0 before the patterns are tried; -1
	 * means no match.
	 */
	@Override
	public int findMatchingTerminator(String response) {
		if (response.indexOf("OK") != -1) {
			return 0;
		}
		// String.matches requires each pattern to match the entire response.
		for (int i = 0; i < terminators.length; i++) {
			if (response.matches(terminators[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the whole raw AT^ICCID? reply, without extracting the number.
	 */
	@Override
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT^ICCID?\r");
		String response = getModemDriver().getResponse();
		return response;
	}

	/**
	 * Waits two seconds, sends AT+CREG?, waits the configured AT_WAIT and returns the raw reply.
	 */
	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
		threadWait(2000);
		getModemDriver().write("AT+CREG?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	/**
	 * messageClass is not consulted; every stored index is read.
	 */
	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException, InterruptedException {
		StringBuilder listMessage = new StringBuilder();
		getModemDriver().write("AT+CMGD=?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String indexstr = getModemDriver().getResponse();
		// For a reply like "+CMGD: (0,1,4),(0-4)", the text inside the first parentheses gives
		// indexes 0, 1 and 4.
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		String parseStr = "";
		// Empty parentheses, or a reply without them, skip reading and return just the OK line.
		if (start + 1 < end) {
			String[] indexs = indexstr.substring(start + 1, end).split(",");
			new PduParser();
			long tmp1 = System.currentTimeMillis();
			for (int iindex = 0; indexs != null && iindex < indexs.length; iindex++) {
				String index = indexs[iindex];
				try {
					getModemDriver().write("AT+CMGR=" + index + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					indexstr = getModemDriver().getResponse();
					// Drops anything before +CMGR, such as the echoed command.
					indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));

					// Joins the header and the following line break into one line ending in CR, so
					// the PDU is the next line.
					Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
					if (matcher.find()) {
						indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
					}

					String pduString = indexstr.trim();
					Logger.getInstance().logInfo("收到短信:" + pduString, null, null);
					int startIndex = pduString.indexOf("\n");
					if (startIndex == -1) {
						startIndex = pduString.indexOf("\r");
					}
					int endIndex = pduString.lastIndexOf("\nOK");
					if (endIndex == -1) {
						endIndex = pduString.lastIndexOf("\rOK");
					}
					// The PDU is the text between the first line break and the last "\nOK" or
					// "\rOK".
					pduString = pduString.substring(startIndex + 1, endIndex);
					parseStr = pduString;
					Pdu pdu = checkNullPduParse(pduString);
					if (null != pdu) {
						String sendDate = "";
						if (pdu instanceof SmsDeliveryPdu) {
							sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
						}
						// Replacing "CMGR:" with "CMGL: <index>," makes the record look like a
						// +CMGL listing line, and the trailing OK is removed.
						listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
					}
					// Deletion happens for every index that was read, including ones whose PDU did
					// not parse.
					getModemDriver().write("AT+CMGD=" + index + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					getModemDriver().getResponse();
					// A failed delete is thrown here only to reach the catch below, which logs it
					// and moves on to the next index.
					if (!getModemDriver().isOk()) {
						throw new RuntimeException("删除短信 " + indexstr + " : 位置" + index + "出错");
					}

				} catch (Exception e) {
					// Logs a failure for one index and continues with the rest.
					Logger.getInstance().logError("读取" + index + "位置的短信" + parseStr + "时出错", e, getGateway().getGatewayId());
				}
			}
			long tmp2 = System.currentTimeMillis();
			System.out.println("时间历时" + (tmp2 - tmp1));
		}

		// OK is appended even when nothing was read.
		listMessage.append("\nOK");
		return listMessage.toString();
	}

	/**
	 * Reports success without sending any command, since listMessages already deletes each message
	 * after reading it.
	 */
	@Override
	public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException, InterruptedException {
		return true;

	}

}
