/*
 * Creates the SMS server's schema on a kingbase8 database through the inherited stmt, which must
 * already be open before any create method runs. The constructor only fills the inherited
 * datasource, url and driver fields. Each id-keyed table gets three statements in a fixed order:
 * sequence, then table, then a before-insert trigger that reads that sequence. Sequences and
 * tables are wrapped in an anonymous block that counts matching rows in user_sequences or
 * user_tables and creates the object only when the count is below 1, so a repeat call skips them.
 * Triggers use CREATE OR REPLACE and are rebuilt on every call.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForKINGBASE8 extends DatabaseCreator {

	public CreatorForKINGBASE8(DataSourceBean ds) {
		datasource = ds;
		url = "jdbc:kingbase8://" + datasource.getIp() + ":"
				+ datasource.getPort() + "/" + datasource.getDatabaseName();
		driver = "com.kingbase8.Driver";
	}

	@Override
	public void createDatabase() throws SQLException {
	}

	@Override
	public void createOutTable() throws SQLException {
		// The name is compared as the uppercase literal because the quoted identifier keeps that
		// exact case. The sequence starts at 107, steps by 1 and hands out 20 cached values at a
		// time.
		String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_OUT_SEQ';if num1 < 1 then execute immediate 'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';end if;end;";
		stmt.execute(sql);

		// The whole CREATE TABLE sits inside a single-quoted EXECUTE IMMEDIATE string, so it holds
		// no quoted literals. The character defaults for type, originator, encoding, status and
		// gateway_id are therefore added by the ALTER statements below.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_OUT'; if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"SMSSERVER_OUT\" (	\"ID\" NUMBER(10,0) NOT NULL , "
				+ "\"TYPE\" VARCHAR2(1), 	\"RECIPIENT\" VARCHAR2(25),"
				+ " \"TEXT\" VARCHAR2(1000), 	\"WAP_URL\" VARCHAR2(100)"
				+ " DEFAULT NULL,	\"WAP_EXPIRY_DATE\" TIMESTAMP (6)"
				+ " DEFAULT NULL,\"WAP_SIGNAL\" VARCHAR2(1)"
				+ " DEFAULT NULL,	\"CREATE_DATE\" TIMESTAMP (6),"
				+ " \"ORIGINATOR\" VARCHAR2(16), \"ENCODING\" VARCHAR2(1),"
				+ " \"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, \"FLASH_SMS\""
				+ " NUMBER(1,0) DEFAULT 0, \"SRC_PORT\" NUMBER(6,0) DEFAULT -1,"
				+ " \"DST_PORT\" NUMBER(6,0) DEFAULT -1, \"USER_ID\" VARCHAR2(20)"
				+ " DEFAULT NULL, \"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, \"REF_NO\""
				+ " VARCHAR2(64) DEFAULT NULL, \"PRIORITY\" NUMBER(3,0) DEFAULT 0,"
				+ " \"STATUS\" VARCHAR2(1), \"ERRORS\" NUMBER(2,0) DEFAULT 0,"
				+ " \"GATEWAY_ID\" VARCHAR2(16), CONSTRAINT \"SMSSERVER_OUT_PK\""
				+ " PRIMARY KEY (\"ID\") )';end if;end;";
		stmt.execute(sql);

		// This must run after the sequence and the table exist, since it names both. It overwrites
		// ID on every insert with the next sequence value, so callers can leave ID out.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" before insert on "
				+ "\"SMSSERVER_OUT\" for each row begin select \"SMSSERVER_OUT_SEQ\""
				+ ".nextval into :NEW.ID from dual; end;";
		stmt.execute(sql);

		// These ALTERs are not guarded and run on every call, setting the same default again. For
		// example, an insert that omits TYPE gets 'O'.
		sql = "alter table \"SMSSERVER_OUT\" alter type set default ('O') ";
		stmt.execute(sql);

		sql = "alter table \"SMSSERVER_OUT\" alter originator set default (' ') ";
		stmt.execute(sql);

		sql = "alter table \"SMSSERVER_OUT\" alter encoding set default ('7') ";
		stmt.execute(sql);

		sql = "alter table \"SMSSERVER_OUT\" alter status set default ('U') ";
		stmt.execute(sql);

		stmt.execute(sql);

		// An insert that omits GATEWAY_ID gets '*'.
		sql = "alter table \"SMSSERVER_OUT\" alter gateway_id set default ('*') ";
		stmt.execute(sql);

	}

	@Override
	public void createInTable() throws SQLException {
		// Same guard-then-create pattern as the outbound sequence, starting at 107.
		String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_IN_SEQ';if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';end if;end;";
		stmt.execute(sql);

		// Unlike the outbound table, no column defaults are added afterwards, so every column
		// except ID takes NULL when an insert omits it.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_IN'; if num1 < 1 then execute immediate ' CREATE TABLE "
				+ " \"SMSSERVER_IN\" (	\"ID\" NUMBER(10,0) NOT NULL ,"
				+ " \"PROCESS\" NUMBER(10,0), \"ORIGINATOR\" VARCHAR2(25),"
				+ " \"TYPE\" VARCHAR2(1), \"ENCODING\" VARCHAR2(1),"
				+ " \"MESSAGE_DATE\" TIMESTAMP (6), \"RECEIVE_DATE\""
				+ " TIMESTAMP (6), \"TEXT\" VARCHAR2(1000),"
				+ " \"ORIGINAL_REF_NO\" VARCHAR2(64), \"ORIGINAL_RECEIVE_DATE\""
				+ " TIMESTAMP (6), \"GATEWAY_ID\" VARCHAR2(64),  CONSTRAINT "
				+ "\"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\")  )';end if;end;";
		stmt.execute(sql);

		// Fills ID from SMSSERVER_IN_SEQ before each insert; replaced on every call.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\"  before insert on"
				+ " \"SMSSERVER_IN\"    for each row  begin     select "
				+ "\"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);

	}

	@Override
	public void createCallTable() throws SQLException {
		// count(1) gives the same count as count(*), so the guard behaves like the others.
		String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';end if;end;";
		stmt.execute(sql);

		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_CALLS'; if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"SMSSERVER_CALLS\" (	\"ID\" NUMBER(10,0) NOT NULL ,"
				+ " \"CALL_DATE\" TIMESTAMP (6), \"GATEWAY_ID\" VARCHAR2(64)"
				+ ", \"CALLER_ID\" VARCHAR2(16),  CONSTRAINT "
				+ "\"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\")  )';end if;end;";
		stmt.execute(sql);

		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on"
				+ " \"SMSSERVER_CALLS\"   for each row begin    select "
				+ "\"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);

	}

	@Override
	public void rollBack() {
	}

	@Override
	public void createAlertTable() throws SQLException {
		String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';end if;end;";
		stmt.execute(sql);

		// The key ccid_id is a 30-character value supplied by the caller rather than a generated
		// number. The lowercase column names are quoted, so they keep their case, and SQL that
		// uses them must quote them the same way.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ALERT'; if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"SMSSERVER_ALERT\" (\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, \"alert_number\" VARCHAR2(20),"
				+ " \"sent_number\" VARCHAR2(20), \"call_number\" VARCHAR2(20), \"alert_msg\" VARCHAR2(1000),"
				+ " \"maxLimit_number\" VARCHAR2(20), \"add_time\"  TIMESTAMP (6)  )';end if;end;";

		stmt.execute(sql);

		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on"
				+ " \"SMSSERVER_CALLS\"   for each row begin    select "
				+ "\"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);

	}

	@Override
	public void createUserTable() throws SQLException {

		// There is no sequence or trigger because the key USER_ID comes from the caller. Rows that
		// omit the counters start with SURPLUS_NUMBER 0, FLAG 0 and SENDLIMIT 1.
		String sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"SMSSERVER_USER\" (	\"USER_ID\" VARCHAR2(20)"
				+ " NOT NULL PRIMARY KEY, \"PASSWORD\" VARCHAR2(20)"
				+ " NOT NULL, \"USER_DESC\" VARCHAR2(60), "
				+ "\"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, "
				+ "\"FLAG\" NUMBER(1,0) DEFAULT 0, "
				+ "\"SENDLIMIT\" NUMBER(1,0) DEFAULT 1  )';end if;end;";
		stmt.execute(sql);

	}

	@Override
	public void createAddRecordTable() throws SQLException {

		String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_ADDRECORD_SEQ';if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';end if;end;";
		stmt.execute(sql);

		// The key column here is RECORD_ID, not ID, and ADD_NUMBER must be supplied because it is
		// NOT NULL with no default.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; if num1 < 1 then execute immediate ' CREATE TABLE "
				+ "\"SMSSERVER_ADDRECORD\" (	\"RECORD_ID\" NUMBER(10,0) NOT NULL, "
				+ "\"ADD_TIME\" TIMESTAMP (6), \"USER_ID\" VARCHAR2(20), \"ADD_NUMBER\" "
				+ "NUMBER(10,0) NOT NULL,  CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY "
				+ "KEY (\"RECORD_ID\")  )';end if;end;";
		stmt.execute(sql);

		// The trigger writes :NEW.RECORD_ID to match this table's key column.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\"  before insert on "
				+ "\"SMSSERVER_ADDRECORD\"   for each row begin    select \"SMSSERVER_ADDRECORD"
				+ "_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ";
		stmt.execute(sql);
	}

	@Override
	public void createTmpMsgTable() throws SQLException {

		String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_TMPMSG_SEQ';if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NO CYCLE';end if;end;";
		stmt.execute(sql);

		// MEMLOCATION holds at most two characters and CCID at most 50.
		sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_TMPMSG'; if num1 < 1 then execute immediate ' CREATE TABLE "
				+ " \"SMSSERVER_TMPMSG\" (	\"ID\" NUMBER(10,0) NOT NULL ,"
				+ " \"PDUSTRING\" VARCHAR2(500), \"MEMINDEX\" NUMBER(10,0)"
				+ ", \"ML\" NUMBER(10,0), \"MEMLOCATION\" VARCHAR2(2), "
				+ "\"CCID\" VARCHAR2(50),  CONSTRAINT \"SMSSERVER_TMPMSG_PK\" "
				+ "PRIMARY KEY (\"ID\")  )';end if;end;";
		stmt.execute(sql);

		// Fills ID from SMSSERVER_TMPMSG_SEQ before each insert; must follow the sequence and
		// table steps.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\"  before insert on "
				+ "\"SMSSERVER_TMPMSG\"    for each row  begin     select \"SMSSERVER_TMPMSG_SEQ"
				+ "\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);

	}

}
