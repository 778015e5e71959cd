/*
 * Keeps device registration codes and per-device authorization rows in an embedded Derby database
 * under conf/authorize in the working directory, and creates the database and its two tables on
 * first connection. Every helper opens its own connection through connectDB and closes it when it
 * is done. checkDevRegCode checks a code against the device serial through RegCodeGen.
 * checkExistCode then advances that code's elapsed-day counter in jd_codes and compares it with
 * the allowed total, storing the code the first time it is seen. checkDeviceAuth links this to
 * authorize_info by checking the serial's newest stored regcode, which saveAuthorize,
 * initAuthorize and updateAuthorizeTemp write.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.JDSMSServer;

import com.sun.crypto.provider.SunJCE;

import java.io.File;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class NewAuth {

	/**
	 * Embedded Derby URL; connectDB appends ";create=true" only when the database directory is
	 * missing on disk.
	 */
	private final static String url = "jdbc:derby:"+System.getProperty("user.dir")+"/conf/authorize";							//数据库连接
	private final static byte[] deskey = "<DES_KEY>".getBytes();
	
	private static Logger log = Logger.getRootLogger();
	
	static{
		// Registers the SunJCE provider once, when the class is first loaded.
		Security.addProvider(new SunJCE());
	}
	
	/**
	 * Returns a new connection that the caller must close, or null on any failure; missing tables
	 * are created on every call, so any entry point can be the first use.
	 */
	private static Connection connectDB() {
		Connection conn = null;
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");				//加载驱动
			File dbpath = FileUtils.getFile(new String[]{System.getProperty("user.dir"), "conf", "authorize"});
			if( !dbpath.exists() ) {
				System.out.println("db path not exist url: " + url);
				conn = DriverManager.getConnection(url+";create=true", "jindi", "<DB_PASSWORD>");
			}
			else {
				conn = DriverManager.getConnection(url+";create=false", "jindi", "<DB_PASSWORD>");
			}
			if( conn != null ) {		// create missing tables
				// Derby's default schema is the connecting user name in upper case, so the tables
				// created below land in JINDI and are looked up there.
				ResultSet tabRes = conn.getMetaData().getTables(null, "JINDI", "AUTHORIZE_INFO", null);
				if( !tabRes.next() ) {
					System.out.println("not found table - authorize_info");
					String sql = "create table authorize_info (port varchar(40),serialnum varchar(40),regcode varchar(1000),authorize_num int,isauthorize int,authorize_time TimeStamp)";
					Statement stmt = conn.createStatement();
					stmt.execute(sql);
					stmt.close();
				}
				tabRes = conn.getMetaData().getTables(null, "JINDI", "JD_CODES", null);
				if( !tabRes.next() ) {
					String sql = "create table jd_codes (regcode varchar(1000) PRIMARY KEY, total_num INT NOT NULL, past_num INT NOT NULL, first_day INT NOT NULL, last_day INT NOT NULL)";
					Statement stmt = conn.createStatement();
					stmt.execute(sql);
					stmt.close();
				}
			}
		}
		catch( Exception e ) {
			// Failures are logged and leave conn null; every caller checks for null before use.
			log.error("connect authorize failed", e);
		}
		if( conn == null ) System.out.println("连接数据库失败");
		return conn;
	}
	
	private static int getCurHour() {
		// Whole hours since the Unix epoch minus a fixed offset; a clock set before that offset
		// gives a negative value, which callers report as a time error.
		int nHour = (int)((new Date()).getTime()/3600000 - 455824);
		return nHour;
	}
	
	/**
	 * A 23-character code has no day limit and yields 0. A 28-character code must have '-' at
	 * index 23 and a number after it, e.g. a 23-character body plus "-0030" yields 30. Any other
	 * shape, or a number outside 1..9200, yields -1.
	 */
	private static int getDayFromRegCode(String szRegCode) {
		int nCodeLen = szRegCode.length();
		if( nCodeLen == 23 )		return 0;
		if( nCodeLen != 28 )		return -1;
		
		String szMid = szRegCode.substring(23, 24);
		if( !szMid.equals("-") )	return -1;
		
		String szDays = szRegCode.substring(24);
		int nDays = -1;
		try {
			nDays = Integer.parseInt(szDays);
		}
		catch( NumberFormatException e ) {
			
		}
		if( nDays <= 0 || nDays > 9200 )		return -1;
		
		return nDays;
	}
	
	/**
	 * A 23-character code must equal RegCodeGen.getRegCode(serial). For a 28-character code, the
	 * first 23 characters must equal RegCodeGen.getRegCode of the serial joined to the day suffix,
	 * so the day count is bound to the body.
	 */
	private static boolean isValidRegCode(String szRegCode, String szDevNo) {
		int nCodeLen = szRegCode.length();
		if( nCodeLen != 23 && nCodeLen != 28 )		return false;
		if( nCodeLen == 23 ) {
			return RegCodeGen.getRegCode(szDevNo).equals(szRegCode);
		}
		
		String szDays = szRegCode.substring(24);
		int nDays = getDayFromRegCode(szRegCode);
		if( nDays <= 0 )		return false;
		// For example, serial "S1" and suffix "0030" compare the first 23 characters with
		// RegCodeGen.getRegCode("S1-0030").
		return RegCodeGen.getRegCode(szDevNo + "-" + szDays).equals(szRegCode.substring(0, 23));
	}
	
	/**
	 * Inserts a jd_codes row with past_num 0; a 23-character code is stored with total_num 0.
	 */
	private static boolean saveRegCode(String szRegCode) {
		RegCodeInfo retInfo = readRegCodeInfo(szRegCode);
		// An existing row counts as success and is left untouched, so a code is never inserted
		// twice.
		if( retInfo != null )		return true;
		
		int nTotalNum = getDayFromRegCode(szRegCode);
		if( nTotalNum < 0 )		return false;
		
		// first_day and last_day hold hour counts from getCurHour, not day numbers.
		int nFirstDay = getCurHour();
		if( nFirstDay < 0 )		return false;
		int nLastDay = nFirstDay;
		
		boolean bOk = false;
		String sql = "insert into jd_codes (regcode,total_num,past_num,first_day,last_day) VALUES (?,?,0,?,?)";
		
		Connection conn = connectDB();
		if( conn != null ) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, szRegCode);
				stmt.setInt(2, nTotalNum);
				stmt.setInt(3, nFirstDay);
				stmt.setInt(4, nLastDay);
				stmt.executeUpdate();
				bOk = true;
			} catch( SQLException e ) {
				
			}
			DbUtils.closeQuietly(conn, stmt, rs);
		}
		return bOk;
	}
	
	private static RegCodeInfo readRegCodeInfo(String szRegCode) {
		String sql = "select total_num, past_num, first_day, last_day from jd_codes where regcode=?";
		
		RegCodeInfo retInfo = null;
		Connection conn = connectDB();
		if( conn != null ) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, szRegCode);
				rs = stmt.executeQuery();
				if( rs.next() ) {
					retInfo = new RegCodeInfo();
					retInfo.totalNum = rs.getInt(1);
					retInfo.pastNum = rs.getInt(2);
					retInfo.firstDay = rs.getInt(3);
					retInfo.lastDay = rs.getInt(4);
					retInfo.regCode = szRegCode;
				}
			} catch( SQLException e ) {
				retInfo = null;
			}
			DbUtils.closeQuietly(conn, stmt, rs);
		}
		return retInfo;
	}
	
	/**
	 * Advances past_num by the number of whole days since last_day. It returns false, and changes
	 * nothing, for unknown codes, codes with no limit, exhausted codes, a negative clock or less
	 * than 24 hours elapsed.
	 */
	private static boolean updateRegCodeInfo(String szRegCode) {
		RegCodeInfo info = readRegCodeInfo(szRegCode);
		if( info == null )		return false;
		if( info.totalNum < 1 )		return false;
		if( info.totalNum <= info.pastNum )		return false;
		
		int nCurHour = getCurHour();
		if( nCurHour < 0 )		return false;
		
		// If the clock now reads earlier than the stored last_day, one day is charged and last_day
		// is moved back to the current hour.
		if( nCurHour < info.lastDay ) {
			boolean bOk = false;
			String sql = "update jd_codes set past_num=" + (info.pastNum+1);
			sql += (", last_day="+nCurHour);
			sql += (" where regcode=?");
			
			Connection conn = connectDB();
			if( conn != null ) {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, szRegCode);
					stmt.executeUpdate();
					bOk = true;
				} catch( SQLException e ) {
					
				}
				DbUtils.closeQuietly(conn, stmt, rs);
			}
			return bOk;
		}
		// For example, last_day 1000 and current hour 1050 give a difference of 50, nSpace 2 and
		// nDayPass 2, so past_num rises by 2 and last_day becomes 1048; the leftover 2 hours count
		// toward the next day.
		int nSpace = (nCurHour-info.lastDay)%24;
		int nDayPass = (nCurHour-info.lastDay-nSpace)/24;
		if( nDayPass > 0 ) {
			boolean bOk = false;
			String sql = "update jd_codes set past_num=" + (info.pastNum+nDayPass);
			sql += (", last_day="+(info.lastDay+nDayPass*24));
			sql += (" where regcode=?");
			
			Connection conn = connectDB();
			if( conn != null ) {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, szRegCode);
					stmt.executeUpdate();
					bOk = true;
				} catch( SQLException e ) {
					
				}
				DbUtils.closeQuietly(conn, stmt, rs);
			}
			return bOk;
		}
		return false;
	}
	
	// 0:recode not exist, 1:valid, 2:user count out of range, 3:time error
	public static int checkExistCode(String szCode) {
		// The counter is advanced before the row is read, so the status reflects elapsed time;
		// every call can therefore change past_num.
		updateRegCodeInfo(szCode);
		RegCodeInfo retInfo = readRegCodeInfo(szCode);
		if( retInfo == null )		return 0;
		
		System.out.println("total="+retInfo.totalNum+",pass="+retInfo.pastNum+",first="+retInfo.firstDay+",last="+retInfo.lastDay);
		// A total below 1, as stored for 23-character codes, means no day limit.
		if( retInfo.totalNum < 1 )		return 1;
		
		if( retInfo.totalNum <= retInfo.pastNum )		return 2;
		
		if( getCurHour() < 0 )		return 3;
		
		return 1;
	}
	
	// 0:invalid, 1:valid, 2:user count out of range, 3:time error
	public static int checkDevRegCode(String serialnum, String szCode) {
		// Returns 0 if the code fails the serial check. A code already stored returns
		// checkExistCode's status directly; a status of 0 there means it is new, so it is saved
		// and reported as 1 when the insert succeeds.
		if( !isValidRegCode(szCode, serialnum) )		return 0;
		
		int nStat = checkExistCode(szCode);
		if( nStat > 0 )		return nStat;
		
		if( getCurHour() < 0 )		return 3;
		
		if( saveRegCode(szCode) )	return 1;
		return 0;
	}
	
	/**
	 * Upserts the serial's authorize_info row; a null regcode is stored as an empty string, which
	 * checkDeviceAuth rejects.
	 */
	public static void saveAuthorize(String port, String serialnum, String regcode) throws Exception {
		if(null==regcode)
			regcode = "";
		String sql = "select count(1) from authorize_info where serialnum=?";
		
		Connection conn = connectDB();
		if( conn == null )		return;
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		// count(1) always returns exactly one row, so next() is not tested.
		rs.next();
		int count = rs.getInt(1);
		PreparedStatement updStmt;
		if( count == 0 ) {							//无记录
			// New rows start with authorize_num 88 and isauthorize 0.
			sql = "insert into authorize_info values(?,?,?,88,0,CURRENT_TIMESTAMP)";
			updStmt = conn.prepareStatement(sql);
			updStmt.setString(1, port);
			updStmt.setString(2, serialnum);
			updStmt.setString(3, regcode);
		}
		else {										//有记录
			// An existing row keeps its authorize_num; only regcode, port and timestamp change,
			// and isauthorize is reset to 0.
			sql = "update authorize_info set regcode =?,isauthorize=0, port=?,authorize_time=CURRENT_TIMESTAMP  where serialnum=?";
			updStmt = conn.prepareStatement(sql);
			updStmt.setString(1, regcode);
			updStmt.setString(2, port);
			updStmt.setString(3, serialnum);
		}
		updStmt.executeUpdate();
		DbUtils.closeQuietly(updStmt);
		DbUtils.closeQuietly(conn, stmt, rs);
	}
	
	public static void updateAuthorizeTemp() throws Exception {
		JDSMSServer.getInstance().userConsolePrint("f1", "updateAuthorizeTemp no param");
	}
	
	/**
	 * Inserts a row with regcode '0' only when the serial has none; checkDeviceAuth treats '0' as
	 * unauthorized.
	 */
	public static void updateAuthorizeTemp(String port, String serialnum) throws Exception {
		JDSMSServer.getInstance().userConsolePrint("f1", "updateAuthorizeTemp: " + port + "," + serialnum);
		String sql = "select count(1) from authorize_info where serialnum=?";
		Connection conn = connectDB();
		if( conn == null )		return;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		if( count == 0 ) {							//无记录
			sql = "insert into authorize_info values(?,?,'0',88,0,CURRENT_TIMESTAMP)";
			PreparedStatement insStmt = conn.prepareStatement(sql);
			insStmt.setString(1, port);
			insStmt.setString(2, serialnum);
			insStmt.executeUpdate();
			DbUtils.closeQuietly(insStmt);
		}
		DbUtils.closeQuietly(conn, stmt, rs);
	}
	
	/**
	 * A missing row (null) or no connection (empty string) both give 0, while any exception,
	 * including a non-numeric value, gives -9999.
	 */
	public static int getAvaliableNum(String serialnum) {
		int num = 0;
		try {
			String szRet = NewAuth.getAuthorizeInfo(serialnum, "authorize_num");
			JDSMSServer.getInstance().userConsolePrint("f1", "authorize_num ret: " + szRet);
			if( szRet == null || szRet.isEmpty() )		szRet = "0";
			num = Integer.valueOf(szRet);
		} catch (Exception e) {
			JDSMSServer.getInstance().userConsolePrint("f1", "getAvaliableNum error: " + e.toString());
			return -9999;
		}	
		return num;
	}
	
	public static void updateAvaliableNum(String serialnum, int num) throws SQLException {
		String sql = "update authorize_info set authorize_num=? where serialnum=?";
		
		Connection conn = connectDB();
		if( conn == null )		return;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setInt(1, num);
		stmt.setString(2, serialnum);
		stmt.executeUpdate();
		
		DbUtils.closeQuietly(conn, stmt, null);
	}
	
	// key is a column name chosen by the caller, not user input
	public static String getAuthorizeInfo(String serialnum, String key) throws Exception {
		// Rows are ordered newest authorize_time first and only the first is read, so the latest
		// write for a serial wins; no matching row returns null.
		String sql = "select "+key+" from authorize_info where serialnum=? order by authorize_time desc";
		Connection conn = connectDB();
		if( conn == null )		return "";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		if(rs.next()){
			if(key=="authorize_time"){
				Date date = rs.getTimestamp(key);
				// The timestamp is formatted with a fixed Chinese date pattern.
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
				DbUtils.closeQuietly(conn, stmt, rs);
				return format.format(date);
			}else if(key=="regcode"){
				String tmp = rs.getString(key);
				DbUtils.closeQuietly(conn, stmt, rs);
				return tmp;
			}else{
				// Values other than regcode are trimmed, since the varchar columns may carry
				// padding from earlier writes.
				String result = rs.getString(key).trim();
				DbUtils.closeQuietly(conn, stmt, rs);
				return result;
			}
		}
		DbUtils.closeQuietly(conn, stmt, rs);
		return null;
	}

    /**
     * Like saveAuthorize but insert-only: an existing row for the serial is never changed.
     */
    public static void initAuthorize(String port, String serialnum, String regcode) throws Exception {
    	if(null==regcode) regcode = "";
    	String sql = "select count(1) from authorize_info where serialnum=?";
    	
    	Connection conn = connectDB();
    	if( conn == null )		return;
    	
	    PreparedStatement stmt = conn.prepareStatement(sql);
	    stmt.setString(1, serialnum);
	    ResultSet rs = stmt.executeQuery();
	    rs.next();
	    int count = rs.getInt(1);
	    if( count == 0 ) {						//无记录
	    	sql = "insert into authorize_info values(?,?,?,"+(88)+","+0+",CURRENT_TIMESTAMP)";
	    	PreparedStatement insStmt = conn.prepareStatement(sql);
	    	insStmt.setString(1, port);
	    	insStmt.setString(2, serialnum);
	    	insStmt.setString(3, regcode);
	    	insStmt.executeUpdate();
	    	DbUtils.closeQuietly(insStmt);
	    }
	    DbUtils.closeQuietly(conn, stmt, rs);
    }

	/**
	 * Opens and closes a connection only for its side effect of creating the database and tables.
	 */
	public static void createAuthorize() {
		Connection conn = connectDB();
		if( conn == null )		return;
		DbUtils.closeQuietly(conn);
	}
	
	/**
	 * In-memory copy of one jd_codes row; pastNum counts charged days and firstDay and lastDay are
	 * hour counts.
	 */
	public static class RegCodeInfo {
		public String regCode;
		public int totalNum;
		public int pastNum;
		public int firstDay;
		public int lastDay;
	}
	
	/**
	 * True only when the serial's newest stored regcode passes checkDevRegCode with status 1. A
	 * read failure is logged and treated as no code.
	 */
	public static boolean checkDeviceAuth(String serialnum) {
		String regcode = null;
		try {
			regcode = NewAuth.getAuthorizeInfo(serialnum, "regcode");
		} catch (Exception e) {
			log.error("获取授权信息异常。", e);
		}
		if( regcode == null )		return false;
		if( regcode.isEmpty() )		return false;
		if( regcode.equals("-") )	return false;
		if( regcode.equals("0") )	return false;
		
		// This may insert the code into jd_codes and advance its day counter as a side effect.
		int nStat = NewAuth.checkDevRegCode(serialnum, regcode);
		if( nStat == 1 )	return true;
		return false;
	}
	
}
