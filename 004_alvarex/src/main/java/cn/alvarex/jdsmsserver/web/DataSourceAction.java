/*
 * Backs a web page that edits the server's database interface settings. Init reads them from the
 * shared server Properties into a bean, and save, test and initDatabase all act on that bean. save
 * turns the bean into url, driver and table keys, writes the whole Properties set to
 * conf/JDSMSServer.conf, then creates or restarts the matching Database interface in the server's
 * interface list. test opens a JDBC connection and runs a trivial query, and initDatabase hands
 * the bean to a type-specific creator found by reflection. Every action ends by forwarding to
 * database-config.jsp, usually with a result message in the global_info request attribute.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.interfaces.Database;
import cn.alvarex.jdsmsserver.interfaces.Interface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class DataSourceAction extends JDWebAction {
	private static final long serialVersionUID = -7235907240359901762L;

	/**
	 * Set by Init; save, test and initDatabase read it without a null check, so it must be set
	 * before they run.
	 */
	private DataSourceBean datasource;

	public void Init(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Settings are always read under the fixed id db1, so the page edits that one interface's
		// keys.
		datasource = this.findDataSourceFromConfig("db1");
		this.findForward("database-config.jsp", true, req, resp);

	}

	public void save(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String global_info = "";
		Interface<? extends Object> inf1 = null;
		// Finds the running interface whose id equals the bean's infid; inf1 stays null when there
		// is none, which later decides between creating and restarting.
		for (Interface<? extends Object> inf : JDSMSServer.getInstance()
				.getInfList()) {
			if (inf.getId().equals(datasource.getInfid())) {
				inf1 = inf;
				break;
			}
		}

		Properties props = JDSMSServer.getInstance().getProperties();
		// The entry has the form "db1 ,Database", which findDataSourceFromConfig splits on the
		// comma and trims to recognise the Database entry.
		props.setProperty(datasource.getInterfaceid(), datasource.getInfid() + " ,Database");
		props.setProperty(datasource.getInfid() + ".type", datasource.getType());
		String url = "";
		String driver = "";
		if (datasource.getType().equalsIgnoreCase("mysql")) {
			url = "jdbc:mysql://" + datasource.getIp() + ":" + datasource.getPort() + "/"
					+ datasource.getDatabaseName() + "?"
					+ "useUnicode=true&characterEncoding=utf8";
			driver = "com.mysql.jdbc.Driver";
		} else if (datasource.getType().equalsIgnoreCase("mssql")) {
			url = "jdbc:sqlserver://" + datasource.getIp() + ":" + datasource.getPort()
					+ ";" + "SelectMethod=cursor" + ";" + "DatabaseName="
					+ datasource.getDatabaseName();
			driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
		} else if (datasource.getType().equalsIgnoreCase("oracle")) {
			url = "jdbc:oracle:thin:@" + datasource.getIp() + ":" + datasource.getPort() + ":"
					+ datasource.getDatabaseName();
			driver = "oracle.jdbc.OracleDriver";
		} else {
			// Unsupported types stop here before url or driver keys are written, though the
			// interface entry and .type key were already set above.
			global_info = "目前还不支持[" + datasource.getType() + "]数据库";
			req.setAttribute("global_info", global_info);
			findForward("/database-config.jsp", true, req, resp);
			return;
		}
		props.setProperty(datasource.getInfid() + ".url", url);
		props.setProperty(datasource.getInfid() + ".driver", driver);
		props.setProperty(datasource.getInfid() + ".username",
				datasource.getUsername());
		props.setProperty(datasource.getInfid() + ".password", datasource
				.getPassword());
		props.setProperty(datasource.getInfid() + ".tables.sms_in", datasource
				.getTablesIn());
		props.setProperty(datasource.getInfid() + ".tables.sms_out",
				datasource.getTablesOut());
		props.setProperty(datasource.getInfid() + ".tables.calls", datasource
				.getTablesCall());
		// Numbers are stored as strings and parsed back with Integer.parseInt by
		// findDataSourceFromConfig.
		props.setProperty(datasource.getInfid() + ".retries", datasource
				.getRetries()
				+ "");
		props.setProperty(datasource.getInfid()
				+ ".update_outbound_on_statusreport", datasource
				.getUpdate_outbound_on_statusreport());
		props.setProperty(datasource.getInfid() + ".batch_size", datasource
				.getBatch_size()
				+ "");

		// The path is resolved against the working directory, and the entire Properties set is
		// written, not only these keys.
		FileOutputStream f = FileUtils.openOutputStream(FileUtils.getFile(
				System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
		try {
			props.store(f, "");

			f.flush();
			f.close();
		} catch (Exception e) {
			global_info = "保存数据源配置信息失败";
			findForward("/database-config.jsp", true, req, resp);
			FileInputStream in = null;
			// On failure the config file is loaded back into the same Properties object, so keys
			// on disk overwrite the values set above. The path comes from jdsmsserver.configdir
			// with the file name appended directly, else jdsmsserver.configfile, else
			// JDSMSServer.conf in the working directory.
			if (System.getProperty("jdsmsserver.configdir") != null) {
				in = new FileInputStream(System
						.getProperty("jdsmsserver.configdir")
						+ "JDSMSServer.conf");
			} else if (System.getProperty("jdsmsserver.configfile") != null) {
				in = new FileInputStream(System
						.getProperty("jdsmsserver.configfile"));
			} else {
				in = new FileInputStream("JDSMSServer.conf");
			}
			JDSMSServer.getInstance().getProperties().load(in);
			req.setAttribute("global_info", global_info);
			findForward("/database-config.jsp", true, req, resp);
			return;
		}

		global_info = "保存数据源配置信息成功";

		// With no running interface of this id, a new INOUTBOUND Database interface is built from
		// the updated properties and added to the list; it is not started here.
		if (inf1 == null) {
			inf1 = new Database(datasource.getInfid(), props, JDSMSServer
					.getInstance(), Interface.InterfaceTypes.INOUTBOUND);
			JDSMSServer.getInstance().getInfList().add(
					(Interface<? extends Object>) inf1);
		} else {
			// An existing interface is stopped and started again; failures in either step are only
			// printed, so the page still reports success.
			try {
				inf1.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				inf1.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		req.setAttribute("global_info", global_info);
		findForward("/database-config.jsp", true, req, resp);
	}

	public void test(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String url = "";
		String driver = "";
		String sql = "";
		// The mysql and mssql URLs carry no database name, so they check only the server login,
		// while the oracle URL includes it. A type matching none leaves driver empty, so
		// Class.forName fails and the failure branch runs.
		if (datasource.getType().equalsIgnoreCase("mysql")) {
			url = "jdbc:mysql://" + datasource.getIp() + ":" + datasource.getPort() + "/" + "?"
					+ "useUnicode=true&characterEncoding=utf8";
			driver = "com.mysql.jdbc.Driver";
			sql = "select 1 from dual";
		}
		if (datasource.getType().equalsIgnoreCase("mssql")) {
			url = "jdbc:sqlserver://" + datasource.getIp() + ":" + datasource.getPort() + ";"
					+ "SelectMethod=cursor" + ";";
			driver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
			sql = "select abs(-1) value";
		}
		if (datasource.getType().equalsIgnoreCase("oracle")) {
			url = "jdbc:oracle:thin:@" + datasource.getIp() + ":" + datasource.getPort() + ":"
					+ datasource.getDatabaseName();
			driver = "oracle.jdbc.OracleDriver";
			sql = "select 1 from dual";
		}
		Connection conn = null;
		try {
			// Any exception from loading the driver, connecting or querying is logged and reported
			// as a failed test.
			Class.forName(driver);
			conn = DriverManager.getConnection(url, datasource.getUsername(), datasource
					.getPassword());
			Statement cmd = conn.createStatement();
			cmd.executeQuery(sql);
			cmd.close();
			conn.close();
		} catch (Exception e) {
			log.error("测试数据库连接失败", e);
			req.setAttribute("global_info", "测试数据库连接失败");
			findForward("/database-config.jsp", true, req, resp);
			return;
		}
		req.setAttribute("global_info", "测试数据库连接成功");
		findForward("/database-config.jsp", true, req, resp);
		return;
	}

	public void initDatabase(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		try {
			// the creator class is chosen by database type, e.g. CreatorForMYSQL
			String className = "cn.alvarex.jdsmsserver.web.CreatorFor"
					+ (datasource.getType().toUpperCase());
			// A type with no class of that name makes Class.forName throw, reported like any error
			// from initDataBase.
			Class<?> c = Class.forName(className);
			// The creator needs a public constructor taking a DataSourceBean and must implement
			// DatabaseCreator; otherwise getConstructor or the cast throws into the same failure
			// branch.
			Constructor<?> constructor = c.getConstructor(DataSourceBean.class);
			DatabaseCreator creater = (DatabaseCreator) constructor
					.newInstance(this.datasource);
			creater.initDataBase();
		} catch (Exception e) {
			e.printStackTrace();
			req.setAttribute("global_info", "初始化数据库失败");
			findForward("/database-config.jsp", true, req, resp);
			return;
		}

		req.setAttribute("global_info", "初始化数据库成功");
		findForward("/database-config.jsp", true, req, resp);

	}

	private DataSourceBean findDataSourceFromConfig(String infid) {
		DataSourceBean bean = new DataSourceBean();
		Properties props = JDSMSServer.getInstance().getProperties();
		int i = 0;
		// Stops at the first empty interface.N or the first whose second comma field is Database,
		// so i is either that entry's index or the next free one. For example, interface.0="x,
		// Other" and interface.1="db1 ,Database" give i=1.
		for (i = 0; i < Integer.MAX_VALUE; i++) {
			if (props.getProperty("interface." + i, "").length() == 0) {
				break;
			}
			String[] results = props.getProperty("interface." + i).split(",");
			if (results[1].trim().equals("Database")) {
				break;
			}
		}
		bean.setInterfaceid("interface." + i);
		bean.setInfid(infid);
		// With no Database entry, only interfaceid and infid are set and the rest of the bean
		// keeps its defaults.
		if (props.getProperty("interface." + i, "").length() == 0) {
			return bean;
		}
		String url = props.getProperty(bean.getInfid() + ".url");
		bean.setType(props.getProperty(bean.getInfid() + ".type"));
		// Host, port and database name are not stored as keys; they are recovered from the saved
		// url.
		String[] tmp = this.splitURL(url, bean.getType());
		bean.setBatch_size(Integer.parseInt(props.getProperty(bean.getInfid()
				+ ".batch_size")));
		bean.setDatabaseName(tmp[2]);
		bean.setIp(tmp[0]);
		bean.setPassword(props.getProperty(bean.getInfid() + ".password"));
		bean.setPort(Integer.parseInt(tmp[1]));
		bean.setRetries(Integer.parseInt(props.getProperty(bean.getInfid()
				+ ".retries")));
		bean.setTablesCall(props.getProperty(bean.getInfid() + ".tables.calls"));
		bean.setTablesIn(props.getProperty(bean.getInfid() + ".tables.sms_in"));
		bean.setTablesOut(props.getProperty(bean.getInfid() + ".tables.sms_out"));
		bean.setType(props.getProperty(bean.getInfid() + ".type"));
		bean.setUpdate_outbound_on_statusreport(props.getProperty(bean
				.getInfid()
				+ ".update_outbound_on_statusreport"));
		bean.setUsername(props.getProperty(bean.getInfid() + ".username"));
		return bean;
	}

	String[] splitURL(String url, String type) {
		if (type.equalsIgnoreCase("mysql")) {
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
			String tmp = url.substring(url.indexOf('@') + 1);
			String[] tmp1 = tmp.split(":");
			return tmp1;
		} else if (type.equalsIgnoreCase("mssql")) {
			String tmp = url.substring(url.indexOf('/') + 2, url.indexOf(';'));
			String[] tmp1 = tmp.split(":");
			String dbname = url.substring(url.indexOf(';') + 1);
			String[] tmp2 = dbname.split(";");
			// The last segment starting with Database wins; with none, dbname keeps all the text
			// after the first semicolon.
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
		}
		// Any other type yields three empty strings.
		String[] result = new String[3];
		result[0] = "";
		result[1] = "";
		result[2] = "";
		return result;
	}

}
