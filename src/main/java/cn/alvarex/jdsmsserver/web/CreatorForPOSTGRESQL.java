/*
 * Creates the SMS server tables on PostgreSQL, one CREATE TABLE IF NOT EXISTS statement per
 * method, with table names taken from the DataSourceBean getters. ID columns are serial, so no
 * separate sequence or trigger statements are issued. Each statement runs once on the inherited
 * stmt, which has to be open before the create methods are called.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForPOSTGRESQL extends DatabaseCreator {

    @Override
    public void createUserTable() throws SQLException {
        // The integer defaults are written as quoted literals such as '0', which PostgreSQL
        // converts to int. If a table of this name already exists, IF NOT EXISTS leaves it
        // unchanged even when its columns differ.
        String sql = "create table if not exists " + datasource.getTablesUser() + "(user_id varchar(20) not null,password varchar(20) not null,"
                + "user_desc varchar(60) not null,surplus_number int not null default '0',flag int not null default '0',sendlimit int not null default '1',primary key(user_id))";
        stmt.execute(sql);
    }

    @Override
    public void createAddRecordTable() throws SQLException {
        // record_id is serial, so PostgreSQL numbers rows itself; timestamp(0) drops fractional
        // seconds from add_time.
        String sql = "create table if not exists " + datasource.getTablesAddRecord()
                + "(record_id serial  NOT NULL,add_time timestamp(0)  without time zone NOT NULL,user_id varchar(20) not null,"
                + "add_number int not null,primary key(record_id))";

        stmt.execute(sql);
    }

    public CreatorForPOSTGRESQL(DataSourceBean ds) {
        datasource = ds;
        this.url = "jdbc:postgresql://" + datasource.getIp() + ":" + datasource.getPort() + "/" + datasource.getDatabaseName();
        this.driver = "org.postgresql.Driver";

    }

    /**
     * Does nothing for PostgreSQL; the database is expected to exist already, since the URL above
     * names it.
     */
    @Override
    public void createDatabase() throws SQLException {
    }

    @Override
    public void createOutTable() throws SQLException {
        // All defaults are declared inline here, for example type 'O', encoding '7', status 'U'
        // and gateway_id '*'; text is TEXT, so message bodies have no length limit.
        String sql = "create table if not exists " + datasource.getTablesOut() + "(id serial not null," +
                "type varchar(1) not null default 'O',recipient varchar(400) not null," +
                "text TEXT not null,wap_url varchar(100) default null,wap_expiry_date  timestamp(0) without time zone default null," +
                "wap_signal varchar(1) default null,create_date timestamp(0) without time zone not null,originator varchar(16) not null default '',encoding varchar(1) not null default '7'," +
                "status_report int not null default '0',flash_sms int not null default '0',src_port int not null default '-1',dst_port int not null default '-1'," +
                "sent_date timestamp(0) without time zone default null,ref_no varchar(64) default null,priority int not null default '0'," +
                "status varchar(1) not null default 'U',errors int not null default '0',gateway_id varchar(64) not null default '*',user_id varchar(20) default null,primary key(id))";
        stmt.execute(sql);
    }

    @Override
    public void createInTable() throws SQLException {
        // Every column except the three optional ones is NOT NULL without a default, so inserts
        // have to supply process, originator, type, encoding, both dates and text.
        String sql = "CREATE TABLE if not exists " + datasource.getTablesIn() + "( id serial  NOT NULL,"
                + "process int  NOT NULL,originator varchar(16) NOT NULL,"
                + "type varchar(1) NOT NULL,encoding char(1) NOT NULL,"
                + "message_date timestamp(0) without time zone NOT NULL,receive_date timestamp(0) without time zone NOT NULL,"
                + "text varchar(1000) NOT NULL,original_ref_no varchar(64) DEFAULT NULL,original_receive_date timestamp(0) without time zone DEFAULT NULL,"
                + "gateway_id varchar(64) DEFAULT NULL,PRIMARY KEY (id))";
        stmt.execute(sql);
    }

    @Override
    public void createCallTable() throws SQLException {
        String sql = "CREATE TABLE if not exists " + datasource.getTablesCall() + "(id serial  NOT NULL,"
                + "call_date timestamp(0) without time zone NOT NULL,"
                + "gateway_id varchar(64) NOT NULL,"
                + "caller_id varchar(16) NOT NULL,"
                + "PRIMARY KEY (id))";
        stmt.execute(sql);
    }

    /**
     * No-op; tables created before a failure are not dropped.
     */
    @Override
    public void rollBack() {
    }

    @Override
    public void createAlertTable() throws SQLException {
        
        // The key ccid_id is not serial, so each alert row must come with its own ccid_id, and a
        // repeated value is rejected by the primary key.
        String sql = "CREATE TABLE if not exists " + datasource.getTablesAlert() 
                + " (ccid_id varchar(30) NOT NULL,"
                + "alert_number varchar(20) NOT NULL , "
                + "sent_number varchar(20) NOT NULL,"
                + "call_number varchar(20) NOT NULL,"
                + "alert_msg  varchar(1000) NOT NULL,"
                + "maxLimit_number varchar(20) NOT NULL,"
                + " add_time  timestamp(0) without time zone NOT NULL,"
                + "PRIMARY KEY (ccid_id))";
        stmt.execute(sql);
    }

    @Override
    public void createTmpMsgTable() throws SQLException {
        // id is serial, while memindex, memlocation, ccid and ml are all required on insert.
        String sql = "CREATE TABLE if not exists " + datasource.getTablesTmpMsg()
                + " (id serial  NOT NULL,"
                + "pdustring varchar(500) NOT NULL , "
                + "memindex int NOT NULL,"
                + "memlocation varchar(2) NOT NULL,ccid varchar(50) NOT NULL,"
                + "ml int NOT NULL,"
                + "PRIMARY KEY (id))";
        stmt.execute(sql);
    }
}
