/*
 * Plain holder for a device's authorization details. Every field starts as an empty string, so an
 * unset field adds nothing to the parameter string built from it.
 */
package cn.alvarex.otherModem.nbiot.authorize;

public class AuthorizeInfo {
    /**
     * generatePara leaves gatewayId out; it uses the other five fields in the order serial number,
     * reg code, company, use id, telephone.
     */
    private String gatewayId = "";
    private String serialNum = "";
    private String regCode = "";
    private String telephone = "";
    private String company = "";
    private String useId = "";

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getRegCode() {
        return regCode;
    }

    public void setRegCode(String regCode) {
        this.regCode = regCode;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getUseId() {
        return useId;
    }

    public void setUseId(String useId) {
        this.useId = useId;
    }
}
