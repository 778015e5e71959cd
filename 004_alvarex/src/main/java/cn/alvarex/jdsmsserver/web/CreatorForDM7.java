/*
 * Builds the SMS server's tables on a DM7 database using the inherited stmt field, which must
 * already be set before any create method runs. Each create*Table method except the user table
 * runs three steps in order: a guarded block that makes a sequence, a guarded block that makes the
 * table, and a trigger that fills the key from that sequence. Each guard counts matching rows in
 * user_sequences or user_tables and runs CREATE through execute immediate only when the count is
 * below 1. Repeated runs therefore leave existing sequences and tables alone. All objects carry
 * fixed upper-case names.
 */
package cn.alvarex.jdsmsserver.web;

import java.sql.SQLException;

/*
 * 达梦数据库创建表;
 */
public class CreatorForDM7 extends DatabaseCreator{
    
    public CreatorForDM7(DataSourceBean ds){
        datasource = ds;
        url ="jdbc:dm://"+datasource.getIp()+":"+datasource.getPort()+"/"+datasource.getDatabaseName();
        driver = "dm.jdbc.driver.DmDriver";
    }
    
    /**
     * Does nothing on DM7, because the database name is already part of url; no CREATE DATABASE
     * step is issued.
     */
    @Override
    public void createDatabase() throws SQLException {
    }
    
    /**
     * Creates SMSSERVER_OUT with its sequence and insert trigger, then sets column defaults. The
     * sequence must exist before the trigger that names it is created, so the order of these
     * statements matters.
     */
    public void createOutTable() throws SQLException{
        // The sequence starts at 107 and steps by 1, so the first row inserted through the trigger
        // gets ID 107 and the next gets 108. CACHE 20 lets the server hand out values from a
        // preallocated block.
        String sql = "declare num1 integer:=0;"+"begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_OUT_SEQ';"+
                "if num1 < 1 then execute immediate 'CREATE SEQUENCE  \"SMSSERVER_OUT_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999"
                +" INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';end if;end;";
        stmt.execute(sql);
        
        // The whole CREATE TABLE sits inside a single-quoted execute immediate string, so the DDL
        // itself uses only double-quoted identifiers. The quoted upper-case name matches the
        // table_name value checked in user_tables.
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_OUT'; "
                +"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_OUT\" (" +
                "\t\"ID\" NUMBER(10,0) NOT NULL , \"TYPE\" VARCHAR2(1), "
                +"\t\"RECIPIENT\" VARCHAR2(25), \"TEXT\" VARCHAR2(1000), "
                +"\t\"WAP_URL\" VARCHAR2(100) DEFAULT NULL,"
                +"\t\"WAP_EXPIRY_DATE\" TIMESTAMP (6) DEFAULT NULL,"
                +"\"WAP_SIGNAL\" VARCHAR2(1) DEFAULT NULL,"
                +"\t\"CREATE_DATE\" TIMESTAMP (6), \"ORIGINATOR\" VARCHAR2(16), \"ENCODING\" VARCHAR2(1), \"STATUS_REPORT\" NUMBER(1,0) DEFAULT 0, \"FLASH_SMS\" NUMBER(1,0) DEFAULT 0, \"SRC_PORT\" NUMBER(6,0) DEFAULT -1, \"DST_PORT\" NUMBER(6,0) DEFAULT -1, \"USER_ID\" VARCHAR2(20) DEFAULT NULL, \"SENT_DATE\" TIMESTAMP (6) DEFAULT NULL, \"REF_NO\" VARCHAR2(64) DEFAULT NULL, \"PRIORITY\" NUMBER(3,0) DEFAULT 0, \"STATUS\" VARCHAR2(1), \"ERRORS\" NUMBER(2,0) DEFAULT 0, \"GATEWAY_ID\" VARCHAR2(16), "
                +"CONSTRAINT \"SMSSERVER_OUT_PK\" PRIMARY KEY (\"ID\") )';end if;end;";
        stmt.execute(sql);
        
        // CREATE OR REPLACE lets this statement run again without an error. Before each insert,
        // the trigger overwrites :NEW.ID with the next sequence value, so any ID the caller
        // supplies is replaced.
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_OUT\" before insert on \"SMSSERVER_OUT\" for each row begin select \"SMSSERVER_OUT_SEQ\".nextval into :NEW.ID from dual; end;";
        stmt.execute(sql);
        // Makes sure the trigger is enabled before inserts rely on it for IDs.
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_OUT\" ENABLE";
        stmt.execute(sql);
        // These default changes are not guarded and run on every call, and setting the same
        // default again leaves the same state. A row inserted with no TYPE, ORIGINATOR, ENCODING,
        // STATUS or GATEWAY_ID gets 'O', a single space, '7', 'U' and '*' respectively.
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
    
    /**
     * Runs the same sequence, table and trigger steps as createOutTable, for SMSSERVER_IN, with no
     * extra defaults; IDs again start at 107.
     */
    public void createInTable() throws SQLException{
        String sql = "declare num1 integer:=0;"+"begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_IN_SEQ';"+
                "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_IN_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999"
                +" INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';end if;end;";
        stmt.execute(sql);
        
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_IN'; "
                +"if num1 < 1 then execute immediate ' CREATE TABLE  \"SMSSERVER_IN\" (" +
                "\t\"ID\" NUMBER(10,0) NOT NULL , \"PROCESS\" NUMBER(10,0), "
                +"\"ORIGINATOR\" VARCHAR2(25), \"TYPE\" VARCHAR2(1), "
                +"\"ENCODING\" VARCHAR2(1), \"MESSAGE_DATE\" TIMESTAMP (6), "
                +"\"RECEIVE_DATE\" TIMESTAMP (6), \"TEXT\" VARCHAR2(1000), \"ORIGINAL_REF_NO\" VARCHAR2(64), "
                +"\"ORIGINAL_RECEIVE_DATE\" TIMESTAMP (6), \"GATEWAY_ID\" VARCHAR2(64), "
                +" CONSTRAINT \"SMSSERVER_IN_PK\" PRIMARY KEY (\"ID\")  )';end if;end;";
        stmt.execute(sql);
        
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_IN\"  before insert on \"SMSSERVER_IN\"   " +
              " for each row  begin     select \"SMSSERVER_IN_SEQ\".nextval into :NEW.ID from dual; end; ";
        stmt.execute(sql);
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_IN\" ENABLE";
        stmt.execute(sql);
    }
    
    /**
     * Runs the same three steps for SMSSERVER_CALLS, whose trigger draws IDs from
     * SMSSERVER_CALLS_SEQ. count(1) counts rows just as count(*) does.
     */
    public void createCallTable() throws SQLException{
        String sql = "declare num1 integer:=0;"+"begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
                "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999"
                +" INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';end if;end;";
        stmt.execute(sql);
        
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_CALLS'; "
                +"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_CALLS\" (" +
                "\t\"ID\" NUMBER(10,0) NOT NULL , \"CALL_DATE\" TIMESTAMP (6), "
                +"\"GATEWAY_ID\" VARCHAR2(64), \"CALLER_ID\" VARCHAR2(16), "
                +" CONSTRAINT \"SMSSERVER_CALLS_PK\" PRIMARY KEY (\"ID\")  )';end if;end;";
        stmt.execute(sql);
        
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on \"SMSSERVER_CALLS\"   " +
              "for each row begin    select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
        stmt.execute(sql);
        
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
        stmt.execute(sql);
    }
    
    /**
     * Creates only SMSSERVER_USER. USER_ID is the primary key and has no sequence or trigger, so
     * callers must supply it, and a duplicate USER_ID fails the insert. SURPLUS_NUMBER defaults to
     * 0 and SENDLIMIT to 1; the NUMBER(1,0) columns hold a single digit.
     */
    public void createUserTable() throws SQLException{
        String sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_USER'; "
                +"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_USER\" (" +
                "\t\"USER_ID\" VARCHAR2(20) NOT NULL PRIMARY KEY, \"PASSWORD\" VARCHAR2(20) NOT NULL, \"USER_DESC\" VARCHAR2(60), \"SURPLUS_NUMBER\" NUMBER(10,0) DEFAULT 0, "
                +"\"FLAG\" NUMBER(1,0) DEFAULT 0, \"SENDLIMIT\" NUMBER(1,0) DEFAULT 1 " +
                " )';end if;end;";
        stmt.execute(sql);
    }
    
    /**
     * Follows the same pattern for SMSSERVER_ADDRECORD, except the key column is RECORD_ID, so the
     * trigger writes :NEW.RECORD_ID rather than :NEW.ID.
     */
    public void createAddRecordTable() throws SQLException{
        String sql = "declare num1 integer:=0;"+"begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_ADDRECORD_SEQ';"+
                "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_ADDRECORD_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999"
                +" INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';end if;end;";
        stmt.execute(sql);
        
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ADDRECORD'; "
                +"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_ADDRECORD\" (" +
                "\t\"RECORD_ID\" NUMBER(10,0) NOT NULL, \"ADD_TIME\" TIMESTAMP (6), "
                +"\"USER_ID\" VARCHAR2(20), \"ADD_NUMBER\" NUMBER(10,0) NOT NULL, "
                +" CONSTRAINT \"SMSSERVER_ADDRECORD_PK\" PRIMARY KEY (\"RECORD_ID\") " +
                " )';end if;end;";
        stmt.execute(sql);
        
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_ADDRECORD\"  before insert on \"SMSSERVER_ADDRECORD\"  " +
                " for each row begin    select \"SMSSERVER_ADDRECORD_SEQ\".nextval into :NEW.RECORD_ID from dual; end; ";
        stmt.execute(sql);
        sql= "ALTER TRIGGER  \"BI_SMSSERVER_ADDRECORD\" ENABLE";
        stmt.execute(sql);
    }
    
    /**
     * Empty, so calling it undoes nothing created by the methods above.
     */
    @Override
    public void rollBack() {
    }
    
    public void createAlertTable() throws SQLException{
//      Alertinfo表
        String sql = "declare num1 integer:=0;"+"begin select count(1) into num1  from user_sequences where sequence_name='SMSSERVER_CALLS_SEQ';"+
                "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_CALLS_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999"
                +" INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';end if;end;";
        stmt.execute(sql);
        
        // SMSSERVER_ALERT is keyed by ccid_id, a caller-supplied string, so a repeated ccid_id
        // fails on insert. Its columns are quoted in lower or mixed case, so queries must quote
        // them exactly the same way, for example "alert_msg" or "maxLimit_number", to match.
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_ALERT'; "
                +"if num1 < 1 then execute immediate ' CREATE TABLE \"SMSSERVER_ALERT\" (" +
                "\"ccid_id\" VARCHAR2 (30)NOT NULL PRIMARY KEY, \"alert_number\" VARCHAR2(20), "
                +"\"sent_number\" VARCHAR2(20), \"call_number\" VARCHAR2(20), "
                +"\"alert_msg\" VARCHAR2(1000), \"maxLimit_number\" VARCHAR2(20), \"add_time\"  TIMESTAMP (6) "
                +" )';end if;end;";
      
        stmt.execute(sql);
        
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_CALLS\"  before insert on \"SMSSERVER_CALLS\"   " +
              "for each row begin    select \"SMSSERVER_CALLS_SEQ\".nextval into :NEW.ID from dual; end; ";
        stmt.execute(sql);
 
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_CALLS\" ENABLE";
        stmt.execute(sql);
    }
    /**
     * Runs the same sequence, table and trigger steps for SMSSERVER_TMPMSG, with IDs starting at
     * 107 and PDUSTRING holding up to 500 characters.
     */
    public void createTmpMsgTable() throws SQLException{
//        TmpMsg表
        String sql = "declare num1 integer:=0;"+"begin select count(*) into num1  from user_sequences where sequence_name='SMSSERVER_TMPMSG_SEQ';"+
                "if num1 < 1 then execute immediate 'CREATE SEQUENCE \"SMSSERVER_TMPMSG_SEQ\"  MINVALUE 1 MAXVALUE 999999999999999999999999999"
                +" INCREMENT BY 1 START WITH 107 CACHE 20 NOORDER  NOCYCLE';end if;end;";
        stmt.execute(sql);
        
        sql = "declare num1 integer:=0; begin select count(*) into num1 from user_tables where table_name='SMSSERVER_TMPMSG'; "
                +"if num1 < 1 then execute immediate ' CREATE TABLE  \"SMSSERVER_TMPMSG\" (" +
                "\t\"ID\" NUMBER(10,0) NOT NULL , \"PDUSTRING\" VARCHAR2(500), "
                +"\"MEMINDEX\" NUMBER(10,0), \"ML\" NUMBER(10,0), "
                +"\"MEMLOCATION\" VARCHAR2(2), \"CCID\" VARCHAR2(50), "
                +" CONSTRAINT \"SMSSERVER_TMPMSG_PK\" PRIMARY KEY (\"ID\")  )';end if;end;";
        stmt.execute(sql);
        
        sql = "CREATE OR REPLACE TRIGGER  \"BI_SMSSERVER_TMPMSG\"  before insert on \"SMSSERVER_TMPMSG\"   " +
              " for each row  begin     select \"SMSSERVER_TMPMSG_SEQ\".nextval into :NEW.ID from dual; end; ";
        stmt.execute(sql);
        sql = "ALTER TRIGGER  \"BI_SMSSERVER_TMPMSG\" ENABLE";
        stmt.execute(sql);
    }

}
