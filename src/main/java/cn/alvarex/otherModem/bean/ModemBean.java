/*
 * Base bean describing one serial device: port, serial number, gateway ID, type, baud rate, AT
 * capability, usage status, whether it passed authorisation and whether it is free to send.
 * Subclass constructors call this one first and then overwrite the defaults. Identity for equals
 * and hashCode rests only on port ID, gateway ID and device type. The usage status and send-idle
 * flag are the only fields guarded by the bean's lock, and every read and change of the idle flag
 * is logged.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.helper.Logger;

import java.util.Objects;

public class ModemBean implements Cloneable {
    private boolean at;                      //是否可接受AT指令
    private int baudrate;                   //波特率
    private String usingStatus;             //使用状态，0可用
    private String portID;                  //端口号
    private String serialNumber;            //序列号
    private String deviceType;          //设备类型
    private String gatewayID;               //设备ID

    private boolean validate;
    private boolean sendIdle;           //发送是否空闲

    /**
     * The closing setSendIdle(true) logs a change from false under an empty gateway ID, because
     * the subclass fields are not filled in yet.
     */
    public ModemBean() {
        setAT(false);
        setBaudrate(9600);
        setPortID("");
        setSerialNumber("");
        setUsingStatus("0");
        setGatewayID("");
        setDeviceType("");
        setAT(false);
        setSendIdle(true);
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public synchronized String getUsingStatus() {
        return usingStatus;
    }

    public synchronized void setUsingStatus(String usingStatus) {
        this.usingStatus = usingStatus;
    }

    public String getPortID() {
        return portID;
    }

    public void setPortID(String portID) {
        this.portID = portID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getGatewayID() {
        return gatewayID;
    }

    public void setGatewayID(String gatewayID) {
        this.gatewayID = gatewayID;
    }

    public boolean isValidate() {
        return validate;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isAT() {
        return at;
    }

    public void setAT(boolean at) {
        this.at = at;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    /**
     * Adds the three field hashes instead of chaining them, so the result matches equals and
     * ignores which field holds which value. With all three fields null the result is 31*17 = 527.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + ((portID == null) ? 0 : portID.hashCode())
                + ((gatewayID == null) ? 0 : gatewayID.hashCode())
                + ((deviceType == null) ? 0 : deviceType.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Subclass instances also match each other when the three fields agree. For example, a
        // LoraBean and an NbIoTBean with the same port, gateway and type are equal.
        if (obj instanceof ModemBean) {
            ModemBean other = (ModemBean) obj;
            if (Objects.equals(this.portID, other.portID)
                    && this.gatewayID.equals(other.gatewayID)
                    && this.deviceType.equals(other.deviceType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Object.clone makes a shallow field copy. The fields are strings, primitives and an enum, so
     * setters on the copy leave the original unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public synchronized boolean isSendIdle() {
        Logger.getInstance().logInfo("设备" + this.getGatewayID() + "是否空闲： " + this.sendIdle, null, null);
        return sendIdle;
    }

    public synchronized void setSendIdle(boolean sendIdle) {
        Logger.getInstance().logInfo("设备" + this.getGatewayID() + "空闲状态变化： " + this.sendIdle + "==>" + sendIdle, null, null);
        this.sendIdle = sendIdle;
    }
}
