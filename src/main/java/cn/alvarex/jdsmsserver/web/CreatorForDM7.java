/*
 * Creates the SMS server's tables on a DM7 database. The constructor builds the JDBC URL and
 * driver name, and the create methods send DDL through the inherited stmt, which must be ready
 * before any of them is called. Each method for a numbered table first creates a sequence only if
 * user_sequences lacks it, then creates the table only if user_tables lacks it, then replaces the
 * insert trigger that fills the key from that sequence and enables it. Because each step checks or
 * replaces, the methods can be rerun. Table names are fixed quoted upper-case identifiers rather
 * than values from the data source bean.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForDM7 extends DatabaseCreator {
	@Override
	public void createUserTable() throws SQLException {
		// The count against user_tables lets the CREATE run only when the table is missing. Quoted
		// names keep their case, so the compared name must match the quoted identifier exactly.
		// The whole CREATE TABLE is a single-quoted literal inside execute immediate, so it holds
		// no single quotes of its own.
		String sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; "
				+ "if num1 < 1 then execute immediate ' "
				+ "CREATE TABLE \"SMSSERVER_USER\" ("
				+ "\t\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, "
				+ "\"PASSWORD\" VARCHAR2(20) NOT NULL, "
				+ "\"USER_DESC\" VARCHAR2(60), "
				+ "\"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, "
				+ "\"FLAG\" NUMBER(1,0) DEFAULT 0, "
				+ "\"SENDLIMIT\" NUMBER(1,0) DEFAULT 1 "
				+ " )'" + ";end if;end;";
		stmt.execute(sql);
	}

	@Override
	public void createAddRecordTable() throws SQLException {
		// The sequence is guarded the same way through user_sequences. A newly created sequence
		// starts at 107 and steps by 1, so the first record inserted gets RECORD_ID 107 and the
		// next gets 108.
		String sql = "declare num1 integer:=0;begin "
				+ "select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_ADDRECORD_SEQ';"+
				"if num1 < 1 then execute immediate "+
				"'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE'"+
				";end if;end;";

		stmt.execute(sql);
		// The trigger created below is defined on this table, so this block has to run before it.
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; "
				+ "if num1 < 1 then execute immediate ' "
				+ "CREATE TABLE \"SMSSERVER_ADDRECORD\" ("
				+ "\t\"RECORD_ID\" NUMBER(10,0) NOT NULL, "
				+ "\"ADD_TIME\" TIMESTAMP (6), "
				+ "\"USER_ID\" VARCHAR2(20), "
				+ "\"ADD_NUMBER\" NUMBER(10,0) NOT NULL,  "
				+ "CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\") "
				+ " )'" + ";end if;end;";
		stmt.execute(sql);
		// Before each insert the trigger assigns the next sequence value to :NEW.RECORD_ID, so an
		// ID supplied by the insert is replaced. CREATE OR REPLACE lets this statement run again
		// when the trigger already exists.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\"  before insert on \"SMSSERVER_ADDRECORD\"  "
				+ " for each row begin  "
				+ "  select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ";
		stmt.execute(sql);
		// Enabling it explicitly leaves the trigger active even if it was disabled earlier.
		sql = "ALTER TRIGGER  \"BI_SMSSERVER_ADDRECORD\" ENABLE";
		stmt.execute(sql);
		
	}

	public CreatorForDM7(DataSourceBean ds) {
		this.datasource = ds;
		url = "jdbc:dm://" + datasource.getIp() + ":" + datasource.getPort()
				+ "/" + datasource.getDatabaseName();
		driver = "dm.jdbc.driver.DmDriver";
	}

	/**
	 * Empty, because the database is already selected by the URL built in the constructor.
	 */
	@Override
	public void createDatabase() throws SQLException {

	}

	@Override
	public void createOutTable() throws SQLException {
		// Same guarded sequence pattern, starting at 107, for the out table's ID.
		String sql = "declare num1 integer:=0;begin "
					+ "select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_OUT_SEQ';"+
					"if num1 < 1 then execute immediate "+
					"'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE'"+
					";end if;end;";
		stmt.execute(sql);
		// No quoted character defaults appear inside this quoted DDL. The ALTER statements at the
		// end of the method set them.
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='SMSSERVER_OUT'; "
				+ "if num1 < 1 then execute immediate ' "
				+ "CREATE TABLE \"SMSSERVER_OUT\" ("
				+ "\t\"ID\" NUMBER(10,0) NOT NULL , "
				+ "\"TYPE\" VARCHAR2(1), "
				+ "\t\"RECIPIENT\" VARCHAR2(400), "
				+ "\"TEXT\" CLOB, "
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
				+ "CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") "
				+ ")'" + ";end if;end;";
		stmt.execute(sql);
		// Fills ID from SMSSERVER_OUT_SEQ on every insert, replacing any value the insert
		// supplied.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" before insert on \"SMSSERVER_OUT\" "
				+ "for each row begin "
				+ "select \"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual;"
				+ " end;";
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_SMSSERVER_OUT\" ENABLE";
		stmt.execute(sql);
		// These ALTERs run on every call, not only when the table was just created. Setting the
		// same default again leaves the table as it was, so reruns still succeed. An insert that
		// omits these columns gets type O, originator as a single space, encoding 7, status U and
		// gateway_id *.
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
		// Guarded sequence for the in table; its first ID is 107 when the sequence is new.
		String sql = "declare num1 integer:=0;begin "
				+ "select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_IN_SEQ';"+
				"if num1 < 1 then execute immediate "+
				"'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE'"+
				";end if;end;";
		stmt.execute(sql);
		
		// The table is created only if SMSSERVER_IN is absent, and the trigger that follows
		// depends on it existing.
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='SMSSERVER_IN'; "
				+ "if num1 < 1 then execute immediate ' "
				+ "CREATE TABLE  \"SMSSERVER_IN\" ("
				+ "\t\"ID\" NUMBER(10,0) NOT NULL , "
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
				+ "CONSTRAINT \"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\") "
				+ " )'" + ";end if;end;";
		stmt.execute(sql);
		// Replaces ID on each insert with the next SMSSERVER_IN_SEQ value.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\"  before insert on \"SMSSERVER_IN\"    "
				+ "for each row  begin    "
				+ " select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_SMSSERVER_IN\" ENABLE";
		stmt.execute(sql);

	}

	@Override
	public void createCallTable() throws SQLException {
		// Guarded sequence for the calls table.
		String sql = "declare num1 integer:=0;begin "
				+ "select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
				"if num1 < 1 then execute immediate "+
				"'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE'"+
				";end if;end;";
		stmt.execute(sql);
		
		// Only created when missing from user_tables; the trigger below is defined on this table.
		sql = "declare num1 integer:=0; "
				+ "begin select count(*) into num1 from user_tables where table_name='SMSSERVER_CALLS'; "
				+ "if num1 < 1 then execute immediate ' "
				+ "CREATE TABLE \"SMSSERVER_CALLS\" ("
				+ "\t\"ID\" NUMBER(10,0) NOT NULL , "
				+ "\"CALL_DATE\" TIMESTAMP (6), "
				+ "\"GATEWAY_ID\" VARCHAR2(64), "
				+ "\"CALLER_ID\" VARCHAR2(16),  "
				+ "CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\") "
				+ " )" + "'" + ";end if;end;";

		stmt.execute(sql);
		// Assigns ID from SMSSERVER_CALLS_SEQ before each insert.
		sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on \"SMSSERVER_CALLS\"   "
				+ "for each row begin    "
				+ "select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
		stmt.execute(sql);
		sql = "ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
		stmt.execute(sql);

	}

	/**
	 * Empty, so whatever tables, sequences and triggers were already created stay in place.
	 */
	@Override
	public void rollBack() {

	}

	@Override
	public void createAlertTable() throws SQLException {
		 // Makes sure SMSSERVER_CALLS_SEQ exists, using the same guard as createCallTable, so
		 // running both methods creates it only once.
		 String sql = "declare num1 integer:=0;begin "
					+ "select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
					"if num1 < 1 then execute immediate "+
					"'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE'"+
					";end if;end;";
			stmt.execute(sql);

			// The alert table's key is ccid_id, a string, so it takes no sequence value. Its
			// column names are quoted in lower and mixed case, so SQL against this table must
			// quote them the same way to match.
			sql = "declare num1 integer:=0; "
					+ "begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ALERT'; "
					+ "if num1 < 1 then execute immediate ' "
					+ "CREATE TABLE \"SMSSERVER_ALERT\" ("
					+ "\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, "
					+ "\"alert_number\" VARCHAR2(20), "
					+ "\"sent_number\" VARCHAR2(20), "
					+ "\"call_number\" VARCHAR2(20), "
					+ "\"alert_msg\" VARCHAR2(1000), "
					+ "\"maxLimit_number\" VARCHAR2(20), "
					+ "\"add_time\"  TIMESTAMP (6) "
					+ " )'" + ";end if;end;";

			stmt.execute(sql);
			sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on \"SMSSERVER_CALLS\"   "
					+ "for each row begin    "
					+ "select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
			stmt.execute(sql);
			sql = "ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
			stmt.execute(sql);
	
	}

	@Override
	public void createTmpMsgTable() throws SQLException {
		// Guarded sequence for the temporary message table, starting at 107.
		String sql = "declare num1 integer:=0;begin "
					+ "select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_TMPMSG_SEQ';"+
					"if num1 < 1 then execute immediate "+
					"'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE'"+
					";end if;end;";
			stmt.execute(sql);
			// Created only when SMSSERVER_TMPMSG is absent from user_tables.
			sql = "declare num1 integer:=0; "
					+ "begin select count(*) into num1 from user_tables where table_name='SMSSERVER_TMPMSG'; "
					+ "if num1 < 1 then execute immediate ' "
					+ "CREATE TABLE  \"SMSSERVER_TMPMSG\" ("
					+ "\t\"ID\" NUMBER(10,0) NOT NULL , "
					+ "\"PDUSTRING\" VARCHAR2(500), "
					+ "\"MEMINDEX\" NUMBER(10,0), "
					+ "\"ML\" NUMBER(10,0), "
					+ "\"MEMLOCATION\" VARCHAR2(2), "
					+ "\"CCID\" VARCHAR2(50),  "
					+ "CONSTRAINT \"SMSSERVER_TMPMSG_PK\" PRIMARY KEY (\"ID\") "
					+ " )'" + ";end if;end;";
			stmt.execute(sql);
			// Fills ID from SMSSERVER_TMPMSG_SEQ before each insert.
			sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\"  before insert on \"SMSSERVER_TMPMSG\"    "
					+ "for each row  begin    "
					+ " select \"SMSSERVER_TMPMSG_SEQ\".nextval into :NEW.ID from dual; end; ";
			stmt.execute(sql);
			sql = "ALTER TRIGGER  \"BI_SMSSERVER_TMPMSG\" ENABLE";
			stmt.execute(sql);
	
	}

}
