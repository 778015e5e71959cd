/*
 * Builds the SMS server's tables on a GBase 8a database through the inherited stmt field. The
 * constructor leaves the database out of the URL, so createDatabase must run first: it creates the
 * database if absent and switches to it with use. Each create*Table method then issues one CREATE
 * TABLE if not exists into that database. Table names come from the DataSourceBean getters, so
 * they can differ between data sources, and rerunning any method leaves existing tables unchanged.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

/*
 * gbase8a数据库创建表;
 */
public class CreatorForGBASE8A extends DatabaseCreator{
    
    public CreatorForGBASE8A(DataSourceBean ds){
        datasource = ds;
        url ="jdbc:gbase://"+datasource.getIp()+":"+datasource.getPort()+"/";
        driver = "com.gbase.jdbc.Driver";
    }
    
    @Override
    public void createDatabase() throws SQLException {
        // The database name is concatenated unquoted, so it must be a plain identifier. The if not
        // exists clause lets reruns succeed.
        String sql = "create database if not exists "+datasource.getDatabaseName();
        stmt.execute(sql);
        // use makes the later unqualified CREATE TABLE statements land in this database; without
        // this call they have no database selected.
        sql = "use "+datasource.getDatabaseName();
        stmt.execute(sql);
    }
    
    public void createOutTable() throws SQLException{
        // Backticks around the configured name let it be used as an identifier exactly as given.
        // AUTO_INCREMENT=2 makes the first inserted row get id 2. Unlike DM7's single space,
        // originator defaults here to an empty string.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesOut()+"` ("+
                        " `id` int(10) NOT NULL AUTO_INCREMENT,"+
                        "`type` varchar(1) NOT NULL DEFAULT 'O', "+
                        "`recipient` varchar(25) NOT NULL,"+
                        "`text` varchar(1000) NOT NULL,"+
                        "`wap_url` varchar(100) DEFAULT NULL,"+
                        "`wap_expiry_date` datetime DEFAULT NULL,"+
                        "`wap_signal` varchar(1) DEFAULT NULL,"+
                        "`create_date` datetime NOT NULL,"+
                        "`originator` varchar(16) NOT NULL DEFAULT '',"+
                        "`encoding` varchar(1) NOT NULL DEFAULT '7',"+
                        "`status_report` int(1) NOT NULL DEFAULT '0',"+
                        "`flash_sms` int(1) NOT NULL DEFAULT '0',"+
                        "`src_port` int(6) NOT NULL DEFAULT '-1',"+
                        "`dst_port` int(6) NOT NULL DEFAULT '-1',"+
                        "`sent_date` datetime DEFAULT NULL,"+
                        "`ref_no` varchar(64) DEFAULT NULL,"+
                        "`priority` int(5) NOT NULL DEFAULT '0',"+
                        "`status` varchar(1) NOT NULL DEFAULT 'U',"+
                        "`errors` int(2) NOT NULL DEFAULT '0',"+
                        "`gateway_id` varchar(64) NOT NULL DEFAULT '*',"+
                        "`user_id` varchar(20) DEFAULT NULL "+
                        ", PRIMARY KEY (`id`)"+
                        ") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }
    
    public void createInTable() throws SQLException {
        // AUTO_INCREMENT=9 makes the first id 9. Apart from id, every column except
        // original_ref_no, original_receive_date and gateway_id is NOT NULL with no default and
        // must be given on insert.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesIn()+"` ("+
                        " `id` int(10) NOT NULL AUTO_INCREMENT,"+
                        "`process` int(11) NOT NULL,"+
                        "`originator` varchar(25) NOT NULL,"+
                        "`type` varchar(1) NOT NULL,"+
                        "`encoding` char(1) NOT NULL,"+
                        "`message_date` datetime NOT NULL,"+
                        "`receive_date` datetime NOT NULL,"+
                        " `text` varchar(1000) NOT NULL,"+
                        " `original_ref_no` varchar(64) DEFAULT NULL,"+
                        "`original_receive_date` datetime DEFAULT NULL,"+
                        "`gateway_id` varchar(64) DEFAULT NULL,"+
                        "PRIMARY KEY (`id`)"+
                        ") ENGINE=EXPRESS AUTO_INCREMENT=9 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }
    
    public void createCallTable() throws SQLException {
        // Every column is NOT NULL with no default, so inserts must give call_date, gateway_id and
        // caller_id; id is assigned starting at 2.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesCall()+"` ("+
                        "`id` int(10) NOT NULL AUTO_INCREMENT,"+
                        "`call_date` datetime NOT NULL,"+
                        "`gateway_id` varchar(64) NOT NULL,"+
                        "`caller_id` varchar(16) NOT NULL,"+
                        "PRIMARY KEY (`id`)"+
                        ") ENGINE=EXPRESS AUTO_INCREMENT=2  DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    public void createUserTable() throws SQLException {
        // user_id is supplied by the caller and has no auto-increment, so a second row with the
        // same user_id fails on the primary key.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesUser()+"` ("+
                        "`user_id` varchar(20) NOT NULL ,"+
                        " `password` varchar(20) NOT NULL,"+
                        "`user_desc` varchar(60) NOT NULL,"+
                        "`surplus_number` int(10) NOT NULL DEFAULT '0',"+
                        "`flag` int(1) NOT NULL DEFAULT '0',"+
                        "`sendlimit` int(1) NOT NULL DEFAULT '1',"+
                        "PRIMARY KEY (`user_id`)"+
                    ") ENGINE=EXPRESS DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }
    
    public void createAddRecordTable() throws SQLException {
        // record_id is assigned automatically starting at 2; add_time, user_id and add_number have
        // no defaults and must be provided.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesAddRecord()+"` ("+
                        "`record_id`int(10) NOT NULL AUTO_INCREMENT,"+
                        "`add_time` datetime NOT NULL ,"+
                        " `user_id` varchar(20) NOT NULL,"+
                        "`add_number` int(10) NOT NULL,"+
                        "PRIMARY KEY (`record_id`)"+
                        ") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }
    
    /**
     * Empty, so calling it drops or undoes nothing.
     */
    @Override
    public void rollBack() {
    }
    
    public void createAlertTable() throws SQLException {
        // ccid_id is the caller-supplied primary key, so a repeated ccid_id fails on insert. All
        // seven columns are NOT NULL with no defaults.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesAlert()+"` ("+
                "`ccid_id` varchar(30) NOT NULL,"+
                "`alert_number` varchar(20) NOT NULL , "+
                "`sent_number` varchar(20) NOT NULL,"+
                "`call_number` varchar(20) NOT NULL,"+
                "`alert_msg`  varchar(1000) NOT NULL,"+
                "`maxLimit_number` varchar(20) NOT NULL,"+
                " `add_time` datetime NOT NULL,"+
                "PRIMARY KEY (`ccid_id`)"+
            ") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }
    
    public void createTmpMsgTable() throws SQLException {
        // id is assigned automatically starting at 2; pdustring, memindex, memlocation, ml and
        // ccid are all NOT NULL with no defaults.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesTmpMsg()+"` ("+
                        "`id` int(10) NOT NULL AUTO_INCREMENT,"+
                        "`pdustring` varchar(500) NOT NULL , "+
                        "`memindex` int(10) NOT NULL,"+
                        "`memlocation` varchar(2) NOT NULL,"+
                        "`ml` int(10) NOT NULL,"+
                        "`ccid` varchar(50) NOT NULL,"+
                        "PRIMARY KEY (`id`)"+
                        ") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }
}
