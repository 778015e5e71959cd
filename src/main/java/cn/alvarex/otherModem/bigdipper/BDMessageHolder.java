/*
 * Singleton that queues outbound and inbound messages and keeps, per device, a list of extra text
 * notices, along with helpers that map between MessageEncodings and one-character coding types.
 * Inbound messages are added with addMessage and drained in one step by getInMessages(), which
 * returns what has built up and starts a new vector. The notice map is keyed by BigDipperBean, so
 * lookups depend on that class's equality. updateMessageList stores a clone of the bean as the
 * key.
 */
package cn.alvarex.otherModem.bigdipper;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message.MessageEncodings;
import cn.alvarex.OutboundMessage;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *  消息管理者
 */
public class BDMessageHolder {
	private BDMessageHolder() {
	}

	private static class SingletonHolder {
		private static BDMessageHolder instance = new BDMessageHolder();
	}

	public static BDMessageHolder getInstance() {
		return SingletonHolder.instance;
	}
	// 主程序没有考虑到短信中断情况，故设置其它消息变量，存储其它消息（比如中断通知等）
	private volatile Map<BigDipperBean, List<String>> otherMessages = new HashMap<BigDipperBean, List<String>>();
	private Vector<OutboundMessage> outMessages = new Vector<OutboundMessage>();
	private Vector<InboundMessage> inMessages = new Vector<InboundMessage>();
	public static final Logger log = Logger.getRootLogger();
	public synchronized void addMessage(OutboundMessage obj) {
		outMessages.add(obj);
	}
	public synchronized void addMessage(InboundMessage obj) {
		inMessages.add(obj);
	}
	
	/**
	 * 取走 短信信息传到主程序，然后清空list
	 * @return
	 */
	public synchronized List<InboundMessage> getInMessages() {
		
		// Copies the pending inbound messages, then swaps in an empty vector, so messages added
		// after this call wait for the next drain.
		List<InboundMessage> list = new ArrayList<InboundMessage>();
		for (int i = 0; i < inMessages.size(); i++) {
			InboundMessage msg = inMessages.get(i);
			list.add(msg);
		}
		inMessages=new Vector<InboundMessage>();
		return list;
	} 
	
	/**
	 * 按编码获取短信列表
	 * @param list
	 * @param encoding
	 * @return
	 */
	public List<InboundMessage> getInMessages(List<InboundMessage> list, MessageEncodings encoding) {
		// A null or empty list gives a new empty list. A null encoding returns the caller's own
		// list object, not a copy.
		List<InboundMessage> msgList = new ArrayList<InboundMessage>();
		if (list == null || list.isEmpty()) {
			return msgList;
		} else if (encoding == null) {
			return list;
		} else {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getEncoding() == encoding) {
					msgList.add(list.get(i));
				}
			}
			return msgList;
		}
	}
	
	/**
	 * 根据编码方式获取编码类型
	 * @param encoding
	 * @return
	 */
	public String getCodingType(MessageEncodings encoding) {
		// Both 7-bit and 8-bit map to "1", SC maps to "0", and UCS2 or any other value maps to
		// "2". A null encoding throws NullPointerException at the switch.
		switch(encoding){
		case ENC7BIT: return "1";
		case ENC8BIT: return "1";
		case SC: return "0";
		case ENCUCS2: return "2";
		default: return "2";
		}
	}
	
	/**
	 * 根据设备编码获取短信协议编码类型
	 * @param encoding
	 * @return
	 */
	public MessageEncodings getCodingType(String encoding) {
		// The reverse of the mapping above. "1" gives ENC8BIT, so ENC7BIT comes back as ENC8BIT.
		// Any other text, including null, gives ENCUCS2.
		if ("1".equals(encoding)) {
			return MessageEncodings.ENC8BIT;
		} else if ("0".equals(encoding)) {
			return MessageEncodings.SC;
		} else {
			return MessageEncodings.ENCUCS2;
		}
	}
	
	/**
	 * 获得保存中断等信息的map
	 */
	public Map<BigDipperBean, List<String>> getOtherMessages() {
		return otherMessages;
	}

	public void setOtherMessages(Map<BigDipperBean, List<String>> otherMessages) {
		this.otherMessages = otherMessages;
	}

	/**
	 * 取设备的其它信息列表
	 */
	public synchronized List<String> getMessageList(BigDipperBean bean) {
		if(bean == null){
			return new ArrayList<String>();
		} else {
			// Returns null when the bean has no entry yet.
			return otherMessages.get(bean);
		}
	}

	/**
	 * 保存单条信息
	 */
	public synchronized void updateMessageList(BigDipperBean bean, String message) {
		BigDipperBean clonedBean = null;
		if(bean == null || Utils.isEmptyStr(message)) {
			return ;
		}
		// On a device's first notice, a clone of the bean is stored with an empty list. The add
		// below finds that list through the original bean, which needs BigDipperBean equality to
		// match the clone.
		if(otherMessages.get(bean) == null) {
			try {
				clonedBean = (BigDipperBean) bean.clone();
			} catch (CloneNotSupportedException e) {
				log.error("设备【" + bean.getGatewayID() + "】信息复制失败！", e);
			}
			if(clonedBean == null) {
				log.error("设备【" + bean.getGatewayID() + "】" + message);
			}
			otherMessages.put(clonedBean, new ArrayList<String>());
		}
		otherMessages.get(bean).add(message);
	}
	
	/**
	 * 清空一条整的信息
	 * @param bean
	 */
	public synchronized void clearMessageList(BigDipperBean bean) {
		// The bean must already have an entry; otherwise get returns null and clear throws.
		otherMessages.get(bean).clear();
	}
}
