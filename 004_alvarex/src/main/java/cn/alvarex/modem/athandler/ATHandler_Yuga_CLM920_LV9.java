/*
 * Adapts the generic AT command handler to a modem that keeps all messages on the SIM and is
 * polled rather than signalled. listMessages reads each stored slot one at a time with AT+CMGR. It
 * reshapes each reply into the +CMGL list format the caller expects, then deletes every slot it
 * read. The lastResetTime field records the last deletion or power cycle, and listMessages uses it
 * to decide when to restart the radio.
 */
package cn.alvarex.modem.athandler;

import cn.welrenix.pduUtils.gsm3040.Pdu;
import cn.welrenix.pduUtils.gsm3040.PduParser;
import cn.welrenix.pduUtils.gsm3040.SmsDeliveryPdu;
import cn.alvarex.GatewayException;
import cn.alvarex.InboundMessage;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.modem.ModemGateway;
import cn.alvarex.tools.TimeChecker;
import cn.alvarex.helper.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

public class ATHandler_Yuga_CLM920_LV9 extends ATHandler {
	private long lastResetTime;

	public ATHandler_Yuga_CLM920_LV9(ModemGateway myGateway) {
		super(myGateway);
		// Must agree with getStorageLocations and with the AT+CPMS command in init, all of which
		// name only the SIM store.
		setStorageLocations("SM");
	}

	@Override
	public String getStorageLocations() {
		return "SM";
	}

	@Override
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// Returns the raw modem reply, including any status line, with no parsing.
		getModemDriver().write("AT+ICCID\r");
		String response = getModemDriver().getResponse();
		return response;
	}

	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.reset();
		// Discards bytes left over from the reset so they are not read as the reply to the next
		// command.
		getModemDriver().clearBuffer();
	}

	@Override
	public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
	}

	@Override
	public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException, InterruptedException {
		// The caller must supply the trailing carriage return, since none is added here.
		getModemDriver().write(atCommand);
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	@Override
	public void done() throws TimeoutException, GatewayException, IOException, InterruptedException {
		threadWait(Service.getInstance().getSettings().AT_WAIT_AFTER_RESET);
	}

	@Override
	public void init() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.init();
		threadWait(2000L);

		// Turn off command echoing
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		// Use SIM storage for all message stores
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
		getModemDriver().getResponse();
		// Saves the current settings, such as the echo setting above, to the modem's stored
		// profile.
		getModemDriver().write("AT&W\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();

	}

	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
		threadWait(2000L);
		getModemDriver().write("AT+CMGF?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	@Override
	public int findMatchingTerminator(String response) {
		// Any response containing OK counts as the first terminator
		if (response.indexOf("OK") != -1) {
			return 0;
		}
		for (int i = 0; i < terminators.length; i++) {
			if (response.matches(terminators[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException, IOException,
			InterruptedException {
		long curTime = TimeChecker.currentMilliSeconds();

		if (lastResetTime <= 0) {
			// On the first call the difference is 870000 ms, under the 900000 ms limit, so the
			// first call skips the restart. A call at least 30 s later, with nothing deleted in
			// between, exceeds the limit and restarts the radio.
			lastResetTime = curTime - 14 * 60 * 1000 - 30000;
		}

		// Power-cycle the radio when no message has been handled for 15 minutes
		if (curTime - lastResetTime < 0 || curTime - lastResetTime > 15 * 60 * 1000) {
			lastResetTime = curTime;

			getModemDriver().write("AT+CFUN=0,0\r");
			// The radio is switched off and then back on. The fixed waits give it time to settle,
			// and no response is read after either command.
			threadWait(15000);

			getModemDriver().write("AT+CFUN=1,0\r");
			threadWait(10000);
		}

		StringBuilder listMessage = new StringBuilder();

		getModemDriver().write("AT+CMGD=?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String indexstr = getModemDriver().getResponse();
		// Example: "+CMGD: (1,3,5),(0-4)" yields the slot list "1", "3" and "5" from the first
		// bracketed group only.
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);

		String parseStr = "";
		if (start + 1 < end) {
			String[] indexs = indexstr.substring(start + 1, end).split(",");

			String[] delIndexs = new String[indexs.length];
			for (int iindex = 0; indexs != null && iindex < delIndexs.length; ++iindex) {
				// An empty entry marks a slot that will not be deleted. A slot is filled in only
				// once a +CMGR reply is seen for it.
				delIndexs[iindex] = "";
			}

			new PduParser();
			// Reading stops as soon as the gateway leaves the STARTED state, and any slots not yet
			// read stay on the SIM.
			for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && iindex < indexs.length; ++iindex) {
				String index = indexs[iindex];
				try {
					parseStr = "";
					indexstr = "";
					getModemDriver().write("AT+CMGR=" + index + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					indexstr = getModemDriver().getResponse();

					if (indexstr.indexOf("+CMGR") >= 0) {
						indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
						Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
						if (matcher.find()) {
							indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
						}

						String pduString = indexstr.trim();
						Logger.getInstance().logInfo("收到短信:" + pduString, null, null);
						// The PDU lies between the first line break and the final OK line. Either
						// LF or CR is accepted as the break.
						int startIndex = pduString.indexOf("\n");
						if (startIndex == -1) {
							startIndex = pduString.indexOf("\r");
						}
						int endIndex = pduString.lastIndexOf("\nOK");
						if (endIndex == -1) {
							endIndex = pduString.lastIndexOf("\rOK");
						}

						// After cutting, the first run of CR, LF or '|' characters is removed,
						// which strips the break before the PDU.
						pduString = pduString.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");

						parseStr = pduString;
						{
							Pdu pdu = checkNullPduParse(pduString);
							if (null != pdu) {

								String sendDate = "";
								if (pdu instanceof SmsDeliveryPdu) {
									sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
								}

								// The reply is rewritten as a +CMGL entry carrying the slot
								// number, and its trailing OK is removed, so the appended text
								// reads like one AT+CMGL listing.
								listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));

							}
						}

						// The slot is marked for deletion even when the PDU could not be parsed.
						delIndexs[iindex] = index;
					} else {
						Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + indexstr, null, getGateway().getGatewayId());
					}
				} catch (Exception e) {
					Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, getGateway().getGatewayId());
					Logger.getInstance().logError("index : " + indexstr, null, getGateway().getGatewayId());
					Logger.getInstance().logError("parse : " + parseStr, null, getGateway().getGatewayId());
				}
			}

			for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && iindex < delIndexs.length; ++iindex) {
				String index = delIndexs[iindex];
				try {
					if (!index.isEmpty()) {
						getModemDriver().write("AT+CMGD=" + index + "\r");
						threadWait(Service.getInstance().getSettings().AT_WAIT);

						// Each successful delete counts as activity and pushes the next radio
						// restart 15 minutes further away.
						lastResetTime = TimeChecker.currentMilliSeconds();
					}
				} catch (Exception e) {
					Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
				}
			}
		}

		// A single OK closes the combined listing. An empty SIM returns just this line.
		listMessage.append("\nOK");

		return listMessage.toString();
	}
	
	@Override
	public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException,
	IOException, InterruptedException{
		// Deletion already happens inside listMessages right after reading, so this method sends
		// no command.
		return true;
	}
}
