/*
 * Holds settings for a serial module: address, channel, rate, serial framing, a power-loss mode
 * and a count of pending messages. The constructor layers its own defaults on top of ModemBean's.
 */
package cn.alvarex.otherModem.bean;

public class LoraBean extends ModemBean {
    private String address;                    //地址
    private String channel;                    //通道
    private double rate;                    //速率
    private String serialportMode;          //串口通信模式
    private int messageLeftNum;             //剩余消息数
    private PowerLossMode head;                //帧头

    /**
     * Each constant pairs a numeric value with a description. Enum constants are single shared
     * instances, so calling setValue or setDescription changes them for every user in the program.
     */
    enum PowerLossMode {
        SAVE(192, "掉电保存"), ABANDON(194, "掉电不保存");
        private int value;
        private String description;

        /**
         * 返回所有取值的副本.
         */
        public static PowerLossMode[] getAll() {
            // Each caller gets its own array, so reordering or overwriting it does not affect the
            // enum or other callers.
            return (PowerLossMode[]) values().clone();
        }

        /**
         * 按名称查找.
         */
        public static PowerLossMode byName(String name) {
            // Name matching is case-sensitive: Enum.valueOf throws IllegalArgumentException for an
            // unknown name and NullPointerException for null.
            return Enum.valueOf(PowerLossMode.class, name);
        }

        public int getValue() {
            return this.value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        private PowerLossMode(int value,
                              String description) {
            this.value = value;
            this.description = description;
        }
    }

    /**
     * Baudrate stays at ModemBean's 9600. The port, serial number, usage and gateway defaults
     * repeat the parent's, and the device type replaces the parent's empty string.
     */
    public LoraBean() {
        super();
        setAddress("0000");
        setChannel("17");
        setRate(2.4);
        setSerialportMode("8N1");
        setHead(PowerLossMode.SAVE);
        setPortID("");
        setSerialNumber("");
        setUsingStatus("0");
        setMessageLeftNum(0);
        setGatewayID("");
        setDeviceType("E32-433T30S");
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public PowerLossMode getHead() {
        return head;
    }

    public void setHead(PowerLossMode head) {
        this.head = head;
    }

    public String getSerialportMode() {
        return serialportMode;
    }

    public void setSerialportMode(String serialportMode) {
        this.serialportMode = serialportMode;
    }

    public int getMessageLeftNum() {
        return messageLeftNum;
    }

    public void setMessageLeftNum(int messageLeftNum) {
        this.messageLeftNum = messageLeftNum;
    }
}
