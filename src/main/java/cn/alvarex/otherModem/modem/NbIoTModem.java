/*
 * Sends and receives text through NB-IoT devices. Outbound text is split into pieces, and each
 * piece gets a header with the message ID, piece count and piece number, the originator, a 14-char
 * date, a coding type and a 3-digit hex byte length. Each piece is then pushed through the
 * device's driver with retries. readNbIoTMessages polls each usable device, or the shared holder
 * for the virtual type, and stores each raw text with the gateway ID appended. getMessages takes
 * stored records in that layout, groups pieces in the static maps by message ID plus originator,
 * emits complete or timed-out messages and clears the maps on every call.
 */
package cn.alvarex.otherModem.modem;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.driver.nbiotDriver.NbIoTDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.NbIoTMessageHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class NbIoTModem extends Modem {
	public static final Logger log = Logger.getRootLogger();
	public static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter = NbIoTDeviceInfoGetter.getInstance();
	//多个NB模块之间共用缓存
	public static NbIoTMessageHolder nbiotMessageHolder = NbIoTMessageHolder.getInstance();
	
	private NbIoTModem(){
		super();
	}
	/**
	 * The single instance is created once, when getInstance first loads this holder class.
	 */
	private static class InstanceHolder{
		private static NbIoTModem instance = new NbIoTModem();
	}
	public static NbIoTModem getInstance(){
		return  InstanceHolder.instance;
	}

	/**
	 * Piece length in characters. It is static and rewritten by setTextLengthByEncoding on every
	 * send, so an encoding outside that switch keeps the value left by the previous call (80 at
	 * start).
	 */
	private static int MESSAGE_TEXT_LENGTH = 80;
	/**
	 * These five maps hold reassembly state keyed by the 8-char message ID plus the originator.
	 * getMessages fills them, keeps the first value seen per key in the first four, and clears all
	 * five before returning.
	 */
	public static HashMap<String,String> messageIDReceiveDeviceIDMap = new HashMap<String,String>();
	public static HashMap<String,String> messageIDCodingTypeMap  = new HashMap<String,String>();
	public static HashMap<String,String> messageIDOReceiveDateMap = new HashMap<String,String>();
	public static HashMap<String,String> messageIDExpectMessageNumMap = new HashMap<String,String>();
	public static HashMap<String,HashSet<String>> messageIDSplitedMessagesMap = new HashMap<String,HashSet<String>>();

	@Override
	public void sendMessage(OutboundMessage msg) {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String usingPort = "";
		boolean publishSucess = true;
		// In the default "sync" mode the getter picks the port for this message; any other mode
		// uses the port already set on the message.
		if(props.getString("settings.send_mode","sync").equalsIgnoreCase("sync")) {
			usingPort = nbiotDeviceInfoGetter.getPortIDByLoop(msg);
		} else {
			usingPort = msg.getUsingPortID();
		}
		NbIoTBean nbiotDevice = nbiotDeviceInfoGetter.findDeviceByPortID(usingPort);
		if (nbiotDevice == null)
			return;
		if("".equals(usingPort)) {
			log.error("没有已经启用的NbIoT设备。");
			return;
		}
		msg.setUsingPortID(usingPort);
		//停止命令
		if(nbiotDeviceInfoGetter.checkStopNbIoT(usingPort))
			return;
		//本端口号是否有没有被授权
		if(!nbiotDeviceInfoGetter.checkAuthorizeInfo(usingPort,msg))
			return;
		// Status "2" is the value this class sets when it flags a device for restart, so such a
		// device sends nothing.
		if("2".equals(nbiotDevice.getUsingStatus()))
			return;
		//use Gateway Id as InterfaceName
		msg.setGatewayId(nbiotDevice.getGatewayID());
		
		String text = msg.getText();
		
		Date date = msg.getDispatchDate();
		if(date == null)
			date = new Date();
		String recipient = msg.getRecipient();
		// Padded with zeros to 14 chars, the fixed width getMessages reads back as the send date.
		String dispatchDate = Utils.complementStrWithZero(Const.DATEFORMAT.format(date).trim(),14);
		String originator = nbiotDeviceInfoGetter.getOriginator(usingPort);
		String codingType = nbiotMessageHolder.getCodingType(msg.getEncoding());

		if ("Quectel_BC26".equals(nbiotDevice.getDeviceType())//BC26
		&& "S".equals(codingType)) {
			log.error("Quectel_BC26不支持直接发送中文!");
			return;
		}

		int textLength = text.length();
		// The piece length is set before splitNumber is computed. For example, a 200-char UCS2
		// text uses 80: 200/80 is 2 with a remainder, giving 3 pieces (0-80, 80-160, 160-200).
		// With 7-bit or 8-bit encoding the limit is 320, and the same text goes as one message.
		setTextLengthByEncoding(msg.getEncoding());
		int splitNumber = textLength / MESSAGE_TEXT_LENGTH;
		if(textLength % MESSAGE_TEXT_LENGTH != 0) {
			splitNumber += 1;
		}
		int msgID = msg.getMessageID();
		if(textLength > MESSAGE_TEXT_LENGTH) {
			int serialNumber = 0;
			for(int e = 0; e < text.length(); e += MESSAGE_TEXT_LENGTH) {
				serialNumber += 1;
				String pieceOfText = "";
				String message = "";
				String encodedText ="";
				String messageIdentificationStr = buildMessageIdentifier(msgID,splitNumber,serialNumber);
				if(e + MESSAGE_TEXT_LENGTH < textLength )
					pieceOfText = text.substring(e, e + MESSAGE_TEXT_LENGTH);
				else
					pieceOfText = text.substring(e,text.length());
				encodedText = pieceOfText;
				// With coding type "U", device types other than these three get the piece as a hex
				// string of its bytes; the three listed types receive the raw text.
				if(!"SIM7020C".equals(nbiotDevice.getDeviceType())
						&& !"XYM110".equals(nbiotDevice.getDeviceType())
						&& !"Quectel_BC32-B8".equals(nbiotDevice.getDeviceType())
						&& "U".equals(codingType)) {
					encodedText = Utils.byteArr2HexStr(Utils.getByteArray(pieceOfText));
				}

				// The length field is the byte count of the encoded text in hex, padded to 3
				// chars; for example, 80 bytes gives "50". getMessages skips these 3 chars without
				// reading them.
				message = messageIdentificationStr
						+ originator
						+ dispatchDate
						+ codingType
						+ Utils.complementStrWithZero(Integer.toHexString(Utils.getByteArray(encodedText).length),3)
						+ encodedText;
				publishSucess = sendWithRetry(recipient, message, nbiotDevice);
				//连续发送中间失败
				if(!publishSucess) {
					break;
				} else {
					log.info("设备" + nbiotDevice.getGatewayID()
							+ "信息【" + messageIdentificationStr +
							originator + dispatchDate + codingType +
							Utils.complementStrWithZero(Integer.toHexString(Utils.getByteArray(encodedText).length),3) + pieceOfText + "】发送成功！");
				}
			}
		} else {
			String messageIdentificationStr = buildMessageIdentifier(msgID,1,1);
			String encodedText = text;
			if(!"SIM7020C".equals(nbiotDevice.getDeviceType())
					&& !"XYM110".equals(nbiotDevice.getDeviceType())
					&& !"Quectel_BC32-B8".equals(nbiotDevice.getDeviceType())
					&& "U".equals(codingType)) {
				encodedText = Utils.byteArr2HexStr(Utils.getByteArray(text));
			}
			String message = messageIdentificationStr
					+ originator
					+ dispatchDate
					+ codingType
					+ Utils.complementStrWithZero(Integer.toHexString(Utils.getByteArray(encodedText).length),3)
					+ encodedText;
			publishSucess = sendWithRetry(recipient,message,nbiotDevice);
			if(publishSucess){
				log.info("设备" + nbiotDevice.getGatewayID() + "信息发送成功！" +
						"ID：" + messageIdentificationStr +
						originator + dispatchDate + codingType);
			}
		}
		if(publishSucess) {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
			// Reached only when the single message or every piece was sent.
			nbiotDeviceInfoGetter.updateAvaliableNum(usingPort);
		} else {
			msg.setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
		}
	}
	
	/**
	 * Polls each device from getUsingNbIoTs in turn and turns each raw text it gets into an
	 * InboundMessage added to the shared holder.
	 */
	public void readNbIoTMessages() {
		List<NbIoTBean> nbiotDeviceList = nbiotDeviceInfoGetter.getUsingNbIoTs();
		for(int i = 0; i < nbiotDeviceList.size(); i++) {
			NbIoTBean device = nbiotDeviceList.get(i);
			if("0".equals(device.getUsingStatus()))
				continue;
			//设备授权状况查询
			boolean checkResult = nbiotDeviceInfoGetter.checkAuthorizeInfo(device.getPortID(),null);
			// Devices that fail the authorization check, or that a previous step flagged with
			// status "2", are skipped for this round.
			if(!checkResult || "2".equals(device.getUsingStatus()))
				continue;

			
			List<String> messageList = new ArrayList<String>();
			SerialPort serialPort = nbiotDeviceInfoGetter.getSerialPort(device.getPortID());
			// The virtual type has no port to read; its texts come only from the shared holder.
			if("JD-VITUAL-NBIOT-DEVICE".equals(device.getDeviceType())) {
				//从缓存中读取消息
				if(nbiotMessageHolder.getMessageList(device) != null
						&& !nbiotMessageHolder.getMessageList(device).isEmpty()) {
					// The list is copied before clearMessageList, so the entries survive in
					// messageList after the holder is emptied.
					messageList.addAll(nbiotMessageHolder.getMessageList(device));
					//此处方法请仔细注意
					nbiotMessageHolder.clearMessageList(device);
				}
			} else {
				// After the 3-second wait the port is not checked again. A device in status "1" is
				// set to "2", and the read below still runs in this round.
				if(!(NbIoTDriver.serialportConnected(serialPort))) {
					try {
						//等3秒钟，给端口重启连接机会
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						log.info("等待端口状态和设备状态同步时被打断...");
					}
					if("1".equals(device.getUsingStatus())) {
						log.error("设备连接异常，即将重启！【readNbIoTMessages】");
						device.setUsingStatus("2");
					}
				}
				//对于不同设备类型不同的处理
				synchronized (serialPort) {
					// These three types let their driver read the port itself, so no bytes are
					// passed in.
					if(device.getDeviceType().equals("SIM7020C")) {
						NbIoTDriver.getNbIoTDriver(device.getDeviceType()).getCompleteMessages(null, serialPort, device,"收信线程");
					} else if (device.getDeviceType().equals("XYM110")){
						NbIoTDriver.getNbIoTDriver(device.getDeviceType()).getCompleteMessages(null, serialPort, device,"收信线程");
					} else if (device.getDeviceType().equals("Quectel_BC32-B8")){
						NbIoTDriver.getNbIoTDriver(device.getDeviceType()).getCompleteMessages(null, serialPort, device,"收信线程");
					} else {
						// A device with no new bytes is still processed when the holder already
						// has parsed messages for it. Only when both are empty does the loop move
						// on to the next device.
						byte[] messageByteArray = null;
						messageByteArray = ModemDriver.getBytesResponse(serialPort,"UTF-8");
						//没返回内容并且无缓存数据，返回
						if ((messageByteArray == null || messageByteArray.length == 0)
								&& (nbiotMessageHolder.getMessageList(device) == null
								|| nbiotMessageHolder.getMessageList(device).isEmpty())) {
							log.info("设备" + device.getGatewayID() +"没有收到信息。。。");
							continue;
						}
						NbIoTDriver.getNbIoTDriver(device.getDeviceType()).getCompleteMessages(messageByteArray, serialPort, device, "收信线程");
					}
					// The driver places parsed messages in this device's holder list, and they are
					// drained here the same way as for the virtual type.
					if (nbiotMessageHolder.getMessageList(device) != null
							&& !nbiotMessageHolder.getMessageList(device).isEmpty()) {
						//将解析好的消息加入一个总列表，给下面的逻辑处理
						messageList.addAll(nbiotMessageHolder.getMessageList(device));
						//此处方法请仔细注意
						nbiotMessageHolder.clearMessageList(device);
					}
				}
			}
			for(int j = 0; j < messageList.size(); j++) {
				String text = messageList.get(j);
				if(text == null || text.equals(""))
					continue;
				String receiveDevice = device.getGatewayID();
				// The gateway ID, padded with spaces to 15 chars, is appended as a trailer;
				// getMessages strips it first from each stored string.
				String formattedReceiveDevice = Utils.complementStrWithSpace(receiveDevice, 15);
				InboundMessage msg = new InboundMessage(new Date(),
						"", text+formattedReceiveDevice, device.getGatewayID());
				nbiotMessageHolder.addMessage(msg);
				log.info("设备" + device.getGatewayID() + "收到信息【" + text + "】");
			}
		}
		
	}
	
	/**
	 * Only these three encodings change the length; any other value leaves the static field as it
	 * was.
	 */
	private void setTextLengthByEncoding(Message.MessageEncodings encoding) {
		switch(encoding) {
		case ENC7BIT: MESSAGE_TEXT_LENGTH = 320; break;
		case ENC8BIT: MESSAGE_TEXT_LENGTH = 320; break;
		case ENCUCS2: MESSAGE_TEXT_LENGTH = 80; break;
		default:break;
		}
	}
	
	/**
	 * Builds a 12-char header from three hex fields zero-padded to 8, 2 and 2 chars. For example,
	 * ID 26 as piece 2 of 3 gives hex "1a", "3" and "2" before padding. Counts above 255 would not
	 * fit in two chars.
	 */
	private String buildMessageIdentifier(int messageID,int splitNumber,int serialNumber) {
		String messageIDStr = Integer.toHexString(messageID);
		messageIDStr = Utils.complementStrWithZero(messageIDStr,8);
		String splitNumberStr = Integer.toHexString(splitNumber);
		splitNumberStr = Utils.complementStrWithZero(splitNumberStr,2);
		String serialNumberStr = Integer.toHexString(serialNumber);
		serialNumberStr =  Utils.complementStrWithZero(serialNumberStr,2);
		return messageIDStr + splitNumberStr + serialNumberStr;
	}

	/**
	 * Only records with memindex 0, memlocation "NB" and ml 0 are used. A null or empty list
	 * returns an empty result without touching the maps.
	 */
	public List<InboundMessage> getMessages(List<TmpMsg> tmpMsgList) {
		List<InboundMessage> msgList = new ArrayList<InboundMessage>();
		//处理存储器消息
		if(tmpMsgList == null || tmpMsgList.isEmpty())
			return msgList;
		for(int i = 0; i< tmpMsgList.size(); i++) {
			try {
				TmpMsg tmpMsg = tmpMsgList.get(i);
				if(tmpMsg.getMemindex() == 0 && !Utils.isEmptyStr(tmpMsg.getMemlocation())
						&& "NB".equals(tmpMsg.getMemlocation()) && tmpMsg.getMl() == 0) {
					String text = tmpMsg.getPdustring();
					String receiveDevice = "";
					String messageID = "";
					String sliceNumStr = "";
					String currentSliceNumStr = "";
					String originator = "";
					String sendDateStr = "";
					String encodingType = "";
					// Fields are cut at fixed offsets. The last 15 chars are the receiving device.
					// From the front come 8 chars of message ID, 2 of piece count, 2 of piece
					// number, 8 of originator, 14 of date, 1 of coding type and 3 of length, and
					// the rest is text. A string too short for these cuts throws, and the record
					// is then deleted and skipped.
					try {
						//获取接收设备
						receiveDevice = text.substring(text.length()-15,text.length()).trim();
						text = text.substring(0,text.length()-15);
						//获取信息摘要
						messageID = text.substring(0,8);
						text = text.substring(8);
						//获取分隔数量
						sliceNumStr = text.substring(0,2);
						text = text.substring(2);
						//获取当前分隔片
						currentSliceNumStr = text.substring(0,2);
						text = text.substring(2);
						//获取发送号码
						originator = text.substring(0,8);
						text = text.substring(8);
						//获取发送时间
						sendDateStr = text.substring(0,14);
						text = text.substring(14);
						//获取编码方式
						encodingType = text.substring(0,1);
						text = text.substring(1);
						//获取发送内容
						//发送文本长度3个字符
						text = text.substring(3);
						// The piece number is put back in front of the text so assembleText can
						// place each piece. It also keeps equal texts from different pieces
						// distinct in the set.
						text = currentSliceNumStr + text;
					}catch (Exception e){
						log.info("信息【"+tmpMsg.getPdustring()+"】格式异常..。",e);
						Utils.deleteTmpmsg(tmpMsg.getPdustring(),"NB");
						continue;
					}
					// The ID is always 8 chars here, so the second loop recovers ID and originator
					// by splitting the key at index 8.
					String messageKey = messageID + originator;
					if(!messageIDReceiveDeviceIDMap.containsKey(messageKey))
						messageIDReceiveDeviceIDMap.put(messageKey, receiveDevice);
					if(!messageIDCodingTypeMap.containsKey(messageKey))
						messageIDCodingTypeMap.put(messageKey, encodingType);
					if(!messageIDOReceiveDateMap.containsKey(messageKey))
						messageIDOReceiveDateMap.put(messageKey,sendDateStr);
					if(!messageIDExpectMessageNumMap.containsKey(messageKey))
						messageIDExpectMessageNumMap.put(messageKey, sliceNumStr);
					// Pieces sit in a set, so a record seen twice with the same number and text
					// counts once.
					if(messageIDSplitedMessagesMap.containsKey(messageKey)) {
						messageIDSplitedMessagesMap.get(messageKey).add(text);
					} else {
						HashSet<String> messageSet = new HashSet<String>();
						messageSet.add(text);
						messageIDSplitedMessagesMap.put(messageKey, messageSet);
					}
				}
			}catch (Exception e) {
				log.info("临时表信息格式异常！",e);
			}
		}
		if(messageIDSplitedMessagesMap.isEmpty())
			return msgList;
		//合并信息，第一次循环
		Iterator<Map.Entry<String,HashSet<String>>> iter = messageIDSplitedMessagesMap.entrySet().iterator();
		// A group is emitted when its distinct piece count equals the expected hex count; for
		// example, "03" needs exactly 3 pieces.
		while(iter.hasNext() && !messageIDExpectMessageNumMap.isEmpty())	{
			try {
				Map.Entry<String,HashSet<String>> entry = iter.next();
				String messageKey = entry.getKey();
				HashSet<String> messageSet = entry.getValue();
				int splitNumber = Integer.valueOf(messageIDExpectMessageNumMap.get(messageKey),16);
				// The key is used as the temporary message ID and is replaced by the 8-char ID in
				// the second loop.
				InboundMessage msg = new InboundMessage(messageKey);
				msg.setError(false);
				if(messageSet.size() == splitNumber) {
					msgList.add(msg);
				} else {
					//利用start receive time判断是不是超时
					if (messageIDOReceiveDateMap.containsKey(messageKey)) {
						// Age is counted in whole hours since the send date. With the default
						// settings.recvdiff of 5, a group 6 hours old is emitted with the error
						// flag, while one 5 hours 59 minutes old keeps waiting.
						Date startReceiveDate = Const.DATEFORMAT.parse(messageIDOReceiveDateMap.get(messageKey));
						Date now = new Date();
						int diffhours = 5;
						try {
							diffhours = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.recvdiff", "5"));
						}catch (Exception e){
							log.error("【settings.recvdiff】设定异常，使用默认值：5（小时）。");
						}
						long hours = (now.getTime() - startReceiveDate.getTime()) / (60 * 60 * 1000);
						if (hours > diffhours) {
							msg.setError(true);
							msgList.add(msg);
						}
					}
				}
			}catch (Exception e) {
				log.info("临时表信息分析异常！",e);
			}
		}
		//合并信息，第二次循环
		Iterator<InboundMessage> iters = msgList.iterator();
		while(iters.hasNext()) {
			try {
				// Fills in each emitted message from the maps. A failure here is logged, and the
				// message stays in the result with only the fields set so far.
				InboundMessage msg = iters.next();
				String messageKey = msg.getMessageID();
				String messageID = messageKey.substring(0, 8);
				String originator = messageKey.substring(8);
				assembleText(messageIDSplitedMessagesMap.get(messageKey),
						msg,Integer.valueOf(messageIDExpectMessageNumMap.get(messageKey),16));
				msg.setGatewayId(messageIDReceiveDeviceIDMap.get(messageKey));
				msg.setEncoding(NbIoTMessageHolder.getInstance().
						getCodingType(messageIDCodingTypeMap.get(messageKey)));
				msg.setOriginator(originator);
				msg.setDate(Const.DATEFORMAT.parse(messageIDOReceiveDateMap.get(messageKey)));
				msg.setMessageID(messageID);
				log.info("inmsg: " + messageID + "-" + originator);
			} catch (Exception e) {
				log.info("临时表信息整合异常！",e);
			}
		}
		//全部结束后，清空HashMap
		clearMaps();
		return msgList;
	}
	
	/**
	 * Places each piece at its 1-based number after dropping the 2-char prefix, and fills gaps
	 * with "*****". For example, 3 slices with piece 2 missing gives "AAA*****CCC". A piece number
	 * above numberOfSlices throws to the caller's loop.
	 */
	private void assembleText(HashSet<String> hashSet,InboundMessage msg,int numberOfSlices) {
		ArrayList<String> messageList = Utils.getEmptyList(numberOfSlices);
		
		Iterator<String> it = hashSet.iterator();
		while(it.hasNext()) {
			String message = it.next();
			String currentNumberOfSlicesInHexStr = message.substring(0,2);
			int currentNumberOfSlices = Integer.valueOf(currentNumberOfSlicesInHexStr,16);
			message = message.substring(2);
			messageList.set(currentNumberOfSlices-1, message);
		}
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < messageList.size(); i++) {
			if(Utils.isEmptyStr(messageList.get(i)))
				buffer.append("*****");
			else
				buffer.append(messageList.get(i));
		}
		msg.setText(buffer.toString());
	}
	
	private void clearMaps() {
		messageIDReceiveDeviceIDMap.clear();
		messageIDCodingTypeMap.clear();
		messageIDOReceiveDateMap.clear();
		messageIDExpectMessageNumMap.clear();
		messageIDSplitedMessagesMap.clear();
	}

	/**
	 * Returns true as soon as the driver reports success. With the default of 5 retries it makes
	 * at most 5 attempts, waiting 5 seconds after each of the first four failures. After the fifth
	 * failure it gives up and flags a device in status "1" with "2".
	 */
	private boolean sendWithRetry(String recipient, String text,NbIoTBean nbiotDevice) {
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		boolean sendSucess = true;
		int retryTimes = props.getInt("settings.nbiot_resend_times", 5);
		int loop = 0;
		while(!(sendSucess = NbIoTDriver.getNbIoTDriver(nbiotDevice.getDeviceType()).sendMessage(recipient, text, nbiotDevice))) {
			//设备不再使用时终止发送
			if (!nbiotDeviceInfoGetter.isNbIoTUsing(nbiotDevice.getPortID())) {
				log.info("设备" + nbiotDevice.getGatewayID() + "状态为【" + nbiotDevice.getUsingStatus() + "】，发送失败。。");
				sendSucess = false;
				break;
			}
			loop = loop + 1;
			//连续发送次数管理
			if(loop < retryTimes) {
				try {
					// The pause in seconds equals the configured retry count, not a separate
					// setting.
					Thread.sleep(retryTimes * 1000);
				} catch (InterruptedException e) {
					log.error("等待发送信息被打断（1）。。");
				}
			}
			else {
				sendSucess = false;
				log.info("设备" + nbiotDevice.getGatewayID() + "信息发送失败...");
				//关闭重启
				if("1".equals(nbiotDevice.getUsingStatus())) {
					log.error("设备连接异常，即将重启！【发送失败次数过多】");
					nbiotDevice.setUsingStatus("2");
				}
				break;
			}
		}
		//连续发送间隔
		int waitTimes = props.getInt("settings.nbiot_outbound_slip_interval", 2);
		try {
			Thread.sleep(waitTimes * 1000);
		} catch (InterruptedException e) {
			log.error("等待发送信息被打断（2）。。");
		}
		return sendSucess;
	}
}
