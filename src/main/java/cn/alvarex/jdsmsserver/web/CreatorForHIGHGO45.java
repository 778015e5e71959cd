/*
 * Creates the SMS server's tables on a HighGo database with PostgreSQL-style DDL. The constructor
 * builds a URL that already names the database, so createDatabase does nothing and the database
 * must exist beforehand. Each table method runs one CREATE TABLE IF NOT EXISTS named by the data
 * source bean, so the methods can run in any order and be rerun. Numbered keys use serial columns,
 * which take values from an implicit sequence instead of a trigger.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForHIGHGO45 extends DatabaseCreator{
	@Override
	public void createUserTable() throws SQLException {
		
		// The name is not quoted, so it is folded to lower case. Integer defaults written as
		// quoted strings such as '0' are converted to int by the database.
		String sql = "create table if not exists " + datasource.getTablesUser()
				+ "(user_id varchar(20) not null,"
				+ "password varchar(20) not null,"
				+ "user_desc varchar(60) not null,"
				+ "surplus_number int not null default '0',"
				+ "flag int not null default '0',"
				+ "sendlimit int not null default '1',"
				+ "primary key(user_id))";
		stmt.execute(sql);

	}

	@Override
	public void createAddRecordTable() throws SQLException {

		// A serial record_id starts at 1 in a new table. timestamp(0) keeps no fractional seconds.
		String sql = "create table if not exists " + datasource.getTablesAddRecord()
				+ "(record_id serial  NOT NULL,"
				+ "add_time timestamp(0)  without time zone NOT NULL,"
				+ "user_id varchar(20) not null,"
				+ "add_number int not null,"
				+ "primary key(record_id))";
		stmt.execute(sql);
	}

	public CreatorForHIGHGO45(DataSourceBean ds) {
		this.datasource = ds;
		url = "jdbc:highgo://" + datasource.getIp() + ":" + datasource.getPort() + "/" + datasource.getDatabaseName();
		driver = "com.highgo.jdbc.Driver";
	}
	
	/**
	 * Empty, because the URL already selects the database.
	 */
	@Override
	public void createDatabase() throws SQLException {

	}

	@Override
	public void createOutTable() throws SQLException {

		// Inserts can omit id, which serial fills. An insert that leaves out the defaulted columns
		// gets type O, an empty originator, encoding 7, status U and gateway_id *.
		String sql = "create table if not exists " + datasource.getTablesOut()
				+ "(id serial not null,"
				+ "type varchar(1) not null default 'O',"
				+ "recipient varchar(400) not null,"
				+ "text TEXT not null,"
				+ "wap_url varchar(100) default null,"
				+ "wap_expiry_date  timestamp(0) without time zone default null,"
				+ "wap_signal varchar(1) default null,"
				+ "create_date timestamp(0) without time zone not null,"
				+ "originator varchar(16) not null default '',"
				+ "encoding varchar(1) not null default '7',"
				+ "status_report int not null default '0',"
				+ "flash_sms int not null default '0',"
				+ "src_port int not null default '-1',"
				+ "dst_port int not null default '-1',"
				+ "sent_date timestamp(0) without time zone default null,"
				+ "ref_no varchar(64) default null,"
				+ "priority int not null default '0',"
				+ "status varchar(1) not null default 'U',"
				+ "errors int not null default '0',"
				+ "gateway_id varchar(64) not null default '*',"
				+ "user_id varchar(20) default null,"
				+ "primary key(id))";
		stmt.execute(sql);
	}

	@Override
	public void createInTable() throws SQLException {

		// id is a serial key. Every column up to text is NOT NULL and must be supplied on insert.
		String sql = "CREATE TABLE if not exists "
				+ datasource.getTablesIn() + "( "
				+ "id serial  NOT NULL,"
				+ "process int  NOT NULL,"
				+ "originator varchar(16) NOT NULL,"
				+ "type varchar(1) NOT NULL,"
				+ "encoding char(1) NOT NULL,"
				+ "message_date timestamp(0) without time zone NOT NULL,"
				+ "receive_date timestamp(0) without time zone NOT NULL,"
				+ "text varchar(1000) NOT NULL,"
				+ "original_ref_no varchar(64) DEFAULT NULL,"
				+ "original_receive_date timestamp(0) without time zone DEFAULT NULL,"
				+ "gateway_id varchar(64) DEFAULT NULL,"
				+ "PRIMARY KEY (id))";
		stmt.execute(sql);
	}

	@Override
	public void createCallTable() throws SQLException {
		// A serial id is filled automatically, and the call date, gateway and caller are required.
		String sql = "CREATE TABLE if not exists "
				+ datasource.getTablesCall() + "("
				+ "id serial  NOT NULL,"
				+ "call_date timestamp(0) without time zone NOT NULL,"
				+ "gateway_id varchar(64) NOT NULL,"
				+ "caller_id varchar(16) NOT NULL,"
				+ "PRIMARY KEY (id))";
		stmt.execute(sql);
	}

	/**
	 * Empty, so anything already created stays.
	 */
	@Override
	public void rollBack() {

	}

	@Override
	public void createAlertTable() throws SQLException {

		// Keyed by the string ccid_id rather than a serial. Unquoted names such as maxLimit_number
		// are stored in lower case.
		String sql = "CREATE TABLE if not exists "
				+ datasource.getTablesAlert() + " (" +
				"ccid_id varchar(30) NOT NULL," +
				"alert_number varchar(20) NOT NULL , " +
				"sent_number varchar(20) NOT NULL," +
				"call_number varchar(20) NOT NULL,"
				+ "alert_msg  varchar(1000) NOT NULL," +
				"maxLimit_number varchar(20) NOT NULL, "
				+ "add_time  timestamp(0) without time zone NOT NULL," +
				"PRIMARY KEY (ccid_id))";

		stmt.execute(sql);
	}

	@Override
	public void createTmpMsgTable() throws SQLException {
		// A serial id is filled automatically. The remaining columns, including ml, are all NOT
		// NULL.
		String sql = "CREATE TABLE if not exists "
				+ datasource.getTablesTmpMsg() + " (" +
				"id serial  NOT NULL," +
				"pdustring varchar(500) NOT NULL , " +
				"memindex int NOT NULL,"
				+ "memlocation varchar(2) NOT NULL," +
				"ccid varchar(50) NOT NULL," +
				"ml int NOT NULL," +
				"PRIMARY KEY (id))";
		stmt.execute(sql);
	}

}
