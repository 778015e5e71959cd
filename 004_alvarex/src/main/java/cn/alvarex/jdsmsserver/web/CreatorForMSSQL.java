/*
 * Builds a SQL Server URL with no database in it, so createDatabase must run first: it creates the
 * database if absent and switches the session to it with use. Every later unqualified table name
 * then lands in that database. Each table statement checks object_id(name,'u') and creates the
 * table only when none exists. Ids come from IDENTITY(1,1) columns instead of sequences and
 * triggers, and defaults are declared inline.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForMSSQL extends DatabaseCreator {

	public CreatorForMSSQL(DataSourceBean ds) {
		datasource = ds;
		url = "jdbc:sqlserver://" + datasource.getIp() + ":"
				+ datasource.getPort() + ";";
		driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	@Override
	public void createDatabase() throws SQLException {
		// String.valueOf turns a null name into the text "null", so the escape helpers below never
		// get null.
		String dbName = String.valueOf(datasource.getDatabaseName());
		// Runs from master so that db_id can look the name up before the database exists. For the
		// name a'b the check reads db_id('a''b'), and the database is created only when that
		// returns null.
		String sql = "use master if db_id('" + escapeLiteral(dbName)
				+ "') is null " + "begin create database \""
				+ escapeIdentifier(dbName) + "\" end";
		stmt.execute(sql);
		// Must follow creation: it switches the session so every later create method targets this
		// database.
		sql = "use \"" + escapeIdentifier(dbName) + "\"";
		stmt.execute(sql);
	}

	/**
	 * Doubles each single quote so the value stays inside a T-SQL string literal; it''s for it's.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Doubles each double quote so the value stays inside a delimited identifier; a"b becomes
	 * a""b.
	 */
	private static String escapeIdentifier(String value) {
		return value.replace("\"", "\"\"");
	}

	@Override
	public void createOutTable() throws SQLException {
		// Defaults are named constraints; for example, create_date defaults to getdate() and
		// status to 'U', so an insert may give just recipient and text.
		String sql = "if object_id('smsserver_out','u') is null "
				+ "CREATE TABLE [smsserver_out]([id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[type] [char](1) NOT NULL CONSTRAINT [DF_smsserver_out_type]  DEFAULT ('O')"
				+ ",[recipient] [nvarchar](25) NOT NULL,[text] [nvarchar](1000) NOT NULL,[wap_url] [nvarchar](100) NULL"
				+ ",[wap_expiry_date] [datetime] NULL,[wap_signal] [char](1) NULL,[create_date] [datetime] NOT NULL"
				+ " CONSTRAINT [DF_smssvr_out_create_date]  DEFAULT (getdate()),[originator] [nvarchar](16) NOT NULL"
				+ " CONSTRAINT [DF_smssvr_out_from]  DEFAULT (''),[encoding] [char](1) NOT NULL CONSTRAINT "
				+ "[DF_smssvr_out_encoding]  DEFAULT ('7'),[status_report] [int] NOT NULL CONSTRAINT "
				+ "[DF_smssvr_out_status_report]  DEFAULT ((0)),[flash_sms] [int] NOT NULL CONSTRAINT "
				+ "[DF_smssvr_out_flash_sms]  DEFAULT ((0)),[src_port] [int] NOT NULL CONSTRAINT "
				+ "[DF_smssvr_out_src_port]  DEFAULT ((-1)),[dst_port] [int] NOT NULL CONSTRAINT "
				+ "[DF_smssvr_out_dst_port]  DEFAULT ((-1)),[sent_date] [datetime] NULL CONSTRAINT "
				+ "[DF_smssvr_out_dispatch_date]  DEFAULT (NULL),[ref_no] [nvarchar](64) NULL "
				+ "CONSTRAINT [DF_smssvr_out_ref_no]  DEFAULT (NULL),[priority] [int] NOT NULL "
				+ "CONSTRAINT [DF_smssvr_out_priority]  DEFAULT ((0))"
				+ ",[status] [char](1) NOT NULL CONSTRAINT [DF_smssvr_out_status]  DEFAULT ('U')"
				+ ",[errors] [int] NOT NULL CONSTRAINT [DF_smssvr_out_errors]  DEFAULT ((0)),"
				+ "[gateway_id] [nvarchar](64) NOT NULL CONSTRAINT [DF_smssvr_out_gateway_id] "
				+ " DEFAULT ('*'),user_id [nvarchar](20) DEFAULT (NULL) ,primary key ([id]))";
		stmt.execute(sql);
	}

	@Override
	public void createInTable() throws SQLException {
		// There are no defaults here, so inserts must supply every NOT NULL column; only
		// original_ref_no and original_receive_date may be left out.
		String sql = "if object_id('smsserver_in','u') is null "
				+ "CREATE TABLE [smsserver_in]([id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[process] [int] NOT NULL,[originator] [nvarchar](25) NOT NULL,"
				+ "[type] [char](1) NOT NULL,[encoding] [char](1) NOT NULL,"
				+ "[message_date] [datetime] NOT NULL,[receive_date] [datetime] "
				+ "NOT NULL,[text] [nvarchar](1000) NOT NULL,[original_ref_no] "
				+ "[nvarchar](64) NULL,[original_receive_date] [datetime] NULL,"
				+ "[gateway_id] [nvarchar](64) NOT NULL,primary key(id)) ";
		stmt.execute(sql);

	}

	@Override
	public void createCallTable() throws SQLException {
		String sql = "if object_id('smsserver_calls','u') is null "
				+ "CREATE TABLE smsserver_calls(id bigint IDENTITY(1,1) NOT NULL,"
				+ "call_date datetime NOT NULL,gateway_id [nvarchar](64) NOT NULL,"
				+ "caller_id nvarchar(64) NOT NULL,primary key (id)) ";
		stmt.execute(sql);
	}

	@Override
	public void createUserTable() throws SQLException {
		// user_id has no IDENTITY and must be supplied. The primary key clause may sit between
		// column definitions.
		String sql = "if object_id('smsserver_user','u') is null "
				+ "CREATE TABLE smsserver_user(user_id [nvarchar](20) NOT NULL "
				+ ",password [nvarchar](20) NOT NULL,user_desc [nvarchar](20) "
				+ ",surplus_number [int] NOT NULL DEFAULT ((0))," + "primary key"
				+ "(user_id) ,flag [int] NOT NULL DEFAULT ((0)),"
				+ "sendlimit [int] NOT NULL DEFAULT ((1)))";
		stmt.execute(sql);
	}

	@Override
	public void createAddRecordTable() throws SQLException {
		String sql = "if object_id('smsserver_addrecord','u') is null "
				+ "CREATE TABLE [smsserver_addrecord]([record_id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[add_time] [datetime] NOT NULL,[user_id] [nvarchar](20) NOT NULL "
				+ ",add_number [int] NOT NULL, primary key(record_id))";
		stmt.execute(sql);
	}

	@Override
	public void rollBack() {

	}

	@Override
	public void createAlertTable() throws SQLException {
		// Keyed by the caller-supplied ccid_id, and every column is NOT NULL with no default.
		String sql = "if object_id('smsserver_alert','u') is null "
				+ "CREATE TABLE [smsserver_alert]([ccid_id] [nvarchar] (30) NOT NULL,"
				+ "[alert_number] [nvarchar](20) NOT NULL,[sent_number] "
				+ "[nvarchar](20) NOT NULL ,[call_number] [nvarchar](20) "
				+ "NOT NULL ,[alert_msg] [nvarchar](1000) NOT NULL ,"
				+ "[maxLimit_number] [nvarchar](20) NOT NULL,[add_time] [datetime] NOT NULL,"
				+ "primary key(ccid_id))";
		stmt.execute(sql);

	}

	@Override
	public void createTmpMsgTable() throws SQLException {
		// The id comes from IDENTITY; the remaining five columns are required on insert.
		String sql = "if object_id('smsserver_tmpmsg','u') is null "
				+ "CREATE TABLE [smsserver_tmpmsg]([id] [bigint] IDENTITY(1,1) NOT NULL,"
				+ "[pdustring] [nvarchar](500) NOT NULL,[memindex] [int] NOT NULL,"
				+ "[ml] [int] NOT NULL,[memlocation] [nvarchar](2) NOT NULL,"
				+ "[ccid] [nvarchar](50) NOT NULL,primary key(id))";
		stmt.execute(sql);

	}

}
