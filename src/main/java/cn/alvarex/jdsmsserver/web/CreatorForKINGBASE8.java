/*
 * Builds the SMS server schema on a kingbase8 database by sending anonymous PL/SQL-style blocks
 * through the inherited stmt, which must be non-null before any create method runs. Each block
 * counts matching rows in user_sequences or user_tables. It runs CREATE SEQUENCE or CREATE TABLE
 * through execute immediate only when that count is below one, so running it again leaves existing
 * objects as they are. Tables keyed by a numeric ID also get a BEFORE INSERT trigger that fills
 * the key from a sequence, and each method creates the sequence before the trigger that reads it.
 * The constructor sets url and driver from the DataSourceBean, while createDatabase and rollBack
 * do nothing.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForKINGBASE8 extends DatabaseCreator{
	
	@Override
	public void createUserTable() throws SQLException{
		// The catalog check compares table_name with the upper-case text, and the DDL quotes
		// "SMSSERVER_USER" in that same case. The two must match exactly for the existence check
		// to find the table on a later run.
		String sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; "+
			"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_USER\" (\t"+
			"\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, "+
			"\"PASSWORD\" VARCHAR2(20) NOT NULL, "+
			"\"USER_DESC\" VARCHAR2(60), "+
			"\"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, "+
			"\"FLAG\" NUMBER(1,0) DEFAULT 0, "+
			"\"SENDLIMIT\" NUMBER(1,0) DEFAULT 1 "+
			" )';end if;end;";

		// Any SQLException raised by the block goes straight to the caller, and no later statement
		// in this method runs.
		stmt.execute(sql);
	}
	
	@Override
	public void createAddRecordTable() throws SQLException {
		// The sequence starts at 107 and steps by 1, so the first row inserted gets RECORD_ID 107
		// and the next gets 108. NO CYCLE keeps it from wrapping past the maximum.
		String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where "+
				"sequence_name='SMSSERVER_ADDRECORD_SEQ';"+
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;end;";
		// This runs before the trigger below, because the trigger body selects nextval from this
		// sequence.
		stmt.execute(sql);
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; "+
			"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_ADDRECORD\" (\t"+
			"\"RECORD_ID\" NUMBER(10,0) NOT NULL, "+
			"\"ADD_TIME\" TIMESTAMP (6), "+
			"\"USER_ID\" VARCHAR2(20), "+
			"\"ADD_NUMBER\" NUMBER(10,0) NOT NULL, "+
			" CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\") "+
			" )';"+
			"end if;"+
			"end;";
		stmt.execute(sql);
		// This statement has no existence check and uses CREATE OR REPLACE, so the trigger is
		// redefined on every call. On each insert it overwrites RECORD_ID with the next sequence
		// value, whatever the insert supplied.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\"  before insert on \"SMSSERVER_ADDRECORD\"   "+ 
		  "for each row begin    select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; "; 
		stmt.execute(sql);
	}
	
	public CreatorForKINGBASE8(DataSourceBean ds){
		datasource = ds;
		url = "jdbc:kingbase8://" + datasource.getIp() + ":" + datasource.getPort() + "/" + datasource.getDatabaseName();
		driver = "com.kingbase8.Driver";
	}

	@Override
	public void createDatabase() throws SQLException {
		// The database is expected to exist already; nothing is created here.
	}

	@Override
	public void createOutTable() throws SQLException {
		String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where "+
				"sequence_name='SMSSERVER_OUT_SEQ';"+
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;end;";
		stmt.execute(sql);
		// TEXT uses the TEXT type rather than a sized VARCHAR2, unlike the other string columns of
		// this table.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_OUT'; "+
			"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_OUT\" (\t"+
			"\"ID\" NUMBER(10,0) NOT NULL , \"TYPE\" VARCHAR2(1), \t\"RECIPIENT\" VARCHAR2(400), \"TEXT\" TEXT, "+ 
			"\t\"WAP_URL\" VARCHAR2(100) DEFAULT NULL,"+
			"\t\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL,"+
			"\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL,"+
			"\t\"CREATE_DATE\" TIMESTAMP (6), \"ORIGINATOR\" VARCHAR2(16), \"ENCODING\" VARCHAR2(1), \"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, \"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, \"SRC_PORT\" NUMBER(6,0) DEFAULT -1, \"DST_PORT\" NUMBER(6,0) DEFAULT -1, \"USER_ID\" VARCHAR2(20) DEFAULT NULL, "+
			"\"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, "+
			"\"REF_NO\" VARCHAR2(64) DEFAULT NULL, "+
			"\"PRIORITY\" NUMBER(3,0) DEFAULT 0, \"STATUS\" VARCHAR2(1), \"ERRORS\" NUMBER(2,0) DEFAULT 0, \"GATEWAY_ID\" VARCHAR2(16), "+
			"CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") "+
			")';"+
			"end if;"+
			"end;";
		stmt.execute(sql);
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" "+
				"before insert on \"SMSSERVER_OUT\" "+
		  		"for each row begin select \"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual; end;";
		stmt.execute(sql);
		// These defaults are applied by separate ALTER statements outside the existence check, so
		// they are set again on every call, even when the table already existed. They are 'O' for
		// type, a single space for originator, '7' for encoding, 'U' for status and '*' for
		// gateway_id.
		sql = "alter table \"SMSSERVER_OUT\" alter type set default ('O') ";
		stmt.execute(sql);		
		sql = "alter table \"SMSSERVER_OUT\" alter originator set default (' ') ";
		stmt.execute(sql);		
		sql = "alter table \"SMSSERVER_OUT\" alter encoding set default ('7') ";
		stmt.execute(sql);
		sql = "alter table \"SMSSERVER_OUT\" alter status set default ('U') ";
		stmt.execute(sql);
		stmt.execute(sql);		
		sql = "alter table \"SMSSERVER_OUT\" alter gateway_id set default ('*') ";
		stmt.execute(sql);
	}

	@Override
	public void createInTable() throws SQLException {
		// This follows the same order as the other tables: a guarded sequence, then the guarded
		// table, then an unguarded trigger that fills ID starting from 107.
		String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where "+
				"sequence_name='SMSSERVER_IN_SEQ';"+
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;end;";
		stmt.execute(sql);
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_IN'; "+
			"if num1 < 1 then execute immediate ' CREATE TABLE  \"SMSSERVER_IN\" (\t"+
			"\"ID\" NUMBER(10,0) NOT NULL , "+
			"\"PROCESS\" NUMBER(10,0), "+
			"\"ORIGINATOR\" VARCHAR2(25), "+
			"\"TYPE\" VARCHAR2(1), "+
			"\"ENCODING\" VARCHAR2(1), "+
			"\"MESSAGE_DATE\" TIMESTAMP (6), "+
			"\"RECEIVE_DATE\" TIMESTAMP (6), "+
			"\"TEXT\" VARCHAR2(1000), "+
			"\"ORIGINAL_REF_NO\" VARCHAR2(64), "+
			"\"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), "+
			"\"GATEWAY_ID\" VARCHAR2(64), "+ 
			" CONSTRAINT \"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\") "+
			" )';"+
			"end if;"+
			"end;";
		stmt.execute(sql);
		// The trigger replaces any ID given on insert with SMSSERVER_IN_SEQ.nextval.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\" "+
				" before insert on \"SMSSERVER_IN\" "+
				"   for each row "+ 
				" begin     select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);
	}

	@Override
	public void createCallTable() throws SQLException {
		// Incoming call records use their own sequence, SMSSERVER_CALLS_SEQ, which also starts at
		// 107.
		String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where "+
				"sequence_name='SMSSERVER_CALLS_SEQ';"+
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;end;";
		stmt.execute(sql);
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_CALLS'; "+
			"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_CALLS\" (\t"+
			"\"ID\" NUMBER(10,0) NOT NULL , "+
			"\"CALL_DATE\" TIMESTAMP (6), "+
			"\"GATEWAY_ID\" VARCHAR2(64), "+
			"\"CALLER_ID\" VARCHAR2(16), "+
			" CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\") "+
			" )';"+
			"end if;"+
			"end;";
		stmt.execute(sql);
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "+
				" before insert on \"SMSSERVER_CALLS\" "+
				"  for each row "+
				"begin    select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; "; 
		stmt.execute(sql);
	}
	
	@Override
	public void rollBack(){
	}

	@Override
	public void createAlertTable() throws SQLException {
		String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where "+
				"sequence_name='SMSSERVER_CALLS_SEQ';"+
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;end;";
		stmt.execute(sql);
		// SMSSERVER_ALERT is keyed by the string ccid_id, which the inserting code has to supply.
		// Its column names are quoted in lower and mixed case, so queries must quote them with
		// exactly that case.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ALERT'; "+
			"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_ALERT\" ("+
			"\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, "+
			"\"alert_number\" VARCHAR2(20), "+
			"\"sent_number\" VARCHAR2(20), "+
			"\"call_number\" VARCHAR2(20), "+
			"\"alert_msg\" VARCHAR2(1000), "+
			"\"maxLimit_number\" VARCHAR2(20), "+
			"\"add_time\"  TIMESTAMP (6) "+
			" )';"+
			"end if;"+
			"end;";
		stmt.execute(sql);
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\" "+
				" before insert on \"SMSSERVER_CALLS\" "+
				"  for each row "+
				"begin    select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; "; 
		stmt.execute(sql);
	}

	@Override
	public void createTmpMsgTable() throws SQLException {
		// This sequence feeds the ID of SMSSERVER_TMPMSG through the trigger created at the end of
		// this method.
		String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where "+
				"sequence_name='SMSSERVER_TMPMSG_SEQ';"+
				"if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';"+
				"end if;end;";
		stmt.execute(sql);
		// The PDUSTRING, MEMINDEX, ML, MEMLOCATION and CCID columns are created nullable, and only
		// ID is NOT NULL.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_TMPMSG'; "+
			"if num1 < 1 then execute immediate ' CREATE TABLE  \"SMSSERVER_TMPMSG\" (\t"+
			"\"ID\" NUMBER(10,0) NOT NULL , "+
			"\"PDUSTRING\" VARCHAR2(500), "+
			"\"MEMINDEX\" NUMBER(10,0), "+
			"\"ML\" NUMBER(10,0), "+
			"\"MEMLOCATION\" VARCHAR2(2), "+
			"\"CCID\" VARCHAR2(50), "+
			" CONSTRAINT \"SMSSERVER_TMPMSG_PK\" PRIMARY KEY (\"ID\") "+
			" )';"+
			"end if;"+
			"end;";
		stmt.execute(sql);
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\" "+
				" before insert on \"SMSSERVER_TMPMSG\" "+
				"   for each row "+
				" begin     select \"SMSSERVER_TMPMSG_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);
	}
}
