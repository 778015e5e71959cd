/*
 * Creates the Oracle schema objects the SMS server needs, as Oracle's version of the
 * DatabaseCreator steps. The constructor builds the thin-driver JDBC URL and driver class name
 * from a DataSourceBean, and each create method then runs its statements through the inherited
 * stmt. Sequences and tables are made by anonymous PL/SQL blocks that count the name in
 * user_sequences or user_tables and only run CREATE through execute immediate when the count is
 * zero, so a repeated call skips objects already present. For the ID-keyed tables, a CREATE OR
 * REPLACE trigger then fills the key from a sequence before each insert, and is explicitly
 * enabled.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForORACLE extends DatabaseCreator {

	/**
	 * ****创建USER表*********************************************
	 * 
	 * @throws SQLException
	 */
	@Override
	public void createUserTable() throws SQLException {
		// The quoted name in the CREATE keeps its exact upper-case spelling, which is why the
		// uppercase literal in the user_tables lookup matches it on later runs.
		String tableName = "SMSSERVER_USER";
		String sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='"+tableName+"'; " 
				+ "if num1 < 1 then " 
				+ "execute immediate '"
				+ " CREATE TABLE \""+tableName+"\" ("
				+ "\t\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, \"PASSWORD\" VARCHAR2(20) NOT NULL, "
				+ "\"USER_DESC\" VARCHAR2(60), \"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, "
				+ "\"FLAG\" NUMBER(1,0) DEFAULT 0, \"SENDLIMIT\" NUMBER(1,0) DEFAULT 1  "
				+ ")';" 
				+ "end if;" 
				+ "end;";
		// Runs the whole block as one statement. If the table exists, num1 is 1 and nothing
		// changes, so this method can be called again without an "already exists" error.
		stmt.execute(sql);
	}

	/**
	 * @throws SQLException
	 * *******ADDRECORD表*********************************************
	 */
	@Override
	public void createAddRecordTable() throws SQLException{
		// The sequence is created first, so the trigger made below can refer to it by name.
		String seqName="SMSSERVER_ADDRECORD_SEQ";
		String sql = "declare num1 integer:=0;" +
				"begin select count(1) into num1  from user_sequences where sequence_name='"+seqName+"';" +
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE \""+seqName+"\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';" +
				"end if;" +
				"end;";
		stmt.execute(sql);
		String tableName = "SMSSERVER_ADDRECORD";
		// RECORD_ID has no default of its own; its value comes from the trigger that follows.
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='"+tableName+"'; " 
				+ "if num1 < 1 then " 
				+ "execute immediate '"
				+ " CREATE TABLE \"" + tableName +"\" (" 
				+ "\t\"RECORD_ID\" NUMBER(10,0) NOT NULL ENABLE, \"ADD_TIME\" TIMESTAMP (6), "
				+ "\"USER_ID\" VARCHAR2(20), \"ADD_NUMBER\" NUMBER(10,0) NOT NULL,  "
				+ "CONSTRAINT \""+tableName+"_PK\" PRIMARY KEY (\"RECORD_ID\") ENABLE )';" + "end if;" + "end;";
		stmt.execute(sql);

		/**
		 * *******ADDRECORD表的TRIGGER****************************************
		 */
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\" " 
				+ " before insert on \""+tableName+"\" " 
				+ "  for each row begin "
				+ "   select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual;"
				+ " end; ";
		// The before-insert row trigger overwrites :NEW.RECORD_ID with the next sequence value.
		// With START WITH 107 and INCREMENT BY 1, the first rows get 107, 108 and so on, even if
		// the insert supplied its own ID. Because of CREATE OR REPLACE, this runs every time
		// without checking for an existing trigger.
		stmt.execute(sql);
		// Enables the trigger, so it is active even if it had been disabled before.
		sql = "ALTER TRIGGER  \"BI_SMSSERVER_ADDRECORD\" ENABLE";
		stmt.execute(sql);
	}

	/**
	 * ************创建连接数据库*********************************************
	 */
	public CreatorForORACLE(DataSourceBean ds) {
		// The datasource, url and driver fields are inherited, and the connection code in
		// DatabaseCreator presumably reads them.
		this.datasource = ds;
		// The colon before the database name is the thin driver's SID form. For example, host
		// dbhost, port 1521 and name XE give jdbc:oracle:thin:@dbhost:1521:XE.
		url = "jdbc:oracle:thin:@" + datasource.getIp() + ":" + datasource.getPort() + ":" + ds.getDatabaseName();
		driver = "oracle.jdbc.OracleDriver";
	}

	/**
	 * Does nothing for Oracle. The objects go into the schema of the connected user, which is also
	 * what the user_tables and user_sequences lookups search.
	 */
	@Override
	public void createDatabase() throws SQLException {
	}

	
	
	
	/**
	 * ***********创建OUT表*********************************************
	 */
	@Override
	public void createOutTable() throws SQLException {
		// SMSSERVER_OUT follows the same order as the other ID tables: sequence, then guarded
		// table, then trigger. It adds one final step that sets column defaults.
		String tableName = "SMSSERVER_OUT";
		String seqName = "SMSSERVER_OUT_SEQ";
		String sql = "declare num1 integer:=0;" +
				"begin select count(*) into num1  from user_sequences where sequence_name='"+seqName+"';" +
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE  \""+seqName+"\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';" +
				"end if;" +
				"end;";
		stmt.execute(sql);
		// Every nullable column here either takes an explicit DEFAULT or stays null, apart from
		// the five columns whose defaults are set by the ALTER at the end.
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='"+tableName+"'; " 
				+ "if num1 < 1 then " 
				+ "execute immediate '"
				+ " CREATE TABLE \""+tableName+"\" ("
				+ "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, \"TYPE\" VARCHAR2(1), "
				+ "\t\"RECIPIENT\" VARCHAR2(25), \"TEXT\" VARCHAR2(1000), "
				+ "\t\"WAP_URL\" VARCHAR2(100) DEFAULT NULL,"
				+ "\t\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL,"
				+ "\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL,"
				+ "\t\"CREATE_DATE\" TIMESTAMP (6), "
				+ "\"ORIGINATOR\" VARCHAR2(16), "
				+ "\"ENCODING\" VARCHAR2(1), "
				+ "\"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, "
				+ "\"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, "
				+ "\"SRC_PORT\" NUMBER(6,0) DEFAULT -1, "
				+ "\"DST_PORT\" NUMBER(6,0) DEFAULT -1, "
				+ "\"USER_ID\" VARCHAR2(20) DEFAULT NULL, "
				+ "\"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, "
				+ "\"REF_NO\" VARCHAR2(64) DEFAULT NULL, "
				+ "\"PRIORITY\" NUMBER(3,0) DEFAULT 0, "
				+ "\"STATUS\" VARCHAR2(1), "
				+ "\"ERRORS\" NUMBER(2,0) DEFAULT 0, "
				+ "\"GATEWAY_ID\" VARCHAR2(16), "
				+ "CONSTRAINT \""+tableName+"_PK\" PRIMARY KEY (\"ID\") ENABLE)';" 
				+ "end if;" 
				+ "end;";
		stmt.execute(sql);

		/**
		 * *********OUT表的TRIGGER ***********************************************************
		 */
		sql = "CREATE OR REPLACE TRIGGER  \"BI_"+tableName+"\"" 
				+ " before insert on \""+tableName+"\""
				+ " for each row begin" 
				+ " select \""+seqName+"\".nextval into :NEW.ID from dual; "
				+ "end;";
		// Fills :NEW.ID from SMSSERVER_OUT_SEQ before each insert, so inserts can leave ID out
		// even though the column is NOT NULL.
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_"+tableName+"\" ENABLE";
		stmt.execute(sql);

		// Setting these defaults in their own statement keeps the quoted literals such as 'O' out
		// of the single-quoted execute immediate text, where the quotes would have to be doubled.
		// Unlike the CREATE, this statement is not guarded, so it runs on every call. Setting the
		// same defaults again leaves the table unchanged.
		sql = "alter table \""+tableName+"\" modify(type default 'O',originator default ' ',encoding DEFAULT '7',status DEFAULT 'U',gateway_id DEFAULT '*')";
		stmt.execute(sql);
	}

	/**
	 * ************创建IN表*********************************************
	 */
	@Override
	public void createInTable() throws SQLException {
		// Builds SMSSERVER_IN in the same sequence-table-trigger order as SMSSERVER_OUT, but with
		// no default values to add afterwards.
		String tableName = "SMSSERVER_IN";
		String seqName="SMSSERVER_IN_SEQ";
		String sql = "declare num1 integer:=0;" +
				"begin select count(*) into num1  from user_sequences where sequence_name='"+seqName+"';" +
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE \""+seqName+"\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';" +
				"end if;" +
				"end;";
		stmt.execute(sql);
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='"+tableName+"'; " 
				+ "if num1 < 1 then " 
				+ "execute immediate '"
				+ " CREATE TABLE  \""+tableName+"\" ("
				+ "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, "
				+ "\"PROCESS\" NUMBER(10,0), "
				+ "\"ORIGINATOR\" VARCHAR2(25), "
				+ "\"TYPE\" VARCHAR2(1), "
				+ "\"ENCODING\" VARCHAR2(1), "
				+ "\"MESSAGE_DATE\" TIMESTAMP (6), "
				+ "\"RECEIVE_DATE\" TIMESTAMP (6), "
				+ "\"TEXT\" VARCHAR2(1000), "
				+ "\"ORIGINAL_REF_NO\" VARCHAR2(64), "
				+ "\"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), "
				+ "\"GATEWAY_ID\" VARCHAR2(64),  "
				+ "CONSTRAINT \""+tableName+"_PK\" PRIMARY KEY (\"ID\") ENABLE )';" 
				+ "end if;" 
				+ "end;";
		stmt.execute(sql);

		/**
		 * ************IN表的TRIGGER*********************************************
		 */
		sql = "CREATE OR REPLACE TRIGGER  \"BI_"+tableName+"\" " 
				+ " before insert on \""+tableName+"\"  "
				+ "  for each row  begin "
				+ "    select \""+seqName+"\".nextval into :NEW.ID from dual;"
				+ " end; ";
		// Each inserted row receives the next value of SMSSERVER_IN_SEQ as its ID, starting at
		// 107.
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_"+tableName+"\" ENABLE";
		stmt.execute(sql);
	}

	/**
	 * Builds SMSSERVER_CALLS with its own sequence and a trigger that fills ID before insert. It
	 * uses the same existence checks, so repeated calls are harmless.
	 */
	@Override
	public void createCallTable() throws SQLException {
		// CALL表的SEQUENCE
		String seqName = "SMSSERVER_CALLS_SEQ";
		String sql = "declare num1 integer:=0;" 
				+ "begin select count(1) into num1  from user_sequences where sequence_name='"+seqName+"';" 
				+ "if num1 < 1 then execute immediate 'CREATE SEQUENCE \""+seqName+"\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';"
				+ "end if;"
				+ "end;";
		stmt.execute(sql);
		String tableName="SMSSERVER_CALLS";
		// 创建CALLS表
		sql = "declare num1 integer:=0; " 
				+ "begin select count(*) into num1 from user_tables where table_name='"+tableName+"'; " 
				+ "if num1 < 1 then " 
				+ "execute immediate '" 
				+ " CREATE TABLE \""+tableName+"\" (" 
				+ "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, "
				+ "\"CALL_DATE\" TIMESTAMP (6), " 
				+ "\"GATEWAY_ID\" VARCHAR2(64), "
				+ "\"CALLER_ID\" VARCHAR2(16),  "
				+ "CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\") ENABLE )';" 
				+ "end if;"
				+ "end;";

		// The primary key constraint name is written out literally here, while the other tables
		// build it from tableName. The result, SMSSERVER_CALLS_PK, follows the same pattern.
		stmt.execute(sql);

		/**
		 * ************calls表的TRIGGER *********************************************
		 */
		sql = "CREATE OR REPLACE TRIGGER  \"BI_"+tableName+"\" " 
				+ " before insert on \""+tableName+"\"  "
				+ " for each row begin    "
				+ "select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual;"
				+ " end; ";
		// The trigger refers to SMSSERVER_CALLS_SEQ by its literal name, the same sequence created
		// at the top of this method.
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_"+tableName+"\" ENABLE";
		stmt.execute(sql);
	}	
	
	/**
	 * Does nothing, so sequences, tables and triggers that were already created stay in place.
	 */
	@Override
	public void rollBack() {
	}
	
	@Override
	public void createAlertTable() throws SQLException {
		String seqName = "SMSSERVER_CALLS_SEQ";
		String sql = "declare num1 integer:=0;" 
				+ "begin select count(1) into num1  from user_sequences where sequence_name='"+seqName+"';" 
				+ "if num1 < 1 then execute immediate 'CREATE SEQUENCE \""+seqName+"\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';"
				+ "end if;"
				+ "end;";
		stmt.execute(sql);
		// The quoted lower-case and mixed-case column names, such as "maxLimit_number", are stored
		// exactly as written. SQL against this table must quote them the same way, because
		// unquoted names are folded to upper case. The primary key is ccid_id, a VARCHAR2(30) that
		// the caller supplies.
		String tableName="SMSSERVER_ALERT";
		// 创建alert表
		sql = "declare num1 integer:=0; " 
				+ "begin select count(*) into num1 from user_tables where table_name='"+tableName+"'; " 
				+ "if num1 < 1 then " 
				+ "execute immediate '" 
				+ " CREATE TABLE \""+tableName+"\" (" 
				+ "\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, "
				+ "\"alert_number\" VARCHAR2(20), " 
				+ "\"sent_number\" VARCHAR2(20), "
				+ "\"call_number\" VARCHAR2(20), "
				+ "\"alert_msg\" VARCHAR2(1000), "
				+ "\"maxLimit_number\" VARCHAR2(20), " 
				+ "\"add_time\"  TIMESTAMP (6)  )';" 
				+ "end if;"
				+ "end;";

		stmt.execute(sql);

		/**
		 * ************calls表的TRIGGER *********************************************
		 */
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" " 
				+ " before insert on \"SMSSERVER_CALLS\"  "
				+ " for each row begin    "
				+ "select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual;"
				+ " end; ";
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
		stmt.execute(sql);
	}
	
	/**
	 * Builds SMSSERVER_TMPMSG in the same way as SMSSERVER_IN: its own sequence, a guarded CREATE
	 * TABLE and an ID-filling trigger.
	 */
	@Override
	public void createTmpMsgTable() throws SQLException {
		String tableName = "SMSSERVER_TMPMSG";
		String seqName = "SMSSERVER_TMPMSG_SEQ";
		String sql = "declare num1 integer:=0;" 
				+ "begin select count(*) into num1  from user_sequences where sequence_name='"+seqName+"';" 
				+ "if num1 < 1 then execute immediate 'CREATE SEQUENCE \""+seqName+"\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';" 
				+ "end if;" 
				+ "end;";
		stmt.execute(sql);
		// The table is only created when user_tables has no row named SMSSERVER_TMPMSG. A table
		// that already exists keeps its current columns, even if they differ from the ones listed
		// here.
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='"+tableName+"'; " 
				+ "if num1 < 1 then " 
				+ "execute immediate '"
				+ " CREATE TABLE  \""+tableName+"\" ("
				+ "\t\"ID\" NUMBER(10,0) NOT NULL ENABLE, "
				+ "\"PDUSTRING\" VARCHAR2(500), "
				+ "\"MEMINDEX\" NUMBER(10,0), "
				+ "\"ML\" NUMBER(10,0), "
				+ "\"MEMLOCATION\" VARCHAR2(2), "
				+ "\"CCID\" VARCHAR2(50),  "
				+ "CONSTRAINT \""+tableName+"_PK\" PRIMARY KEY (\"ID\") ENABLE )';" 
				+ "end if;" 
				+ "end;";
		stmt.execute(sql);

		/**
		 * ************TMPMSG表的TRIGGER*********************************************
		 */
		sql = "CREATE OR REPLACE TRIGGER  \"BI_"+tableName+"\" " 
				+ " before insert on \""+tableName+"\"  "
				+ "  for each row  begin "
				+ "    select \""+seqName+"\".nextval into :NEW.ID from dual;"
				+ " end; ";
		// Sets :NEW.ID from SMSSERVER_TMPMSG_SEQ for each inserted row.
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_"+tableName+"\" ENABLE";
		stmt.execute(sql);
	}
}
