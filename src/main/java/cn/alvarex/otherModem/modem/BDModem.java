/*
 * Sends outbound messages through a Big Dipper serial device, held as one lazily created instance.
 * sendMessage picks a port from the send mode and looks up its device. It drops the message
 * without changing its status when the device is missing, paused, offline, unauthorised or
 * unreachable. Otherwise sendWithRetries repeats sendMessageParts, which sets the part limit from
 * the encoding, splits the text and prefixes each part with a header from
 * getMessageIdentificationStr before handing it to BDDriver. The result marks the message SENT or
 * FAILED.
 */
package cn.alvarex.otherModem.modem;

import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class BDModem extends Modem {
	
	public final static Logger log = Logger.getRootLogger();
	
	/**
	 * Characters per part. applyEncodingLimit overwrites it before every split, so the initial 34
	 * never takes effect, and the value is shared by all callers.
	 */
	private static int MESSAGE_TEXT_LENGTH = 34;
	
	public static BDDeviceInfoGetter bdDeviceInfoGetter = BDDeviceInfoGetter.getInstance();
	public static BDMessageHolder bdMessageHolder = BDMessageHolder.getInstance();
	
	private BDModem() {
		
	}
	
	/**
	 * Loaded only on the first getInstance call, so the instance is created lazily under the JVM's
	 * thread-safe class initialisation.
	 */
	private static class InstanceHolder {
		private static BDModem instance = new BDModem();
	}
	
	public static BDModem getInstance() {
		return BDModem.InstanceHolder.instance;
	}

	@Override
	public void sendMessage(OutboundMessage msg) {
		
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		
		String usingPort = "";
		// Sync mode, the default, lets BDDeviceInfoGetter choose a port for this message; any
		// other mode uses the port already set on the message.
		if (props.getString("settings.send_mode", "sync").equalsIgnoreCase("sync")) {
			usingPort = BDDeviceInfoGetter.getInstance().getPortIDByLoop(msg);
		} else {
			usingPort = msg.getUsingPortID();
		}
		
		BigDipperBean device = bdDeviceInfoGetter.findDeviceByPortID(usingPort);
		// 如果找不到设备，直接返回
		if (device == null) {
			return;
		}
		
		SerialPort serialport = bdDeviceInfoGetter.getSerialPort(usingPort);
		
		// 在停用北斗通道之内，直接返回
		if (bdDeviceInfoGetter.checkStopBD(usingPort)) {
			return;
		}
		
		// 设备已下线
		if ("2".equals(device.getUsingStatus())) {
			return;
		}
		
		// 确认发送主体
		if (!bdDeviceInfoGetter.checkAuthorizeInfo(usingPort, msg)) {
			return;
		}
		
		try {
			// 如果读串口缓冲区长度为-1，表示掉线
			if ("1".equals(device.getUsingStatus()) && ModemDriver.readPortInputBufferUsedSize(serialport) == -1) {
				log.error("设备" + device.getGatewayID() + "掉线了！");
				device.setUsingStatus("2");
				WatchDog.getInstance().interrupt();
				return;
			}
		} catch (Exception e) {
			log.error("设备" + device.getGatewayID() + "通信异常！");
			return;
		}
		
		msg.setGatewayId(device.getGatewayID());
		
		int msgID = msg.getMessageID();
		boolean sendSucess = sendWithRetries(usingPort, msg, msgID);
		
		if (sendSucess) {
			log.info("信息【" + msg.getText() + "】发送成功。");
			msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			bdDeviceInfoGetter.updateAvaliableNum(usingPort);
		} else {
			log.info("信息【" + msg.getText() + "】发送失败。");
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
		}
	}
	
	private boolean sendWithRetries(String usingPort, OutboundMessage msg, int msgID) {
		
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		
		// Number of extra attempts: with resend_times 2 the loop runs for i = 0..2, giving up to
		// three sends, each restarting from the first part. Zero or a negative value gives one
		// attempt.
		int resendTimes = props.getInt("settings.resend_times", 0);
		boolean sendSucess = false;
		if (resendTimes > 0) {
			for (int i = 0; i <= resendTimes; i++) {
				if (sendMessageParts(usingPort, msg, msgID)) {
					sendSucess = true;
					break;
				}
			}
		} else {
			if (sendMessageParts(usingPort, msg, msgID)) {
				sendSucess = true;
			}
		}
		return sendSucess;
	}

	
	private boolean sendMessageParts(String usingPort, OutboundMessage msg, int msgID) {
		String text = msg.getText();
		String recipient = msg.getRecipient().toUpperCase();
		int textLength = text.length();
		// 根据文本编码来采用相应的字数划分
		applyEncodingLimit(msg.getEncoding());
		// 获取编码类型
		String encodingType = bdMessageHolder.getCodingType(msg.getEncoding());
		// Ceiling division: 70 characters at limit 31 gives 2, plus 1 for the remainder, so 3
		// parts.
		int splitNumber = textLength / MESSAGE_TEXT_LENGTH;
		if (textLength % MESSAGE_TEXT_LENGTH != 0) {
			splitNumber++;
		}
		// 如果发送文本过大，则需要分批发送
		boolean sendSucess = false;
		if (textLength > MESSAGE_TEXT_LENGTH) {
			int startIndex = 0;
			int serialNumber = 0;
			String tempText = "";
			while (startIndex < text.length()) {
				serialNumber++;
				// Every part before the last has exactly the limit's length; 70 characters at 31
				// give [0,31), [31,62) and finally [62,70). Any failed part ends the whole
				// attempt.
				if (startIndex + MESSAGE_TEXT_LENGTH < textLength) {
					tempText = text.substring(startIndex, startIndex + MESSAGE_TEXT_LENGTH);
					String messageIdentificationStr = getMessageIdentificationStr(msgID,
							splitNumber, serialNumber, tempText);
					sendSucess = BDDriver.getInstance().sendMessage(usingPort, recipient, messageIdentificationStr + tempText, msg.getEncoding());
					if (!sendSucess) {
						return sendSucess;
					}
				} else {
					tempText = text.substring(startIndex, text.length());
					String messageIdentificationStr = getMessageIdentificationStr(msgID,
							splitNumber, serialNumber, tempText);
					sendSucess = BDDriver.getInstance().sendMessage(usingPort, recipient, messageIdentificationStr + tempText, msg.getEncoding());
					if (!sendSucess) {
						return sendSucess;
					}
				}
				// For coding type "0" only the first part is sent, though its header still carries
				// the full part count.
				if ("0".equals(encodingType)) {
					// 汉字编码时只发送第一段
					log.info("汉字编码信息长度过长，只发送前" + MESSAGE_TEXT_LENGTH + "个字符");
					break;
				}
				startIndex += MESSAGE_TEXT_LENGTH;
			}
		} else {
			// Text within the limit, including empty text, is sent as part 1 of 1.
			String messageIdentificationStr = getMessageIdentificationStr(msgID, 1,
					1, text);
			sendSucess = BDDriver.getInstance().sendMessage(usingPort, recipient, messageIdentificationStr + text, msg.getEncoding());
		}
		return sendSucess;
	}
	
	/**
	 * Builds an upper-case hex header from the message ID, part count, part number and GBK byte
	 * length of the part. Utils.complementStrWithZero widens these to 8, 2, 2 and 3 characters.
	 */
	public String getMessageIdentificationStr(int messageID, int splitNumber,
			int serialNumber, String text) {
		// 消息标志码
		String messageIDStr = Integer.toHexString(messageID);
		messageIDStr = Utils.complementStrWithZero(messageIDStr, 8);
		// 分片数量
		String splitNumberStr = Integer.toHexString(splitNumber);
		splitNumberStr = Utils.complementStrWithZero(splitNumberStr, 2);
		// 序列号
		String serialNumberStr = Integer.toHexString(serialNumber);
		serialNumberStr = Utils.complementStrWithZero(serialNumberStr, 2);
		// 文本内容GBK编码后的字节数
		String textLengthStr = Integer.toHexString(Utils
				.getByteArray(text, "GBK").length);
		textLengthStr = Utils.complementStrWithZero(textLengthStr, 3);
		return (messageIDStr + splitNumberStr + serialNumberStr + textLengthStr)
				.toUpperCase();
	}
	
	/**
	 * 7-bit and 8-bit allow 128 characters, SC 31, and UCS2 and unlisted encodings 26.
	 */
	private void applyEncodingLimit(Message.MessageEncodings encoding) {
		switch (encoding) {
        case ENC7BIT:
        	MESSAGE_TEXT_LENGTH = 128;
            break;
        case ENC8BIT:
        	MESSAGE_TEXT_LENGTH = 128;
            break;
        case ENCUCS2:
        	MESSAGE_TEXT_LENGTH = 26;
            break;
        case SC:
        	MESSAGE_TEXT_LENGTH = 31;
            break;
        default:
        	MESSAGE_TEXT_LENGTH = 26;
            break;
		}

	}

}
