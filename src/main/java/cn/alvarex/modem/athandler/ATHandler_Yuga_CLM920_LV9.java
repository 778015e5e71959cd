/*
 * Retrieves SMS messages from a modem over AT commands, with SIM storage ("SM") used for all
 * message operations. init turns echo off, selects storage and saves the settings. listMessages
 * then reads each used slot, returns the replies rewritten as list-style text ending in "\nOK",
 * and deletes each slot it read, so deleteMessage only reports success. The lastResetTime field
 * links successive listMessages calls: after 15 minutes with no reset or deletion, the next call
 * cycles the radio offline and online before reading.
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
	
	/**
	 * Milliseconds of the last radio reset or last deletion; it stays 0 until the first
	 * listMessages call seeds it.
	 */
	private long lastResetTime;

	public ATHandler_Yuga_CLM920_LV9(ModemGateway myGateway) {
		super(myGateway);
		setStorageLocations("SM");
	}
	
	@Override
	public String getStorageLocations() {
		// Always "SM", whatever was passed to setStorageLocations.
		return "SM";
	}
	
	@Override
	public String getCCID() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// The reply is returned exactly as read; the ICCID is not parsed out of it.
		getModemDriver().write("AT+ICCID\r");
		String response = getModemDriver().getResponse();
		return response;
	}
	
	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.reset();
		// Clears bytes left in the driver by the reset so they are not read as the reply to the
		// next command.
		getModemDriver().clearBuffer();
	}
	
	@Override
	public void keepLinkOpen() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// does not support
	}

	@Override
	public String sendCustomATCommand(String atCommand) throws GatewayException, TimeoutException, IOException,
			InterruptedException {
		getModemDriver().write(atCommand);
		// The command is written as given, so the caller must add any trailing "\r"; the fixed
		// AT_WAIT delay gives the modem time to answer before the read.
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
		threadWait(2000);
		// Echo must be off before listMessages runs, or indexOf("+CMGR") there would find the
		// echoed "AT+CMGR=" command first.
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		// Read, write and receive storage are all set to SIM; this reply is read without the
		// AT_WAIT delay used for the other commands.
		getModemDriver().write("AT+CPMS=\"SM\",\"SM\",\"SM\"\r");
		getModemDriver().getResponse();
		getModemDriver().write("AT&W\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
	}
	
	@Override
	public String readTextMode() throws GatewayException, TimeoutException, IOException, InterruptedException {
		threadWait(2000);
		getModemDriver().write("AT+CMGF?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		return getModemDriver().getResponse();
	}

	@Override
	public int findMatchingTerminator(String response) {
		// Any reply containing "OK" anywhere returns 0; otherwise the index of the first
		// terminators regex that matches the whole reply is returned, and -1 means none matched.
		if (response.indexOf("OK") != -1) return 0;
		for (int i = 0; i < terminators.length; i++) {
			if (response.matches(terminators[i])) return i;
		}
		return -1;
	}

	@Override
	public String listMessages(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException,
			IOException, InterruptedException {
		long curTime = TimeChecker.currentMilliSeconds();
		if (lastResetTime<=0){//第一次开启读短信
			// Worked example: a first call at 1,000,000 ms seeds 130,000, giving a gap of 870,000,
			// which is under the limit; a call at 1,031,000 sees 901,000 > 900,000 and resets.
			lastResetTime=curTime-870000;//首次读取后约30秒触发模块复位
		}
		
		if (curTime-lastResetTime<0 || curTime-lastResetTime>900000) {//距离上一次复位或删除短信超过15分钟（或时钟回拨），则复位模块
			// The timestamp is set before the commands, so if a write throws, the next reset
			// attempt still waits the full interval; the reset itself blocks for about 55 seconds.
			lastResetTime=curTime;
			getModemDriver().write(offlineCfun());
			threadWait(25000);
			getModemDriver().write(onlineCfun());
			threadWait(30000);
		}
		
		StringBuilder listMessage = new StringBuilder();

		getModemDriver().write("AT+CMGD=?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String indexstr = getModemDriver().getResponse();
		
		// The test reply lists used slots inside the first parentheses, so "+CMGD: (1,3,5),(0-4)"
		// yields ["1","3","5"]. An empty "()" returns just "\nOK", and so does a reply with no
		// parentheses, because both indexes are -1 and 0 >= -1.
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
		String parseStr = "";
		if (start + 1 >= end) return listMessage.append("\nOK").toString();
		String[] indexs = indexstr.substring(start + 1, end).split(",");
		// Slots stay "" unless a +CMGR reply came back, so the deletion loop skips slots that
		// failed to read.
		String[] delIndexs = new String[indexs.length];
		for (int iindex = 0; indexs != null && iindex < delIndexs.length; iindex++) {
			delIndexs[iindex] = "";	
		}
		PduParser parser = new PduParser();
		// Both loops stop as soon as the gateway leaves STARTED, so a stop request does not wait
		// out every remaining per-message delay.
		for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && iindex < indexs.length; iindex++) {
			String index = indexs[iindex];
			try {
				parseStr = "";
				indexstr = "";
				// getPDU:
				getModemDriver().write("AT+CMGR=" + index + "\r");
				threadWait(Service.getInstance().getSettings().AT_WAIT);
				indexstr = getModemDriver().getResponse();
				if (indexstr.indexOf("+CMGR") >= 0) {
					indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
					Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
					// delete unwanted CR and LS from the answer
					if (matcher.find()) {
						// The separators matched after the header are collapsed into group 1
						// followed by a single "\r".
						indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
					}
					String pduString = indexstr.trim();
					Logger.getInstance().logInfo("收到短信:" + pduString, null, null);
					// The PDU is the text between the first line break and the last "\nOK" (or
					// "\rOK"); the first run of CR, LF or '|' characters is then removed.
					int startIndex = pduString.indexOf("\n");
					if(startIndex==-1) startIndex = pduString.indexOf("\r");
					int endIndex = pduString.lastIndexOf("\nOK");
					if(endIndex==-1) endIndex = pduString.lastIndexOf("\rOK");
					pduString = pduString.substring(startIndex + 1, endIndex).replaceFirst("[\r|\n]+", "");
					parseStr = pduString;
					
					Pdu pdu = checkNullPduParse(pduString);
					if(null==pdu){//pdu为空时，过滤空短信
						
					}else{
						String sendDate = "";
						if (pdu instanceof SmsDeliveryPdu) {
							sendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((SmsDeliveryPdu) pdu).getTimestamp());
						}
						// "+CMGR: ..." becomes "+CMGL: <index>,...", and the first OK is cut along
						// with the rest of its line and the line breaks before it.
						listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
					}
					
					// The slot is marked for deletion even when the PDU parsed to null and was
					// left out of the result.
					delIndexs[iindex] = index;	
				}else {
					Logger.getInstance().logError("读取" + index + "位置的短信异常: index: " + indexstr, null, getGateway().getGatewayId());
				}
			} catch (Exception e) {
				Logger.getInstance().logError("读取" + index + "位置的短信时出错", e, getGateway().getGatewayId());
				Logger.getInstance().logError("index : " + indexstr, null, getGateway().getGatewayId());
				Logger.getInstance().logError("parse : " + parseStr, null, getGateway().getGatewayId());
			}
		}
		
		for (int iindex = 0; getGateway().getStatus() == AGatewayHelper.GatewayStatuses.STARTED && indexs != null && iindex < delIndexs.length; iindex++) {
			String index = delIndexs[iindex];
			try {
				if(!index.isEmpty()){//删除对应短信
					// The delete reply is not read; AT_WAIT only paces the commands. Each deletion
					// refreshes lastResetTime, so a steady flow of messages keeps postponing the
					// radio reset.
					getModemDriver().write("AT+CMGD=" + index + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					lastResetTime = TimeChecker.currentMilliSeconds();
				}
			} catch (Exception e) {
				Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
			}
		}
		
		
		listMessage.append("\nOK");
		return listMessage.toString();
	}
	
	@Override
	public boolean deleteMessage(int memIndex, String memLocation) throws TimeoutException, GatewayException, IOException,
			InterruptedException {
		// Deletion already happens inside listMessages, so this only reports success.
		return true;
	}
}
