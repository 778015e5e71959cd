package cn.alvarex.jdsmsserver.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The device, data-source, settings, cloud-account and address-book screens, through HTTP on the
 * console of a server started on a temporary working folder (MariaDB and PostgreSQL database
 * jdsms_web2, the modem and cloud-gateway stand-ins of stubs/). Its data source starts without
 * tables, so the server stops after the console is up until the data-source page saves one.
 * The data source goes before the modem scan.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleScreensTest {

	/**
	 * Compared verbatim with the db1.url the data-source page saves for MariaDB, so its query
	 * string must match what the server writes.
	 */
	static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/jdsms_web2?useUnicode=true&characterEncoding=utf8";
	/** Loopback address of the cloud-gateway stand-in: its port 8070 is fixed, another run may hold 127.0.0.1:8070. */
	static final String CLOUD = "127.0.0.2";
	/**
	 * Compared verbatim with the db1.url saved for PostgreSQL.
	 */
	static final String PGSQL = "jdbc:postgresql://127.0.0.1:5432/jdsms_web2";
	/**
	 * count() queries each of these tables, so a missing one fails it.
	 */
	static final String[] TABLES = {"smsserver_in", "smsserver_out", "smsserver_calls", "smsserver_user",
			"smsserver_addrecord", "smsserver_alert", "smsserver_tmpmsg"};

	static File dir, conf;
	static String base, cookie;
	static int modemControl;
	static String modemId;
	static List<Process> standins = new ArrayList<Process>();

	@BeforeClass
	public static void startConsole() throws Exception {
		dir = Files.createTempDirectory("web2").toFile();
		FileUtils.copyDirectory(new File("app/webapp"), new File(dir, "webapp"));
		FileUtils.copyDirectory(new File("app/language"), new File(dir, "language"));
		int port = freePort();
		conf = new File(dir, "conf/JDSMSServer.conf");
		Matcher modem = Pattern.compile("tcp=(\\d+) control=(\\d+)").matcher(standin("stubs/modem_standin.py", "--tcp", "0", "--control", "0"));
		assertTrue(modem.find());
		modemControl = Integer.parseInt(modem.group(2));
		// The device id has the form ip:port, the key the device page and DeviceInfoCache use.
		modemId = "127.0.0.1:" + modem.group(1);
		FileUtils.writeStringToFile(conf, "console.port=" + port + "\nconsole.username=admin\nconsole.password=admin\n"
				+ "settings.device_using=yes\nsettings.at.acktime=3\nsettings.inbound_interval=2\nservice.ip=" + CLOUD + "\n"
				+ "gateway.0=ipm1,IPModem\nipm1.ip=127.0.0.1\nipm1.port=" + modem.group(1) + "\ninterface.0=db1 ,Database\n"
				+ "db1.type=postgresql\ndb1.driver=org.postgresql.Driver\ndb1.url=" + PGSQL + "\ndb1.username=postgres\n"
				+ "db1.password=\ndb1.batch_size=50\ndb1.retries=2\ndb1.update_outbound_on_statusreport=yes\n"
				+ "db1.tables.sms_in=smsserver_in\ndb1.tables.sms_out=smsserver_out\ndb1.tables.calls=smsserver_calls\n"
				+ "db1.tables.sms_user=smsserver_user\ndb1.tables.sms_record=smsserver_addrecord\n"
				+ "db1.tables.sms_alert=smsserver_alert\ndb1.tables.sms_tmp_msg=smsserver_tmpmsg\n", "UTF-8");
		DataSourceBean ds = new DataSourceBean();
		ds.setIp("127.0.0.1");
		ds.setUsername("root");
		ds.setDatabaseName("jdsms_web2");
		// The MariaDB tables exist before the server starts. The PostgreSQL ones are dropped
		// below, so the configured data source starts empty.
		new CreatorForMYSQL(ds).initDataBase();
		try (Connection c = DriverManager.getConnection(PGSQL, "postgres", "")) {
			for (String t : TABLES) {
				c.createStatement().execute("drop table if exists " + t);
			}
		}
		// Set before main runs, so the server reads the conf and webapp from the temporary folder.
		System.setProperty("user.dir", dir.getPath());
		// A daemon thread, so the server does not keep the JVM alive after the tests.
		Thread server = new Thread(() -> JDSMSServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
		base = "http://127.0.0.1:" + port;
		// Waits up to 120 × 500 ms, one minute, for logon.jsp to answer 200.
		for (int i = 0; i < 120 && !up(); i++) {
			Thread.sleep(500);
		}
		// log in with the captcha the console put into the session
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/validateCode").openConnection();
		// The captcha request opens the session. Its cookie is then shared by every later post.
		cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		// Reads the body to complete the request before the session is looked up.
		IOUtils.toByteArray(c.getInputStream());
		String code = (String) ConsoleHttpServer.getInstance().context.getManager()
				.findSession(cookie.substring(cookie.indexOf('=') + 1)).getSession().getAttribute("randomCode");
		post("/login", "username", "admin", "password", "admin", "randomCode", code);
		// A device page that links back to its own refresh action shows that the login took.
		assertTrue(post("/device-config", "action", "refresh").contains("device-config?action=refresh"));
	}

	@AfterClass
	public static void stopStandins() {
		for (Process p : standins) {
			p.destroy();
		}
	}

	@Test
	public void modemScannedStartedAndWrongRegistrationCodeRefused() throws Exception {
		String ready = standin("stubs/modem_standin.py", "--tcp", "0", "--control", "0");
		Matcher m = Pattern.compile("tcp=(\\d+)").matcher(ready);
		assertTrue(ready, m.find());
		String id = "127.0.0.1:" + m.group(1);
		assertTrue(post("/device-config", "action", "addNetDevice", "deviceIp", "127.0.0.1", "startPort", m.group(1),
				"endPort", m.group(1)).contains("<error>0</error>"));
		post("/device-config", "action", "stop", "ids", modemId); // the scan waits for every device to stop
		String row = row(post("/device-config", "action", "checkDevice"), id);
		assertTrue(row, row.contains("STOPPED") && row.contains("EC20F"));
		post("/device-config", "action", "start", "ids", id);
		assertTrue(row(post("/device-config", "action", "refresh"), id).contains("STARTED"));

		// The IMEI read from the started modem is sent with a made-up registration code, which
		// must be refused.
		String imei = DeviceInfoCache.getInstance().get(id).getSerialnum();
		assertFalse(imei.isEmpty());
		String page = post("/device-config", "action", "regDevice", "serialnum", imei, "regcode", "ABCDE-FGHIJ-KLMNO-PQRST",
				"gatewayid", id);
		assertTrue(page, page.contains("注册码无效"));
		// After the refused code, the device is still shown as unregistered.
		assertTrue(row(post("/device-config", "action", "refresh"), id).contains("未注册"));
	}

	@Test
	public void dataSourceTablesCreatedAndSavedForPostgresqlAndMariadb() throws Exception {
		String[] pg = {"action", "initDatabase", "datasource.type", "postgresql", "datasource.ip", "127.0.0.1",
				"datasource.port", "5432", "datasource.username", "postgres", "datasource.password", "",
				"datasource.databaseName", "jdsms_web2"};
		post("/database-config", pg);
		// count also proves that every table exists. A result of 1 means the seeded admin row is
		// there.
		assertEquals(1, count(PGSQL, "postgres"));
		// Creating the tables alone does not start the service.
		assertEquals(Service.ServiceStatus.STOPPED, Service.getInstance().getServiceStatus());
		// The same form again, now with action save.
		pg[1] = "save";
		post("/database-config", pg);
		// Saving writes the data source into the conf file.
		assertEquals(PGSQL, new PropertiesConfiguration(conf).getString("db1.url"));
		// the save starts the service, the modem and the polling that stores what the modem holds
		try (Socket s = new Socket("127.0.0.1", modemControl)) {
			s.getOutputStream().write("DELIVER +8613900000021 after save\n".getBytes("UTF-8"));
			s.shutdownOutput();
			IOUtils.toString(s.getInputStream(), "UTF-8");
		}
		// Polls for up to a minute until the inbound row is stored.
		for (int i = 0; i < 120 && count(PGSQL, "postgres", "select count(*) from smsserver_in where text='after save'") == 0; i++) {
			Thread.sleep(500);
		}
		assertEquals(1, count(PGSQL, "postgres", "select count(*) from smsserver_in where text='after save'"));
		assertEquals(Service.ServiceStatus.STARTED, Service.getInstance().getServiceStatus());
		// The Init page shows the saved type as selected.
		assertTrue(post("/database-config", "action", "Init").contains("selected=\"selected\">postgresql<"));

		String[] my = {"action", "initDatabase", "datasource.type", "mysql", "datasource.ip", "127.0.0.1",
				"datasource.port", "3306", "datasource.username", "root", "datasource.password", "",
				"datasource.databaseName", "jdsms_web2"};
		// Dropping one table makes initDatabase create it again, which count then checks.
		try (Connection c = DriverManager.getConnection(MYSQL, "root", "")) {
			c.createStatement().execute("drop table smsserver_alert"); // not used meanwhile
		}
		post("/database-config", my);
		assertEquals(1, count(MYSQL, "root"));
		my[1] = "save";
		post("/database-config", my);
		// Reloaded from disk, so the assertions see what was saved.
		PropertiesConfiguration saved = new PropertiesConfiguration(conf);
		assertEquals("mysql", saved.getString("db1.type"));
		assertEquals(MYSQL, saved.getString("db1.url"));
		assertTrue(post("/database-config", "action", "Init").contains("selected=\"selected\">mysql<"));
	}

	@Test
	public void settingsPageSavedIntoTheConfFile() throws Exception {
		// Form names map to conf keys: loraOI to settings.lora_outbound_interval, loraOSI to
		// settings.lora_outbound_slip_interval, loraSecretKey to settings.secretkey.
		post("/serviceManager", "action", "saveLoRaSettings", "loraSecretKey", "k1", "loraOI", "21", "loraII", "22",
				"loraOSI", "23");
		PropertiesConfiguration saved = new PropertiesConfiguration(conf);
		assertEquals(21, saved.getInt("settings.lora_outbound_interval"));
		assertEquals(23, saved.getInt("settings.lora_outbound_slip_interval"));
		assertEquals("k1", saved.getString("settings.secretkey"));
	}

	@Test
	public void addressAddedAndFound() throws Exception {
		// An empty addressid makes this edit an add.
		post("/address", "action", "edit", "name", "Alice Web", "telephone", "13800000042", "foldertype", "personal",
				"curfoldertype", "personal", "folderid", "", "oldfolderid", "", "addressid", "", "oldaddressid", "",
				"s_name", "", "s_email", "", "s_tel", "");
		// Part of the name finds the entry; a name it does not contain does not.
		String found = post("/address", "action", "forwardjsp", "showtype", "find", "s_name", "Alice");
		assertTrue(found, found.contains("13800000042"));
		assertFalse(post("/address", "action", "forwardjsp", "showtype", "find", "s_name", "Bob").contains("13800000042"));
	}

	/** An export leaves the book as it was, so an address deleted after it is gone; a charset the platform lacks ends the export. */
	@Test(timeout = 60000)
	public void addressExportedThenDeleted() throws Exception {
		post("/address", "action", "edit", "name", "Pub Export", "telephone", "13800000061", "foldertype", "public",
				"curfoldertype", "public", "folderid", "", "oldfolderid", "", "addressid", "", "oldaddressid", "",
				"s_name", "", "s_email", "", "s_tel", "");
		File book = new File(dir, "accounts/address.xml");
		// The new entry's id is read from the book file so the delete can address it.
		Matcher id = Pattern.compile("<id>(\\S+)</id>\\s*<name>Pub Export<").matcher(FileUtils.readFileToString(book, "UTF-8"));
		assertTrue(id.find());
		String[] export = {"action", "outaddr", "foldertype", "public", "folderid", "/", "showsuball", "false", "format", "xml"};
		// The export answer lists the entry while it still exists.
		assertTrue(post("/address", export).contains("13800000061"));
		// The id is given under the root folder "/".
		post("/address", "action", "del", "addressid", "/" + id.group(1), "foldertype", "public", "curfoldertype", "public",
				"folderid", "/", "showsuball", "false");
		// The entry is gone from the book file, even though it was exported first.
		assertFalse(FileUtils.readFileToString(book, "UTF-8").contains("13800000061"));
		// A charset the platform lacks. The test's timeout fails the run if the export hangs
		// instead of ending.
		post("/address", "action", "outaddr", "foldertype", "public", "folderid", "/", "showsuball", "false", "format", "xml",
				"charset", "NO-SUCH-CHARSET");
	}

	/** The list is sorted by the order rule read as a number; a rule that is not a number counts as 0. */
	@Test
	public void addressListSortedByOrderRule() throws Exception {
		// Order rules are 2, x and 1. Since x counts as 0, the expected order is B, C, A.
		String[][] rows = {{"Ord A", "13800000051", "2"}, {"Ord B", "13800000052", "x"}, {"Ord C", "13800000053", "1"}};
		for (String[] r : rows) {
			post("/address", "action", "edit", "name", r[0], "telephone", r[1], "orderrule", r[2], "foldertype", "personal",
					"curfoldertype", "personal", "folderid", "", "oldfolderid", "", "addressid", "", "oldaddressid", "",
					"s_name", "", "s_email", "", "s_tel", "");
		}
		String found = post("/address", "action", "forwardjsp", "showtype", "find", "s_name", "Ord");
		int b = found.indexOf("13800000052"), c = found.indexOf("13800000053"), a = found.indexOf("13800000051");
		// Positions of the phone numbers in the answer must follow that order.
		assertTrue(found, b >= 0 && b < c && c < a);
	}

	@Test
	public void cloudAccountAppliedRegisteredChargedAndBalanceRead() throws Exception {
		// nanoTime makes the serial and the card new on each run.
		String sn = "SN" + System.nanoTime(), card = "C" + System.nanoTime();
		for (int i = 0; i < 120 && !free(8070); i++) {
			Thread.sleep(500);
		}
		// The card argument carries the card, password "cp" and 120. These match the chargefee
		// form below and the expected surplusNumber.
		standin("stubs/cloud_sms_gateway.py", "--host", CLOUD, "--card", card + ":cp:120");
		assertTrue(post("/chargeUp", "action", "apply", "serialnum", sn, "pwd", "pw1", "telephone", "13800000000",
				"companyname", "c", "userDesc", "d").contains("<error>0</error>"));
		assertTrue(post("/chargeUp", "action", "register", "serialnum", sn, "pwd", "pw1").contains("<error>0</error>"));
		assertTrue(post("/chargeUp", "action", "chargefee", "cardNum", card, "cardPassword", "cp")
				.contains("<surplusNumber>120</surplusNumber>"));
		assertTrue(post("/chargeUp", "action", "balance").contains("<surplusNumber>120</surplusNumber>"));
		assertTrue(post("/chargeUp", "action", "Init").contains("120"));
	}

	/**
	 * Throws if any table in TABLES is missing; otherwise returns the count of admin rows.
	 */
	static int count(String url, String user) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, "")) {
			for (String t : TABLES) {
				c.createStatement().executeQuery("select count(*) from " + t).close();
			}
		}
		return count(url, user, "select count(*) from smsserver_user where user_id='admin'");
	}

	static int count(String url, String user, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, "")) {
			ResultSet rs = c.createStatement().executeQuery(sql);
			// Reads the first column of the first row, so the query must return at least one row.
			rs.next();
			return rs.getInt(1);
		}
	}

	/** The table row of the device with that port. */
	static String row(String page, String id) {
		// The row starts at the element whose id attribute is the device id and ends at the next
		// </tr>.
		int i = page.indexOf("id=\"" + id + "\"");
		assertTrue(page, i >= 0);
		return page.substring(i, page.indexOf("</tr>", i));
	}

	/** Starts a stand-in of stubs/ and returns its first line. */
	static String standin(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("python3");
		for (String a : args) {
			// stubs/ paths are made absolute; other arguments pass unchanged.
			cmd.add(a.startsWith("stubs/") ? new File(a).getAbsolutePath() : a);
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		standins.add(p);
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		// The rest of the output is copied to System.out on a separate thread, so the process
		// never waits on a full pipe.
		new Thread(() -> { try { IOUtils.copy(p.getInputStream(), System.out); } catch (Exception e) { } }).start();
		return line;
	}

	static boolean up() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + "/logon.jsp").openConnection();
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			// Any connection failure while the console is starting counts as not up.
			return false;
		}
	}

	/** Posts a form the way the console's pages do (GBK) and returns the answer after redirects. */
	static String post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "GBK"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Every post carries the shared login cookie.
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("GBK"));
		}
		// HttpURLConnection follows redirects by default, so this reads the final page. An error
		// status reads the error stream instead.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		String type = String.valueOf(c.getContentType());
		// Decodes with the charset from Content-Type: "text/html;charset=GBK" gives GBK. Without a
		// charset, including when valueOf turns a null type into "null", UTF-8 is used.
		return in == null ? "" : IOUtils.toString(in, type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8");
	}

	static boolean free(int port) {
		// Binding the port on the CLOUD address succeeds only when no other process holds it. The
		// socket closes at once.
		try (ServerSocket s = new ServerSocket(port, 1, java.net.InetAddress.getByName(CLOUD))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
