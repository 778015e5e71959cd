/*
 * Holds the settings for one database-backed interface: connection details, the scan interval,
 * batch and retry counts, and the names of the tables the server reads and writes. The no-argument
 * constructor gives every field a default, so a bean can be used before any setter runs, and
 * setters then override single values. DatabaseCreator reads the type, credentials, RAC URL and
 * user table name from it when it connects and seeds the admin account.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 数据源bean
 * 
 */
public class DataSourceBean {

    // 接口ID
    private String interfaceid;
    // 接口名称
    private String infid;
    // 数据库类型
    private String type;
    // mssql类型
    private String mssqltype;
    // 数据库服务器IP
    private String ip;
    // 数据库服务器监听端口
    private int port;
    // 数据库服务器用户名
    private String username;
    // 数据库服务器密码
    private String password;
    // 数据库名称
    private String databaseName;
    // 查询数据库间隔时间
    private int scanInterval;
    // 发送表
    private String tablesOut;
    // 上行表
    private String tablesIn;
    // 拨打电话表
    private String tablesCall;
    // 用户表
    private String tablesUser;
    // 添加拨打电话记录表
    private String tablesAddRecord;
    // 警报通知表
    private String tablesAlert;
    /**
     * Name of the temporary message table, default smsserver_tmpmsg, which can be changed through
     * its setter.
     */
    private String tablesTmpMsg;
    /**
     * Stored as a plain int with default 50; neither the constructor nor the setter checks its
     * range, so zero or negative values are kept as given.
     */
    private int batch_size;
    private int retries;
    /**
     * Kept as text rather than a boolean, with the string "yes" as its default.
     */
    private String update_outbound_on_statusreport;

    /**
     * Full connection URL used only when type is "oracle-rac"; DatabaseCreator.connect then uses
     * it in place of the URL its subclass prepared.
     */
    private String urlrac;

    public DataSourceBean() {
        interfaceid = "interface.1";
        infid = "db1";
        type = "mysql";
        mssqltype = "";
        ip = "";
        // 3306 is the standard MySQL port and matches the default type; changing the type through
        // setType leaves the port as it is.
        port = 3306;
        username = "";
        password = "";
        databaseName = "";
        scanInterval = 10;
        tablesOut = "smsserver_out";
        tablesIn = "smsserver_in";
        tablesCall = "smsserver_calls";
        tablesUser = "smsserver_user";
        tablesAddRecord = "smsserver_addrecord";
        tablesAlert = "smsserver_alert";
        tablesTmpMsg = "smsserver_tmpmsg";
        batch_size = 50;
        retries = 2;
        update_outbound_on_statusreport = "yes";
        urlrac = "";
    }

    public String getTablesTmpMsg() {
        return tablesTmpMsg;
    }

    public void setTablesTmpMsg(String tablesTmpMsg) {
        this.tablesTmpMsg = tablesTmpMsg;
    }

    public String getTablesOut() {
        return tablesOut;
    }

    public void setTablesOut(String tablesOut) {
        this.tablesOut = tablesOut;
    }

    public String getUrlRac() {
        return urlrac;
    }

    public void setUrlRac(String urlrac) {
        this.urlrac = urlrac;
    }

    public String getTablesIn() {
        return tablesIn;
    }

    public void setTablesIn(String tablesIn) {
        this.tablesIn = tablesIn;
    }

    public String getTablesCall() {
        return tablesCall;
    }

    /**
     * This field has no setter, so the value is always the constructor default smsserver_user;
     * DatabaseCreator puts it into its user insert and lookup SQL.
     */
    public String getTablesUser() {
        return tablesUser;
    }

    /**
     * Like the user and alert table names, this field has only a getter, so it always returns the
     * default smsserver_addrecord.
     */
    public String getTablesAddRecord() {
        return tablesAddRecord;
    }

    public String getTablesAlert() {
        return tablesAlert;
    }

    public void setTablesCall(String tablesCall) {
        this.tablesCall = tablesCall;
    }

    public int getBatch_size() {
        return batch_size;
    }

    public void setBatch_size(int batch_size) {
        this.batch_size = batch_size;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getUpdate_outbound_on_statusreport() {
        return update_outbound_on_statusreport;
    }

    public void setUpdate_outbound_on_statusreport(String update_outbound_on_statusreport) {
        this.update_outbound_on_statusreport = update_outbound_on_statusreport;
    }

    public String getInterfaceid() {
        return interfaceid;
    }

    public void setInterfaceid(String interfaceid) {
        this.interfaceid = interfaceid;
    }

    public String getInfid() {
        return infid;
    }

    public String getMssqltype() {
        return mssqltype;
    }

    public void setMssqltype(String mssqltype) {
        this.mssqltype = mssqltype;
    }

    public void setInfid(String infid) {
        this.infid = infid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }
}
