/*
 * Builds a MySQL JDBC URL and driver class name from a data-source bean, then creates a database
 * and its SMS tables by running DDL through the inherited stmt. createDatabase must run before the
 * table methods: the URL names no schema and every table name is unqualified, so only its USE
 * makes each CREATE TABLE land in that database. Every statement uses IF NOT EXISTS, so repeated
 * runs keep existing tables and their rows, and an existing table with different columns is not
 * altered.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

/**
 * The url, driver, datasource and stmt fields are not declared here, so they come from
 * DatabaseCreator; stmt must hold a usable Statement before any create method runs, or execute
 * throws a NullPointerException.
 */
public class CreatorForMYSQL extends DatabaseCreator {

	public CreatorForMYSQL(DataSourceBean ds) {
		this.datasource = ds;
		this.url = "jdbc:mysql://" + datasource.getIp() + ":"
				+ datasource.getPort() + "/";
		// Driver class name used by older MySQL Connector/J releases.
		this.driver = "com.mysql.jdbc.Driver";
	}

	@Override
	public void createDatabase() throws SQLException {
		// The database name gets no backticks, unlike the table names below, so it must be an
		// identifier MySQL accepts unquoted.
		String sql = "create database if not exists "
				+ datasource.getDatabaseName();
		stmt.execute(sql);

		// Makes the database the session default, so the table methods resolve their unqualified
		// names to it; this holds only for the connection behind stmt.
		sql = "use " + datasource.getDatabaseName();
		stmt.execute(sql);
	}

	@Override
	public void createOutTable() throws SQLException {
		// Omitted columns take these defaults, such as type 'O', encoding '7', status 'U',
		// gateway_id '*' and ports -1. AUTO_INCREMENT=2 gives the first row of a new table id 2.
		String sql = "CREATE TABLE if not exists "
				+ "`"
				+ datasource.getTablesOut()
				+ "` ( `id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
				+ "`type` varchar(1) NOT NULL DEFAULT 'O', "// message type
				+ "`recipient` varchar(25) NOT NULL,"
				+ "`text` varchar(1000) NOT NULL,"// message text
				+ "`wap_url` varchar(100) DEFAULT NULL,"// WAP PUSH address
				+ "`wap_expiry_date` datetime DEFAULT NULL,"// WAP PUSH
															// expiry date
				+ "`wap_signal` varchar(1) DEFAULT NULL,"// WAP signal
				+ "`create_date` datetime NOT NULL,"// create date
				+ "`originator` varchar(16) NOT NULL DEFAULT '',"// message
																	// originator
				+ "`encoding` varchar(1) NOT NULL DEFAULT '7',"// message text
																// encoding
				+ "`status_report` int(1) NOT NULL DEFAULT '0',"// status report
																// flag
				+ "`flash_sms` int(1) NOT NULL DEFAULT '0',"// flash SMS flag
				+ "`src_port` int(6) NOT NULL DEFAULT '-1',"// Source port (for
															// Smart messages)
				+ "`dst_port` int(6) NOT NULL DEFAULT '-1',"// Destination port
															// (for Smart
															// messages)
				+ "`sent_date` datetime DEFAULT NULL,"// date of sending the
														// message
				+ "`ref_no` varchar(64) DEFAULT NULL,"// reference number
				+ "`priority` int(5) NOT NULL DEFAULT '0',"// message priority
															// for sending
				+ "`status` varchar(1) NOT NULL DEFAULT 'U',"// status of
																// message
																// sending
				+ "`errors` int(2) NOT NULL DEFAULT '0',"// number of errors
															// during message
															// sending
				+ "`gateway_id` varchar(64) NOT NULL DEFAULT '*',"// ID of
																		// gateway
																		// that
																		// has
																		// sent
																		// the
																		// message
																		// or is
																		// intended
																		// to
																		// sent
																		// it
				+ "`user_id` varchar(20) DEFAULT NULL , "
				+ "PRIMARY KEY (`id`)"
				+ ") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void createInTable() throws SQLException {
		// This counter starts at 9, so a new table's first row gets id 9; unlike the outgoing
		// table, no NOT NULL column here has a default.
		String sql = "CREATE TABLE if not exists "
				+ "`"
				+ datasource.getTablesIn()
				+ "` ( `id` int(10) unsigned NOT NULL AUTO_INCREMENT,"
				+ "`process` int(11) NOT NULL," + "`originator` varchar(25) NOT NULL,"
				+ "`type` varchar(1) NOT NULL," + "`encoding` char(1) NOT NULL,"
				+ "`message_date` datetime NOT NULL,"
				+ "`receive_date` datetime NOT NULL,"
				+ " `text` varchar(1000) NOT NULL,"
				+ " `original_ref_no` varchar(64) DEFAULT NULL,"
				+ "`original_receive_date` datetime DEFAULT NULL,"
				+ "`gateway_id` varchar(64) DEFAULT NULL,"
				+ "PRIMARY KEY (`id`)"
				+ ") ENGINE=MyISAM AUTO_INCREMENT=9 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void createCallTable() throws SQLException {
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
		// Keyed by user_id, so each user_id appears once; it has no auto-increment column.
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
		// Rows carry add_time, user_id and add_number under their own record_id, which starts at
		// 2.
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
		// Keyed by ccid_id, so at most one row per ccid_id; the number columns are varchar(20),
		// not integers.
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
		// Here ml comes before ccid; the MYSQL8 creator reverses that order.
		String sql = "CREATE TABLE if not exists `"+datasource.getTablesTmpMsg()+"` (" +
				"`id` int(10) unsigned NOT NULL AUTO_INCREMENT," +
				"`pdustring` varchar(500) NOT NULL ," +
				"`memindex` int(10) NOT NULL," +
				"`memlocation` varchar(2) NOT NULL," +
				"`ml` int(10) NOT NULL," +
				"`ccid` varchar(50) NOT NULL," +
				"PRIMARY KEY (`id`)" +
				") ENGINE=MyISAM AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}
	
	/**
	 * Does nothing, so a database or tables made by earlier calls stay in place.
	 */
	@Override
	public void rollBack() {
	}

}
