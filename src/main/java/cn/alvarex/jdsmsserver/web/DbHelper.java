/*
 * Provides the database layer for the web side of the SMS server. A static factory picks a
 * database-specific subclass by reflection from configuration. The base class runs JDBC operations
 * on the outgoing, incoming, user, recharge-record, alert and temporary-message tables, whose
 * names come from dbid-prefixed properties. Nearly every data method borrows a connection from the
 * ConnectionPool singleton, runs its statements, and in finally closes them and returns the
 * connection, so a pooled connection is held only for one call. Most methods print and swallow
 * exceptions and then fall back to false, null, an empty list or zero. Temporary-message methods
 * mostly serialize on one static lock, and incoming rows carry a decimal process value whose
 * single digits are read and rewritten by digit helpers near the end.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.InboundMessage;
import cn.alvarex.TmpMsg;
import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.otherModem.common.Const;
import cn.alvarex.otherModem.common.Utils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Subclasses supply the dialect-specific SQL: HTTP receive queries, paged lists, cancel and delete
 * of waiting messages, and send-table changes. Each must expose a public (PropertiesConfiguration,
 * String) constructor, because getDbHelper looks up exactly that signature.
 */
public abstract  class DbHelper {
	/**
	 * Configuration shared with the caller; every lookup goes through getProperty, which prefixes
	 * the key with dbid.
	 */
	protected PropertiesConfiguration props;
	/**
	 * Key prefix for this database, e.g. dbid "db1" makes getProperty("tables.sms_out") read
	 * "db1.tables.sms_out".
	 */
	protected String dbid;
	/**
	 * Static, so it serializes temporary-message access across every DbHelper instance in the JVM,
	 * not just within one helper; deleteTmpMsg(int) does not take it.
	 */
	private static final Object TMPMSG_TABLE_ACCESS_LOCK = new Object();
	
	public static DbHelper getDbHelper(PropertiesConfiguration props, String dbid) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		String classType1="cn.alvarex.jdsmsserver.web.DbHelper";
		// The subclass name is the base name plus "For" plus the upper-cased "<dbid>.type" value,
		// e.g. type "mysql" loads DbHelperForMYSQL in this package.
		String classType = classType1+"For"+props.getString(dbid+".type").toUpperCase();
		// The comparison is case-sensitive on the raw configured value; only the exact string
		// "oracle-rac" is redirected to the ORACLE helper, since upper-casing alone would produce
		// a class name containing a hyphen.
		if (props.getString(dbid+".type").equals("oracle-rac")) {
			classType = classType1+"ForORACLE";
		}
		JDSMSServer.getInstance().userConsolePrint("m","db classType:"+classType);
		// A missing subclass surfaces as ClassNotFoundException. An exception thrown by the
		// subclass constructor arrives wrapped in InvocationTargetException, and all of these
		// propagate to the caller unhandled.
		Class<?> c = Class.forName(classType);
	    Constructor<?> constructor = c.getConstructor(PropertiesConfiguration.class,String.class);
	    DbHelper helper = (DbHelper)constructor.newInstance(props,dbid);
		return helper;
	}
	
	public String getProperty(String key) {
		// Missing keys come back as "" rather than null, so SQL built from an unset table key is
		// formatted with an empty table name instead of failing here.
		return props.getString(dbid+"."+key,"");
	}
	
	public String getDbUserName() {
		return getProperty("username");
	}

	public String getDbPassword() {
		// When "<dbid>.enc" is exactly "1", the stored password is passed through PwdConf.decPwd;
		// any other value, including an unset key, uses the password text verbatim.
		String szTmpEnc = getProperty("enc");
		String szTmpPwd = getProperty("password");
		String szDbPwd = szTmpPwd;
		if (szTmpEnc != null && szTmpEnc.equals("1")) {
			szDbPwd = PwdConf.decPwd(szTmpPwd);
		}
		return szDbPwd;
	}
	
	
	/**
	 * Subclasses build the full HTTP receive query; the protected GenerateRecvSQL overloads near
	 * the end produce matching where-clause fragments with an optional gateway and minimum-id
	 * filter.
	 */
	public abstract String getHttpReceiveApiSQL(String gatewayid, int nCount);
	public abstract String getHttpReceiveApiSQL(String gatewayid, int nCount, int minId);

	
	/**
	 * Inserts one outgoing message per space-separated mobile number.
	 * @param isPush
	 * @param mobiles
	 * @param content
	 * @param sendport
	 * @param pushUrl
	 * @param userId
	 * @throws Exception 
	 */
	public  void insertMessage(boolean isPush, String mobiles, 
			String content, String sendport, String pushUrl, String userId) throws Exception {
		// The twenty placeholders are bound positionally by the setters in the loop, so the column
		// list and the setter indexes must change together. The table name is inserted with
		// String.format because identifiers cannot be bound as parameters.
		String sql = "insert into %s (type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		sql = String.format(sql, getProperty("tables.sms_out"));
		Connection conn= null;
		PreparedStatement pstmt= null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			// Splits on single spaces, e.g. "111 222" yields two rows. A leading space or two
			// adjacent spaces produces an empty element and therefore a row with an empty
			// recipient, while trailing spaces are dropped by String.split.
			String[] ms = mobiles.split(" ");
			for(int i=0; i<ms.length; i++){
				// The type column is "W" when isPush is true and "O" otherwise; pushUrl is written
				// to wap_url in both cases.
				if (!isPush) {
					pstmt.setString(1, "O");
				} else {
					pstmt.setString(1, "W");
				}
				pstmt.setString(2, ms[i]);
				pstmt.setString(3, content);
				pstmt.setString(4, pushUrl);  
				pstmt.setTimestamp(5, null);
				pstmt.setString(6, null);
				// Each row is stamped with its own insert time, and status and encoding both start
				// as "U". The sendport value goes into gateway_id, so a wildcard flag passed there
				// lets updateMessages reassign the row later.
				pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				pstmt.setString(8, "");
				pstmt.setString(9, "U");
				pstmt.setInt(10, 0);
				pstmt.setInt(11, 0);
				pstmt.setInt(12, -1);
				pstmt.setInt(13, -1);
				pstmt.setTimestamp(14, null);
				pstmt.setString(15, null);
				pstmt.setInt(16, 0);
				pstmt.setString(17, "U");
				pstmt.setInt(18, 0);
				pstmt.setString(19, sendport);
				pstmt.setString(20, userId);
				
				// Only the SQL template is printed, not the bound values.
				JDSMSServer.getInstance().userConsolePrint("A",sql);
				// Each recipient is inserted with its own executeUpdate on the same connection.
				// Any failure stops the loop, and the exception is printed and rethrown, so unlike
				// most methods here the caller sees it.
				pstmt.executeUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);			
		}
	}

	public void updateMessages() throws Exception {
		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = "update " + getProperty("tables.sms_out")
				+ " set errors = 0, gateway_id=? where status = 'U' and (gateway_id='*' or gateway_id='#' or gateway_id='modem999' or gateway_id='$')";
		JDSMSServer.getInstance().userConsolePrint("m","update messages: "+sql);
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			// The flag is recomputed on every call from the current settings, so configuration
			// changes apply on the next update.
			String flag = getUsingFlag();
			pstmt.setString(1, flag);
			pstmt.executeUpdate();
		} catch (Exception e) {
			// Failures are printed and not rethrown; only a failure from close() in finally can
			// leave this method as an exception.
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);			
		}
	}
	
	public Connection getConnection() throws Exception {
		// Loads and instantiates the configured driver class so DriverManager can resolve the URL.
		// The connection returned is opened outside the pool, so the caller owns it and must close
		// it rather than return it.
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
		return conn;
	}

	public abstract boolean modifySendTable(String tableName);
	
	/**
	 * Formats a date as yyyy-MM-dd HH:mm:ss, or "" for null.
	 * @param time
	 * @return
	 */
	protected String DateFormat(Date time) {
		// A null date yields "" so callers can put the result straight into text fields.
		if (time == null) {
			return("");
		}
		// Each call builds its own SimpleDateFormat; the class is not thread-safe, so a shared
		// instance would need locking.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		return (format.format(time));
	}
	
	/**
	 * Parses a 14-digit date string; any other input yields the current time.
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	protected Timestamp DateFromString(String date) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss"); 
		if(date==null||"".equals(date)) {
			// Formatting and then re-parsing the current time drops the milliseconds, e.g.
			// 12:00:05.731 becomes 12:00:05.000.
			return new Timestamp(df.parse(df.format(new Date())).getTime());
		}
		// Only exactly 14 digits are parsed. The default lenient SimpleDateFormat rolls
		// out-of-range fields forward, so day 32 becomes a day of the following month instead of
		// an error.
		if (date.matches("\\d{14}")) {
			return (new Timestamp(df.parse(date).getTime()));
		}
		else {
			return (new Timestamp(df.parse(df.format(new Date())).getTime()));
		}
	}	
	
	public  void modifyUser(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Overwrites password and user_desc only; surplus_number, flag and sendlimit are left
		// alone. An unknown user_id updates zero rows without any signal.
		String sql = "update  %s set password = ?, user_desc = ? where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, user.getPassword());  
			pstmt.setString(2, user.getUserDesc()); 
			pstmt.setString(3, user.getUserId());
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	
	public  void modifyUserPassword(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Same pattern as modifyUser but writes only the password column; failures are printed,
		// never rethrown.
		String sql = "update  %s set password = ? where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, user.getPassword());  
			pstmt.setString(2, user.getUserId());
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	
	public  void modifyUserSurplusNumber(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Sets the remaining count to the absolute value held in the User object, not an
		// increment; updateSendRecord issues the same statement.
		String sql = "update  %s set surplus_number = ? where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, user.getSurplusNumber());  
			pstmt.setString(2, user.getUserId());
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}
	
	public  void delUser(String[] userIdArray) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// One delete per id is queued with addBatch and sent together by executeBatch. An empty
		// array sends an empty batch, and a duplicate id simply deletes nothing the second time.
		String sql = "delete  from %s where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < userIdArray.length; i++) {
				pstmt.setString(1, userIdArray[i]);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	 
	public  void assignUserPermission(String[] userIdArray) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Batches flag = '1' for every given user; revokePermission below writes '0' the same way.
		// findUserById reads flag back as an int.
		String sql = "update %s set flag = '1' where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < userIdArray.length; i++) {
				pstmt.setString(1, userIdArray[i]);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}
	
	public  void revokePermission(String[] userIdArray) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Batch counterpart of assignUserPermission, writing flag '0' for each id.
		String sql = "update %s set flag = '0' where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < userIdArray.length; i++) {
				pstmt.setString(1, userIdArray[i]);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}

	public  void setnolimit(String[] userIdArray) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Batches sendlimit = '0' per id; setlimit below writes '1'. findUserById reads sendlimit
		// as an int.
		String sql = "update %s set sendlimit = '0' where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < userIdArray.length; i++) {
				pstmt.setString(1, userIdArray[i]);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	

	public  void setlimit(String[] userIdArray) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Batch counterpart of setnolimit, writing sendlimit '1' for each id.
		String sql = "update %s set sendlimit = '1' where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < userIdArray.length; i++) {
				pstmt.setString(1, userIdArray[i]);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	
	public  void updateSendRecord(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Writes the remaining count held in the User object, so the caller must already have
		// subtracted what was sent.
		String sql = "update  %s set  surplus_number = ? where user_id = ?";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, user.getSurplusNumber());
			pstmt.setString(2, user.getUserId());  
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	
	/**
	 * Deletes records by id; type "0" only failed outgoing ones, "3" incoming ones.
	 * @param msgIdArray
	 * @param user
	 * @param type
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  void delRecord(List<String> msgIdArray, User user, String type) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		String sql ="";
		// Type "0" deletes only outgoing rows with status 'Z'. Type "3" deletes from the incoming
		// table with no user restriction. Any other value, including null, deletes outgoing rows
		// by id alone.
		if ("0".equals(type)) {
			sql = "delete from %s where id = ? and status = 'Z' ";
			// Every user except the literal id "admin" gets an extra user_id clause, so ordinary
			// users can remove only their own outgoing rows.
			if (!"admin".equals(user.getUserId())) {
				sql += "and user_id = ?";
			}
			sql = String.format(sql, getProperty("tables.sms_out"));
		} else if (!"3".equals(type)) {
			sql = "delete  from %s where id = ? ";
			if (!"admin".equals(user.getUserId())) {
				sql += "and user_id = ?";
			}
			sql = String.format(sql, getProperty("tables.sms_out"));
		} else {
			sql = "delete  from %s where id = ?";
			sql = String.format(sql, getProperty("tables.sms_in"));
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < msgIdArray.size(); i++) {
				// This branch must mirror the SQL built above so the bound parameter count
				// matches: a second parameter only when the user_id clause was appended.
				if ("0".equals(type)) {
					// A non-numeric id throws NumberFormatException, which is caught below;
					// deletes already run for earlier ids in the list stay issued.
					pstmt.setInt(1, Integer.parseInt(msgIdArray.get(i)));
					if (!"admin".equals(user.getUserId())) {
						pstmt.setString(2, user.getUserId());
					}
				} else if (!"3".equals(type)) {
					pstmt.setInt(1, Integer.parseInt(msgIdArray.get(i)));
					if (!"admin".equals(user.getUserId())) {
						pstmt.setString(2, user.getUserId());
					}
				} else {
					pstmt.setInt(1, Integer.parseInt(msgIdArray.get(i)));
				}
				// Each id is deleted by its own execute call as the loop runs.
				pstmt.execute();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	
	/**
	 * Deletes records by id; type "0" only failed outgoing ones, "3" incoming ones.
	 * @param msgIdArray
	 * @param user
	 * @param type
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  void delRecord(String[] msgIdArray, User user, String type) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		String sql ="";
		// Same rules as the List overload: "0" limits outgoing deletes to status 'Z', "3" targets
		// the incoming table unrestricted, other values delete outgoing rows, and non-admin users
		// are limited to their own rows.
		if ("0".equals(type)) {
			sql = "delete from %s where id = ? and status = 'Z' ";
			if (!"admin".equals(user.getUserId())) {
				sql += "and user_id = ?";
			}
			sql = String.format(sql, getProperty("tables.sms_out"));
		} else if (!"3".equals(type)) {
			sql = "delete  from %s where id = ? ";
			if (!"admin".equals(user.getUserId())) {
				sql += "and user_id = ?";
			}
			sql = String.format(sql, getProperty("tables.sms_out"));
		} else {
			sql = "delete  from %s where id = ?";
			sql = String.format(sql, getProperty("tables.sms_in"));
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			// Parameters are bound per element exactly as in the List overload, with the user id
			// as parameter 2 only for non-admin users on outgoing deletes.
			for (int i = 0; i < msgIdArray.length; i++) {
				if ("0".equals(type)) {
					pstmt.setInt(1, Integer.parseInt(msgIdArray[i]));
					if (!"admin".equals(user.getUserId())) {
						pstmt.setString(2, user.getUserId());
					}
				} else if (!"3".equals(type)) {
					pstmt.setInt(1, Integer.parseInt(msgIdArray[i]));
					if (!"admin".equals(user.getUserId())) {
						pstmt.setString(2, user.getUserId());
					}
				} else {
					pstmt.setInt(1, Integer.parseInt(msgIdArray[i]));
				}
				pstmt.execute();
			}
			pstmt.executeBatch();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}

	/**
	 * Whether the outgoing message with this id is queued for sending.
	 * @param id
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  boolean isSending(String id) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// True only when an outgoing row with this id currently has status 'Q'.
		String sql = "select * from " + getProperty("tables.sms_out") + " where id = ? and status = 'Q'";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			// The id is trimmed and parsed as a long, so " 42 " works. Non-numeric text or a null
			// id throws inside the try and ends as false.
			stmt.setLong(1, Long.parseLong(id.trim()));
			rs = stmt.executeQuery();
			// Only the existence of a row matters; the return inside try still runs finally, so
			// the connection goes back to the pool.
			if(rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if(stmt != null) {
				stmt.close();
				stmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return false;
	}	
	
	public  void updateAddRecord(String userId, int addRecords) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Appends one recharge-history row stamped with the current time. The user's
		// surplus_number is not changed here; that is a separate update such as
		// modifyUserSurplusNumber.
		String sql = "insert into %s (add_time,user_id,add_number) values(?,?,?)";
		sql = String.format(sql, getProperty("tables.sms_record"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(2, userId);
			pstmt.setInt(3, addRecords);
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	
	public  List<User> getAllUser() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		List<User> list = new ArrayList<User>();
		Connection conn = null;
		Statement stmt = null;
		// Reads every user with no paging; getUserList is the paged counterpart implemented by
		// subclasses.
		String sql = "select * from " + getProperty("tables.sms_user");
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				User user = new User();
				// Only four columns are mapped, so flag and sendlimit keep their User defaults
				// here, unlike findUserById.
				user.setUserId(rs.getString("user_id"));
				user.setPassword(rs.getString("password"));
				user.setUserDesc(rs.getString("user_desc"));
				user.setSurplusNumber(rs.getInt("surplus_number"));
				list.add(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				rs.close();
				rs = null;
			}
			if(stmt != null) {
				stmt.close();
				stmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return list;
	}	
	
	public  boolean addUser(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Returns false on any insert failure, such as a duplicate user_id if the table enforces
		// one. Only four columns are written, so flag and sendlimit take the table defaults.
		String sql = "insert into %s (user_id,password,user_desc,surplus_number) values(?,?,?,?)";
		sql = String.format(sql, getProperty("tables.sms_user"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, user.getUserId());
			pstmt.setString(2, user.getPassword());
			pstmt.setString(3, user.getUserDesc());
			pstmt.setInt(4, user.getSurplusNumber());
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return true;
	}	
	
	public  User findUserById(String userId) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Returns null when no row matches or when the query fails; only the first matching row is
		// mapped.
		String sql = "select * from " + getProperty("tables.sms_user") +" where user_id = ?";
		User user = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, userId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				user = new User();
				user.setUserId(rs.getString("user_id"));
				user.setPassword(rs.getString("password"));
				user.setUserDesc(rs.getString("user_desc"));
				user.setSurplusNumber(rs.getInt("surplus_number"));
				// Unlike getAllUser this also reads flag and sendlimit, which the permission and
				// limit setters write as '0' or '1'.
				user.setFlag(rs.getInt("flag"));
				user.setSendlimit(rs.getInt("sendlimit"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				rs.close();
				rs = null;
			}
			if(stmt != null) {
				stmt.close();
				stmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return user;
	}	 
	
	public  void updateFaultRecord(List<String> msgIdArray, User user, String status) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Sets one status per listed id. Non-admin users get an extra user_id clause and can
		// change only their own rows.
		String sql = "update  %s set  status = ? where id = ? ";
		if (!"admin".equals(user.getUserId())) {
			sql += "and user_id = ?";
		}
		sql = String.format(sql, getProperty("tables.sms_out"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			// Each id runs immediately with execute; a non-numeric id stops the loop with the
			// earlier updates already applied.
			for (int i = 0; i < msgIdArray.size(); i++) {
				pstmt.setString(1, status);
				pstmt.setInt(2, Integer.parseInt(msgIdArray.get(i)));
				if (!"admin".equals(user.getUserId())) {
					pstmt.setString(3, user.getUserId());
				}
				pstmt.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}		
	
	/**
	 * Sets the status of all unsent ('U') messages of the user.
	 * @param user
	 * @param status
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  void updateFaultRecord(User user, String status) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Changes status on rows still at 'U'. For "admin" this covers every user's rows;
		// otherwise only rows whose user_id matches.
		String sql = "update  %s set  status = ? where status = 'U'";
		if (!"admin".equals(user.getUserId())) {
			sql += " and user_id = ?";
		}
		sql = String.format(sql, getProperty("tables.sms_out"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, status);
			if (!"admin".equals(user.getUserId())) {
				pstmt.setString(2, user.getUserId());
			}
			pstmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}		
	
	public  void updateFaultRecord(String[] msgIdArray, User user, String status) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Array overload with the same per-id update and admin rule as the List version above.
		String sql = "update  %s set  status = ? where id = ? ";
		if (!"admin".equals(user.getUserId())) {
			sql += "and user_id = ?";
		}
		sql = String.format(sql, getProperty("tables.sms_out"));
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < msgIdArray.length; i++) {
				pstmt.setString(1, status);
				pstmt.setInt(2, Integer.parseInt(msgIdArray[i]));
				if (!"admin".equals(user.getUserId())) {
					pstmt.setString(3, user.getUserId());
				}
				pstmt.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}	
	
	/**
	 * Replaces the alert settings stored for the CCID of the given record.
	 * 
	 * @param demo
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  boolean AddAlertInfoToDB(AlertInfo demo) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		Connection conn= null;
		PreparedStatement stmt = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt11 = null;
		ResultSet rs =null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
			// The CCID is the key: any existing rows for it are deleted before the new row is
			// inserted, so at most one settings row per CCID remains after a successful call.
			String strCCID = demo.getCCID();
			String tablename = getProperty("tables.sms_alert");
			String sql = "select * from " + tablename + " where ccid_id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, strCCID);
			rs = stmt.executeQuery();		
			if (rs.next()) {
				sql = "delete from " + tablename +" where ccid_id = ?";
				pstmt11 = conn.prepareStatement(sql);
				pstmt11.setString(1, strCCID);
				pstmt11.executeUpdate();
				pstmt11.close();
			}
	
			sql = "insert into %s (ccid_id,alert_number,sent_number,call_number,alert_msg,maxLimit_number,add_time) values(?,?,?,?,?,?,?)"; 
			sql = String.format(sql, tablename);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, demo.getCCID());
			// Numeric fields are stored as strings via String.valueOf; getAlertInfoFromDB parses
			// them back with Integer.valueOf.
			pstmt.setString(2, String.valueOf(demo.getAlertNumber()));
			pstmt.setString(3, String.valueOf(demo.getSentNumber()));
			pstmt.setString(4,demo.getCallNumber());
			String str = demo.getAlertMsg();
			pstmt.setString(5, str);
			pstmt.setString(6, String.valueOf(demo.getMaxLimitNumber()));
			// add_time records when these settings were last replaced, not when they were first
			// created.
			pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, in the select, delete or insert, is printed and reported as false.
			return false;
		}
		finally{
			if(rs != null) {
				rs.close();
				rs = null;
			}
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			if(pstmt11 != null) {
				pstmt11.close();
				pstmt11 = null;
			}
			if(stmt != null) {
				stmt.close();
				stmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return true;
	}
	
	public  boolean addTmpMsg(String pdustring, int memindex, String memlocation, int ml, String ccid) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// The shared lock keeps this insert from interleaving with getTmpMsg, the keyed delete
		// methods and dealOldMsg, which all synchronize on the same object.
		synchronized (TMPMSG_TABLE_ACCESS_LOCK) {
			JDSMSServer.getInstance().userConsolePrint("A","addTmpMsg-----");
			String tablename = getProperty("tables.sms_tmp_msg");
			Connection conn = null;
			PreparedStatement pstmt = null;
			Statement stmt = null;
			try{
				conn = ConnectionPool.getInstance().getConnection();
				stmt = conn.createStatement();
				// Stores one temporary-message record with its pdustring, memindex, memlocation,
				// ml and ccid; the id column is left to the database.
				String sql ="insert into %s (pdustring,memindex,memlocation,ml,ccid) values(?,?,?,?,?)" ; 
				sql = String.format(sql, tablename);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, pdustring);
				pstmt.setInt(2, memindex);
				pstmt.setString(3, memlocation);
				pstmt.setInt(4, ml);
				pstmt.setString(5, ccid);
				pstmt.executeUpdate();
			}
			catch(Exception e){
				e.printStackTrace();
			}finally{
				if(pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}	
				ConnectionPool.getInstance().returnConnection(conn);
			}
		}
		// The result is true whether or not the insert succeeded; failures are only printed.
		return true;
	}
	
	/**
	 * Reads temporary messages, optionally only those of one CCID; isSmsMsg selects
	 * ordinary messages, otherwise only the special-type entries are returned.
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  List<TmpMsg> getTmpMsg(boolean isSmsMsg, String ccid) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		synchronized (TMPMSG_TABLE_ACCESS_LOCK) {
			List<TmpMsg> msgList = new ArrayList<TmpMsg>();
			TmpMsg tmpMsg;
			ResultSet rs = null;
			PreparedStatement stmt =null;
			Connection conn = null;
			try{
				conn = ConnectionPool.getInstance().getConnection();
				String tablename = getProperty("tables.sms_tmp_msg");
				String moreSql = "";
				// A null or blank ccid reads every row; otherwise the ccid is bound as a
				// parameter.
				boolean byCcid = ccid != null && !ccid.trim().equals("");
				if (byCcid) {
					moreSql = " where ccid = ?";
				}
				// Rows come back ordered by id, so callers see them in id order.
				String sql = "select * from " + tablename + moreSql +" order by id";
				stmt = conn.prepareStatement(sql);
				if (byCcid) {
					stmt.setString(1, ccid);
				}
				rs = stmt.executeQuery();
				while(rs.next()){
					tmpMsg = new TmpMsg();
					tmpMsg.setId(rs.getInt("id"));
					tmpMsg.setPdustring(rs.getString("pdustring"));
					tmpMsg.setMemindex(rs.getInt("memindex"));
					tmpMsg.setMemlocation(rs.getString("memlocation"));
					tmpMsg.setMl(rs.getInt("ml"));
					tmpMsg.setCCID(rs.getString("ccid"));
					
					if (isSmsMsg) {
						// A row is excluded from the message list when memindex and ml are both 0
						// and memlocation is empty or one of the Const.TMP_MSG_TYPE values. For
						// example, memindex 3 with any location is included, while memindex 0, ml
						// 0 and location "" is not.
						if (!(tmpMsg.getMemindex()==0 && (Utils.isEmptyStr(tmpMsg.getMemlocation())||Const.TMP_MSG_TYPE.contains(tmpMsg.getMemlocation())) && tmpMsg.getMl()==0)) {
							msgList.add(tmpMsg);
						}
					}
					if (!isSmsMsg) {
						// This branch accepts only rows with memindex 0, ml 0 and a memlocation in
						// Const.TMP_MSG_TYPE. Rows with memindex 0, ml 0 and an empty memlocation
						// appear in neither list; dealOldMsg deletes exactly those.
						if (tmpMsg.getMemindex()==0 && Const.TMP_MSG_TYPE.contains(tmpMsg.getMemlocation()) && tmpMsg.getMl()==0) {
							msgList.add(tmpMsg);
						}				
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(rs != null) {
					rs.close();
					rs = null;
				}
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
				ConnectionPool.getInstance().returnConnection(conn);
			}
			// The list is built and returned inside the lock; on a query failure it holds whatever
			// rows were read before the error.
			return msgList;
		}
	}
	
	public  boolean deleteTmpMsg(int id) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Unlike the other temporary-message methods, this one does not synchronize on
		// TMPMSG_TABLE_ACCESS_LOCK.
		JDSMSServer.getInstance().userConsolePrint("A","delete----"+id);
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
			String tablename = getProperty("tables.sms_tmp_msg");
			stmt = conn.createStatement();
			// The int id is concatenated into a quoted literal rather than bound; since it is an
			// int, only digits and a sign can appear.
			String sql = "delete from " + tablename+ " where id = '" + id + "'";
			stmt.execute(sql);
			return stmt.execute(sql);
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			if(stmt != null) {
				stmt.close();
				Statement stmt1 = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return false;
	}
	
	public  boolean deleteTmpMsg(String messageKey1, String messageKey2) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		synchronized (TMPMSG_TABLE_ACCESS_LOCK) {
			JDSMSServer.getInstance().userConsolePrint("A","delete----"+messageKey1+"____"+messageKey2);
			Connection conn = null;
			PreparedStatement stmt = null;
			String tablename = getProperty("tables.sms_tmp_msg");
			// Matches rows by the prefix messageKey1 + "____" + messageKey2. In SQL LIKE each
			// underscore matches any single character, so the four underscores match any four
			// characters, e.g. keys "A" and "B" match "A1234B…"; '%' or '_' inside the keys also
			// act as wildcards.
			String sql = "delete from " + tablename+ " where pdustring like ?";
			try{
				conn = ConnectionPool.getInstance().getConnection();
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, messageKey1+"____"+messageKey2+"%");
				return stmt.execute();
			}
			catch(Exception e){
				e.printStackTrace();
			}finally{
				if(stmt != null) {
					stmt.close();
					Statement stmt1 = null;
				}
				ConnectionPool.getInstance().returnConnection(conn);
				
			}
			return false;
		}
	}
	
	/**
	 * Deletes temporary messages whose pdustring starts with pduString and whose memlocation is messageType.
	 * @param pduString
	 * @param messageType
	 * @return
	 */
	public  boolean deleteTmpMsgByType(String pduString, String messageType) {
		synchronized (TMPMSG_TABLE_ACCESS_LOCK) {
			PreparedStatement stmt = null;
			Connection conn = null;
			try{
				conn = ConnectionPool.getInstance().getConnection();
				String tablename = getProperty("tables.sms_tmp_msg");
				// Deletes rows whose pdustring starts with pduString and whose memlocation equals
				// messageType exactly. A '%' or '_' inside pduString acts as a wildcard.
				String sql = "delete from " + tablename+ " where pdustring like ? and memlocation = ?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, pduString+"%");
				stmt.setString(2, messageType);
				return stmt.execute();
			}catch(Exception e){
				// Failures are swallowed without printing and reported as false. This method
				// declares no checked exceptions, so callers need no handling.
				return false;
			}finally{
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					Statement stmt1 = null;
				}
				ConnectionPool.getInstance().returnConnection(conn);
			}
		}
	}	
	/**
	 * Removes empty temporary messages and resets incoming process values above 99 to 99.
	 * 
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  boolean dealOldMsg() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		synchronized (TMPMSG_TABLE_ACCESS_LOCK) {
			JDSMSServer.getInstance().userConsolePrint("A","delete----");
			String tablename = getProperty("tables.sms_tmp_msg");
			// Removes rows with memindex 0, empty memlocation and ml 0, the entries getTmpMsg
			// never returns in either mode.
			String delRecord = "delete from " + tablename+ " where memindex =0" + " and memlocation ='' and ml =0";
			// Clamps incoming process values above 99 to 99, keeping them two-digit, the range
			// getProcess and getProcessExt match by digit.
			String updateRecord = "update " + getProperty("tables.sms_in")+ " set process = 99 where process >99";
			Connection conn = null;
			Statement stmt = null;
			try{
				conn = ConnectionPool.getInstance().getConnection();
				stmt = conn.createStatement();
				// Both statements share one Statement object; if the delete throws, the process
				// clamp is skipped for this call.
				stmt.execute(delRecord);
				stmt.execute(updateRecord);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
				ConnectionPool.getInstance().returnConnection(conn);
			}
		}
		// Always returns false, whether or not the cleanup succeeded.
		return false;
	}	
	/**
	 * Reads the alert settings stored for a CCID.
	 * 
	 * @param strCCID
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public  AlertInfo getAlertInfoFromDB(String strCCID) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// A fresh AlertInfo is returned even when no row exists or the query fails, so callers
		// cannot detect absence by null; unset fields keep AlertInfo's defaults.
		AlertInfo demo =new AlertInfo(); 
		String tablename = getProperty("tables.sms_alert");
		String sql = "select * from " + tablename + " where ccid_id = ?";
		Connection conn= null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, strCCID);
			rs = stmt.executeQuery();
			if(rs.next()){
				demo.setCCID(rs.getString("ccid_id"));
				// Numeric columns are read as strings and parsed; a null or non-numeric value
				// throws, is caught below, and leaves the fields set so far.
				demo.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
				demo.setSentNumber(Integer.valueOf( rs.getString("sent_number")));
				demo.setCallNumber(rs.getString("call_number"));
				String str = rs.getString("alert_msg");
				demo.setAlertMsg(str);
				demo.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(rs != null) {
				rs.close();
				rs = null;
			}		
			if(stmt != null) {
				stmt.close();
				stmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return demo;
	}
	

	public  int getPhoneMsgSentCount(String phoneno) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Counts messages sent through gateway phoneno within the current settlement period. The
		// period boundaries are a configured day-of-month and time, by default day 15 00:00:00
		// through day 14 23:59:59.
		Calendar cal = Calendar.getInstance();
		int year = cal.get( Calendar.YEAR );
		int month = cal.get( Calendar.MONTH ) + 1;
		int day = cal.get( Calendar.DATE );
		int hour = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		int second = cal.get( Calendar.SECOND );
		String nowyear = ""+year+"";
		String nowmonth = ""+month+"";
		String nowday = ""+day+"";
		String nowhour = ""+hour+"";
		String nowminute = ""+minute+"";
		String nowsecond = ""+second+"";
		// Zero-padding gives fixed-width fields, so the later string comparisons order the same
		// way as the times, e.g. day "5" becomes "05" so "05…" sorts before "14…".
		if(nowmonth.length() == 1){
			nowmonth = "0" + nowmonth;
		}
		if(nowday.length() == 1){
			nowday = "0" + nowday;
		}
		if(nowhour.length() == 1){
			nowhour = "0" + nowhour;
		}
		if(nowminute.length() == 1){
			nowminute = "0" + nowminute;
		}
		if(nowsecond.length() == 1){
			nowsecond = "0" + nowsecond;
		}
		// The ddHHmmss form leaves out year and month, so start and end are first compared as
		// positions within the month and only then get a year and month attached.
		String now = nowday + nowhour + nowminute + nowsecond;
		String startday = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_day_begin","15");
		String starthour = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_hour_begin","00");
		String startminute = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_min_begin","00");
		String startsecond = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_second_begin","00");
		// Padding is applied only to one-character values. A configured part longer than two
		// characters makes the final string longer than 14 digits, and DateFromString then falls
		// back to the current time.
		if(startday.length() == 1){
			startday = "0" + startday;
		}
		if(starthour.length() == 1){
			starthour = "0" + starthour;
		}
		if(startminute.length() == 1){
			startminute = "0" + startminute;
		}
		if(startsecond.length() == 1){
			startsecond = "0" + startsecond;
		}
		String start = startday + starthour + startminute + startsecond;
		String endday = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_day_end","14");
		String endhour = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_hour_end","23");
		String endminute = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_min_end","59");
		String endsecond = JDSMSServer.getInstance().getProperties().getString("settings.settlement_interval_second_end","59");
		if(endday.length() == 1){
			endday = "0" + endday;
		}
		if(endhour.length() == 1){
			endhour = "0" + endhour;
		}
		if(endminute.length() == 1){
			endminute = "0" + endminute;
		}
		if(endsecond.length() == 1){
			endsecond = "0" + endsecond;
		}
		String end = endday + endhour + endminute + endsecond;
		// From the start boundary onward the period starts this month. With the defaults, on day
		// 20 at 10:00:00, "20100000" >= "15000000" sets start to this year and month plus
		// "15000000".
		if (now.compareTo(start)>=0) {
			start = nowyear + nowmonth + start;
			// In that same example "20100000" is after "14235959", so the end moves to next month.
			// In month 12 it rolls to month 01 of the next year.
			if (now.compareTo(end)<=0) {
				end = nowyear + nowmonth + end;
			}else {
				if(nowmonth.equals("12")){
					end = (String.valueOf(Integer.parseInt(nowyear)+1))+"01" + end;
				}else{
					end = nowyear+ (String.format("%02d", Integer.parseInt(nowmonth)+1)) + end;
				}
			}
		}else{
			// Before the start boundary the period began last month. On day 3, "03…" < "15000000",
			// so start uses the previous month, and month 01 wraps to month 12 of the previous
			// year.
			if(nowmonth.equals("01")){
				start = (String.valueOf(Integer.parseInt(nowyear)-1)) + "12" + start;
			}
			else{
				start = nowyear+ (String.format("%02d", Integer.parseInt(nowmonth)-1)) + start;
			}	
			// In that day-3 example "03…" <= "14235959", so the end stays in the current month.
			if (now.compareTo(end)<=0) {
				end = nowyear + nowmonth + end;
			}else {
				if(nowmonth.equals("12")){
					end = (String.valueOf(Integer.parseInt(nowyear)+1))+ "01" + end;
				}
				else{
					end = nowyear+ (String.format("%02d", Integer.parseInt(nowmonth)+1)) + end;
				}
			}		
		}
		Timestamp datestart = null;
		Timestamp dateend = null;
		try {
			// Year (4) plus month (2) plus ddHHmmss (8) gives the 14 digits DateFromString
			// requires; any other length silently becomes the current time.
			datestart = DateFromString(start);
			dateend = DateFromString(end);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		int msgSentCount = 0;
		// The two timestamps are embedded as quoted literals in Timestamp.toString form
		// (yyyy-mm-dd hh:mm:ss.f) and the gateway is bound as a parameter; both bounds are
		// inclusive.
		String sql = "select count(1) as MsgSentCount from " + getProperty("tables.sms_out") + " where gateway_id = ? and sent_date >= '" + datestart +"' and sent_date <= '" + dateend + "'";
		Connection conn= null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, phoneno);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// count(1) always returns one row; zero remains only when nothing matched or the
				// query failed.
				msgSentCount = rs.getInt("MsgSentCount");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);		
		}
		return msgSentCount;
	}	
	
	/* Returns the decimal digit of nValue at position nPos (1 = units, up to 10),
	   e.g. nValue=1024254, nPos=1 returns 4. */
	private int digitAt(int nValue, int nPos) {
		// Positions outside 1–10 give 0. Each recursion step strips the units digit, e.g.
		// nValue=1024254 with nPos=3 goes 1024254 → 102425 → 10242 and returns 2. A negative
		// nValue gives negative digits because of Java's remainder sign.
		if (nPos<1 || nPos>10) return 0;
		if (nPos==1) {
			return (nValue % 10);
		}
		return digitAt((nValue-nValue%10)/10, nPos-1);
	} 

	
	/* Returns the digit at position nPos multiplied by its place value,
	   e.g. nValue=1024254, nPos=4 returns 4000. */
	private int weightedDigitAt(int nValue, int nPos) {
		if (nPos<1 || nPos>10) return 0;
		// nTemp becomes 10^(nPos-1) before the digit is multiplied in, e.g. nValue=1024254 with
		// nPos=2 gives 10 × 5 = 50.
		int nTemp=1;
		for (int i=1; i<nPos; i++) {
			nTemp*=10;
		}
		return (nTemp * digitAt(nValue, nPos));
	}

	
	/* Places the digit nPosValue (1-9) at position nPos,
	   e.g. nPosValue=5, nPos=3 returns 500. */
	private int scaleToPosition(int nPosValue, int nPos) {
		// A digit outside 1–9 yields 0, so a processStatus of 0 clears the position in
		// updateProcess. For example nPosValue=3 with nPos=2 gives 30.
		if (nPosValue<1 || nPosValue>9) return 0;
		if (nPos<0 || nPos>10) return 0;
		if (nPos==1) {
			return (nPosValue);
		}
		return (10 * scaleToPosition(nPosValue, nPos-1));
	}

	
	private int getProcessStatus(int id) throws SQLException {
		// -1 marks that no row was found or the query failed; updateProcess treats any negative
		// value as a reason to do nothing.
		int nProcessStatus= -1;
		String sql = "select process from %s where id=?";
		sql = String.format(sql, getProperty("tables.sms_in"));
		Connection conn= null;
		PreparedStatement pstmt= null;
		ResultSet rs = null;
		try{
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			rs = pstmt.executeQuery();
			// Only the first row's process value is read; the break ends the loop after it.
			while(rs.next()){
				nProcessStatus = rs.getInt("process");
				break;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (rs != null) {
				rs.close();
				rs=null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt=null;
			}
			ConnectionPool.getInstance().returnConnection(conn);		
		}
		return nProcessStatus;
	}
	
	/* Replaces the digit at position nExtPos of the stored process value with processStatus. */
	public  void updateProcess(int id, int processStatus, int nExtPos) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		// Reads the current value with its own pooled connection before the update below uses
		// another; the read and write are separate calls.
		int nCurStatus= getProcessStatus(id);
		if (nCurStatus < 0) return;
		// Positions outside 1–10 are ignored, matching the range of the digit helpers.
		if (nExtPos<1 || nExtPos>10) return;
		int nCurPosVal= weightedDigitAt(nCurStatus, nExtPos);
		int nNewPosVal= scaleToPosition(processStatus, nExtPos);
		// When the target digit already has the requested value, no write is issued.
		if (nCurPosVal == nNewPosVal) return;
		
		// Subtracts the old weighted digit and adds the new one, e.g. process 21, processStatus 3
		// at position 1 gives 21 − 1 + 3 = 23; processStatus 0 at position 2 of 23 gives 23 − 20 +
		// 0 = 3.
		int nUpdateVal= nCurStatus - nCurPosVal + nNewPosVal;
		String sql = "update  %s set  process = ? where id = ? ";
		sql = String.format(sql, getProperty("tables.sms_in"));
		Connection conn= null;
		PreparedStatement pstmt= null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, nUpdateVal);
			pstmt.setInt(2, id);
			pstmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);		
		}
	}

	
	public  List<InboundMessage> getProcess(int processStatus, int nExtPos) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		List<InboundMessage> msgList = new ArrayList<InboundMessage>();
		// Only positions 1 and 2 are supported, matching the two-digit process values that
		// dealOldMsg clamps to 99.
		if (nExtPos<1 || nExtPos>2) return msgList;

		int nNewPosVal = scaleToPosition(processStatus, nExtPos);
		String sql="";
		if (nExtPos==1) {
			// Matches rows whose units digit is processStatus and whose tens digit is 0–3, e.g.
			// processStatus 2 selects 2, 12, 22 and 32.
			sql = "select id,gateway_id,text,originator from  %s where process="+nNewPosVal+" or process="+(nNewPosVal+10)+" or process="+(nNewPosVal+20)+" or process="+(nNewPosVal+30);
		} else if (nExtPos==2) {
			// Matches rows whose tens digit is processStatus and whose units digit is 0–2, e.g.
			// processStatus 4 selects 40, 41 and 42. A processStatus outside 1–9 scales to 0, so
			// the query selects 0, 1 and 2.
			sql = "select id,gateway_id,text,originator from  %s where process="+nNewPosVal+" or process="+(nNewPosVal+1)+" or process="+(nNewPosVal+2);
		}

		sql = String.format(sql, getProperty("tables.sms_in"));
		Connection conn= null;
		PreparedStatement pstmt= null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// The message date is the current time rather than a stored column, and the row id
				// is carried as the push message id for later updateProcess calls.
				InboundMessage inboundMessage = new InboundMessage(new Date(), rs.getString("originator"), rs.getString("text"), rs.getString("gateway_id"));
				inboundMessage.setPushMsgId(rs.getInt("id"));
				msgList.add(inboundMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (rs != null) {
				rs.close();
				rs=null;
			}
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);		
		}
		return msgList;
	}
	/*
	 * 方法用途: 对数据库中的process进行条件查询操作
	 * 实现步骤: 1、判断查询序列的值是否合法
	 * 			2、判断是否下载较多的短信
	 * 			3、通过条件查询数据库中相应的参数
	 * 			4、通过循环和设置给待下载信息类一些参数
	 * */
	public  List<InboundMessage> getProcessExt(int processStatus, int nExtPos, int nMaxCount) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		List<InboundMessage> msgList = new ArrayList<InboundMessage>();
		if (nExtPos<1 || nExtPos>2) return msgList;
		// The limit is clamped: below 1 becomes 5 and above 100 becomes 100, e.g. 0 gives 5 and
		// 250 gives 100.
		int nMaxIndex=nMaxCount;
		if (nMaxIndex<1) nMaxIndex=5;
		if (nMaxIndex>100) nMaxIndex=100;
		int nNewPosVal= scaleToPosition(processStatus, nExtPos);
		String sql="";
		if (nExtPos==1) {
			// Same digit matching as getProcess, plus the two date columns read below.
			sql = "select id,gateway_id,text,originator,message_date,receive_date from  %s where process="+nNewPosVal+" or process="+(nNewPosVal+10)+" or process="+(nNewPosVal+20)+" or process="+(nNewPosVal+30);
		} else if (nExtPos==2) {
			sql = "select id,gateway_id,text,originator,message_date,receive_date from  %s where process="+nNewPosVal+" or process="+(nNewPosVal+1)+" or process="+(nNewPosVal+2);
		}
		sql = String.format(sql, getProperty("tables.sms_in"));
		Connection conn= null;
		PreparedStatement pstmt= null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			int nCountIndex=0;
			// rs.next() is evaluated before the counter, so with a limit of 5 exactly five rows
			// are mapped; the sixth test advances the cursor but ends the loop.
			while (rs.next() && nCountIndex++ < nMaxIndex) {
				Timestamp timeMsg= rs.getTimestamp("message_date");
				Timestamp timeRecv= rs.getTimestamp("receive_date");
				// receive_date becomes the message's date, while message_date is formatted by
				// DateFormat and stored through setUserid, giving "" when that column is null.
				InboundMessage inboundMessage = new InboundMessage(timeRecv, rs.getString("originator"), rs.getString("text"), rs.getString("gateway_id"));
				inboundMessage.setPushMsgId(rs.getInt("id"));
				inboundMessage.setUserid(DateFormat(timeMsg));
				msgList.add(inboundMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (rs != null) {
				rs.close();
				rs=null;
			}
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);		
		}
		return msgList;
	}
	/*
	 * 方法用途: 进行条件查询
	 * */
	public  List<InboundMessage> getProcessFail(int processStatus, long day) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
		List<InboundMessage> msgList = new ArrayList<InboundMessage>();
		long starttime=new Date().getTime();
		// Days are converted to milliseconds, e.g. 2 gives 172800000, and the cutoff is that far
		// before now.
		day=day*24*60*60*1000;
		long endtime = starttime-day;
		Timestamp sTime = new Timestamp(endtime);
		// Unlike getProcess, process must equal processStatus exactly; rows received at or after
		// the cutoff are returned, with the cutoff embedded as a quoted Timestamp literal.
		String sql = "select id,gateway_id,text,originator from  " + getProperty("tables.sms_in") + " where  process = " + processStatus+ " and receive_date >= '"+sTime+"'";
		Connection conn= null;
		PreparedStatement pstmt= null;
		ResultSet rs = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// As in getProcess, each message is dated with the current time and carries the
				// row id as its push message id.
				InboundMessage inboundMessage = new InboundMessage(new Date(), rs.getString("originator"), rs.getString("text"), rs.getString("gateway_id"));
				inboundMessage.setPushMsgId(rs.getInt("id"));
				msgList.add(inboundMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (rs != null) {
				rs.close();
				rs=null;
			}
			if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			ConnectionPool.getInstance().returnConnection(conn);		
		}
		return msgList;
	}

	/**
	 * 等待发送短信方法：
	 * @param pageNo
	 * @param user
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public abstract Page waitForSendMsgList(int pageNo, User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException;
	
	/**
	 * 获得用户列表
	 * @param pageNo
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public abstract Page getUserList(int pageNo) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException;
	

	/**
	 * 获得用户充值明细信息
	 * @param userId
	 * @param pageNo
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	public abstract Page getAddRecordList(String userId, int pageNo) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException;
	
	
	/**
	 * 取消短信发送
	 * @param user
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public abstract void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;
	
	
	/**
	 * 删除已取消的短信
	 * @param user
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public abstract void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;
	
	/**
	 * 查询短信信息
	 * @param condition
	 * @param user
	 * @return
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public abstract Page findMsgByCondition(Condition condition, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException;
	
	/**
	 * 查询所有短信信息
	 * @param condition
	 * @param user
	 * @return
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public abstract List findAllMsgByCondition(Condition condition, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException;


	/**
	 * 产生匹配条件的待确认短信SQL语句串
	 * @param gatewayid
	 * @return
	 */
	protected String GenerateRecvSQL(String gatewayid) {
		String sql = "";
		// An empty gatewayid adds no filter. A null gatewayid fails the equals test and produces "
		// where gateway_id='null' ".
		if (!"".equals(gatewayid)) {
			sql = " where gateway_id='"+gatewayid+"' ";
		} 
		return sql;
	}
	
	/**
	 * 产生匹配条件的带指定最大收信id参数的待确认短信SQL语句串(http接收短信时)
	 * @param minId 收信最大id
	 * @param gatewayid
	 * @return
	 */
	protected String GenerateRecvSQL(String gatewayid, int minId) {
		String sql = "";
		if (!"".equals(gatewayid)) {
			// The fragment starts with a space so it can be appended to a table name, e.g. gateway
			// "g" and minId 100 give " where gateway_id='g' and id>100"; with an empty gateway
			// only " where id>100" remains.
			sql = " where gateway_id='"+gatewayid+"' and id>" + minId;
		} else {
			sql = " where id>" + minId;
		}
		return sql;
	}

	
	/* Picks the gateway flag for unassigned messages from the configured priority order. */
	private String getUsingFlag() {
		// "*" is both the device flag and the fallback, returned when none of the three channels
		// is set to "yes" or the order number is outside 0–5.
		String flag ="*";
		// A non-numeric settings.using_sorted throws NumberFormatException; when called from
		// updateMessages it is caught and printed there, leaving the rows unchanged.
		int isorted= Integer.parseInt(JDSMSServer.getInstance().getProperties().getString("settings.using_sorted", "0"));
		// Each channel counts as enabled only when its setting is exactly "yes"; unset settings
		// default to "yes".
		String device_using=JDSMSServer.getInstance().getProperties().getString("settings.device_using","yes");
		String phone_using=JDSMSServer.getInstance().getProperties().getString("settings.phone_using","yes");
		String gateway_using=JDSMSServer.getInstance().getProperties().getString("settings.gateway_using","yes");					
		switch(isorted){
			// Order 0 tries device "*", then gateway "#", then phone "$". A break inside an if
			// leaves the whole switch, so the first enabled channel wins.
			case 0:
				if(device_using.equals("yes")){
					flag ="*";
					break;
				}
				if(gateway_using.equals("yes")){
					flag ="#";
					break;
				}
				if(phone_using.equals("yes")){
					flag ="$";
				}
				break;
			// Order 1 tries device "*", then phone "$", then gateway "#".
			case 1:
				if(device_using.equals("yes")){
					flag ="*";
					break;
				}
				if(phone_using.equals("yes")){
					flag ="$";
					break;
				}
				if(gateway_using.equals("yes")){
					flag ="#";
				}
				break;
			// Order 2 tries gateway "#", then device "*", then phone "$".
			case 2:
				if(gateway_using.equals("yes")){
					flag ="#";
					break;
				}
				if(device_using.equals("yes")){
					flag ="*";
					break;
				}
				if(phone_using.equals("yes")){
					flag ="$";
				}
				break;
			// Order 3 tries gateway "#", then phone "$", then device "*".
			case 3:
				if(gateway_using.equals("yes")){
					flag ="#";
					break;
				}
				if(phone_using.equals("yes")){
					flag ="$";
					break;
				}
				if(device_using.equals("yes")){
					flag ="*";
				}
				break;
			// Order 4 tries phone "$", then device "*", then gateway "#".
			case 4:
				if(phone_using.equals("yes")){
					flag ="$";
					break;
				}
				if(device_using.equals("yes")){
					flag ="*";
					break;
				}
				if(gateway_using.equals("yes")){
					flag ="#";
				}
				break;
			// Order 5 tries phone "$", then gateway "#", then device "*".
			case 5:
				if(phone_using.equals("yes")){
					flag ="$";
					break;
				}
				if(gateway_using.equals("yes")){
					flag ="#";
					break;
				}
				if(device_using.equals("yes")){
					flag ="*";
				}
				break;
			// Any other order number keeps the initial "*".
			default:
				break;
		}
		return flag;
	}	
}
