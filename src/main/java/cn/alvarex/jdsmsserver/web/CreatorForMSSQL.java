/*
 * Creates the SMS server database and tables on SQL Server through the inherited stmt. The URL
 * names only host and port, so tables land in whatever database the session is using.
 * createDatabase therefore has to run first on the same stmt, so that its use statement points the
 * later CREATE TABLE calls at the named database. Each table method is guarded by
 * object_id(name,'u') is null, which leaves existing tables unchanged. Row keys come from
 * IDENTITY(1,1) columns instead of sequences and triggers.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForMSSQL extends DatabaseCreator {

	public CreatorForMSSQL(DataSourceBean ds){
		datasource = ds;
		url = "jdbc:sqlserver://" + datasource.getIp() + ":" + datasource.getPort()+ ";";
		driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
	
@Override
	public void createDatabase() throws SQLException {
		String name = datasource.getDatabaseName();
		// The name is escaped twice in different ways, once as an N'' literal and once as a quoted
		// identifier. For example, the name o'x"y becomes N'o''x"y' in db_id and "o'x""y" in
		// create database. The create runs only when db_id returns null.
		String sql = "use master if db_id(N'"+quoteLiteral(name)+"') is null begin create database \"" + quoteIdentifier(name) + "\" end";
		stmt.execute(sql);
		// This separate use switches the session to the target database, and every later statement
		// on this stmt depends on it.
		sql = "use \"" + quoteIdentifier(name) + "\"";
		stmt.execute(sql);
	}

	/**
	 * Doubles each single quote so the value stays inside a single-quoted literal. A null name
	 * becomes an empty string instead of throwing.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * Doubles each double quote so the value stays inside a double-quoted identifier, and turns
	 * null into an empty string.
	 */
	private static String quoteIdentifier(String value) {
		return value == null ? "" : value.replace("\"", "\"\"");
	}

@Override
	public void createOutTable() throws SQLException {
		// The defaults are written inline as named constraints. create_date takes getdate() when
		// the row is inserted, and user_id is the only column here declared without brackets.
		String sql = "if object_id('smsserver_out','u') is null "+
		"CREATE TABLE [smsserver_out]("+	
		"[id] [bigint] IDENTITY(1,1) NOT NULL,"+	
		"[type] [char](1) NOT NULL CONSTRAINT [DF_smsserver_out_type]  DEFAULT ('O'),"+
		"[recipient] [nvarchar](400) NOT NULL,"+
		"[text] [nvarchar](MAX) NOT NULL,"+
		"[wap_url] [nvarchar](100) NULL,"+
		"[wap_expiry_date] [datetime] NULL,"+
		"[wap_signal] [char](1) NULL,"+
		"[create_date] [datetime] NOT NULL CONSTRAINT [DF_smssvr_out_create_date]  DEFAULT (getdate()),"+
		"[originator] [nvarchar](16) NOT NULL CONSTRAINT [DF_smssvr_out_from]  DEFAULT (''),"+
		"[encoding] [char](1) NOT NULL CONSTRAINT [DF_smssvr_out_encoding]  DEFAULT ('7'),"+
		"[status_report] [int] NOT NULL CONSTRAINT [DF_smssvr_out_status_report]  DEFAULT ((0)),"+
		"[flash_sms] [int] NOT NULL CONSTRAINT [DF_smssvr_out_flash_sms]  DEFAULT ((0)),"+
		"[src_port] [int] NOT NULL CONSTRAINT [DF_smssvr_out_src_port]  DEFAULT ((-1)),"+
		"[dst_port] [int] NOT NULL CONSTRAINT [DF_smssvr_out_dst_port]  DEFAULT ((-1)),"+
		"[sent_date] [datetime] NULL CONSTRAINT [DF_smssvr_out_dispatch_date]  DEFAULT (NULL),"+
		"[ref_no] [nvarchar](64) NULL CONSTRAINT [DF_smssvr_out_ref_no]  DEFAULT (NULL),"+
		"[priority] [int] NOT NULL CONSTRAINT [DF_smssvr_out_priority]  DEFAULT ((0)),"+
		"[status] [char](1) NOT NULL CONSTRAINT [DF_smssvr_out_status]  DEFAULT ('U'),"+
		"[errors] [int] NOT NULL CONSTRAINT [DF_smssvr_out_errors]  DEFAULT ((0)),"+
		"[gateway_id] [nvarchar](64) NOT NULL CONSTRAINT [DF_smssvr_out_gateway_id]  DEFAULT ('*'),"+
		"user_id [nvarchar](20) DEFAULT (NULL) "+
		",primary key ([id]))";
		stmt.execute(sql);
	}

@Override
	public void createInTable() throws SQLException {
		// Every column except original_ref_no and original_receive_date is NOT NULL, so inserts
		// must supply process, originator, type, encoding, both dates, text and gateway_id.
		String sql = "if object_id('smsserver_in','u') is null "+
		"CREATE TABLE [smsserver_in](" +
				"[id] [bigint] IDENTITY(1,1) NOT NULL," +
				"[process] [int] NOT NULL," +
				"[originator] [nvarchar](25) NOT NULL," +
				"[type] [char](1) NOT NULL," +
				"[encoding] [char](1) NOT NULL," +
				"[message_date] [datetime] NOT NULL," +
				"[receive_date] [datetime] NOT NULL," +
				"[text] [nvarchar](1000) NOT NULL," +
				"[original_ref_no] [nvarchar](64) NULL," +
				"[original_receive_date] [datetime] NULL," +
				"[gateway_id] [nvarchar](64) NOT NULL," +
				"primary key(id)" +
				") ";
		stmt.execute(sql);
	}

@Override
	public void createCallTable() throws SQLException {
		String sql = "if object_id('smsserver_calls','u') is null " +
				"CREATE TABLE smsserver_calls(" +
				"id bigint IDENTITY(1,1) NOT NULL," +
				"call_date datetime NOT NULL," +
				"gateway_id [nvarchar](64) NOT NULL," +
				"caller_id nvarchar(64) NOT NULL," +
				"primary key (id)" +
				") ";
		stmt.execute(sql);
	}

@Override
	public void createUserTable() throws SQLException {
		// The primary key clause sits between column definitions as a table constraint. user_desc
		// is limited to 20 characters here.
		String sql = "if object_id('smsserver_user','u') is null " +
				"CREATE TABLE smsserver_user(" +
				"user_id [nvarchar](20) NOT NULL ,"+
				"password [nvarchar](20) NOT NULL,"+
				"user_desc [nvarchar](20) ,"+
				"surplus_number [int] NOT NULL DEFAULT ((0)),"+
				"primary key(user_id) ,"+
				"flag [int] NOT NULL DEFAULT ((0)),"+
				"sendlimit [int] NOT NULL DEFAULT ((1))"+
				")";
		stmt.execute(sql);
	}

@Override
	public void createAddRecordTable() throws SQLException {
		String sql = "if object_id('smsserver_addrecord','u') is null "+
		"CREATE TABLE [smsserver_addrecord]("+	
		"[record_id] [bigint] IDENTITY(1,1) NOT NULL,"+	
		"[add_time] [datetime] NOT NULL,"+
		"[user_id] [nvarchar](20) NOT NULL ,"+
		"add_number [int] NOT NULL, primary key(record_id)" +
		")";
		stmt.execute(sql);
	}
	
	@Override
	public void rollBack(){}

	@Override
	public void createAlertTable() throws SQLException {
		// The alert table is keyed by the caller-supplied ccid_id and has no identity column, and
		// every column is NOT NULL.
		String sql = "if object_id('smsserver_alert','u') is null "+
		"CREATE TABLE [smsserver_alert](" +
				"[ccid_id] [nvarchar] (30) NOT NULL,"+
				"[alert_number] [nvarchar](20) NOT NULL,"+
				"[sent_number] [nvarchar](20) NOT NULL ,"+
				"[call_number] [nvarchar](20) NOT NULL ,"+
				"[alert_msg] [nvarchar](1000) NOT NULL ,"+
				"[maxLimit_number] [nvarchar](20) NOT NULL,"+
				"[add_time] [datetime] NOT NULL,"+
				"primary key(ccid_id)" +
				")";
		stmt.execute(sql);
	}

	@Override
	public void createTmpMsgTable() throws SQLException {
		// Buffered message rows require all five data columns, and only id is generated.
		String sql = "if object_id('smsserver_tmpmsg','u') is null "+
		"CREATE TABLE [smsserver_tmpmsg]("+	
		"[id] [bigint] IDENTITY(1,1) NOT NULL,"+	
		"[pdustring] [nvarchar](500) NOT NULL,"+
		"[memindex] [int] NOT NULL,"+
		"[ml] [int] NOT NULL,"+
		"[memlocation] [nvarchar](2) NOT NULL,"+
		"[ccid] [nvarchar](50) NOT NULL,"+
		"primary key(id))";
		stmt.execute(sql);
	}
}
