/*
 * Serves the data-source configuration page; every action works on one DataSourceBean held in the
 * datasource field, which Init fills from stored settings for interface id "db1". save builds a
 * JDBC URL and driver class per type, writes them into the server's PropertiesConfiguration, saves
 * it and registers or restarts the matching Database interface. test opens a short-lived JDBC
 * connection and runs a trivial query, and initDatabase picks a DatabaseCreator subclass by
 * reflection. Each action forwards to database-config.jsp with a localized message in the
 * global_info attribute. loadDataSource and parseJdbcUrl rebuild host, port and database name from
 * a stored URL.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.crypto.PwdConf;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.jdsmsserver.interfaces.Database;
import cn.alvarex.jdsmsserver.interfaces.Interface;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 数据配置源的配置管理页面，引入了界面变量
 */
public class DataSourceAction extends JDWebAction {

	private static final long serialVersionUID = -7235907240359901762L;
	/**
	 * Shared by every action on this instance; Init reassigns it on each call, and save, test and
	 * initDatabase dereference it, so it must be non-null before they run.
	 */
	private DataSourceBean datasource;
	/**
	 * Raw cluster URL taken from the request in save; it is written to the URL keys only for type
	 * "oracle-rac" and only when it starts with "jdbc:oracle:".
	 */
	private String racurl;

	public void Init(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Reloads the bean from the current properties on every call, so anything held from an
		// earlier request is replaced.
		datasource = loadDataSource("db1");
		// The two combined SQL Server labels are not accepted as a type from the request; they are
		// mssqltype values, and normalizeMssqlType later turns such a type into "mssql" plus that
		// mssqltype.
		if (req.getParameter("datasource.type") != null
				&& !req.getParameter("datasource.type").equals("mssql2000")
				&& !req.getParameter("datasource.type").equals(
						"mssql2005-2017")) {
			datasource.setType(req.getParameter("datasource.type"));
		}
		if (req.getParameter("datasource.port") != null) {
			// A non-numeric port makes parseInt throw NumberFormatException, and the page is not
			// forwarded.
			datasource.setPort(Integer.parseInt(req
					.getParameter("datasource.port")));
		}
		if (req.getParameter("datasource.mstype") != null) {
			datasource.setMssqltype(req.getParameter("datasource.mstype"));
		}
		findForward("database-config.jsp", true, req, resp);
	}

	// 更新
	/**
	 * 更新数据源
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 * @throws ServletException
	 */
	public void save(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String global_info = "";
		racurl = req.getParameter("datasource.racurl");

		// check if this interface is already registred
		int i;
		Interface<? extends Object> inf1 = null;
		// Finds the first registered interface whose id equals the bean's infid; inf1 stays null
		// when none matches, which later decides between creating a new Database and restarting
		// the existing one.
		for (i = 0; i < JDSMSServer.getInstance().getInfList().size(); i++) {
			Interface<? extends Object> inf = JDSMSServer.getInstance()
					.getInfList().get(i);
			if (inf.getId().equals(datasource.getInfid())) {
				inf1 = inf;
				break;
			}
		}
		// Must run before the type branches below, so a type such as "mssql2000" reaches the
		// "mssql" branch with mssqltype set.
		this.normalizeMssqlType();

		PropertiesConfiguration props = JDSMSServer.getInstance()
				.getProperties();
		// Writes the entry as "<infid> ,Database"; loadDataSource recognises the slot by the
		// trimmed second list element "Database".
		props.setProperty(datasource.getInterfaceid(), datasource.getInfid()
				+ " ,Database");
		props.setProperty(datasource.getInfid() + ".type",
				datasource.getType());
		props.setProperty(datasource.getInfid() + ".mssqltype",
				datasource.getMssqltype());

		String url = "";
		String driver = "";
		if (datasource.getType().equalsIgnoreCase("mysql")) {
			url = "jdbc:mysql://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName()
					+ "?useUnicode=true&characterEncoding=utf8";
			driver = "com.mysql.jdbc.Driver";
		} else if (datasource.getType().equalsIgnoreCase("mysql8")) {
			url = "jdbc:mysql://"
					+ datasource.getIp()
					+ ":"
					+ datasource.getPort()
					+ "/"
					+ datasource.getDatabaseName()
					+ "?useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=Asia/Shanghai";
			driver = "com.mysql.cj.jdbc.Driver";
		}  else if (datasource.getType().equalsIgnoreCase("DM7")) {
			url = "jdbc:dm://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "dm.jdbc.driver.DmDriver";
		} else if (datasource.getType().equalsIgnoreCase("OSCAR7")) {
			url = "jdbc:oscar://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "com.oscar.Driver";
		} else if (datasource.getType().equalsIgnoreCase("KINGBASE8")) {
			url = "jdbc:kingbase8://" + datasource.getIp()
					+ ":" + datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "com.kingbase8.Driver";
		} else if (datasource.getType().equalsIgnoreCase("GBASE8A")) {
			url = "jdbc:gbase://" + datasource.getIp()
					+ ":" + datasource.getPort() + "/"
					+ datasource.getDatabaseName()
					+ "?useUnicode=true&characterEncoding=utf8";
			driver = "com.gbase.jdbc.Driver";
		} else if (datasource.getType().equalsIgnoreCase("mssql")) {
			url = "jdbc:sqlserver://" + datasource.getIp() + ":"
					+ datasource.getPort()
					+ ";SelectMethod=cursor;DatabaseName="
					+ datasource.getDatabaseName();
			// If mssqltype is neither label, driver stays empty and is still written to the
			// properties.
			if (datasource.getMssqltype().equalsIgnoreCase("mssql2000")) {
				driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
			} else if (datasource.getMssqltype().equalsIgnoreCase(
					"mssql2005-2017")) {
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			}
		} else if (datasource.getType().equalsIgnoreCase("oracle")) {
			url = "jdbc:oracle:thin:@" + datasource.getIp() + ":"
					+ datasource.getPort() + ":"
					+ datasource.getDatabaseName();
			driver = "oracle.jdbc.OracleDriver";
		} else if (datasource.getType().equalsIgnoreCase("oracle-rac")
				&& isOracleUrl(this.racurl)) {
			url = this.racurl;
			driver = "oracle.jdbc.OracleDriver";
		} else if (datasource.getType().equalsIgnoreCase("postgresql")) {
			url = "jdbc:postgresql://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "org.postgresql.Driver";
		}  else if (datasource.getType().equalsIgnoreCase("HIGHGO45")) {
			url = "jdbc:highgo://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "com.highgo.jdbc.Driver";
		} else {
			// Unknown type: nothing below runs, so the properties object keeps the type keys set
			// above but is not saved here.
			global_info = ResourceManager.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.db_info1")
					+ "["
					+ datasource.getType()
					+ "]"
					+ ResourceManager.getInstance()
							.getBykey(
									ResourceManager.getInstance().m_sDefault)
							.getString("settings.db_info2");
			req.setAttribute("global_info", global_info);

			findForward("/database-config.jsp", true, req, resp);
			return;
		}

		props.setProperty(datasource.getInfid() + ".url", url);
		props.setProperty(datasource.getInfid() + ".driver", driver);
		props.setProperty(datasource.getInfid() + ".username",
				datasource.getUsername());
		// Flag "1" tells loadDataSource to pass the stored password through PwdConf.decPwd when
		// reading it back.
		props.setProperty(datasource.getInfid() + ".enc", "1");
		props.setProperty(datasource.getInfid() + ".password",
				PwdConf.encPwd(datasource.getPassword()));
		props.setProperty(datasource.getInfid() + ".tables.sms_in",
				datasource.getTablesIn());
		props.setProperty(datasource.getInfid() + ".tables.sms_out",
				datasource.getTablesOut());
		props.setProperty(datasource.getInfid() + ".tables.calls",
				datasource.getTablesCall());
		props.setProperty(datasource.getInfid() + ".retries",
				"" + datasource.getRetries());
		props.setProperty(datasource.getInfid()
				+ ".update_outbound_on_statusreport",
				datasource.getUpdate_outbound_on_statusreport());
		props.setProperty(datasource.getInfid() + ".batch_size",
				"" + datasource.getBatch_size());

		if (datasource.getType().equalsIgnoreCase("oracle-rac")) {
			props.setProperty(datasource.getInfid() + ".url.rac", this.racurl);
		}

		try {
			// Saving and the pool init/close share one try, so a failure in any of them takes the
			// failure path.
			props.save();
			ConnectionPool.getInstance().initConnectionPool();
			ConnectionPool.getInstance().closeConnectionPool();
		} catch (Exception e) {
			Logger.getInstance().logError("保存操作时出现异常", e, null);
			global_info = ResourceManager.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString("settings.db_save_failure_info");

			try {
				// refresh re-reads the configuration file, so the in-memory keys set above are
				// replaced by the file's contents.
				JDSMSServer.getInstance().getProperties().refresh();
			} catch (ConfigurationException e1) {
				Logger.getInstance().logError("加载配置文件时出现异常", e, null);
			}
			req.setAttribute("global_info", global_info);
			findForward("/database-config.jsp", true, req, resp);
			return;
		}

		global_info = ResourceManager.getInstance()
				.getBykey(ResourceManager.getInstance().m_sDefault)
				.getString("settings.db_save_success_info");

		// New infid: a Database interface is built from the saved properties and appended to the
		// server's list; an existing one is stopped first so the start below uses the new
		// settings.
		if (inf1 == null) {
			inf1 = new Database(datasource.getInfid(),
					props, JDSMSServer.getInstance(),
					Interface.InterfaceTypes.INOUTBOUND);
			JDSMSServer.getInstance().getInfList().add(inf1);
		} else {
			try {
				inf1.stop();
			} catch (Exception e) {
				Logger.getInstance().logError(
						"保存数据源时停止数据库服务失败", e,
						null);
			}
		}
		try {
			// Start failures are only logged; global_info still holds the success message set
			// above.
			inf1.start();
			// Starts the service and the threads if they are not running; it blocks until shutdown.
			new Thread(new Runnable() {
				public void run() {
					try {
						// Exceptions inside this thread cannot reach the request and are only
						// logged.
						JDSMSServer.getInstance().saveDataSourceAction();
					} catch (Exception e) {
						Logger.getInstance().logError("保存数据源时启动服务失败", e, null);
					}
				}
			}).start();
		} catch (Exception e) {
			Logger.getInstance().logError(
					"保存数据源时启动数据库服务失败", e,
					null);
		}
		req.setAttribute("global_info", global_info);

		// Runs after global_info is set, so the reloaded page shows the save result along with the
		// values now in the properties.
		this.Init(req, resp);
	}

	// 测试数据库连接
	public void test(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String url = "";
		String driver = "";
		String sql = "";

		// The mssql checks below test both type and mssqltype, so the combined labels must be
		// split first.
		this.normalizeMssqlType();

		// These checks are independent ifs rather than else-if; type values differ, so at most one
		// matches. With no match driver stays empty and Class.forName("") throws, giving the
		// failure message.
		if (datasource.getType().equalsIgnoreCase("mysql")) {
			// The test URL for this type has no database name, so only server reachability and
			// credentials are checked.
			url = "jdbc:mysql://" + datasource.getIp() + ":"
					+ datasource.getPort()
					+ "/?useUnicode=true&characterEncoding=gb2312";
			driver = "com.mysql.jdbc.Driver";
			sql = "select 1 from dual";
		}

		if (datasource.getType().equalsIgnoreCase("mysql8")) {
			url = "jdbc:mysql://" + datasource.getIp() + ":"
					+ datasource.getPort()
					+ "/?useUnicode=true&characterEncoding=gb2312&useSSL=false&serverTimezone=Asia/Shanghai";
			driver = "com.mysql.cj.jdbc.Driver";
			sql = "select 1 from dual";
		}

		if (datasource.getType().equalsIgnoreCase("mssql")
				&& datasource.getMssqltype().equalsIgnoreCase("mssql2000")) {
			url = "jdbc:sqlserver://" + datasource.getIp() + ":"
					+ datasource.getPort() + ";SelectMethod=cursor;";
			driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
			sql = "select abs(-1) value";
		}

		if (datasource.getType().equalsIgnoreCase("mssql")
				&& datasource.getMssqltype().equalsIgnoreCase("mssql2005-2017")) {
			url = "jdbc:sqlserver://" + datasource.getIp() + ":"
					+ datasource.getPort() + ";SelectMethod=cursor;";
			driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			sql = "select abs(-1) value";
		}

		if (datasource.getType().equalsIgnoreCase("DM7")) {
			url = "jdbc:dm://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "dm.jdbc.driver.DmDriver";
			sql = "select 1 from dual";
		}
		
		if (datasource.getType().equalsIgnoreCase("OSCAR7")) {
			url = "jdbc:oscar://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "com.oscar.Driver";
			sql = "select 1 from dual";
		}

		if (datasource.getType().equalsIgnoreCase("KINGBASE8")) {
			url = "jdbc:kingbase8://" + datasource.getIp()
					+ ":" + datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "com.kingbase8.Driver";
			sql = "select 1 from dual";
		}

		if (datasource.getType().equalsIgnoreCase("GBASE8A")) {
			url = "jdbc:gbase://" + datasource.getIp()
					+ ":" + datasource.getPort()
					+ "/?useUnicode=true&characterEncoding=gb2312";
			driver = "com.gbase.jdbc.Driver";
			sql = "select 1 from dual";
		}

		if (datasource.getType().equalsIgnoreCase("oracle")) {
			url = "jdbc:oracle:thin:@" + datasource.getIp() + ":"
					+ datasource.getPort() + ":"
					+ datasource.getDatabaseName();
			driver = "oracle.jdbc.OracleDriver";
			sql = "select 1 from dual";
		}

		// The cluster URL comes straight from the request, not from the bean; it is checked for
		// the "jdbc:oracle:" prefix inside the try below.
		if (datasource.getType().equalsIgnoreCase("oracle-rac")) {
			String urlTmp = req.getParameter("datasource.racurl");
			url = urlTmp;
			driver = "oracle.jdbc.OracleDriver";
			sql = "select 1 from dual";
		}

		if (datasource.getType().equalsIgnoreCase("postgresql")) {
			url = "jdbc:postgresql://" + datasource.getIp()
					+ ":" + datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "org.postgresql.Driver";
			sql = "select 1 from user";
		}

		
		if (datasource.getType().equalsIgnoreCase("HIGHGO45")) {
			url = "jdbc:highgo://" + datasource.getIp() + ":"
					+ datasource.getPort() + "/"
					+ datasource.getDatabaseName();
			driver = "com.highgo.jdbc.Driver";
			sql = "select 1 from user";
		}
		
		Connection conn = null;
		try {
			if (datasource.getType().equalsIgnoreCase("oracle-rac")
					&& !isOracleUrl(url)) {
				throw new IllegalArgumentException("unsupported url: " + url);
			}
			Class.forName(driver);
			// Uses the bean's plain password; encryption applies only to the stored copy.
			conn = DriverManager.getConnection(url, datasource.getUsername(),
					datasource.getPassword());
			Statement cmd = conn.createStatement();
			cmd.executeQuery(sql);
			cmd.close();
			conn.close();

			// The cluster URL is stored in the bean on both success and failure so the page shows
			// what was tried.
			if (datasource.getType().equalsIgnoreCase("oracle-rac")) {
				datasource.setUrlRac(url);
			}
		} catch (Exception e) {
			if (datasource.getType().equalsIgnoreCase("oracle-rac")) {
				datasource.setUrlRac(url);
			}
			Logger.getInstance().logInfo("数据库错误: driver=" + driver, null,
					null);
			Logger.getInstance().logInfo("数据库错误: url=" + url, null, null);
			log.error("测试数据库连接失败", e);
			req
					.setAttribute(
							"global_info",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString("settings.db_test_failure_info1"));
			findForward("/database-config.jsp", true, req, resp);
			return;
		}

		// The success path sets the message under key db_test_failure_info2.
		req.setAttribute(
				"global_info",
				ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.db_test_failure_info2"));

		findForward("/database-config.jsp", true, req, resp);

	}

	public void initDatabase(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			this.normalizeMssqlType();

			// The class name comes from the upper-cased type, e.g. "postgresql" gives
			// CreatorForPOSTGRESQL; after normalisation both SQL Server labels give
			// CreatorForMSSQL.
			String className = "cn.alvarex.jdsmsserver.web.CreatorFor"
					+ datasource.getType().toUpperCase();
			Logger.getInstance().logInfo(
					"init database type:" + datasource.getType(), null, null);
			// Exact, case-sensitive match; the cluster type reuses the single-instance creator,
			// with the request's cluster URL placed in the bean.
			if (datasource.getType().equals("oracle-rac")) {
				className = "cn.alvarex.jdsmsserver.web.CreatorForORACLE";
				datasource.setUrlRac(req.getParameter("datasource.racurl"));
				if (!isOracleUrl(datasource.getUrlRac())) {
					throw new IllegalArgumentException("unsupported url: "
							+ datasource.getUrlRac());
				}
			}
			// Any failure here, including a missing class, a missing public constructor taking
			// DataSourceBean, or a class that is not a DatabaseCreator, goes to the catch and its
			// failure message.
			@SuppressWarnings("rawtypes")
			Class c = Class.forName(className);
			@SuppressWarnings("unchecked")
			Constructor<?> constructor = c
					.getConstructor(DataSourceBean.class);
			DatabaseCreator creater = (DatabaseCreator) constructor
					.newInstance(this.datasource);
			creater.initDataBase();
		} catch (Exception e) {
			Logger.getInstance().logError("连接数据库时失败", e, null);
			req
					.setAttribute(
							"global_info",
							ResourceManager
									.getInstance()
									.getBykey(
											ResourceManager.getInstance().m_sDefault)
									.getString("settings.db_init_failure_info1"));
			findForward("/database-config.jsp", true, req, resp);
			return;
		}
		req.setAttribute(
				"global_info",
				ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString("settings.db_init_failure_info2"));
		findForward("/database-config.jsp", true, req, resp);
	}

	/**
	 * 尝试使用infid装入datasource
	 * 
	 * @param infid
	 * @return
	 */
	private DataSourceBean loadDataSource(String infid) {
		DataSourceBean bean = new DataSourceBean();
		PropertiesConfiguration props = JDSMSServer.getInstance()
				.getProperties();

		int i;
		// Scans interface.0, interface.1, … and stops at the first empty slot or the first entry
		// whose second element is "Database"; a non-empty entry with one element makes results[1]
		// throw.
		for (i = 0; i < Integer.MAX_VALUE; i++) {
			String[] results = props.getStringArray("interface." + i);
			if (ArrayUtils.isEmpty(results)
					|| results[1].trim().equals("Database"))
				break;
		}

		// interfaceid is therefore either the existing Database entry or the first free slot,
		// where save will write one.
		bean.setInterfaceid("interface." + i);
		bean.setInfid(infid);

		// Empty slot: nothing stored yet, so only the two ids are set and every other field keeps
		// the bean's defaults.
		if (props.getString("interface." + i, "").length() == 0) {
			return bean;// 空的
		}
		String url = props.getString(bean.getInfid() + ".url");
		bean.setType(props.getString(bean.getInfid() + ".type"));
		bean.setMssqltype(props.getString(bean.getInfid() + ".mssqltype"));

		// Parsed as [host, port, database name]; types parseJdbcUrl doesn't know, including
		// "oracle-rac", yield three empty strings.
		String[] tmp = this.parseJdbcUrl(url, bean.getType());
		bean.setBatch_size(Integer.parseInt(props.getString(bean.getInfid()
				+ ".batch_size")));
		bean.setDatabaseName(tmp[2]);
		bean.setIp(tmp[0]);
		String szTmpEnc = props.getString(bean.getInfid() + ".enc");
		String szTmpPwd = props.getString(bean.getInfid() + ".password");
		String szDbPwd = szTmpPwd;
		if (szTmpEnc != null && szTmpEnc.equals("1")) {
			szDbPwd = PwdConf.decPwd(szTmpPwd); // 将密文解码
		}
		bean.setPassword(szDbPwd);
		// The cluster URL has no single host:port to parse, and parseInt on the empty string would
		// throw, so a fixed port is used.
		if (bean.getType().equals("oracle-rac")) {
			bean.setPort(1521);
		} else {
			bean.setPort(Integer.parseInt(tmp[1]));
		}
		bean.setRetries(Integer.parseInt(props.getString(bean.getInfid()
				+ ".retries")));
		bean.setTablesCall(props.getString(bean.getInfid() + ".tables.calls"));
		bean.setTablesIn(props.getString(bean.getInfid() + ".tables.sms_in"));
		bean.setTablesOut(props.getString(bean.getInfid() + ".tables.sms_out"));
		bean.setType(props.getString(bean.getInfid() + ".type"));
		bean.setUpdate_outbound_on_statusreport(props.getString(bean
				.getInfid() + ".update_outbound_on_statusreport"));
		bean.setUsername(props.getString(bean.getInfid() + ".username"));
		// The default applies only when no ".url.rac" key exists.
		bean.setUrlRac(props.getString(bean.getInfid() + ".url.rac",
				"jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(ADDRESS_LIST="
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST=192.168.0.186)(PORT=1521))"
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST=192.168.0.187)(PORT=1521)))"
						+ "(CONNECT_DATA=(SERVICE_NAME=jdsms)))"));
		return bean;
	}

	/**
	 * Returns [host, port, database name] by cutting the stored URL at fixed delimiters; it
	 * expects the exact URL shapes that save writes.
	 */
	String[] parseJdbcUrl(String url, String type) {
		if (type.equalsIgnoreCase("mysql") || type.equalsIgnoreCase("mysql8")) {
			if (type.equalsIgnoreCase("mysql8")) {
				// 去掉 serverTimezone=Asia/Shanghai 中 '/' 之后的部分，以免影响下面的解析
				url = url.substring(0, url.lastIndexOf('/'));

			}
			String tmp = url.substring(url.indexOf('/') + 2, url
					.lastIndexOf('/'));
			String[] tmp1 = tmp.split(":");
			String dbname = url.substring(url.lastIndexOf('/') + 1, url
					.indexOf('?'));
			String[] result = new String[3];
			result[0] = tmp1[0];
			result[1] = tmp1[1];
			result[2] = dbname;
			return result;
		} else if (type.equalsIgnoreCase("oracle")) {
			// e.g. jdbc:oracle:thin:@h:1521:SID gives [h, 1521, SID]; the split's result is
			// returned directly, so a URL with more colons yields more elements.
			String tmp = url.substring(url.indexOf('@') + 1);
			String[] tmp1 = tmp.split(":");
			return tmp1;
		} else if (type.equalsIgnoreCase("mssql")) {
			String tmp = url.substring(url.indexOf('/') + 2, url.indexOf(';'));
			String[] tmp1 = tmp.split(":");
			String dbname = url.substring(url.indexOf(';') + 1);
			String[] tmp2 = dbname.split(";");
			for (int i = 0; i < tmp2.length; i++) {
				if (tmp2[i].startsWith("Database")) {
					String[] tmp3 = tmp2[i].split("=");
					dbname = tmp3[1];
				}
			}
			String[] result = new String[3];
			result[0] = tmp1[0];
			result[1] = tmp1[1];
			result[2] = dbname;
			return result;
		} else if (type.equalsIgnoreCase("postgresql")
				|| type.equalsIgnoreCase("DM7")) {
			String tmp = url.substring(url.indexOf('/') + 2, url
					.lastIndexOf('/'));
			String[] tmp1 = tmp.split(":");
			String dbname = url.substring(url.lastIndexOf('/') + 1).trim();
			String[] result = new String[3];
			result[0] = tmp1[0];
			result[1] = tmp1[1];
			result[2] = dbname;
			return result;
		} else if (type.equalsIgnoreCase("HIGHGO45")) {
			String tmp = url.substring(url.indexOf('/') + 2, url
					.lastIndexOf('/'));
			String[] tmp1 = tmp.split(":");
			String dbname = url.substring(url.lastIndexOf('/') + 1).trim();
			String[] result = new String[3];
			result[0] = tmp1[0];
			result[1] = tmp1[1];
			result[2] = dbname;
			return result;
		} else if (type.equalsIgnoreCase("OSCAR7")) {
			String tmp = url.substring(url.indexOf('/') + 2, url
					.lastIndexOf('/'));
			String[] tmp1 = tmp.split(":");
			String dbname = url.substring(url.lastIndexOf('/') + 1).trim();
			String[] result = new String[3];
			result[0] = tmp1[0];
			result[1] = tmp1[1];
			result[2] = dbname;
			return result;
		}else if (type.equalsIgnoreCase("KINGBASE8")) {
			String tmp = url.substring(url.indexOf('/') + 2, url
					.lastIndexOf('/'));
			String[] tmp1 = tmp.split(":");
			String dbname = url.substring(url.lastIndexOf('/') + 1).trim();
			String[] result = new String[3];
			result[0] = tmp1[0];
			result[1] = tmp1[1];
			result[2] = dbname;
			return result;
		}else if (type.equalsIgnoreCase("GBASE8A")) {
			String tmp = url.substring(url.indexOf('/') + 2, url
					.lastIndexOf('/'));
			String[] tmp1 = tmp.split(":");
			// This type's stored URL carries query parameters, so the name ends at '?'.
			String dbname = url.substring(url.lastIndexOf('/') + 1, url
					.indexOf('?'));
			String[] result = new String[3];
			result[0] = tmp1[0];
			result[1] = tmp1[1];
			result[2] = dbname;
			return result;
		} else {
			String[] result = new String[3];
			result[0] = "";
			result[1] = "";
			result[2] = "";
			return result;
		}

	}

	private static boolean isOracleUrl(String url) {
		return url != null && url.startsWith("jdbc:oracle:");
	}

	private void normalizeMssqlType() {
		// The prefix test is case-sensitive while the comparisons below ignore case; only the two
		// combined labels change, and any other value is left as is.
		if (datasource.getType().startsWith("mssql")) {
			if (datasource.getType().equalsIgnoreCase("mssql2000")) {
				datasource.setType("mssql");
				datasource.setMssqltype("mssql2000");
			}
			if (datasource.getType().equalsIgnoreCase("mssql2005-2017")) {
				datasource.setType("mssql");
				datasource.setMssqltype("mssql2005-2017");
			}
		}
	}
}
