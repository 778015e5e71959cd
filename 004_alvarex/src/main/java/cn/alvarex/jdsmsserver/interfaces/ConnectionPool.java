/*
 * Holds one shared HikariCP data source for the server's main database, configured from the db1.*
 * properties. The constructor and initConnectionPool both read the driver, URL, user and password,
 * and decode the password through PwdConf when db1.enc is "1". createPool builds the data source
 * from those fields, so settings re-read by initConnectionPool reach the pool only if createPool
 * runs afterwards. getConnection hands out connections and rebuilds the pool when it finds it
 * closed; returnConnection gives them back by closing them.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.helper.Logger;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 连接池类
 */
public class ConnectionPool {

	// 单例
	private static final ConnectionPool cache = new ConnectionPool();
	
	/**
	 * Connection settings copied from the db1.* properties. createPool reads them, so they must be
	 * filled before it runs.
	 */
	private String dbDriver = "";
	private String dbUrl = "";
	private String dbUsername = "" ;
	private String dbPassword = "" ;
	private HikariDataSource dataSource = null;

	/**
	 * Runs once, when the static singleton is created on class load, so JDSMSServer.getInstance()
	 * and its properties must already be available by then.
	 */
	public ConnectionPool() {
		dbDriver =JDSMSServer.getInstance().getProperties().getString("db1.driver", "");
		dbUrl = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
		dbUsername = JDSMSServer.getInstance().getProperties().getString("db1.username", "");
		String szTmpEnc = JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
		String szTmpPwd = JDSMSServer.getInstance().getProperties().getString("db1.password", "");
		String szDbPwd = szTmpPwd;

		// Only the exact value "1" marks the stored password as encoded; any other value,
		// including the empty default, is used as written.
		if (szTmpEnc != null &&  szTmpEnc.equals("1")) {
			szDbPwd = PwdConf.decPwd(szTmpPwd);
		}

		dbPassword = szDbPwd;
	}

	/**
	 * Repeats the constructor's reads so that settings changed after class load take effect. It
	 * does not touch an existing data source, so createPool must be called afterwards to use them.
	 */
	public void initConnectionPool() {

		dbDriver =JDSMSServer.getInstance().getProperties().getString("db1.driver", "");
		dbUrl = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
		dbUsername = JDSMSServer.getInstance().getProperties().getString("db1.username", "");
		String szTmpEnc = JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
		String szTmpPwd = JDSMSServer.getInstance().getProperties().getString("db1.password", "");

		String szDbPwd = szTmpPwd;

		if (szTmpEnc != null &&   szTmpEnc.equals("1") ) {
			szDbPwd = PwdConf.decPwd(szTmpPwd);
		}

		dbPassword = szDbPwd;

	}

	// 获取实例
	public static final ConnectionPool getInstance() {
		return cache;
	}

	// 判断连接池是否创建成功
	public boolean isPoolCreate() {
		// True once createPool has run, even if the pool has since been closed.
		if (dataSource == null) {
			return false;
		} else {
			return true;
		}
	}



	// 创建连接池
	public void createPool() {

		dataSource = new HikariDataSource();
		dataSource.setDriverClassName(dbDriver);
		dataSource.setJdbcUrl(dbUrl);
		dataSource.setUsername(dbUsername);
		dataSource.setPassword(dbPassword);
		// The pool holds at most 30 connections and tries to keep at least 5 idle.
		dataSource.setMaximumPoolSize(30);
		dataSource.setMinimumIdle(5);

		// The test query depends on db1.type, compared without regard to case. The listed types
		// use the dual form, mssql and postgresql use a bare select 1, and any other type leaves
		// HikariCP's default validation in place.
		String type = JDSMSServer.getInstance().getProperties().getString("db1.type","");
		if("mysql".equalsIgnoreCase(type) || "oracle".equalsIgnoreCase(type) || "mysql8".equalsIgnoreCase(type)) {
			dataSource.setConnectionTestQuery("select 1 from dual ");
		}
		if("DM7".equalsIgnoreCase(type)) {
			dataSource.setConnectionTestQuery("select 1 from dual ");
		}
		if("OSCAR7".equalsIgnoreCase(type)) {
			dataSource.setConnectionTestQuery("select 1 from dual ");
		}
		if("KINGBASE8".equalsIgnoreCase(type)) {
			dataSource.setConnectionTestQuery("select 1 from dual ");
		}
		if("GBASE8A".equalsIgnoreCase(type)) {
			dataSource.setConnectionTestQuery("select 1 from dual ");
		}
		if("mssql".equalsIgnoreCase(type)){
			dataSource.setConnectionTestQuery("select 1 ");
		}
		if("postgresql".equalsIgnoreCase(type)){
			dataSource.setConnectionTestQuery("select 1 ");
		}

	}

	// 实现从连接池中获得一个连接
	public Connection getConnection() throws SQLException {
		HikariDataSource ds;
		// The closed check and the rebuild happen under the lock, so two threads that find a
		// closed pool create only one new pool. The connection itself is fetched outside the lock
		// from the local copy. dataSource must already exist, because this method does not call
		// createPool when it is null.
		synchronized (this) {
			if (dataSource.isClosed()) { // 连接池已关闭时重新创建连接池
				dataSource = null;
				createPool();
			}
			ds = dataSource;
		}
		Connection conn = ds.getConnection();
		return conn;
	}

	// 实现将连接放回到连接池中
	public void returnConnection(Connection conn) {
		// Closing a pooled connection hands it back to HikariCP rather than ending it. A null
		// connection is ignored, and a failure is only logged.
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			Logger.getInstance().logError("关闭连接时出现问题", e, null);
		}

	}

	// 关闭连接池
	public void closeConnectionPool() {
		// Only logs when createPool never ran. Closing leaves the field set, so a later
		// getConnection sees the closed pool and rebuilds it.
		if (dataSource == null) {
			Logger.getInstance().logError(" 连接池不存在，无法关闭 !", null, null);
			return;
		}
		dataSource.close();
	}
}
