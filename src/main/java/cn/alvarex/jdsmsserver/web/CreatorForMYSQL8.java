/*
 * Creates the same database and SMS tables as the other MySQL creator, but connects with the
 * Connector/J 8 driver class and URL options for SSL and time zone. The constructor fixes the URL
 * and driver, createDatabase creates and selects the database, and each table method then runs one
 * CREATE TABLE IF NOT EXISTS through the inherited stmt. The order matters because the URL names
 * no schema: without the USE issued by createDatabase, the unqualified table names have no
 * database to go into.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

/**
 * Fields url, driver, datasource and stmt are inherited from DatabaseCreator; stmt must be set to
 * an open Statement before any create method, since none of them checks it.
 */
public class CreatorForMYSQL8 extends DatabaseCreator {

    public CreatorForMYSQL8(DataSourceBean ds) {
        this.datasource = ds;
        this.url = "jdbc:mysql://" + datasource.getIp() + ":"
                + datasource.getPort() + "/?useSSL=false&serverTimezone=Asia/Shanghai";
        // Driver class name from the com.mysql.cj package used by Connector/J 8.
        this.driver = "com.mysql.cj.jdbc.Driver";
    }

    @Override
    public void createDatabase() throws SQLException {
        // IF NOT EXISTS keeps this from failing when the database already exists; the name is
        // concatenated unquoted, so it must be a valid bare identifier.
        String sql = "create database if not exists "
                + datasource.getDatabaseName();
        stmt.execute(sql);

        // Selecting the database here is what lets the table methods below use bare table names;
        // it affects only the session behind stmt.
        sql = "use " + datasource.getDatabaseName();
        stmt.execute(sql);
    }

    @Override
    public void createOutTable() throws SQLException {
        // Inserts that leave out columns get these defaults: type 'O', encoding '7', status 'U',
        // errors 0, priority 0, gateway_id '*', src_port and dst_port -1. A newly created table
        // hands out id 2 first because of AUTO_INCREMENT=2; an existing table is left as is.
        String sql = "CREATE TABLE if not exists "
                + "`"
                + datasource.getTablesOut()
                + "` ( `id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
                + "`type` varchar(1) NOT NULL DEFAULT 'O', "//消息类型
                + "`recipient` varchar(25) NOT NULL,"
                + "`text` varchar(1000) NOT NULL,"//消息正文
                + "`wap_url` varchar(100) DEFAULT NULL,"//WAP PUSH 地址
                + "`wap_expiry_date` datetime DEFAULT NULL,"//WAP PUSH的过有效期
                + "`wap_signal` varchar(1) DEFAULT NULL,"//WAP信号
                + "`create_date` datetime NOT NULL,"// 创建时间
                + "`originator` varchar(16) NOT NULL DEFAULT '',"//发送人
                + "`encoding` varchar(1) NOT NULL DEFAULT '7',"//消息正文的编码
                + "`status_report` int(1) NOT NULL DEFAULT '0',"//状态报表 标志
                + "`flash_sms` int(1) NOT NULL DEFAULT '0',"//闪发标志
                + "`src_port` int(6) NOT NULL DEFAULT '-1',"//源端口（SMARTMessages）
                + "`dst_port` int(6) NOT NULL DEFAULT '-1',"//目标端口（SMART信息）
                + "`sent_date` datetime DEFAULT NULL,"//发送消息的日期
                + "`ref_no` varchar(64) DEFAULT NULL,"// 参考编号
                + "`priority` int(5) NOT NULL DEFAULT '0',"//消息优先发送
                + "`status` varchar(1) NOT NULL DEFAULT 'U',"//发信息状态
                + "`errors` int(2) NOT NULL DEFAULT '0',"//发送消息出现错误的次数
                + "`gateway_id` varchar(64) NOT NULL DEFAULT '*',"//网关ID发送了的消息或用于发送它ID
                + "`user_id` varchar(20) DEFAULT NULL , "
                + "PRIMARY KEY (`id`)"
                + ") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    @Override
    public void createInTable() throws SQLException {
        // The counter starts at 9, so the first row of a newly created table gets id 9. Every NOT
        // NULL column here lacks a DEFAULT clause, unlike most in the outgoing table.
        String sql = "CREATE TABLE if not exists "
                + "`"
                + datasource.getTablesIn()
                + "` ( `id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
                + "`process` int(11) NOT NULL," //:是否已经由服务器处理
                + "`originator` varchar(25) NOT NULL,"//:消息或呼叫的发送者的电话号
                + "`type` varchar(1) NOT NULL," //:消息类型
                + "`encoding` char(1) NOT NULL,"//:消息编码
                + "`message_date` datetime NOT NULL,"//电话发送时间信息
                + "`receive_date` datetime NOT NULL," //:收到时间信息
                + " `text` varchar(1000) NOT NULL,"//:消息文本
                + " `original_ref_no` varchar(64) DEFAULT NULL,"//:原始参考编号
                + "`original_receive_date` datetime DEFAULT NULL,"
                + "`gateway_id` varchar(64) DEFAULT NULL,"
                + "PRIMARY KEY (`id`)"
                + ") ENGINE=MyISAM AUTO_INCREMENT=9 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    @Override
    public void createCallTable() throws SQLException {
        // Each row stores call_date, gateway_id and caller_id, all NOT NULL, under an
        // auto-increment id starting at 2.
        String sql = "CREATE TABLE if not exists "
                + "`"
                + datasource.getTablesCall()
                + "` (`id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
                + "`call_date` datetime NOT NULL,"
                + "`gateway_id` varchar(64) NOT NULL,"
                + "`caller_id` varchar(16) NOT NULL,"
                + "PRIMARY KEY (`id`)"
                + ") ENGINE=MyISAM AUTO_INCREMENT=2  DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    @Override
    public void createUserTable() throws SQLException {
        // user_id is the primary key, so inserting an existing user_id fails; the table has no
        // auto-increment counter.
        String sql = "CREATE TABLE if not exists "
                + "`"
                + datasource.getTablesUser()
                + "` (`user_id` varchar(20) NOT NULL , "
                + "`password` varchar(20) NOT NULL,"
                + "`user_desc` varchar(60) NOT NULL,"
                + "`surplus_number` int(10) NOT NULL DEFAULT '0',"
                + "`flag` int(1) NOT NULL DEFAULT '0',"
                + "`sendlimit` int(1) NOT NULL DEFAULT '1',"
                + "PRIMARY KEY (`user_id`)"
                + ") ENGINE=MyISAM DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    @Override
    public void createAddRecordTable() throws SQLException {
        // record_id is the key and starts at 2; user_id uses the same varchar(20) type as in the
        // user table.
        String sql = "CREATE TABLE if not exists "
                + "`"
                + datasource.getTablesAddRecord()
                + "` (`record_id`int(10) unsigned NOT NULL AUTO_INCREMENT,`add_time` datetime NOT NULL , "
                + "`user_id` varchar(20) NOT NULL,"
                + "`add_number` int(10) NOT NULL,"
                + "PRIMARY KEY (`record_id`)"
                + ") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    @Override
    public void createAlertTable() throws SQLException {
        // ccid_id is the primary key, giving one row per value, and the number-like columns are
        // stored as varchar(20) text.
        String sql = "CREATE TABLE if not exists "
                + "`"
                + datasource.getTablesAlert()
                + "` (`ccid_id` varchar(30) NOT NULL,"
                + "`alert_number` varchar(20) NOT NULL , "
                + "`sent_number` varchar(20) NOT NULL,"
                + "`call_number` varchar(20) NOT NULL,"
                + "`alert_msg`  varchar(1000) NOT NULL,"
                + "`maxLimit_number` varchar(20) NOT NULL,"
                + " `add_time` datetime NOT NULL,"
                + "PRIMARY KEY (`ccid_id`)"
                + ") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    @Override
    public void createTmpMsgTable() throws SQLException {
        // Column order is ccid then ml, the reverse of the other MySQL creator.
        String sql = "CREATE TABLE if not exists `"+datasource.getTablesTmpMsg()+"` (" +
                "`id` int(10) unsigned NOT NULL AUTO_INCREMENT," +
                "`pdustring` varchar(500) NOT NULL ," +
                "`memindex` int(10) NOT NULL," +
                "`memlocation` varchar(2) NOT NULL," +
                "`ccid` varchar(50) NOT NULL," +
                "`ml` int(10) NOT NULL," +
                "PRIMARY KEY (`id`)" +
                ") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
        stmt.execute(sql);
    }

    /**
     * Empty body: earlier DDL is left as it was.
     */
    @Override
    public void rollBack() {
    }

}
