/*
 * Holds one process-wide HikariCP pool for the db1 database, configured from the server's
 * properties. The constructor or initConnectionPool loads driver, URL, user and password into
 * fields. createPool builds the data source from those fields, and getConnection hands out
 * connections, rebuilding the pool if it has been closed. Callers give connections back through
 * returnConnection and shut everything down with closeConnectionPool.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.helper.Logger;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionPool
{

    /**
     * Built when the class is initialised, so JDSMSServer's properties must already be loadable at
     * that point.
     */
    private static final ConnectionPool cache = new ConnectionPool();

    private String driverClassName = "";

    private String jdbcUrl = "";

    private String username = "";

    private String password = "";

    private HikariDataSource dataSource = null;

    /**
     * Any missing key falls back to an empty string, so an incomplete config only fails later,
     * when createPool connects.
     */
    public ConnectionPool()
    {
        driverClassName = JDSMSServer.getInstance().getProperties().getString("db1.driver", "");
        jdbcUrl = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
        username = JDSMSServer.getInstance().getProperties().getString("db1.username", "");
        String szTmpEnc = JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
        String szTmpPwd = JDSMSServer.getInstance().getProperties().getString("db1.password", "");
        String szDbPwd = szTmpPwd;
        // Only the exact value "1" in db1.enc makes db1.password go through PwdConf.decPwd; any
        // other value, including empty, uses the password as written.
        if ((szTmpEnc != null) && (szTmpEnc.equals("1"))) {
            szDbPwd = PwdConf.decPwd(szTmpPwd);
        }
        password = szDbPwd;

    }

    /**
     * 初始化连接池配置信息
     */
    public void initConnectionPool(){


        // Re-reads the same keys as the constructor; the new values only take effect for a pool
        // built afterwards by createPool.
        driverClassName = JDSMSServer.getInstance().getProperties().getString("db1.driver", "");
        jdbcUrl = JDSMSServer.getInstance().getProperties().getString("db1.url", "");
        username = JDSMSServer.getInstance().getProperties().getString("db1.username", "");
        String szTmpEnc = JDSMSServer.getInstance().getProperties().getString("db1.enc", "");
        String szTmpPwd = JDSMSServer.getInstance().getProperties().getString("db1.password", "");
        String szDbPwd = szTmpPwd;
        if ((szTmpEnc != null) && (szTmpEnc.equals("1"))) {
            szDbPwd = PwdConf.decPwd(szTmpPwd);
        }
        password = szDbPwd;

    }

    /**
     * Get the ConnectionPool instance
     *
     * @return the shared pool
     */
    public static final ConnectionPool getInstance()
    {
        return cache;
    }

    /**
     * isPoolCreate
     *
     * @return boolean true if pool is create , otherwise return false;
     */
    public boolean isPoolCreate()
    {
        boolean isCreated = (dataSource != null);

        return isCreated;
    }

    /**
     * 创建连接池
     */
    public void createPool()
    {

        // The pool keeps up to 30 connections and tries to hold at least 5 idle ones.
        dataSource = new HikariDataSource();
        dataSource.setDriverClassName(driverClassName);
        dataSource.setJdbcUrl(jdbcUrl);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        dataSource.setMaximumPoolSize(30);
        dataSource.setMinimumIdle(5);

        String type = JDSMSServer.getInstance().getProperties().getString("db1.type", "");

        // db1.type is matched ignoring case; a type not listed here gets no test query at all.
        if ("mysql".equalsIgnoreCase(type) || "oracle".equalsIgnoreCase(type) || "mysql8".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        if ("DM7".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        if ("OSCAR7".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }

        if ("KINGBASE8".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }
        if ("GBASE8A".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 from dual ");
        }

        if ("mssql".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 ");
        }
        if ("postgresql".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 ");
        }

        if ("HIGHGO45".equalsIgnoreCase(type)) {
            dataSource.setConnectionTestQuery("select 1 ");
        }

    }

    /**
     * 从池中获得连接
     *
     * @return Connection
     * @throws SQLException
     */
    public Connection getConnection()
            throws SQLException
    {
        HikariDataSource ds;
        // The closed check and rebuild are locked so that two callers can't rebuild at once;
        // borrowing happens outside the lock through the local copy. createPool must have run
        // first, since a null dataSource is not handled here.
        synchronized (this) {
            if (dataSource.isClosed()) {
                dataSource = null;
                createPool();
            }
            ds = dataSource;
        }

        Connection conn = ds.getConnection();

        return conn;
    }

    /**
     * 使用完毕，归还连接
     *
     * @param conn
     */
    public void returnConnection(Connection conn)
    {
        try {
            if (conn != null) {
                // Closing a Hikari connection hands it back to the pool; a null argument is
                // ignored.
                conn.close();
            }
        } catch (SQLException e) {
            // Failures are logged and not rethrown, so callers can always call this in a finally
            // block.
            Logger.getInstance().logError("关闭连接时出现问题", e, null);
        }
    }

    /**
     * 关闭连接池
     */
    public void closeConnectionPool()
    {
        if (dataSource == null) {
            Logger.getInstance().logError(" 连接池不存在，无法关闭 !", null, null);
            return;
        }

        // After this, the next getConnection sees the closed pool and builds a new one.
        dataSource.close();
    }

}
