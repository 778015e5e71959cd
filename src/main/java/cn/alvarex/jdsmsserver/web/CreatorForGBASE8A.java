/*
 * Creates the SMS server's tables on a GBase 8a server with MySQL-style DDL. The constructor's URL
 * stops at the server root without a database, so createDatabase has to run first: it creates the
 * database if it is absent and selects it with use, and later unqualified CREATE TABLE statements
 * land in it. Each table method runs one CREATE TABLE IF NOT EXISTS named by the data source bean,
 * so reruns leave existing tables untouched. Numeric keys use AUTO_INCREMENT instead of sequences
 * and triggers.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForGBASE8A extends DatabaseCreator {

	public CreatorForGBASE8A(DataSourceBean ds) {
		this.datasource = ds;
		url = "jdbc:gbase://" + datasource.getIp() + ":" + datasource.getPort() + "/";
		driver = "com.gbase.jdbc.Driver";
	}
	
	@Override
	public void createDatabase() throws SQLException {
		// The database name is joined into the statement as given, without quoting.
		String sql = "create database if not exists " + datasource.getDatabaseName();

		stmt.execute(sql);
		// use switches the connection to the new database, so this must run before any table
		// method on the same statement.
		sql = "use " + datasource.getDatabaseName();

		stmt.execute(sql);

	}
	
	@Override
	public void createOutTable() throws SQLException {

		// The literal "if not exists" is followed by " `", so the table name is backtick-quoted.
		// AUTO_INCREMENT=2 makes the first id of a newly created table 2.
		String sql = "CREATE TABLE if not exists" + " `" + datasource.getTablesOut() + "` ( "
				+ "`id` int(10) NOT NULL AUTO_INCREMENT,"
				+ "`type` varchar(1) NOT NULL DEFAULT 'O', "
				+ "`recipient` varchar(400) NOT NULL," + "`text` TEXT NOT NULL,"
				+ "`wap_url` varchar(100) DEFAULT NULL,"
				+ "`wap_expiry_date` datetime DEFAULT NULL,"
				+ "`wap_signal` varchar(1) DEFAULT NULL,"
				+ "`create_date` datetime NOT NULL,"
				+ "`originator` varchar(16) NOT NULL DEFAULT '',"
				+ "`encoding` varchar(1) NOT NULL DEFAULT '7',"
				+ "`status_report` int(1) NOT NULL DEFAULT '0',"
				+ "`flash_sms` int(1) NOT NULL DEFAULT '0',"
				+ "`src_port` int(6) NOT NULL DEFAULT '-1',"
				+ "`dst_port` int(6) NOT NULL DEFAULT '-1',"
				+ "`sent_date` datetime DEFAULT NULL,"
				+ "`ref_no` varchar(64) DEFAULT NULL,"
				+ "`priority` int(5) NOT NULL DEFAULT '0',"
				+ "`status` varchar(1) NOT NULL DEFAULT 'U',"
				+ "`errors` int(2) NOT NULL DEFAULT '0',"
				+ "`gateway_id` varchar(64) NOT NULL DEFAULT '*',"
				+ "`user_id` varchar(20) DEFAULT NULL , PRIMARY KEY (`id`)"
				+ ") ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

	@Override
	public void createInTable() throws SQLException {
		// AUTO_INCREMENT=9 gives a new in table a first id of 9. Every column except the last
		// three is NOT NULL, so inserts must supply them.
		String sql = "CREATE TABLE if not exists" + " `" + datasource.getTablesIn() + "` ( "
				+ "`id` int(10) NOT NULL AUTO_INCREMENT,"
				+ "`process` int(11) NOT NULL,"
				+ "`originator` varchar(25) NOT NULL,"
				+ "`type` varchar(1) NOT NULL,"
				+ "`encoding` char(1) NOT NULL,"
				+ "`message_date` datetime NOT NULL,"
				+ "`receive_date` datetime NOT NULL,"
				+ " `text` varchar(1000) NOT NULL,"
				+ " `original_ref_no` varchar(64) DEFAULT NULL,"
				+ "`original_receive_date` datetime DEFAULT NULL,"
				+ "`gateway_id` varchar(64) DEFAULT NULL,"
				+ "PRIMARY KEY (`id`)) "
				+ "ENGINE=EXPRESS AUTO_INCREMENT=9 DEFAULT CHARSET=utf8;";

		stmt.execute(sql);
	}

	@Override
	public void createCallTable() throws SQLException {
		// A new calls table starts its ids at 2.
		String sql = "CREATE TABLE if not exists" + " `" + datasource.getTablesCall() + "` ("
				+ "`id` int(10) NOT NULL AUTO_INCREMENT,"
				+ "`call_date` datetime NOT NULL,"
				+ "`gateway_id` varchar(64) NOT NULL,"
				+ "`caller_id` varchar(16) NOT NULL,"
				+ "PRIMARY KEY (`id`))"
				+ " ENGINE=EXPRESS AUTO_INCREMENT=2  DEFAULT CHARSET=utf8;";
		stmt.execute(sql);

	}

	@Override
	public void createUserTable() throws SQLException {
		// The key is user_id supplied by the caller. surplus_number defaults to 0, flag to 0 and
		// sendlimit to 1.
		String sql = "CREATE TABLE if not exists" + " `" + datasource.getTablesUser() + "` ("
				+ "`user_id` varchar(20) NOT NULL , "
				+ "`password` varchar(20) NOT NULL,"
				+ "`user_desc` varchar(60) NOT NULL,"
				+ "`surplus_number` int(10) NOT NULL DEFAULT '0',"
				+ "`flag` int(1) NOT NULL DEFAULT '0',"
				+ "`sendlimit` int(1) NOT NULL DEFAULT '1',"

				+ "PRIMARY KEY (`user_id`))"
				+ " ENGINE=EXPRESS DEFAULT CHARSET=utf8;";

		stmt.execute(sql);
	}

	@Override
	public void createAddRecordTable() throws SQLException {
		// record_id is filled by AUTO_INCREMENT starting at 2.
		String sql = "CREATE TABLE if not exists" + " `" + datasource.getTablesAddRecord() + "` ("
				+ "`record_id`int(10) NOT NULL AUTO_INCREMENT,"
				+ "`add_time` datetime NOT NULL , "
				+ "`user_id` varchar(20) NOT NULL,"
				+ "`add_number` int(10) NOT NULL," +
				"PRIMARY KEY (`record_id`))"
				+ " ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";

		stmt.execute(sql);
	}

	/**
	 * Empty, so tables already created are kept.
	 */
	@Override
	public void rollBack() {

	}

	@Override
	public void createAlertTable() throws SQLException {
		// Rows are keyed by the string ccid_id, and every column is NOT NULL.
		String sql = "CREATE TABLE if not exists" + " `" + datasource.getTablesAlert() + "` ("
				+ "`ccid_id` varchar(30) NOT NULL,"
				+ "`alert_number` varchar(20) NOT NULL , "
				+ "`sent_number` varchar(20) NOT NULL,"
				+ "`call_number` varchar(20) NOT NULL,"
				+ "`alert_msg`  varchar(1000) NOT NULL,"
				+ "`maxLimit_number` varchar(20) NOT NULL,"
				+ " `add_time` datetime NOT NULL,"
				+ "PRIMARY KEY (`ccid_id`))"
				+ " ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";

		stmt.execute(sql);
	}

	@Override
	public void createTmpMsgTable() throws SQLException {
		// Ids in a new table start at 2, and every other column must be supplied on insert.
		String sql = "CREATE TABLE if not exists" + " `" + datasource.getTablesTmpMsg() + "` ("
				+ "`id` int(10) NOT NULL AUTO_INCREMENT,"
				+ "`pdustring` varchar(500) NOT NULL , "  
				+ "`memindex` int(10) NOT NULL,"
				+ "`memlocation` varchar(2) NOT NULL,"
				+ "`ml` int(10) NOT NULL,"
				+ "`ccid` varchar(50) NOT NULL," 
				+ "PRIMARY KEY (`id`))"
				+ " ENGINE=EXPRESS AUTO_INCREMENT=2 DEFAULT CHARSET=utf8;";
		stmt.execute(sql);
	}

}
