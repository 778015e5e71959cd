/*
 * Stores authorization records in an embedded Derby database under conf/authorize in the working
 * directory. It uses one table, authorize_info, looked up by serial number or port, holding the
 * registration code, remaining count, authorized flag and a timestamp. Each method opens its own
 * connection through connectDB, which creates the database and table on first use. The save, init
 * and update methods check for an existing row by serial number, then insert or update; new rows
 * start with an authorize_num of 88. The lookups read the newest row by authorize_time.
 */
package cn.alvarex.jdsmsserver.web;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;


public class Authorize1
{

	/**
	 * Derby JDBC URL. connectDB appends ;create=true or ;create=false to it.
	 */
	private final static String url = "jdbc:derby:"+System.getProperty("user.dir")+"/conf/authorize";
	

	private static final byte[] deskey = ("changeme").getBytes();// 密钥
	
	private static final java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
	private static final java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
	private static Logger log ;
	static 
	{
		log = Logger.getRootLogger();
		// Registers the SunJCE provider once, at class load.
		Security.addProvider(new SunJCE());//安全服务提供者
	}
	
	 /**
	  * Whether the database directory exists decides the path. When it is missing, the method
	  * creates the database and the authorize_info table; otherwise it only opens the database.
	  * Any failure is logged and null is returned, and callers treat null as a reason to return
	  * early.
	  */
	 private static Connection connectDB(){
		Connection conn = null;
		try{
			
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			File dbpath = FileUtils.getFile(""+System.getProperty("user.dir"),"conf","authorize");
			if(!dbpath.exists()){
				conn = DriverManager.getConnection(url+";create=true", "DB_USER", "DB_PASSWORD");
				String sql = "create table authorize_info (port varchar(40),serialnum varchar(40),regcode varchar(1000),"
						+ "authorize_num int,isauthorize int,authorize_time TimeStamp)";
				Statement stmt = conn.createStatement();
				stmt.execute(sql);
				stmt.close();
			}else{
				conn = DriverManager.getConnection(url+";create=false", "DB_USER", "DB_PASSWORD");
			}
		}catch (Exception e) {
			log.error("connect authorize failed",e);
		}
		if(conn == null){
			System.out.println("连接数据库失败");
		}
		return conn;
	}
	
	 /**
	  * Only opens and closes a connection, so its effect is the first-time creation done by
	  * connectDB.
	  */
	 public static void createAuthorize(){
		Connection conn = connectDB();
		if(conn == null)
			return ;
		DbUtils.closeQuietly(conn);
	}
	
	/**
	 * 根据端口号查询授权信息
	 */
	public static boolean isAuthorized1(String port) throws Exception{
		// Only the newest row for the port counts, and only an isauthorize of exactly 1 gives
		// true. No matching row gives false.
		boolean flag = false;
		String sql = "select isauthorize from authorize_info  where port=? order by authorize_time desc";
		Connection conn = connectDB();
		if(conn == null)
			return false;
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, port);
		ResultSet rs = stmt.executeQuery();
		if(rs.next()){
			int i = rs.getInt("isauthorize");
			if(i == 1){
				flag = true;
			}
		}
		
		DbUtils.closeQuietly(conn,stmt,rs);
		return flag;
	}
	
	/**
	 * 根据序列号查询授权信息
	 */
	public static boolean isAuthorized2(String serialnum) throws Exception{
		// Same rule as isAuthorized1, but matched on serial number.
		boolean flag = false;
		String sql = "select isauthorize from authorize_info  where ";
		sql += "serialnum =? order by authorize_time desc";
		Connection conn = connectDB();
		if(conn == null)
			return false;
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		if(rs.next()){
			int i = rs.getInt("isauthorize");
			if(i == 1){
				flag = true;
			}
		}
		
		DbUtils.closeQuietly(conn,stmt,rs);
		return flag;
	}
	
	/**
	 * 获取剩余条数
	 */
	public static int getAvaliableNum(String serialnum){
		// Any failure returns -9999 rather than 0. That includes no matching row (getAuthorizeInfo
		// returns null) and an unopenable database (it returns ""), because Integer.valueOf
		// rejects both.
		int num = 0;
		try {
			num = Integer.valueOf(getAuthorizeInfo(serialnum, "authorize_num"));
		} catch (Exception e) {
			return -9999;
		}
		return num;
	}
	
	/**
	 * 更新剩余条数
	 */
	public static void updateAvaliableNum(String serialnum,int num) throws SQLException{
		// Changes every row with this serial number; num is written directly into the SQL text.
		String sql = "update authorize_info set authorize_num="+num+" where serialnum=?";
		Connection conn = connectDB();
		if(conn == null)
			return ;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		stmt.executeUpdate();
		DbUtils.closeQuietly(conn,stmt,null);
	}
	
	/**
	 * 获取序列号的相关授权信息
	 */
	public static String getAuthorizeInfo(String serialnum,String key) throws Exception{
		// key is a column name placed into the SQL text, so it must name one of the table's
		// columns. Returns "" when the database cannot be opened, null when no row matches, and
		// otherwise the value from the newest row.
		String sql = "select "+key+" from authorize_info  where serialnum=? order by authorize_time desc";
		Connection conn = connectDB();
		if(conn == null)
			return "";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		if(rs.next()){
			if( key == "authorize_time"){
				Date date = rs.getTimestamp(key);
				SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");  
				DbUtils.closeQuietly(conn,stmt,rs);
				return format.format(date);
			}else if( key == "regcode"){
				String tmp = rs.getString(key);
				DbUtils.closeQuietly(conn,stmt,rs);
				return tmp ;
			}else{
				// Other columns are trimmed, which lets getAvaliableNum parse authorize_num with
				// Integer.valueOf.
				String result = rs.getString(key).trim();
				DbUtils.closeQuietly(conn,stmt,rs);
				return result;
			}
		}
		
		DbUtils.closeQuietly(conn,stmt,rs);
		return null;
	}
	
	/**
	 * 保存授权信息信息(增加)
	 */
	public static void saveAuthorize(String port,String serialnum,String regcode,int isAuthorize) throws Exception{
		// A null regcode is stored as empty text.
		if(regcode == null)regcode = "";
		String sql = "select count(1) from authorize_info where serialnum=?";
		Connection conn = connectDB();
		if(conn == null)
			return ;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		// count(1) always yields exactly one row, so the result of next() needs no check.
		rs.next();
		int count = rs.getInt(1);
		PreparedStatement update;
		if(count == 0 ){
			// A new serial number starts with 88 remaining and the current time.
			sql = "insert into authorize_info values(?,?,?,88,?,CURRENT_TIMESTAMP)";
			update = conn.prepareStatement(sql);
			update.setString(1, port);
			update.setString(2, serialnum);
			update.setString(3, regcode);
			update.setInt(4, isAuthorize);
		}else{
			// An existing serial number keeps its remaining count but gets a fresh timestamp,
			// which moves it to the front of the newest-first lookups.
			sql = "update authorize_info set regcode =?,isauthorize=?, port=?,authorize_time=CURRENT_TIMESTAMP "+" where serialnum=?";
			update = conn.prepareStatement(sql);
			update.setString(1, regcode);
			update.setInt(2, isAuthorize);
			update.setString(3, port);
			update.setString(4, serialnum);
		}
		update.executeUpdate();
		DbUtils.closeQuietly(update);
		DbUtils.closeQuietly(conn,stmt,rs);	
	}
	
	/**
	 * 初始化授权信息(只在第一次运行环境才使用)
	 */
	public static void initAuthorize(String port,String serialnum,String regcode) throws Exception{
		// Inserts a row, with isauthorize 0, only when the serial number is new. An existing row
		// is left unchanged.
		if(regcode == null)regcode = "";
		String sql = "select count(1) from authorize_info where serialnum=?";
		Connection conn = connectDB();
		if(conn == null)
			return ;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		if(count == 0 ){
			sql = "insert into authorize_info values(?,?,?,88,"+0+",CURRENT_TIMESTAMP)";
			PreparedStatement insert = conn.prepareStatement(sql);
			insert.setString(1, port);
			insert.setString(2, serialnum);
			insert.setString(3, regcode);
			insert.executeUpdate();
			DbUtils.closeQuietly(insert);
		}
		DbUtils.closeQuietly(conn,stmt,rs);	
	}
	
	/**
	 * 根据序列号更新授权信息
	 */
	public static void updateAuthorize(String port,String serialnum,String regcode,int isAuthorize) throws Exception{ 
		if(regcode == null){
			regcode = "";
		}else{
			System.out.println(regcode);
		}
		String sql = "select count(1) from authorize_info where serialnum=?";
		Connection conn = connectDB();
		if(conn == null)
			return ;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, serialnum);
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		PreparedStatement update;
		if(count == 0 ){
			sql = "insert into authorize_info values(?,?,?,88,?,CURRENT_TIMESTAMP)";
			update = conn.prepareStatement(sql);
			update.setString(1, port);
			update.setString(2, serialnum);
			update.setString(3, regcode);
			update.setInt(4, isAuthorize);
		}else{
			// Unlike saveAuthorize, this update leaves authorize_time as it was, so the row keeps
			// its place in the newest-first lookups.
			sql = "update authorize_info set regcode =?,isauthorize=?, port=? where serialnum=?";
			update = conn.prepareStatement(sql);
			update.setString(1, regcode);
			update.setInt(2, isAuthorize);
			update.setString(3, port);
			update.setString(4, serialnum);
		}
		update.executeUpdate();
		DbUtils.closeQuietly(update);
		DbUtils.closeQuietly(conn,stmt,rs);	
	}
	
	/**
	 * Builds one readable line per row. If an SQLException occurs, it returns whatever was
	 * collected up to that point.
	 */
	public static List<String> getAllInfo(){
		List<String> result = new ArrayList<String>();
		Connection conn = connectDB();
		ResultSet rs = null;
		String  sql = "select port,serialnum,regcode,authorize_num,isauthorize,authorize_time from authorize_info";
		try {
			PreparedStatement pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String port = rs.getString(1);
				String serialnum = rs.getString(2);
				String regcode = rs.getString(3);
				String authorize_num = rs.getString(4);
				String isauthorize = rs.getString(5);
				String authorize_time = rs.getString(6);
				result.add("port= "+port + " serialnum="+serialnum + " regcode=" + regcode + " authorize_num= " + authorize_num + " isauthorize="+isauthorize + " authorize_time="+authorize_time);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Prints the row count and then each row, for inspection from the command line.
	 */
	public static void main(String[] args) throws Exception {
		List<String> list = Authorize1.getAllInfo();
		System.out.println("records have " + list.size());
		Iterator<String> iter = null;
		iter = list.iterator();
		while(iter.hasNext()){
			String info = iter.next();
			System.out.println(info);
		}
	}
}
