/*
 * Shared store between the receive paths and the upper layers. InboundMessage objects pile up in a
 * vector until getInMessages drains them. Decoded text frames pile up per device in a map keyed by
 * NbIoTBean; the MQTT callback fills it through updateMessageList. The add, drain and list methods
 * are synchronized on the singleton so they never interleave, but getOtherMessages and
 * setOtherMessages hand out or replace the map without that lock. The class also converts between
 * encoding enums and one-letter codes.
 */
package cn.alvarex.otherModem.nbiot;

import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 保存数据帧，方便上层获取数据
 * 单例，线程安全
 */
public class NbIoTMessageHolder {

    private NbIoTMessageHolder() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and the JVM makes that
     * class initialization happen exactly once.
     */
    private static class SingletonHolder {
        private static NbIoTMessageHolder instance = new NbIoTMessageHolder();
    }

    public static NbIoTMessageHolder getInstance() {
        return SingletonHolder.instance;
    }

    private Vector<InboundMessage> inMessages = new Vector<InboundMessage>();

    private volatile Map<NbIoTBean, List<String>> otherMessages = new HashMap<>();

    public static final Logger log = Logger.getRootLogger();

    public synchronized void addMessage(InboundMessage obj) {
        inMessages.add(obj);
    }

    /**
     * Copies the vector and then replaces it, so each message is returned only once; a second call
     * with no adds in between returns an empty list.
     */
    public synchronized List<InboundMessage> getInMessages() {
        List<InboundMessage> list = new ArrayList<InboundMessage>();
        for (int i = 0; i < inMessages.size(); i++) {
            InboundMessage msg = inMessages.get(i);
            list.add(msg);
        }
        inMessages = new Vector<InboundMessage>();
        return list;
    }

    /**
     * Unknown enums map to "U", and getCodingType("U") returns ENCUCS2, so UCS2 round-trips; for
     * example, ENC8BIT gives "8", and "8" gives ENC8BIT back.
     */
    public String getCodingType(Message.MessageEncodings encoding) {
        switch (encoding) {
            case ENC7BIT:
                return "7";
            case ENC8BIT:
                return "8";
            case SC:
                return "S";
            default:
                return "U";
        }
    }

    public Message.MessageEncodings getCodingType(String encoding) {
        if ("8".equals(encoding)) {
            return Message.MessageEncodings.ENC8BIT;
        } else if ("7".equals(encoding)) {
            return Message.MessageEncodings.ENC7BIT;
        } else if ("S".equals(encoding)) {
            return Message.MessageEncodings.SC;
        } else {
            return Message.MessageEncodings.ENCUCS2;
        }
    }

    public Map<NbIoTBean, List<String>> getOtherMessages() {
        return otherMessages;
    }

    public void setOtherMessages(Map<NbIoTBean, List<String>> otherMessages) {
        this.otherMessages = otherMessages;
    }

    /**
     * A null bean gives a new empty list, but a bean that has never had a message gives null from
     * the map.
     */
    public synchronized List<String> getMessageList(NbIoTBean bean) {
        if (null == bean) {
            return new ArrayList<>();
        }
        return otherMessages.get(bean);
    }

    public synchronized void updateMessageList(NbIoTBean bean, String message) {
        if (null == bean || Utils.isEmptyStr(message)) {
            return;
        }
        // The first message for a device stores its list under a clone of the bean; the get below
        // finds that list only if the clone matches bean under NbIoTBean's equals and hashCode.
        if (null == otherMessages.get(bean)) {
            NbIoTBean clonedBean = null;
            try {
                clonedBean = (NbIoTBean) bean.clone();
            } catch (CloneNotSupportedException e) {
                log.error("设备【" + bean.getGatewayID() + "】信息复制失败！", e);
            }
            if (null == clonedBean) {
                log.error("设备【" + bean.getGatewayID() + "】" + message);
            }
            // If cloning failed, clonedBean is still null here, so the new list is stored under a
            // null key.
            otherMessages.put(clonedBean, new ArrayList<>());
        }
        otherMessages.get(bean).add(message);
    }

    /**
     * Empties the list but keeps the device's key; an entry for bean must already exist.
     */
    public synchronized void clearMessageList(NbIoTBean bean) {
        otherMessages.get(bean).clear();
    }

}
