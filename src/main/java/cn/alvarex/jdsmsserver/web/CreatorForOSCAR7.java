/*
 * Creates the SMS server's tables on an Oscar database using Oracle-style PL/SQL: the user,
 * add-record, outbound, inbound, call, alert and temporary-message tables. The constructor fills
 * the inherited url and driver from a DataSourceBean, and each create method runs its statements
 * through the inherited stmt, so that statement has to be open before any create method is called.
 * Tables and sequences are created only when a count in user_tables or user_sequences finds none,
 * while triggers are created or replaced every time, so these methods can be run again on an
 * existing schema. Where a table gets generated IDs, the sequence is ensured first, then the
 * table, then the insert trigger that reads the sequence, because the trigger refers to both.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

public class CreatorForOSCAR7 extends DatabaseCreator {

    /**
     * Ensures the SMSSERVER_USER table exists; it has no sequence or trigger, so USER_ID must be
     * supplied on every insert.
     */
    @Override
    public void createUserTable() throws SQLException {
        // An anonymous block counts matching rows in user_tables into num1 and runs the quoted
        // CREATE through execute immediate only when num1 is 0, so a second call does nothing
        // instead of failing on an existing table. The table name is double-quoted in upper case
        // so that it matches the upper-case literal in the count.
        String sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; " +
                            "if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_USER\" (\t" +
                            "\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, " +
                            "\"PASSWORD\" VARCHAR2(20) NOT NULL, " +
                            "\"USER_DESC\" VARCHAR2(60), " +
                            "\"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, " +
                            "\"FLAG\" NUMBER(1,0) DEFAULT 0, " +
                            "\"SENDLIMIT\" NUMBER(1,0) DEFAULT 1  " +
                            ")';end if;end;";
        stmt.execute(sql);
    }

    @Override
    public void createAddRecordTable() throws SQLException {
        // The sequence is checked in user_sequences and created first, because the trigger created
        // below selects nextval from it; with START WITH 107 and INCREMENT BY 1, the first
        // inserted record gets RECORD_ID 107, the next 108.
        String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_ADDRECORD_SEQ';" +
                            "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\" " +
                            " MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';end if;end;";
        stmt.execute(sql);
        // RECORD_ID is NOT NULL with no default, so inserts rely on the trigger below to fill it
        // before the constraint is checked.
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; " +
                           "if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_ADDRECORD\" (\t" +
                            "\"RECORD_ID\" NUMBER(10,0) NOT NULL, " +
                            "\"ADD_TIME\" TIMESTAMP (6), " +
                            "\"USER_ID\" VARCHAR2(20), " +
                            "\"ADD_NUMBER\" NUMBER(10,0) NOT NULL, " +
                            " CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\") " +
                            " )';end if;end;";
        stmt.execute(sql);
        // CREATE OR REPLACE runs on every call, so re-running this method redefines the trigger
        // rather than failing; it overwrites :NEW.RECORD_ID with the next sequence value on each
        // inserted row.
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\" " +
                            " before insert on \"SMSSERVER_ADDRECORD\"  " +
                            " for each row begin   " +
                            " select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ";
        stmt.execute(sql);
        // Enables the trigger explicitly after creating it, so ID assignment is active once this
        // method returns.
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_ADDRECORD\" ENABLE";
        stmt.execute(sql);
    }

    public CreatorForOSCAR7(DataSourceBean ds) {
        datasource = ds;
        this.url = "jdbc:oscar://" + datasource.getIp() + ":" + datasource.getPort() + "/" + datasource.getDatabaseName();
        this.driver = "com.oscar.Driver";

    }

    /**
     * Does nothing for this database, so callers can invoke it in the common sequence without any
     * effect here.
     */
    @Override
    public void createDatabase() throws SQLException {
    }

    /**
     * Ensures the outbound message sequence, the SMSSERVER_OUT table and its ID trigger, then sets
     * defaults on several character columns.
     */
    @Override
    public void createOutTable() throws SQLException {
        // As in the other methods, the sequence is created only if user_sequences has no
        // SMSSERVER_OUT_SEQ, and the first generated ID is 107.
        String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_OUT_SEQ';if num1 < 1 then execute immediate 'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';end if;end;";
        stmt.execute(sql);
        // TEXT is a CLOB here, so message bodies are not capped by a VARCHAR2 length; RECIPIENT
        // holds at most 400 characters.
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_OUT'; " +
                          "if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_OUT\" (\t" +
                            "\"ID\" NUMBER(10,0) NOT NULL , " +
                            "\"TYPE\" VARCHAR2(1), \t" +
                            "\"RECIPIENT\" VARCHAR2(400), " +
                            "\"TEXT\" CLOB, \t" +
                            "\"WAP_URL\" VARCHAR2(100) DEFAULT NULL,\t" +
                            "\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL," +
                            "\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL,\t" +
                            "\"CREATE_DATE\" TIMESTAMP (6), " +
                            "\"ORIGINATOR\" VARCHAR2(16), " +
                            "\"ENCODING\" VARCHAR2(1), " +
                            "\"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, " +
                            "\"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, " +
                            "\"SRC_PORT\" NUMBER(6,0) DEFAULT -1, " +
                            "\"DST_PORT\" NUMBER(6,0) DEFAULT -1, " +
                            "\"USER_ID\" VARCHAR2(20) DEFAULT NULL, " +
                            "\"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, " +
                            "\"REF_NO\" VARCHAR2(64) DEFAULT NULL, " +
                            "\"PRIORITY\" NUMBER(3,0) DEFAULT 0, " +
                            "\"STATUS\" VARCHAR2(1), " +
                            "\"ERRORS\" NUMBER(2,0) DEFAULT 0, " +
                            "\"GATEWAY_ID\" VARCHAR2(16), " +
                            "CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") " +
                            ")';end if;end;";
        stmt.execute(sql);
        // The trigger assigns :NEW.ID from SMSSERVER_OUT_SEQ for each inserted row, which is why
        // ID can be NOT NULL without a default.
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" before insert on \"SMSSERVER_OUT\"" +
                            " for each row" +
                            " begin" +
                            " select \"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual; end;";
        stmt.execute(sql);
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_OUT\" ENABLE";
        stmt.execute(sql);

        // The defaults for TYPE, ORIGINATOR, ENCODING, STATUS and GATEWAY_ID are applied by
        // separate ALTER statements outside the quoted dynamic CREATE. They run on every call, so
        // they also reach a table that already existed. A row inserted without these columns gets
        // TYPE 'O', ENCODING '7', STATUS 'U' and GATEWAY_ID '*'.
        sql = "alter table \"SMSSERVER_OUT\" alter \"TYPE\" set default ('O') ";
        stmt.execute(sql);
        sql = "alter table \"SMSSERVER_OUT\" alter \"ORIGINATOR\" set default (' ') ";
        stmt.execute(sql);
        sql = "alter table \"SMSSERVER_OUT\" alter \"ENCODING\" set default ('7') ";
        stmt.execute(sql);
        sql = "alter table \"SMSSERVER_OUT\" alter \"STATUS\" set default ('U') ";
        stmt.execute(sql);
        stmt.execute(sql);
        sql = "alter table \"SMSSERVER_OUT\" alter \"GATEWAY_ID\" set default ('*') ";
        stmt.execute(sql);
    }

    /**
     * Ensures the inbound message sequence, the SMSSERVER_IN table and its ID trigger, in that
     * order.
     */
    @Override
    public void createInTable() throws SQLException {
        String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_IN_SEQ';" +
                            "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\" " +
                            " MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';end if;end;";
        stmt.execute(sql);
        // Unlike the outbound table, TEXT is a VARCHAR2(1000), so inbound texts longer than 1000
        // characters cannot be stored in this column.
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_IN'; " +
                            "if num1 < 1 then execute immediate ' CREATE TABLE  \"SMSSERVER_IN\" (\t" +
                            "\"ID\" NUMBER(10,0) NOT NULL , " +
                            "\"PROCESS\" NUMBER(10,0), " +
                            "\"ORIGINATOR\" VARCHAR2(25), " +
                            "\"TYPE\" VARCHAR2(1), " +
                            "\"ENCODING\" VARCHAR2(1), " +
                            "\"MESSAGE_DATE\" TIMESTAMP (6), " +
                            "\"RECEIVE_DATE\" TIMESTAMP (6), " +
                            "\"TEXT\" VARCHAR2(1000), " +
                            "\"ORIGINAL_REF_NO\" VARCHAR2(64), " +
                            "\"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), " +
                            "\"GATEWAY_ID\" VARCHAR2(64), " +
                            " CONSTRAINT \"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\") " +
                            " )';end if;end;";
        stmt.execute(sql);
        // Fills :NEW.ID from SMSSERVER_IN_SEQ on each insert; the sequence must exist already,
        // which the first block of this method ensures.
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\" "
                            + " before insert on \"SMSSERVER_IN\"   "
                            + " for each row  "
                            + "begin     select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ";
        stmt.execute(sql);
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_IN\" ENABLE";
        stmt.execute(sql);
    }

    /**
     * Ensures the call log sequence, the SMSSERVER_CALLS table and its ID trigger, so each
     * recorded call gets an ID from SMSSERVER_CALLS_SEQ.
     */
    @Override
    public void createCallTable() throws SQLException {
        String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';" +
                            "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\" " +
                            " MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';end if;end;";
        stmt.execute(sql);
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_CALLS'; " +
                            "if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_CALLS\" (\t" +
                            "\"ID\" NUMBER(10,0) NOT NULL , " +
                            "\"CALL_DATE\" TIMESTAMP (6), " +
                            "\"GATEWAY_ID\" VARCHAR2(64), " +
                            "\"CALLER_ID\" VARCHAR2(16), " +
                            " CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\") " +
                            " )';end if;end;";
        stmt.execute(sql);
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on \"SMSSERVER_CALLS\"   for each row" +
                            " begin" +
                            "    select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
        stmt.execute(sql);
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
        stmt.execute(sql);
    }

    /**
     * Does nothing here, so a caller that calls it after a failed step gets no undo of tables
     * already created.
     */
    @Override
    public void rollBack() {
    }

    /**
     * Ensures SMSSERVER_CALLS_SEQ and the SMSSERVER_ALERT table, then creates or replaces the
     * trigger on SMSSERVER_CALLS. The alert table gets no sequence or trigger of its own, so its
     * key "ccid_id" has to be supplied by the inserter.
     */
    @Override
    public void createAlertTable() throws SQLException {
        String sql = "declare num1 integer:=0;begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';" +
                            "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\" " +
                            " MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';end if;end;";
        stmt.execute(sql);

        // The alert columns are double-quoted in lower and mixed case (for example
        // "maxLimit_number"), so statements must quote them the same way to refer to these
        // columns.
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ALERT'; " +
                            "if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_ALERT\" (" +
                            "\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, " +
                            "\"alert_number\" VARCHAR2(20), " +
                            "\"sent_number\" VARCHAR2(20), " +
                            "\"call_number\" VARCHAR2(20), " +
                            "\"alert_msg\" VARCHAR2(1000), " +
                            "\"maxLimit_number\" VARCHAR2(20), " +
                            "\"add_time\"  TIMESTAMP (6) " +
                            " )';end if;end;";
        stmt.execute(sql);
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on \"SMSSERVER_CALLS\"   for each row" +
                            " begin" +
                            "    select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
        stmt.execute(sql);
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
        stmt.execute(sql);
    }

    /**
     * Ensures the temporary message sequence, the SMSSERVER_TMPMSG table and its ID trigger, so
     * each stored PDU row gets an ID from SMSSERVER_TMPMSG_SEQ.
     */
    @Override
    public void createTmpMsgTable() throws SQLException {
        String sql = "declare num1 integer:=0;begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_TMPMSG_SEQ';" +
                            "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\" " +
                            " MINVALUE 1 MAXVALUE 9999999999999999 INCREMENT BY 1 START WITH 107 CACHE 20 NOCYCLE';end if;end;";
        stmt.execute(sql);
        // MEMLOCATION is limited to 2 characters and PDUSTRING to 500; longer values cannot be
        // stored.
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_TMPMSG'; " +
                            "if num1 < 1 then execute immediate ' CREATE TABLE  \"SMSSERVER_TMPMSG\" (\t" +
                            "\"ID\" NUMBER(10,0) NOT NULL , " +
                            "\"PDUSTRING\" VARCHAR2(500), " +
                            "\"MEMINDEX\" NUMBER(10,0), " +
                            "\"ML\" NUMBER(10,0), " +
                            "\"MEMLOCATION\" VARCHAR2(2), " +
                            "\"CCID\" VARCHAR2(50), " +
                            " CONSTRAINT \"SMSSERVER_TMPMSG_PK\" PRIMARY KEY (\"ID\") " +
                            " )';end if;end;";
        stmt.execute(sql);
        // The trigger is created after the table, because CREATE TRIGGER names SMSSERVER_TMPMSG as
        // its target.
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\" "
                            + " before insert on \"SMSSERVER_TMPMSG\"   "
                            + " for each row  "
                            + "begin     "
                            + "select \"SMSSERVER_TMPMSG_SEQ\".nextval into :NEW.ID from dual; "
                            + "end; ";
        stmt.execute(sql);
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_TMPMSG\" ENABLE";
        stmt.execute(sql);
    }
}
