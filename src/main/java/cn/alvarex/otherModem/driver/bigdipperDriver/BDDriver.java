/*
 * Drives satellite short-message modules over serial ports using comma-separated text sentences,
 * each ending in `*` and an XOR checksum. Each exchange locks on the device's SerialPort and
 * writes a command, such as a signal query, a card-number query or a send. It then polls the port
 * every 300 ms, merging the bytes read, until the expected reply appears. Leftover bytes go to
 * getCompleteMessages, which keeps reading until every `$BDTXR` inbound sentence is whole and
 * files it in the shared BDMessageHolder. readBigDipperMessages drains that holder into
 * InboundMessages in a fixed-width text layout. getMessages parses the same layout back from
 * temp-table rows and reassembles multipart messages through static maps keyed by message ID plus
 * sender.
 */
package cn.alvarex.otherModem.driver.bigdipperDriver;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.bigdipper.BDMessageHolder;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.ModemDriver;
import cn.alvarex.otherModem.thread.WatchDog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * One instance serves every caller, so the static maps and holders below are shared across
 * threads. Locking on each SerialPort object is what keeps two exchanges on one device from
 * reading each other's replies.
 */
public class BDDriver extends ModemDriver {

	// 获取Logger对象 -- 日志
	public static final Logger log = Logger.getRootLogger();

	// 北斗设备相关<编码>
	public final static String ENCODING_IN_8BIT = "1";
	/**
	 * Codes compared with what bdMessageHolder.getCodingType(encoding) returns in sendMessage. For
	 * "2" the text is sent as hex of its GBK bytes; for "0" a 15-character header is stripped
	 * first.
	 */
	public final static String ENCODING_IN_UFT8 = "2";
	public final static String ENCODING_SIMPLE_CHINESE = "0";
	// 北斗设备相关<短信前缀长度>
	public final static int BD_MESSAGE_PREFIX_LENGTH = 2;
	// 北斗设备相关<短信前缀>
	public final static String BD_MESSAGE_PREFIX = "A4";
	// 北斗设备相关<短信后缀长度>
	public final static int BD_MESSAGE_SUFFIX_LENGTH = 3;
	// 北斗模块默认卡号
	public final static String DEFAULT_CARD_NUMBER = "0000000";

	/**
	 * First character of the 8-character ID that extractCompleteMessages builds for SC messages,
	 * followed by the sender number padded to seven characters.
	 */
	public final static String SC_MESSAGE_ID_PREFIX = "X";

	/**
	 * extractCompleteMessages results are stored here per device by getCompleteMessages, and
	 * readBigDipperMessages reads them out, clears them and adds the parsed messages back through
	 * addMessage.
	 */
	public static BDMessageHolder bdMessageHolder = BDMessageHolder
			.getInstance();

	/**
	 * Multipart reassembly state for getMessages. Every map is keyed by messageID + originator (8
	 * + 7 characters) and is emptied by clearMessageMaps at the end of each getMessages call,
	 * except that the start dates of messages still waiting for slices are kept.
	 */
	public static HashMap<String, String> messageIDReceiveDeviceIDMap = new HashMap<String, String>();
	public static HashMap<String, String> messageIDCodingTypeMap = new HashMap<String, String>();
	public static HashMap<String, Date> messageIDOReceiveDateMap = new HashMap<String, Date>();
	public static HashMap<String, Integer> messageIDExpectMessageNumMap = new HashMap<String, Integer>();
	/**
	 * Each fragment is the two-hex-digit slice index followed by its text; the HashSet drops an
	 * identical fragment seen twice.
	 */
	public static HashMap<String, HashSet<String>> messageIDSplitedMessagesMap = new HashMap<String, HashSet<String>>();

	/**
	 * Maps port names to device beans and their SerialPort objects; every method here looks
	 * devices up through it.
	 */
	public static BDDeviceInfoGetter bdDeviceInfoGetter = BDDeviceInfoGetter
			.getInstance();

	private static class InstanceHolder {
		/**
		 * The JVM initializes this holder class once, on first access, so every getInstance call
		 * returns the same object.
		 */
		private static BDDriver instance = new BDDriver();
	}

	/**
	 * 单例方法
	 * 
	 * @return
	 */
	public static BDDriver getInstance() {
		return InstanceHolder.instance;
	}

	private BDDriver() {
	}

	/**
	 * 判断信号质量
	 * 
	 * @param signal
	 *            设备信号强度
	 * @return true 信号好，反之信号差
	 */
	private boolean isSignalUsable(String signal) {
		// The argument is the ten comma-separated levels left by getSignal. It is usable when any
		// level is 2, 3 or 4, e.g. "0,0,3,0,0,0,0,0,0,0" gives true, "0,1,0,0,0,0,0,0,0,0" gives
		// false, and "" (no reply) gives false. Commas never match the tested digits.
		if (!signal.contains("2") && !signal.contains("3")
				&& !signal.contains("4")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 得到信号强度
	 * 
	 * @param serialport
	 * @return 信号强度
	 */
	@Override
	public String getSignal(SerialPort serialport) {

		String signal = "";
		// 是否需要关闭该串口
		boolean needToClose = false;

		// 查询北斗设备的指令
		String getSigalCmd = "$CCRMO,BSI,2,0*"
				+ Utils.getXORCheckStr("CCRMO,BSI,2,0".getBytes()) + "\r\n";

		// 信号强度的正则表达式
		String signalRegex = "\\$BDBSI(,[0-9]{2}){2}(,[0-4]{1}){10}\\*[0-9A-F]{2}";

		// The query is `$CCRMO,BSI,2,0` plus `*` and the XOR checksum of the text between `$` and
		// `*`. The reply must be `$BDBSI`, two two-digit fields, ten levels 0-4 and a hex
		// checksum.
		Pattern signalPattern = Pattern.compile(signalRegex);

		// Looked up before locking; when the port is closed its baud rate is used to open it here.
		BigDipperBean device = bdDeviceInfoGetter.findDeviceByPortID(serialport
					.getPortName());

		// 同步读取信号质量
		synchronized (serialport) {
			// 检测端口是否是打开的
			if (!serialport.isOpened()) {
				log.info("正在尝试打开端口:" + serialport.getPortName());
				// A port opened only for this query is closed again before the signal is returned.
				if (Utils.openPort(device.getBaudrate(), serialport)) {
					// 需要关闭端口
					needToClose = true;
				} else { // 端口打开失败
					return signal;
				}
			}

			// Writing and reading both happen under the port lock, so another thread cannot
			// consume this reply.
			this.execAtCommand(device, serialport, getSigalCmd, "GBK");

			// 得到指令的返回值
			byte[] responseByteArray = getBytesResponse(serialport, "GBK");

			// Up to 15 more reads, 300 ms apart (about 4.5 s). Each read is merged with the bytes
			// so far, so a reply split across reads still matches. The pattern runs on the text
			// with CR and LF removed.
			int loop = 0;
			do {
				// 得到返回结果的字符串表现形式
				String response = Utils.getString(responseByteArray, "GBK");
				//如果返回值为“ERROR”表示信号读取失败
				if ((response.replace("\r", "")).replace("\n", "")
						.equals("ERROR")) {
					log.error("读信号异常！返回值：" + response);
					return "";
				}
				// 用正则表达式过滤返回结果
				Matcher signalMatcher = signalPattern.matcher(response.replace(
						"\r", "").replace("\n", ""));
				// 如果查到结果
				if (signalMatcher.find()) {
					signal = signalMatcher.group(0);
					// E.g. "$BDBSI,01,02,0,0,3,0,0,0,0,0,0,0*5A" becomes "0,0,3,0,0,0,0,0,0,0"
					// after both replacements.
					signal = signal.replaceFirst(
							"\\$BDBSI(,[0-9]{2}){2},", "");
					signal = signal.replaceFirst("\\*[0-9A-F]{2}", "");
					break;
				}
				try {
					// 等待一段时间再次收取
					Thread.sleep(300);
				} catch (InterruptedException e) {
					log.error("等待发送信息命令的返回结果时被打断。。。");
				}

				// 读取数据
				byte[] tmpResponseByteArray = getBytesResponse(serialport, "GBK");
				// 合并数据
				responseByteArray = Utils.mergeByteArray(
						tmpResponseByteArray, responseByteArray);

			} while (++loop < 15);
			// The buffer may also hold inbound `$BDTXR` sentences that arrived with the reply;
			// passing it on stores them in the holder instead of dropping them.
			getCompleteMessages(responseByteArray, serialport, "读取设备信号强度");

			// The stored signal is updated even when nothing matched, in which case it becomes "".
			if (device != null) {
				// 设置设备的信号强度
				device.setSignal(signal);
			}
			if (needToClose) {
				Utils.closePort(serialport);
			}
			return signal;
		}
	}

	/**
	 * 得到北斗卡卡号
	 * 
	 * @param serialport
	 *            串口
	 * @return 卡号，北斗卡卡号
	 */
	public String getCardNumber(SerialPort serialport) {

		// Returned when no reply matches within the 15 polls; "" is returned when the device
		// answers ERROR.
		String cardNumber = DEFAULT_CARD_NUMBER;

		// 查询北斗卡号的指令
		String getSigalCmd = "$CCICA,0,0*"
				+ Utils.getXORCheckStr("CCICA,0,0".getBytes()) + "\r\n";

		// 北斗卡号的正则表达式
		String expectResponse = "\\$BDICI(,[0-9]+){6},[EN]+{1},[0-9A-F\\*]+[\\s]*";

		// The query is `$CCICA,0,0` with its checksum. The reply is `$BDICI`, six numeric fields,
		// an E/N flag and the checksum.
		Pattern expectResponsePattern = Pattern.compile(expectResponse);

		BigDipperBean device = bdDeviceInfoGetter
				.findDeviceByPortID(serialport.getPortName());
		// 同步读取卡号
		synchronized (serialport) {

			// Unlike getSignal, this does not open a closed port.
			this.execAtCommand(device, serialport, getSigalCmd, "GBK");

			// 得到指令的返回值
			byte[] responseByteArray = getBytesResponse(serialport, "GBK");

			int loop = 0;
			do {
				// 得到返回结果的字符串表现形式
				String response = Utils.getString(responseByteArray, "GBK");
				// 返回错误则不能读出卡号
				if ((response.replace("\r", "")).replace("\n", "")
						.equals("ERROR")) {
					log.error("读卡号异常！返回值：" + response);
					return "";
				}
				// 用正则表达式过滤返回结果
				Matcher expectResponseMatcher = expectResponsePattern
						.matcher(response.replace("\r", "").replace("\n", ""));
				// 如果查到结果
				if (expectResponseMatcher.find()) {
					cardNumber = expectResponseMatcher.group(0);
					// The match begins with "$BDICI", so the card number is the next field, e.g.
					// "$BDICI,0123456,..." gives "0123456".
					String[] responsePieces = cardNumber.split(",");
					for (int i = 0; i < responsePieces.length; i++) {
						if (Utils.isEmptyStr(responsePieces[i])) {
							continue;
						}
						// 找到“$BDICI”字段，下一个字段即为卡号
						if ("$BDICI".equals(responsePieces[i])
								&& i + 1 < responsePieces.length) {
							cardNumber = responsePieces[i + 1];
							break;
						}
					}
					break;
				}
				try {
					// 等待一段时间再次收取
					Thread.sleep(300);
				} catch (InterruptedException e) {
					log.error("等待发送信息命令的返回结果时被打断。。。");
				}
				// 读取数据
				byte[] tmpResponseByteArray = getBytesResponse(serialport, "GBK");
				// 合并数据
				responseByteArray = Utils.mergeByteArray(
						tmpResponseByteArray, responseByteArray);

			} while (++loop < 15);

			// Stores any inbound sentences that came in while waiting for the card reply.
			getCompleteMessages(responseByteArray, serialport, "读取卡号");

			return cardNumber;
		}
	}

	/*
	 * 通过正则表达式分析出收到的完整消息
	 * responseByteArray 收到的数据
	 * serialport 串口
	 * markForLog 日志中的消息标识
	 */
	public void getCompleteMessages(byte[] responseByteArray,
			SerialPort serialport, String markForLog) {

		// The whole accumulated buffer is parsed again each round, not only the new bytes, so a
		// sentence split across reads is judged once all its bytes are present. There are up to
		// 150 extra reads, 300 ms apart (about 45 s).
		BigDipperBean device = bdDeviceInfoGetter
				.findDeviceByPortID(serialport.getPortName());
		// 读取完整信息的次数
		int readTimes = 0;
		// 存放解析得到的北斗完整数据
		List<String> messageList = new ArrayList<String>();
		// 解析北斗原始信息结果，如果结果不完整，继续读取数据
		while (!extractCompleteMessages(responseByteArray, device, messageList)) {
			log.info("收到不完整信息：【"+markForLog+"】"+Utils.getString(responseByteArray, "GBK"));
			try {
				// 等待一段时间再次收取
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			// 得到数据
			byte[] tmpResponseByteArray = getBytesResponse(serialport, "GBK");
			// 合并数据
			responseByteArray = Utils.mergeByteArray(tmpResponseByteArray,
					responseByteArray);
			// When the cap is hit, the loop exits before the list is reset, so the complete
			// sentences from the last parse are stored below.
			if (++readTimes >= 150) {
				break;
			}
			// 重新构造一个list，否则size会叠加
			messageList = new ArrayList<String>();
		}
		// Each complete sentence is kept per device until readBigDipperMessages drains it.
		for (int i = 0; i < messageList.size(); i++) {
			// 存储所有收到的短信
			bdMessageHolder.updateMessageList(device, messageList.get(i));
		}
	}

	/**
	 * 解析消息，把完整的$BDTXR上行信息放入结果列表
	 * 
	 * @param messageByteArray
	 *            接收到的数据
	 * @param device
	 *            北斗设备
	 * @param messageList
	 *            结果列表
	 * @return 是否完整消息
	 */
	private boolean extractCompleteMessages(byte[] messageByteArray,
			BigDipperBean device, List<String> messageList) {
		
		// Returns false if any `$BDTXR` segment is incomplete. Complete ones are still added to
		// messageList, which is why getCompleteMessages starts a new list before parsing again.
		boolean checkResult = true;

		String messages = Utils.getString(messageByteArray, "GBK");

		// 格式化字符串，将有用的字符串放在数组里，方便处理
		List<String> formattedMessageList = splitRawMessages(messages, device);
		// A buffer with only command replies or blank lines counts as complete, so
		// getCompleteMessages stops at once.
		if (formattedMessageList == null || formattedMessageList.size() == 0) {
			return checkResult;
		}

		/*
		 * 编码方式不是7位/8位时，协议内容为十六进制字符串，要转换为“GBK”字符串；
		 * 如果某条短信的长度与发送方给出的长度不一致，说明还未接收完。
		 */
		String messageRegex = "[\\s]*\\$BDTXR(,[0-9]+){3},,[^\\r\\n]+(\\*[0-9A-F]{2}[\\s]*)$";
		
		// The pattern requires `$BDTXR`, three numeric fields, an empty field, non-empty content,
		// and `*` with two hex digits at the end. A segment cut before its checksum fails it and
		// is reported incomplete (6).
		for (int i = 0; i < formattedMessageList.size(); i++) {
			
			String message = formattedMessageList.get(i);
			
			if (message.matches(messageRegex)) {
				String encodingType = "";
				try{
					// Split fields: [0] is the tag, [2] the sender number, [3] the encoding code.
					encodingType = message.split(",")[3];
				}catch(Exception e){
					log.info("信息格式不正确。"+message);
				}

				// 地图短信
				if (bdMessageHolder.getCodingType(encodingType) == Message.MessageEncodings.SC) {
						// 在原始的消息体中添加messaeg-ID和message-slice信息
						StringBuffer buffer = new StringBuffer(message);
						// E.g. sender "0123456" gives ID "X0123456". Inserting "X01234560101000"
						// after the last comma makes readBigDipperMessages read ID X0123456, slice
						// count 01, slice index 01 and length field 000.
						String messageID = SC_MESSAGE_ID_PREFIX
								+ Utils.complementStrWithZero(message
										.split(",")[2], 7);
						// 找到数据的最后一个逗号的位置
						int lastIndex = message.lastIndexOf(",");
						// 在逗号的下一个位置插入messaeg-ID和message-slice信息
						buffer.insert(lastIndex + 1, messageID + "0101000");
						messageList.add(buffer.toString());
					} else {
						// What remains is the content with its trailing `*XX` checksum.
						String context = message.replaceFirst("[\\s]*\\$BDTXR(,[0-9]+){3},,","");
						int sendContextLength = 0;
						if (Utils.isEmptyStr(context)) {
							log.info(message + "未接收完(0)");
							checkResult = false;
							continue;
						}
						// 去掉数据末尾的校验和
						context = context.substring(0, context.length() - 3);
						
						if(Message.MessageEncodings.ENCUCS2 == bdMessageHolder.getCodingType(encodingType)){
							// For UCS2 the two leading characters before the hex content are
							// dropped.
							context = context.substring(2);
						}
						// 7-bit and 8-bit content is used as it stands. Other encodings are hex
						// text decoded to GBK, and a decode failure is treated as incomplete (1).
						if(Message.MessageEncodings.ENC7BIT == bdMessageHolder.getCodingType(encodingType) 
								|| Message.MessageEncodings.ENC8BIT ==  bdMessageHolder.getCodingType(encodingType)){
						}else{
							try {
								context = Utils.getString(Utils.hexStr2ByteArr(context), "GBK");
							} catch (Exception e) {
								log.info(message + "未接收完(1)");
								checkResult = false;
								continue;
							}
						}
						// The header is 15 characters: 8 ID, 2 slice count, 2 slice index and 3
						// length. At least one body character must follow it.
						if (context.length() <= 15) {
							log.info(message + "未接收完(2)");
							checkResult = false;
						} else {
							//取得发送方定义的消息长度
							String sentContextLengthStr = context.substring(12,15);
							// The length is three hex digits counting GBK bytes of the body. E.g.
							// "00A" means 10, so the body must encode to exactly 10 GBK bytes,
							// such as five Chinese characters at two bytes each or ten ASCII
							// letters.
							try {
								// 计算发送方定义的消息的长度
								sendContextLength = Integer.valueOf(
										sentContextLengthStr, 16);
							} catch (NumberFormatException e) {
								log.info(message + "未接收完(4)");
								checkResult = false;
								continue;
							}
							// 取得发送的短信的文本内容
							context = context.substring(15);
							int receivedContextLength = Utils.getByteArray(context, "GBK").length;
							// A mismatch is reported as incomplete (5) so more bytes are read. On
							// a match the original undecoded sentence is kept, and
							// readBigDipperMessages decodes it again.
							if (sendContextLength != receivedContextLength) {
								log.info(message + "未接收完(5)");
								checkResult = false;
							} else {
								messageList.add(message);
							}
						}
					}
			}else{
				log.info(message + "未接收完(6)");
				checkResult = false;
			}
		}

		return checkResult;
	}

	/**
	 * 拆分短信 过滤掉非上行信息的行，再按“$BDTXR”拆分
	 * 
	 * @param messages
	 *            收到的所有短信
	 * @return 格式化以后的短信列表
	 */
	private List<String> splitRawMessages(String messages, BigDipperBean device) {

		// Lines are read without their terminators and joined with nothing between them, so a
		// sentence broken across a line break is rejoined before splitting.
		String formatedMessage = "";
		// 构造字符串输入流
		StringReader stringReader = new StringReader(messages);
		// 用于逐行的读
		BufferedReader reader = new BufferedReader(stringReader);

		String line;
		// 需要过滤掉的指令回执和查询结果
		String sendMessageResponseRegex = "\\$BDFKI,TXA,[NY]{1},[NY]{1},[0-9]{1},[0-9]{4}\\*[0-9A-F]{2}";
		String getSignalResponseRegex = "\\$BDBSI(,[0-9]{2}){2}(,[0-4]{1}){10}\\*[0-9A-F]{2}";
		String getCardNumberRegex = "\\$BDICI(,[0-9]+){6},[EN]+{1},[0-9A-F\\*]+[\\s]*";
		String getCardNumberCmdRegex = "\\$CCICA,[0-9A-F]+,[0-9A-F\\*]+[\\s]*";
		// ERROR lines, send acknowledgements, signal replies, card-number replies and echoed card
		// queries are dropped. A line is dropped only when the whole line, CR/LF removed, matches;
		// one mixing such a reply with other text is kept.
		while (true) {

			line = null;
			try {
				// 读取一行数据
				line = reader.readLine();
			} catch (IOException e) {
				log.error("信息解析失败。。。", e);
			}
			// 如果读不到数据，跳出循环
			if (line == null) {
				break;
			}
			// 有可能是空字符串，排除空字符串
			if (line.trim().equals("")) {
				continue;
			}
			if ((line.replace("\r", ""))
					.replace("\n", "").equals("ERROR")) {
				continue;
			}
			// 相关的类型，跳过
			if ((line.replace("\r", ""))
					.replace("\n", "").matches(sendMessageResponseRegex)) {
				continue;
			}
			// 相关的类型，跳过
			if ((line.replace("\r", ""))
					.replace("\n", "").matches(getSignalResponseRegex)) {
				continue;
			}

			// 相关的类型，跳过
			if ((line.replace("\r", ""))
					.replace("\n", "").matches(getCardNumberRegex)) {
				continue;
			}

			// 相关的类型，跳过
			if ((line.replace("\r", ""))
					.replace("\n", "").matches(getCardNumberCmdRegex)) {
				continue;
			}

			// 拼接有效的行
			formatedMessage += line;
		}

		try {
			reader.close();
			stringReader.close();
		} catch (IOException e) {
			log.error("数据流关闭异常", e);
		}

		// 开始数据格式化数据，按照“$BDTXR”划分，返回信息以此为开始
		String[] messageArray = formatedMessage.split("\\$BDTXR");

		// E.g. "junk$BDTXR,a$BDTXR,b" splits into "junk", ",a" and ",b", giving "$BDTXR,a" and
		// "$BDTXR,b". Empty pieces from two adjacent tags are skipped.
		List<String> messageList = new ArrayList<String>();

		// Text before the first tag cannot start a message, so element 0 is skipped.
		for (int i = 1; i < messageArray.length; i++) {
			if (messageArray[i] == null || messageArray[i].length() == 0) {
				continue;
			}
			messageList.add("$BDTXR" + messageArray[i]);
		}

		// 由于split函数不会在字符串的结尾添加空字符串
		if (formatedMessage.endsWith("$BDTXR")) {
			// A bare tag fails the sentence pattern in extractCompleteMessages, so a buffer ending
			// right after a tag is reported incomplete and more bytes are read.
			messageList.add("$BDTXR");
		}
		
		return messageList;
	}

	/**
	 * 发送消息
	 * 
	 * @param usingPort
	 *            发送消息所使用的串口
	 * @param recipient
	 *            接收方的北斗卡卡号
	 * @param text
	 *            发送的信息
	 * @return 是否有返回结果 true-发送成功，false-发送失败
	 */
	public boolean sendMessage(String usingPort, String recipient, String text, Message.MessageEncodings encoding) {

		// Used only for the interval between signal checks.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();

		BigDipperBean bigDipperDevice = bdDeviceInfoGetter
					.findDeviceByPortID(usingPort);

		SerialPort serialport = bdDeviceInfoGetter.getSerialPort(usingPort);

		// The port must already be open; this method does not open it.
		if (serialport == null || !serialport.isOpened()) {
			log.error("端口" + usingPort + "未打开，请确认设备" + bigDipperDevice.getGatewayID()
					+ "是否正常连接。。。");
			return false;
		}

		// 如果该端口已经停用，则不再发送信息
		if (bdDeviceInfoGetter.checkStopBD(usingPort)) {
			// A stopped device, or one marked "2" after a connection error in
			// readBigDipperMessages, is refused without sending.
			return false;
		} else if ("2".equals(bigDipperDevice.getUsingStatus())) { // 如果该端口异常
			return false;
		}

		// The wait of getDiffTime seconds happens before the port lock is taken, so other threads
		// can use the port meanwhile.
		long timeToWait = bigDipperDevice.getDiffTime();

		log.info("设备【" + bigDipperDevice.getGatewayID() + "】"
				+ "需要等待" + timeToWait + "秒后才能发送...");
		try {
			Thread.sleep(timeToWait * 1000);
		} catch (InterruptedException e1) {
			log.error("发送前的等待被打断。。");
		}	
 		// 等待恢复正常信号的循环次数
		int waitTimes = 0;
		// The signal is checked up to 61 times (waitTimes 0 to 60). They are spaced by
		// settings.bd_wait_for_normal_signal_interval seconds, default 3, so about 183 s plus each
		// getSignal. Every getSignal takes the port lock on its own.
		while (true) {
			if (waitTimes > 60) {
				break;
			}
			// 获得当前信号强度
			String signal = getSignal(serialport);
			// 如果判定信号强度可用
			if (isSignalUsable(signal)) {
				break;
			} else { // 如果判定信号强度不可用
				try {
					// 等待一段时间再次检测
					Thread.sleep(props.getInt("settings.bd_wait_for_normal_signal_interval", 3) * 1000);
				} catch (InterruptedException e) {
					log.error("等待检测设备信号被打断。。。");
				}
			}
			waitTimes++;
		}

		// waitTimes reaches 61 only when all 61 checks failed; a usable signal on the last check
		// leaves it at 60.
		if (waitTimes > 60) {
			log.error("设备" + bigDipperDevice.getGatewayID() + "信号异常，发送失败。。。");
			return false;
		}

		String strToCheck = "";
		String checkCode = "";
		String sendMessageCmd = "";
		boolean sendSucess = false;
		synchronized (serialport) {

			String encodingType = bdMessageHolder.getCodingType(encoding);
			
			if(ENCODING_IN_UFT8.equals(encodingType)){
				// E.g. text "AB" becomes hex "4142", then "A44142".
				text = Utils.byteArr2HexStr(Utils.getByteArray(text, "GBK")).toUpperCase();
				text = ("A4" + text);
			}
			
			// For code "0" the first 15 characters, the 8+2+2+3 header, are removed; text shorter
			// than that makes substring throw.
			if(ENCODING_SIMPLE_CHINESE.equals(encodingType)){
				// 去除掉长短信的多条短信标识
				text = text.substring(15, text.length());
			}
			
			// 短信内容
			strToCheck = "CCTXA," + recipient + ",1," + encodingType + "," + text;
			// 校验和
			checkCode = Utils.getXORCheckStr(Utils.getByteArray(strToCheck, "GBK"));
			// 发送信息的指令
			sendMessageCmd = "$" + strToCheck + "*" + checkCode + "\r\n";
			// 向设备发送信息
			 boolean execAtCommandSucess = this.execAtCommand(bigDipperDevice, serialport, sendMessageCmd, "GBK");
			// 设置最后发信息的时间
			bigDipperDevice.setLastSendTiming(new Date());
			// The sentence sent is `$CCTXA,recipient,1,code,text*CS` with CRLF, and the checksum
			// is taken over the GBK bytes between `$` and `*`. The last send time was set just
			// above whether or not the write succeeded.
			if (!execAtCommandSucess) {
				log.error("设备" + bigDipperDevice.getGatewayID() + "发送信息【"
						+ text + "】失败！");
				return false;
			}
			// 表示信息发送成功的正则表达式
			String sendSucessResultRegex = "\\$BDFKI,TXA,Y,[NY]{1},[0-1]{1},[0-9]{4}\\*[0-9A-F]{2}";

			// Y in the third field of the acknowledgement means sent; N means refused.
			Pattern sendSucessPattern = Pattern.compile(sendSucessResultRegex);

			// 表示信息发送失败的正则表达式
			String sendFailedResultRegex = "\\$BDFKI,TXA,N,[NY]{1},[0-1]{1},[0-9]{4}\\*[0-9A-F]{2}";

			Pattern sendFailedPattern = Pattern.compile(sendFailedResultRegex);
			// 得到指令的返回值
			byte[] responseByteArray = getBytesResponse(serialport, "GBK");
			
			// Up to 15 polls 300 ms apart. If neither pattern appears, sendSucess stays false and
			// the send is reported as failed.
			int loop = 0;
			do {
				// 得到返回结果的字符串表现形式
				String response = Utils.getString(responseByteArray, "GBK");
				// 返回ERROR表示发送失败
				if ((response.replace("\r", "")).replace("\n", "").equals("ERROR")) {
					log.error("设备" + bigDipperDevice.getGatewayID() + "发送信息【"
							+ text + "】失败！返回值：" + response);
					return false;
				}
				// 用正则表达式过滤返回结果
				Matcher sendSucessMatcher = sendSucessPattern.matcher(response
						.replace("\r", "").replace("\n", ""));
				// 用正则表达式过滤返回结果
				Matcher sendFailedMatcher = sendFailedPattern.matcher(response
						.replace("\r", "").replace("\n", ""));

				// 如果信息发送成功
				if (sendSucessMatcher.find()) {
					log.info("设备" + bigDipperDevice.getGatewayID() + "发送信息【"
							+ text + "】成功！");
					sendSucess = true;
					break;
				} else if (sendFailedMatcher.find()) { // 如果信息发送失败
					sendSucess = false;
					break;
				}
				try {
					// 等待一段时间再次收取
					Thread.sleep(300);
				} catch (InterruptedException e) {
					log.error("等待发送信息命令的返回结果时被打断。。。");
				}
				// 读取数据
				byte[] tmpResponseByteArray = getBytesResponse(serialport, "GBK");
				// 合并数据
				responseByteArray = Utils.mergeByteArray(
						tmpResponseByteArray, responseByteArray);

			} while (++loop < 15);

			// Inbound sentences mixed into the acknowledgement bytes are stored for
			// readBigDipperMessages.
			getCompleteMessages(responseByteArray, serialport, "发信线程");
		}
		return sendSucess;
	}

	/*
	 * 重启设备：先关闭端口再打开
	 * portID   设备的串口
	 */
	@Override
	public boolean restartDevice(String portID) {

		// The port is closed and reopened, and the device is marked "1" on success.
		BigDipperBean device = bdDeviceInfoGetter.findDeviceByPortID(portID);
		if (device == null) {
			log.error("端口" + portID + "不存在！");
			return false;
		}
		SerialPort serialport = bdDeviceInfoGetter
					.getSerialPort(portID);
		if (serialport == null) {
			log.error("端口" + portID + "不存在！");
			return false;
		}
		synchronized (serialport) {
			try {
				// A close that throws is still taken as done when the port reports itself closed.
				serialport.closePort();
			} catch (SerialPortException e) {
				if (serialport.isOpened()) {
					log.error("端口" + portID + "关闭失败");
					return false;
				} else {
					log.info("端口" + portID + "关闭成功");
				}
			}
			try {
				serialport.openPort();
				// jssc setParams(baud, 8, 1, 0) is 8 data bits, 1 stop bit, no parity.
				serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialport.setParams(device.getBaudrate(), 8, 1, 0);
				device.setUsingStatus("1");
				return true;
			} catch (SerialPortException e) {
				// An exception after the port opened, e.g. from setFlowControlMode or setParams,
				// is still counted as success.
				if (serialport.isOpened()) {
					log.info("端口" + portID + "打开成功");
					device.setUsingStatus("1");
					return true;
				} else {
					log.error("端口" + portID + "打开失败，请确认设备是否正常连接:"
							+ portID);
					return false;
				}
			}
		}
	}

	/**
	 * 启动新加的设备
	 * 
	 * @param portID
	 *            打开的设备端口
	 * @return 设备启动结果
	 */
	@Override
	public boolean startDevice(String portID) {
		// Same open sequence as restartDevice without the close. jssc throws on a port that is
		// already open, and isOpened then makes it succeed.
		BigDipperBean device = bdDeviceInfoGetter.findDeviceByPortID(portID);
		if (device == null) {
			log.error("端口" + portID + "不存在！");
			return false;
		}
		SerialPort serialport = bdDeviceInfoGetter
					.getSerialPort(portID);
		if (serialport == null) {
			log.error("端口" + portID + "不存在！");
			return false;
		}
		synchronized (serialport) {
			try {
				serialport.openPort();
				serialport.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialport.setParams(device.getBaudrate(), 8, 1, 0);
				device.setUsingStatus("1");
				return true;
			} catch (SerialPortException e) {
				if (serialport.isOpened()) {
					log.info("端口" + portID + "打开成功");
					device.setUsingStatus("1");
					return true;
				} else {
					log.error("端口" + portID + "打开失败，请确认设备是否正常连接:"
							+ portID);
					return false;
				}
			}
		}
	}

	/**
	 * 停用设备
	 * 
	 * @param portID
	 *            停用的设备端口
	 * @return 设备停用结果
	 */
	@Override
	public boolean stopDevice(String portID) {

		BigDipperBean device = bdDeviceInfoGetter.findDeviceByPortID(portID);
		if (device == null) {
			log.error("端口" + portID + "不存在！");
			return false;
		}
		SerialPort serialport = bdDeviceInfoGetter
					.getSerialPort(portID);
		if (serialport == null) {
			log.error("端口" + portID + "不存在！");
			return false;
		}
		synchronized (serialport) {
			try {
				// Status "0" makes readBigDipperMessages skip the device.
				serialport.closePort();
				device.setUsingStatus("0");
			} catch (SerialPortException e) {
				if (serialport.isOpened()) {
					log.error("端口" + portID + "关闭失败");
					return false;
				} else {
					log.info("端口" + portID + "关闭成功");
					device.setUsingStatus("0");
				}
			}
		}
		// Reached after a normal close or a close that threw but left the port closed.
		return true;
	}

	/**
	 * 读取北斗设备消息并放到消息队列中
	 * 
	 */
	public void readBigDipperMessages() {

		// 得到使用中的北斗设备
		List<BigDipperBean> BDDeviceList = bdDeviceInfoGetter.getUsingBDs();

		// Status values used in this class are "0" for stopped, "1" for in use and "2" for a
		// connection error.
		for (int i = 0; i < BDDeviceList.size(); i++) {
			BigDipperBean device = BDDeviceList.get(i);
			// 如果该北斗设备已停用，查询下一个北斗设备
			if ("0".equals(device.getUsingStatus())) {
				continue;
			}
			// 验证该设备授权信息，true-验证成功，false-验证失败
			boolean checkResult = bdDeviceInfoGetter.checkAuthorizeInfo(
					device.getPortID(), null);
			// 如果验证成功，并且该设备没有标记为异常
			if (checkResult && !"2".equals(device.getUsingStatus())) {
				// 存放解析得到的北斗完整数据
				List<String> messageList = new ArrayList<String>();
				// 从Map中得到串口
				SerialPort serialPort = bdDeviceInfoGetter
						.getSerialPort(device.getPortID());
				
				// If the port is not connected, the method waits 3 s. A device still "1" is then
				// marked "2" and the WatchDog thread is interrupted; reading continues in this
				// pass.
				if (!this.serialportConnected(serialPort)) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						log.info("等待端口状态和设备状态同步时被打断...");
					}
					if("1".equals(device.getUsingStatus())){
						log.error("设备连接异常，即将重启！【readBigDipperMessages】");
						device.setUsingStatus("2");
						// 中断看门狗线程，由其处理异常设备
						WatchDog.getInstance().interrupt();
					}
				}
				
				// 对串口进行同步，为了避免执行两次读操作，导致出现异常数据包
				synchronized (serialPort) {
					// 收到的消息
					byte[] messageByteArray = null;
 						// The lock is held over reading, parsing and draining, so no second read
 						// on this port can split a packet.
 						messageByteArray = getBytesResponse(serialPort, "GBK");
 						// 串口没有新数据且没有缓存的信息时，跳过该设备
 						if ((messageByteArray == null || messageByteArray.length == 0)
 								&& !(bdMessageHolder.getMessageList(device) != null && 
 								!bdMessageHolder.getMessageList(device).isEmpty())) {
 							log.info("设备" + device.getGatewayID() + "没有收到信息。。。");
 							continue;
 						}
 						// The holder may already contain sentences stored by getSignal,
 						// getCardNumber or sendMessage. With no new bytes, getCompleteMessages
 						// finds nothing and only the stored ones are drained.
 						getCompleteMessages(messageByteArray, serialPort,"收信线程");
					// 存放解析得到的北斗完整数据
					if (bdMessageHolder.getMessageList(device) != null
							&& !bdMessageHolder.getMessageList(device)
									.isEmpty()) {
						// Copied then cleared under the lock, so no sentence is read out twice.
						messageList.addAll(bdMessageHolder
								.getMessageList(device));
						// 清空已取出的消息
						bdMessageHolder.clearMessageList(device);
					}
				}

				// 解析短信
				for (int j = 0; j < messageList.size(); j++) {
					String text = messageList.get(j);
					// 排除空字符串
					if (text == null || text.equals("")) {
						continue;
					}
					InboundMessage msg = null;
					String messageID = "";
					String numberOfSlicesInHexStr = "";
					String currentNumberOfSlicesInHexStr = "";
					String originator = "";
					String encodingType = "";
					String message = "";

					log.info("设备"+device.getGatewayID()+"收到信息:"+text);
					
					// Limit 6 keeps commas inside the content in field 5. Fields are [2] sender,
					// [3] code and [5] content plus `*XX`.
					String[] splitMessages = text.split(",", 6);
					try {

						originator = Utils.complementStrWithZero(splitMessages[2], 7);

						encodingType = Utils.complementStrWithZero(splitMessages[3], 1);

						message = splitMessages[5];
						
						if(Message.MessageEncodings.ENCUCS2 == bdMessageHolder.getCodingType(encodingType)){
							message = message.substring(2);
						}

						// 去掉校验位
						message = message.substring(0, message.length() - 3);
						
						if(Message.MessageEncodings.ENCUCS2 == bdMessageHolder.getCodingType(encodingType)){
							message = Utils.getString(Utils.hexStr2ByteArr(message), "GBK");
							String attachInfo = message.substring(0, 15);
							message = message.substring(15);
							message = attachInfo + message;
						}
						
						// After the checksum is removed, the content starts with the 8-character
						// ID, 2 hex slice count, 2 hex slice index and a 3-character length.
						messageID = message.substring(0,8);
						message = message.substring(8);
						numberOfSlicesInHexStr = message.substring(0,2);
						message = message.substring(2);
						currentNumberOfSlicesInHexStr = message.substring(0,2);
						// The result is discarded; a non-hex index throws, and the catch below
						// drops the message.
						Integer.valueOf(currentNumberOfSlicesInHexStr,16);
						message = message.substring(2);
						// 去除消息长度字段
						message = message.substring(3);
						String receiveDevice = device.getGatewayID();
						String formattedReceiveDevice = Utils.complementStrWithSpace(receiveDevice, 15);
						// Non-SC text is rebuilt as
						// ID(8)+count(2)+index(2)+sender(7)+code(1)+body+gateway padded to 15, the
						// layout getMessages reads back. E.g.
						// "AB123456"+"02"+"01"+"0123456"+"2"+"hi"+gateway.
						if(bdMessageHolder.getCodingType(encodingType) != Message.MessageEncodings.SC){
							message = messageID + numberOfSlicesInHexStr + 
									currentNumberOfSlicesInHexStr + originator + 
									encodingType + message + formattedReceiveDevice;
						}
						
					} catch (Exception e) {
						// Any parse failure, such as short text or a bad hex index, drops only
						// this message.
						log.info("信息【" + text + "】格式异常，丢弃...",e);
						continue;
					}

					msg = new InboundMessage(new Date(), originator, message, device.getGatewayID());

					// SC messages get a fixed message ID and keep the plain body without the
					// fixed-width wrapping.
					if (bdMessageHolder.getCodingType(encodingType) == Message.MessageEncodings.SC) {
						msg.setMessageID("00000063");
					}
					// 设置信息的编码方式
					msg.setEncoding(bdMessageHolder.getCodingType(encodingType));
					msg.setText(message);
					// 设置信息的原始地址
					msg.setOriginator(originator);
					// 设置信息在哪个设备上收到
					msg.setGatewayId(device.getGatewayID());
					// 存储所有收到的短信
					bdMessageHolder.addMessage(msg);
				}
			}
		}
	}

	/**
	 * 临时表信息转为InboundMessage对象
	 * 
	 * @param tmpMsgList
	 * @return InboundMessage对象集合
	 */
	public List<InboundMessage> getMessages(List<TmpMsg> tmpMsgList) {

		// Returns complete messages, plus messages that waited past the timeout with their error
		// flag set.
		ArrayList<InboundMessage> msgList = new ArrayList<InboundMessage>();

		if (tmpMsgList == null || tmpMsgList.isEmpty()) {
			return msgList;
		}

		/*
		 * 迭代所有的短信 1、保存接收设备ID、编码方式、开始接收时间、该短信的短信数（某些短信可能含多条，需要合并）、该短信的片段集合
		 */
		for (int i = 0; i < tmpMsgList.size(); i++) {
			TmpMsg tmpMsg = tmpMsgList.get(i);

			try {
				/*
				 * 过滤标准：
				 * 1、memindex == 0
				 * 2、memlocation == BD 
				 * 3、ml == 0
				 */

				if (tmpMsg.getMemindex() != 0) {
					// Only rows with memindex 0, memlocation "BD" and ml 0 are used.
					continue;
				}

				if (Utils.isEmptyStr(tmpMsg.getMemlocation())) {
					continue;
				}

				if (!"BD".equals(tmpMsg.getMemlocation())) {
					continue;
				}

				if (tmpMsg.getMl() != 0) {
					continue;
				}

				/*
				 * 从临时表构造的数据格式如下：messageID、sliceNumbers、currentSliceNumber、
				 * originator、encodingType、MessageText、接收设备
				 */
				String tmpText = tmpMsg.getPdustring();
				// 得到定义的接收设备
				String receiveDevice = tmpText.substring(tmpText.length()
						- 15).trim();
				// 去掉定义的接收设备部分
				tmpText = tmpText.substring(0, tmpText.length()
						- 15);
				// E.g. "AB123456"+"02"+"01"+"0123456"+"2"+"hi" once the last 15 characters (the
				// gateway) are cut off: ID AB123456, 2 slices, slice 01, sender 0123456, code 2,
				// text "hi".
				String messageID = tmpText.substring(0, 8);
				tmpText = tmpText.substring(8);
				String numberOfSlicesStr = tmpText.substring(0, 2);
				int numberOfSlices = Integer.valueOf(numberOfSlicesStr, 16);
				tmpText = tmpText.substring(2);
				String currentNumberOfSlicesInHexStr = tmpText.substring(0,2);
				tmpText = tmpText.substring(2);
				String originator = tmpText.substring(0,7);
				tmpText = tmpText.substring(7);
				String encodingType = tmpText.substring(0,1);
				tmpText = tmpText.substring(1);
				// The 15-character key keeps the same ID from different senders apart.
				String messageKey = messageID + originator;
				// The slice index stays at the front of the fragment for assembleMultipartText to
				// place it.
				tmpText = currentNumberOfSlicesInHexStr + tmpText;

				// Only the first slice seen in this call sets the device, encoding and expected
				// count for a key. The date is set by the first slice seen in any call.
				if(!messageIDReceiveDeviceIDMap.containsKey(messageKey)){
					messageIDReceiveDeviceIDMap.put(messageKey, receiveDevice);
				}
				// 将消息和编码类型的映射放置到hashMap中
				if (messageIDCodingTypeMap.containsKey(messageKey)){
					;
				}else{
					messageIDCodingTypeMap.put(messageKey, encodingType);
				}
				if (messageIDOReceiveDateMap.containsKey(messageKey)) {
					;
				} else {
					messageIDOReceiveDateMap.put(messageKey, new Date());
				}
				if (messageIDExpectMessageNumMap.containsKey(messageKey)) {
					;
				} else {
					messageIDExpectMessageNumMap.put(messageKey,
							numberOfSlices);
				}

				// 将片段存储到Map中
				if (messageIDSplitedMessagesMap.containsKey(messageKey)) {
					// An identical fragment from a duplicate row is dropped, so it does not
					// inflate the count.
					messageIDSplitedMessagesMap.get(messageKey).add(tmpText);
				} else {
					HashSet<String> messageSet = new HashSet<String>();
					messageSet.add(tmpText);
					messageIDSplitedMessagesMap.put(messageKey,messageSet);
				}
			} catch (Exception e) {
				// The bad row is deleted by its pdustring so later calls do not parse it again.
				log.info("临时表信息格式异常：" + tmpMsg.getPdustring() , e);
				// 从临时表中删除异常信息
				Utils.deleteTmpmsg(tmpMsg.getPdustring(), "BD"); 
			} 
		}
		/*
		 * 如果messageSlices.size()!=numberOfSlices，检查开始接收时间：
		 * 1、还在接收范围内，不处理 
		 * 2、已经超过接收范围，处理该信息，将得到信息标记为异常信息
		 */
		if (messageIDSplitedMessagesMap.isEmpty()) {
			return msgList;
		}
	
		Iterator<Map.Entry<String, HashSet<String>>> iter = messageIDSplitedMessagesMap.entrySet().iterator();
		
		while(iter.hasNext()&& !messageIDExpectMessageNumMap.isEmpty()) {
			try {
				Map.Entry<String, HashSet<String>> entry = iter.next();  
				String messageKey = entry.getKey();  
				HashSet<String> messageSet = entry.getValue();
				// 得到短信的段数
				int splitNumber = messageIDExpectMessageNumMap.get(messageKey);
				// error为true表示是异常短信，反之则不是
				InboundMessage msg = new InboundMessage(messageKey);
				msg.setError(false);
				// 如果短信的数量符合预期，加入结果列表
				if (messageSet.size() == splitNumber) {
					msgList.add(msg);
				} else {
					if (messageIDOReceiveDateMap.containsKey(messageKey)) {
						Date startReceiveDate = messageIDOReceiveDateMap.get(messageKey);
						Date now = new Date();
						// recvdiff为最长等待时间（小时）
						int diffhours = 5;
						try{
							diffhours = Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.recvdiff", "5"));
						}catch(Exception e){
							log.error("【settings.recvdiff】设定异常，使用默认值：5（小时）。" );
						}
						// Whole hours, truncated: 5 h 59 min gives 5, which is not more than 5.
						// With the default, a message is released as an error only after 6 full
						// hours, with its gaps filled by assembleMultipartText.
						long hours =(now.getTime() -startReceiveDate.getTime())/ (60 * 60 * 1000);
						if (hours > diffhours) {
							msg.setError(true);
							msgList.add(msg);
						}
					}
				}
			} catch (Exception e) {
				log.info("临时表信息分析异常！",e);
			}
		}
		Iterator<InboundMessage> iters = msgList.iterator();
		while(iters.hasNext()){
			try{
				// 获取该短信对象
				InboundMessage msg = iters.next();
				String messageKey = msg.getMessageID();
				// The key splits back into the 8-character ID and 7-character sender.
				String messageID = messageKey.substring(0,8);
				String originator = messageKey.substring(8);
				// 拼装短信
				assembleMultipartText(messageIDSplitedMessagesMap
						.get(messageKey), msg, messageIDExpectMessageNumMap.get(messageKey));
	
				msg.setGatewayId(messageIDReceiveDeviceIDMap.get(messageKey));
				msg.setEncoding(bdMessageHolder.getCodingType(messageIDCodingTypeMap.get(messageKey)));
				msg.setOriginator(originator);
				// 设置接收时间为开始接收时间
				msg.setDate(messageIDOReceiveDateMap.get(messageKey));
				// Removed once emitted so clearMessageMaps does not keep a start date for it.
				messageIDOReceiveDateMap.remove(messageKey);
				// 设置北斗短信的messageID
				msg.setMessageID(messageID);
			}catch(Exception e){
				log.info("临时表信息整合异常！" , e);
			}
		}
		// 清空缓存的Map
		clearMessageMaps();

		return msgList;
	}

	/**
	 * 拼装短信字符串
	 * 
	 * @param hashSet
	 *            消息各个片段
	 * @param msg
	 *            拼装后的短信
	 * @param numberOfSlices
	 *            预期的短信的段数
	 */
	private void assembleMultipartText(HashSet<String> hashSet,
			InboundMessage msg, int numberOfSlices) {

		// Slots run 1 to numberOfSlices, taken from the two hex digits at the front of each
		// fragment.
		ArrayList<String> messageList = Utils.getEmptyList(numberOfSlices);

		// 短信的当前段
		Iterator<String> it = hashSet.iterator();
		while (it.hasNext()) {
			String message = it.next();
			// 提取当前段的标识
			String currentNumberOfSlicesInHexStr = message.substring(0, 2);
			// 当前段的序号
			int currentNumberOfSlices = Integer.valueOf(
					currentNumberOfSlicesInHexStr, 16);
			// 去除当前位置的标识
			message = message.substring(2);
			// E.g. "01" goes to slot 0 and "0A" to slot 9. For two different texts with one index,
			// the last one iterated wins, and HashSet order is unspecified.
			messageList.set(currentNumberOfSlices - 1, message);
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < messageList.size(); i++) {
			if (Utils.isEmptyStr(messageList.get(i))) {
				// E.g. with 3 expected and fragments "01ab" and "03cd", the text is "ab*****cd".
				buffer.append("*****");
			} else {
				buffer.append(messageList.get(i));
			}
		}

		msg.setText(buffer.toString());
	}

	/*
	 * 清空对象    
	 */
	private void clearMessageMaps() {
		messageIDReceiveDeviceIDMap.clear();
		messageIDCodingTypeMap.clear();
		// Dates of emitted keys were already removed, so this keeps only messages still waiting
		// for slices. Their timeout in later calls runs from the first time they were seen; a key
		// absent from this call loses its date.
		messageIDOReceiveDateMap.keySet().retainAll(messageIDSplitedMessagesMap.keySet());
		messageIDExpectMessageNumMap.clear();
		messageIDSplitedMessagesMap.clear();
	}

	@Override
	public String getSerialNumber(SerialPort serialPort) {
		return "";
	}

	@Override
	public boolean connectionOK(String portID) {
		SerialPort serialPort = bdDeviceInfoGetter.getSerialPort(portID);
		// A negative used-buffer size is taken as a lost connection. Zero or more counts as
		// connected even with no data.
		int byteLength = ModemDriver.readPortInputBufferUsedSize(serialPort);
		if (byteLength < 0) {
			return false;
		}
		return true;
	}
}
