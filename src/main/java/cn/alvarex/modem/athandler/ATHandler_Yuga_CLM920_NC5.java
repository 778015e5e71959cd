/*
 * Retrieves SMS messages from a modem over AT commands. init turns echo off and selects storage:
 * "SM" for reading and sending, "MT" for receiving. listMessages reads every used slot, returns
 * the replies rewritten as list-style text ending in "\nOK", then deletes each slot it read, so
 * deleteMessage just reports success. lastResetTime links successive listMessages calls so the
 * radio is cycled offline and online when 15 minutes pass with no reset or deletion.
 * listMessagesOld is a variant that deletes each message right after reading it, and the private
 * helpers query or set the network mode via ^MODECONFIG and inspect the +COPS operator name.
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
import java.util.regex.Pattern;

public class ATHandler_Yuga_CLM920_NC5 extends ATHandler {
    
    /**
     * Milliseconds of the last radio reset or last deletion; it stays 0 until the first
     * listMessages call seeds it.
     */
    private long lastResetTime;

	public ATHandler_Yuga_CLM920_NC5(ModemGateway myGateway) {
		super(myGateway);
		setStorageLocations("SM");
	}
	
	@Override
	public String getStorageLocations() {
		// Always "SM", whatever was passed to setStorageLocations.
		return "SM";
	}
		
	@Override
	public void reset() throws TimeoutException, GatewayException, IOException, InterruptedException {
		super.reset();
		// Clears bytes left in the driver by the reset so they are not read as the next command's
		// reply.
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
		// The caller supplies any trailing "\r"; the reply is read after a fixed AT_WAIT delay.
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
		// Echo must be off, or indexOf("+CMGR") in listMessages would hit the echoed "AT+CMGR="
		// command before the real reply.
		getModemDriver().write("ATE0\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		getModemDriver().getResponse();
		// Unlike the read and send storage, received messages go to "MT"; this reply is read
		// without an AT_WAIT delay.
		getModemDriver().write("AT+CPMS=\"SM\",\"MT\",\"SM\"\r");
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
		// Any "OK" anywhere returns 0; otherwise the first terminators regex that matches the
		// whole reply gives its index, or -1 if none matches.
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
			// Worked example: seeding at 1,000,000 ms gives 130,000, a gap of 870,000; a call at
			// 1,031,000 sees 901,000 > 900,000 and resets.
			lastResetTime=curTime-870000;//首次读取后约30秒触发模块复位
		}
		
		if (curTime-lastResetTime<0 || curTime-lastResetTime>900000) {//距离上一次复位或删除短信超过15分钟（或时钟回拨），则复位模块
			// The timestamp is set before the writes, so a failure during the reset still waits a
			// full interval before the next try; the reset blocks for about 55 seconds.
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
		// The used slots are taken from the first parentheses, e.g. "+CMGD: (1,3,5),(0-4)" gives
		// ["1","3","5"]. An empty list, or a reply with no parentheses (0 >= -1), returns only
		// "\nOK".
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		Logger.getInstance().logInfo("listMessages = " + indexstr, null, null);
		String parseStr = "";
		if (start + 1 >= end) return listMessage.append("\nOK").toString();
		String[] indexs = indexstr.substring(start + 1, end).split(",");
		// An entry stays "" unless its read returned +CMGR, and the deletion loop skips ""
		// entries.
		String[] delIndexs = new String[indexs.length];
		for (int iindex = 0; indexs != null && iindex < delIndexs.length; iindex++) {
			delIndexs[iindex] = "";	
		}
		PduParser parser = new PduParser();
		// Both loops end early once the gateway is no longer STARTED.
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
					// Anything before "+CMGR" is dropped, then the separators matched after the
					// header collapse into group 1 plus one "\r".
					indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
					Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
					// delete unwanted CR and LS from the answer
					if (matcher.find()) {
						indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
					}
					String pduString = indexstr.trim();
					Logger.getInstance().logInfo("收到短信:" + pduString, null, null);
					// The PDU lies between the first line break and the last "\nOK" or "\rOK",
					// with the first run of CR, LF or '|' characters removed.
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
						// The header becomes "+CMGL: <index>,...", and the first OK line and the
						// line breaks before it are cut.
						listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
					}
					
					// The slot is marked for deletion even when the parse gave null and nothing
					// was listed.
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
					// The reply is not read; each deletion refreshes lastResetTime and so
					// postpones the next radio reset.
					getModemDriver().write("AT+CMGD=" + index + "\r");
					threadWait(Service.getInstance().getSettings().AT_WAIT);
					lastResetTime = TimeChecker.currentMilliSeconds();
				}
			} catch (Exception e) {
				Logger.getInstance().logError("删除" + index + "位置的短信时错误", null, getGateway().getGatewayId());
			}
		}
		
		
		// Always ends with "\nOK", even when nothing was listed.
		listMessage.append("\nOK");
		return listMessage.toString();
	}
	
	/**
	 * Reads and deletes one slot at a time with no periodic radio reset, and does not stop when
	 * the gateway leaves STARTED.
	 */
	public String listMessagesOld(InboundMessage.MessageClasses messageClass) throws TimeoutException, GatewayException,
			IOException, InterruptedException {
		StringBuilder listMessage = new StringBuilder();

		getModemDriver().write("AT+CMGD=?\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String indexstr = getModemDriver().getResponse();
		
		int start = indexstr.indexOf("(");
		int end = indexstr.indexOf(")");
		String parseStr = "";
		if (start + 1 >= end) return listMessage.append("\nOK").toString();
		String[] indexs = indexstr.substring(start + 1, end).split(",");
		PduParser parser = new PduParser();
		for (int iindex = 0; indexs != null && iindex < indexs.length; iindex++) {
			String index = indexs[iindex];
			try {
				// getPDU:
				getModemDriver().write("ATE0\r");
				threadWait(Service.getInstance().getSettings().AT_WAIT);
				getModemDriver().getResponse();
				getModemDriver().write("AT+CMGR=" + index + "\r");
				threadWait(Service.getInstance().getSettings().AT_WAIT);
				indexstr = getModemDriver().getResponse();
				// If the reply has no "+CMGR", indexOf gives -1 and substring throws; the catch
				// logs it, and that slot is neither listed nor deleted.
				indexstr = indexstr.substring(indexstr.indexOf("+CMGR"));
				Matcher matcher = delLineSeparatorAfterCMGR.matcher(indexstr);
				// delete unwanted CR and LS from the answer
				if (matcher.find()) {
					indexstr = indexstr.replace(matcher.group(), matcher.group(1) + "\r");
				}
				String pduString = indexstr.trim();
				Logger.getInstance().logInfo("收到短信:" + pduString, null, null);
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
					listMessage.append(indexstr.replace("CMGR:", "CMGL: " + index + ",").replaceFirst("\n*OK.*", ""));
				}
				
				// delete
				getModemDriver().write("AT+CMGD=" + index + "\r");
				threadWait(Service.getInstance().getSettings().AT_WAIT);
				getModemDriver().getResponse();
				// A failed delete throws, is caught by the catch below and logged, and the loop
				// moves on to the next slot.
				if (!getModemDriver().isOk()) {
					throw new RuntimeException("删除短信 " + indexstr + " : " + "位置" + index + "出错");
				}
			} catch (Exception e) {
				Logger.getInstance().logError("读取" + index + "位置的短信" + parseStr + "时出错", e, getGateway().getGatewayId());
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
	
	@Override
	public void modifyMMSRemindWay() throws IOException, InterruptedException {
		//修改彩信接收模式
		getModemDriver().write("AT+MMSMODE=1\r");
		threadWait(Service.getInstance().getSettings().AT_WAIT);
		String response = "";
		// If reading the reply throws, response stays "", the error is logged, and the ERROR check
		// below finds nothing; the read failure is not rethrown.
		try {
			response = getModemDriver().getResponse();
		} catch (Exception e) {
			Logger.getInstance().logError("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + response, e, "");
		}
		// An ERROR reply is only logged; the method returns normally either way.
		if (response.contains("ERROR")) {
			Logger.getInstance().logInfo("彩信接收模式变更失败，请手动尝试重新启动!设备响应：" + response, null, null);
		}
	}
	
	private int getMode() throws TimeoutException, GatewayException, IOException, InterruptedException {
		// The reply is read without an AT_WAIT delay.
		getModemDriver().write("AT^MODECONFIG?\r");
		
		String szMode = getModemDriver().getResponse();
		if(null==szMode) return 0;
		if(szMode.length()<2) return 0;
		
		// The mode is the one- or two-digit number after the colon, so "^MODECONFIG: 13" returns
		// 13. A null reply, one under two characters, or no match returns 0.
		String matchStr = "\\^MODECONFIG:\\s*\\d{1,2}";
		Pattern  signalPattern = Pattern.compile(matchStr);
		Matcher signalMatcher = signalPattern.matcher(szMode);
        if (!signalMatcher.find()) return 0;
        String szTmp = signalMatcher.group(0);
        
        int n1 = szTmp.indexOf(":");
        String szVal = szTmp.substring(n1+1).trim();
        int nVal = Integer.parseInt(szVal);
        return nVal;
	}
	
	// 返回1表示中国电信网络，否则返回0
	private int getOperatorType() throws TimeoutException, GatewayException, IOException, InterruptedException {
		String szCops = "";
		
		// The reply is read without an AT_WAIT delay.
		getModemDriver().write("AT+COPS?\r");
		szCops = getModemDriver().getResponse();
		if(null==szCops) return 0;

		// The match is case-sensitive, needs a closing quote right after CT or TELECOM, and must
		// lie past the first character of the reply.
		if(szCops.indexOf("CT\"")>0 || szCops.indexOf("TELECOM\"")>0) return 1;
		return 0;
	}
	
	private void setMode(int nVal) throws TimeoutException, GatewayException, IOException, InterruptedException {
		getModemDriver().write("AT^MODECONFIG=" + nVal + "\r");
		// The reply is read only to clear it from the driver.
		getModemDriver().getResponse();//ignore result
	}
	
	/**
	 * The inherited mode check is replaced with one that sends nothing.
	 */
	@Override
	public void checkMode() throws TimeoutException, GatewayException, IOException, InterruptedException {
	}
}
