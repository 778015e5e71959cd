/*
 * Extends ModemBean with signal, network state, a communication ID and a temporary-use flag, and
 * decides whether the device is authorised. updateValidate first checks the reported serial
 * against the stored one. It then runs a local device check through NewAuth, adds a remote query
 * through NbIoTAuthorize for one device type, and finally records the port and serial with
 * NewAuth.
 */
package cn.alvarex.otherModem.bean;

import cn.alvarex.jdsmsserver.web.NewAuth;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.nbiot.authorize.AuthorizeInfo;
import cn.alvarex.otherModem.nbiot.authorize.NbIoTAuthorize;

import org.apache.log4j.Logger;

public class NbIoTBean extends ModemBean {
    public static final Logger log = Logger.getRootLogger();

    private String signal;            //信号值
    private boolean networkNormal; //网络状态
    private String communicationID;        //通讯唯一ID
    private boolean tmpUsing; //临时使用状态

    public NbIoTBean() {
        super();
        setAT(false);
        setSignal("99.99");
        setBaudrate(9600);
        setPortID("");
        setSerialNumber("");
        setUsingStatus("0");
        setTmpUsing(false);
        setGatewayID("");
        setDeviceType("");
        setCommunicationID("");
        setAT(false);
        setNetworkNormal(false);
    }

    //更新授权状态
    public void updateValidate(String serialNum) {
        // Returns without any change when serialNum is empty or differs from the stored serial,
        // and returns silently while the device type is still empty. Because remoteDBAuthorized
        // starts true, other types need only the local check. Only the listed type must also
        // receive exactly "OK" from the server. The flag is only ever set true here, so a failed
        // check leaves an earlier true in place.
        if (Utils.isEmptyStr(serialNum)) { //序列号有冲突时
            log.error("设备" + getGatewayID() + "序列号有冲突。。。");
            return;
        } else if (!serialNum.equals(getSerialNumber())) {
            log.error("设备" + getGatewayID() + "序列号有冲突。。。");
            return;
        }

        int fullAuthorized = 0;
        boolean localFileAuthorized = false;
        boolean remoteDBAuthorized = true;

        if (Utils.isEmptyStr(getDeviceType())) {
            //授权中先不处理
            return;
        }

        localFileAuthorized = NewAuth.checkDeviceAuth(getSerialNumber());

        if (localFileAuthorized) {
            if ("JD-VITUAL-NBIOT-DEVICE".equals(getDeviceType())) {
                //远程服务器校验
                AuthorizeInfo authorizeInfo = new AuthorizeInfo();
                authorizeInfo.setSerialNum(getSerialNumber());
                authorizeInfo.setGatewayId(getGatewayID());
                String token = NbIoTAuthorize.generateToken();
                String para = NbIoTAuthorize.generatePara(authorizeInfo);

                String responseFromServer = NbIoTAuthorize.getAuthorizeInfoFromServer(token, "isAuthorized", para);

                if (!"OK".equals(responseFromServer)) {
                    remoteDBAuthorized = false;
                    log.error("授权服务器响应：" + responseFromServer);
                }
            }
        }

        if (localFileAuthorized && remoteDBAuthorized) { //本地和远程授权均通过
            fullAuthorized = 1;
            setValidate(true);
        }

        // Runs whether or not authorisation passed; a failure here is only logged and does not
        // undo setValidate.
        try {
            NewAuth.updateAuthorizeTemp(getPortID(), serialNum); //更新用
        } catch (Exception e) {
            log.error("设备" + getGatewayID() + "授权异常", e);
        }
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public boolean isNetworkNormal() {
        return networkNormal;
    }

    public void setNetworkNormal(boolean networkNormal) {
        this.networkNormal = networkNormal;
    }

    public String getCommunicationID() {
        return communicationID;
    }

    public void setCommunicationID(String communicationID) {
        this.communicationID = communicationID;
    }

    public boolean isTmpUsing() {
        return tmpUsing;
    }

    public void setTmpUsing(boolean tmpUsing) {
        this.tmpUsing = tmpUsing;
    }
}
