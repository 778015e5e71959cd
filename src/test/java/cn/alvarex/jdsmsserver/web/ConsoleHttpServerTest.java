/*
 * Runs the web console end to end over HTTP. startConsole builds a temporary working folder
 * holding the language and webapp folders and a generated conf, and recreates the jdsms_web
 * database with the program's own MariaDB creator. It then loads the configuration, creates the
 * connection pool and starts the console, in that order. Each test drives the console through a
 * Browser that keeps its session cookie and reads the captcha straight from the server's session.
 * Results are checked in pages, XML answers and the database. All tests share one server and one
 * database, so the test that changes the admin password sets it back.
 */
package cn.alvarex.jdsmsserver.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console through HTTP: the started ConsoleHttpServer on MariaDB (database jdsms_web), in a
 * temporary working folder with its own conf.
 */
public class ConsoleHttpServerTest {

	private static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/jdsms_web?useSSL=false&serverTimezone=Asia/Shanghai";

	private static String base;

	private static File dir;

	@BeforeClass
	public static void startConsole() throws Exception {
		dir = Files.createTempDirectory("console-test").toFile();
		FileUtils.copyDirectory(new File("app/language"), new File(dir, "language"));
		FileUtils.copyDirectory(new File("app/webapp"), new File(dir, "webapp"));
		int port;
		// The OS reports this port free at this moment. The socket is closed before the console
		// binds the number written into the conf.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The conf uses the same DB_URL and root account as query(), so rows the console writes
		// are visible to the tests.
		String conf = "console.port=" + port + "\nconsole.username=admin\nconsole.password=admin\n"
				+ "settings.device_using=yes\nsettings.phone_using=no\nsettings.gateway_using=no\nsettings.using_sorted=1\n"
				+ "db1.type=mysql8\ndb1.driver=com.mysql.cj.jdbc.Driver\ndb1.url=" + DB_URL + "\ndb1.username=root\ndb1.password=\n"
				+ "db1.tables.sms_in=smsserver_in\ndb1.tables.sms_out=smsserver_out\ndb1.tables.calls=smsserver_calls\n"
				+ "db1.tables.sms_user=smsserver_user\ndb1.tables.sms_record=smsserver_addrecord\n"
				+ "db1.tables.sms_alert=smsserver_alert\ndb1.tables.sms_tmp_msg=smsserver_tmpmsg\n";
		FileUtils.writeStringToFile(new File(dir, "conf/JDSMSServer.conf"), conf, StandardCharsets.UTF_8);
		// Must come before loadConfiguration and start, which resolve conf/ and webapp under
		// user.dir, here the temporary folder.
		System.setProperty("user.dir", dir.getAbsolutePath());

		// A fresh database with the program's own tables and its seeded admin user
		try (Connection c = DriverManager.getConnection(DB_URL, "root", ""); Statement st = c.createStatement()) {
			// Dropping the database first means each run starts with only the seeded admin user,
			// whatever an earlier run left behind.
			st.execute("drop database if exists jdsms_web");
		}
		DataSourceBean ds = new DataSourceBean();
		ds.setType("mysql8");
		ds.setIp("127.0.0.1");
		ds.setUsername("root");
		ds.setDatabaseName("jdsms_web");
		new CreatorForMYSQL8(ds).initDataBase();

		// What the server's start does before the console: its configuration and the pool
		Method load = JDSMSServer.class.getDeclaredMethod("loadConfiguration");
		load.setAccessible(true);
		load.invoke(JDSMSServer.getInstance());
		// The pool is created before the console starts, so the first request already has database
		// connections.
		ConnectionPool.getInstance().createPool();
		ConsoleHttpServer.getInstance().start();
		base = "http://127.0.0.1:" + port + "/";
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		ConsoleHttpServer.getInstance().stop();
		FileUtils.deleteQuietly(dir);
	}

	/** A browser: keeps the session cookie, decodes the GBK pages. */
	static class Browser {
		/**
		 * Holds only the name=value part of Set-Cookie. It stays null until the server sets one.
		 */
		String cookie;
		int status;
		String location;

		String get(String path) throws Exception {
			return send(path, null);
		}

		String post(String path, String... nameValues) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2) {
				// Arguments come in pairs of name and value. For example ("a", "x y") gives
				// "a=x+y". Values are URL-encoded in GBK, as the console's pages send them.
				body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "GBK"));
			}
			return send(path, body.toString());
		}

		private String send(String path, String body) throws Exception {
			HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
			// Redirects are not followed, so tests can assert the 302 status and its Location.
			con.setInstanceFollowRedirects(false);
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = con.getOutputStream()) {
					// The body is already URL-encoded and therefore plain ASCII, so ISO-8859-1
					// writes it byte for byte.
					out.write(body.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			status = con.getResponseCode();
			location = con.getHeaderField("Location");
			String setCookie = con.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				// Keeps the cookie from the latest response that set one, so later requests stay
				// in the same session.
				cookie = setCookie.split(";")[0];
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// For status 400 and above the body is on the error stream. That stream can be null,
			// and then the body is empty.
			try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream()) {
				if (in != null) {
					in.transferTo(buf);
				}
			}
			return new String(buf.toByteArray(), "GBK");
		}

		/** The captcha shown to this browser, read from its session on the server */
		String captcha() throws Exception {
			get("validateCode");
			// The part of the cookie after '=' is the session id. It is used to find this
			// browser's session in the console's session manager.
			String id = cookie.substring(cookie.indexOf('=') + 1);
			return (String) ConsoleHttpServer.getInstance().context.getManager().findSession(id).getSession().getAttribute("randomCode");
		}

		void login(String user, String password) throws Exception {
			// A captcha is fetched first, so the session holds a code to match.
			String code = captcha();
			post("login", "username", user, "password", password, "randomCode", code);
			// A successful login answers with a redirect to main.jsp rather than a page.
			assertEquals(302, status);
			assertTrue(location.endsWith("main.jsp"));
		}
	}

	private static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(DB_URL, "root", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				// Columns are joined by '|' and each row ends with '\n'. Rows (a,b) and (c,d) give
				// "a|b\nc|d\n"; no rows give "".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
				}
			}
			return sb.toString();
		}
	}

	@Test
	public void logInChecksCaptchaThenPassword() throws Exception {
		Browser b = new Browser();
		b.get("main.jsp");
		// Without a login, main.jsp redirects to logon.jsp.
		assertTrue(b.status == 302 && b.location.endsWith("logon.jsp"));
		String code = b.captcha();
		// Sends a code sure to differ from the real one: "4321" when the captcha is "1234",
		// otherwise "1234".
		String page = b.post("login", "username", "admin", "password", "admin", "randomCode", code.equals("1234") ? "4321" : "1234");
		assertTrue(page, page.contains("验证码错误"));
		// A correct captcha with a wrong password tests the password check on its own.
		page = b.post("login", "username", "admin", "password", "wrong", "randomCode", b.captcha());
		assertTrue(page, page.contains("用户名或密码错误"));
		// an action without a logged-in user ends on the error page
		page = b.get("smsAction?action=unsentRecord&pageIndex=1");
		// The session still has no user after the failed logins, so JDWebAction's login check
		// sends the error page with its not-logged-in message.
		assertTrue(page, page.contains("没有登录"));

		b.login("admin", "admin");
		page = b.get("main.jsp");
		assertTrue(page, page.contains("当前用户：admin"));
	}

	@Test
	public void sendFormQueuesMessagesAndUnsentListShowsThem() throws Exception {
		Browser b = new Browser();
		b.login("admin", "admin");
		String page = b.get("smsAction?action=Init");
		assertTrue(page, page.contains("name=\"sendport\""));
		// Two comma-separated mobiles are expected to give one queued row each.
		page = b.post("smsAction?action=sendMessage", "mobiles", "13900000001,13900000002", "content", "queue 测试", "sendport", "*",
				"isPush", "false", "pushUrl", "http://");
		assertTrue(page, page.contains("短信已加入发送队列"));
		// Each queued row has status U, type O, the chosen port "*" as gateway_id and the
		// logged-in user. Ordering by recipient fixes the row order.
		assertEquals("13900000001|queue 测试|U|*|O|admin\n13900000002|queue 测试|U|*|O|admin\n",
				query("select recipient,text,status,gateway_id,type,user_id from smsserver_out where text like 'queue%' order by recipient"));

		page = b.get("smsAction?action=unsentRecord&pageIndex=1");
		assertTrue(page, page.contains("13900000001") && page.contains("13900000002") && page.contains("queue 测试"));
	}

	@Test
	public void searchFindsSentMessagesByTypeAndKeyword() throws Exception {
		try (Connection c = DriverManager.getConnection(DB_URL, "root", ""); Statement st = c.createStatement()) {
			// One sent (S) and one failed (F) row share the keyword, so the type filter alone
			// decides which one is found.
			st.execute("insert into smsserver_out (type,recipient,text,create_date,sent_date,status,gateway_id,user_id) values "
					+ "('O','13700000001','search sent one',now(),now(),'S','modem1','admin'),"
					+ "('O','13700000002','search failed one',now(),now(),'F','modem1','admin')");
		}
		Browser b = new Browser();
		b.login("admin", "admin");
		// Dotted names such as condition.type are bound into the action's condition object by
		// paramToValue. Type 1 is expected to show only the sent row.
		String page = b.post("smsAction?action=msgRecord", "condition.type", "1", "condition.pageIndex", "1", "condition.keyWord", "search",
				"condition.sendDate", "", "condition.endDate", "", "condition.telephone", "", "condition.sendContent", "");
		assertTrue(page, page.contains("search sent one"));
		assertFalse(page, page.contains("search failed one"));
		// The other condition fields are left out here. Type 2 is expected to show only the failed
		// row.
		page = b.post("smsAction?action=msgRecord", "condition.type", "2", "condition.keyWord", "search");
		assertTrue(page, page.contains("search failed one"));
		assertFalse(page, page.contains("search sent one"));
	}

	@Test
	public void addedUserLogsInAndChangesPassword() throws Exception {
		Browser admin = new Browser();
		admin.login("admin", "admin");
		String xml = admin.post("systemManager?action=addUser", "userId", "clerk", "password", "p1", "userDesc", "desk", "pageIndex", "1");
		// The XML answer echoes the new user but has no password element.
		assertTrue(xml, xml.contains("<error>0</error>") && xml.contains("<userId>clerk</userId>") && !xml.contains("<password>"));
		xml = admin.post("systemManager?action=addUser", "userId", "clerk", "password", "p9", "userDesc", "again", "pageIndex", "1");
		// A second add with the same userId is refused with error -1.
		assertTrue(xml, xml.contains("<error>-1</error>"));
		String page = admin.get("systemManager?action=userList&pageIndex=1");
		assertTrue(page, page.contains("clerk") && page.contains("desk"));

		Browser clerk = new Browser();
		clerk.login("clerk", "p1");
		// Different new and confirm passwords are refused before the old password matters.
		page = clerk.post("modify-password?action=modifyPwd", "oldpwd", "p1", "newpwd", "p2", "confirmpwd", "p3");
		assertTrue(page, page.contains("两次输入的新密码不一致"));
		page = clerk.post("modify-password?action=modifyPwd", "oldpwd", "bad", "newpwd", "p2", "confirmpwd", "p2");
		assertTrue(page, page.contains("原密码错误"));
		page = clerk.post("modify-password?action=modifyPwd", "oldpwd", "p1", "newpwd", "p2", "confirmpwd", "p2");
		assertTrue(page, page.contains("修改密码成功"));
		// The new password is stored in the user table as it was entered.
		assertEquals("p2\n", query("select password from smsserver_user where user_id='clerk'"));
		// login asserts the redirect, so this line fails if p2 is not accepted.
		new Browser().login("clerk", "p2");
	}

	@Test
	public void addedUserTheDatabaseRefusesIsReportedAsAnError() throws Exception {
		Browser admin = new Browser();
		admin.login("admin", "admin");
		// user_desc holds 60 characters, this one has 70
		String desc = "front desk clerk of the second branch office, north wing, ground floor";
		String xml = admin.post("systemManager?action=addUser", "userId", "clerk2", "password", "p1", "userDesc", desc, "pageIndex", "1");
		// A description longer than the column makes the insert fail. This is reported as error 1,
		// and no row is left behind.
		assertTrue(xml, xml.contains("<error>1</error>"));
		assertEquals("", query("select user_id from smsserver_user where user_id='clerk2'"));
	}

	@Test
	public void adminPasswordChangeAlsoChangesConsoleLogin() throws Exception {
		Browser b = new Browser();
		b.login("admin", "admin");
		String page = b.post("modify-password?action=modifyPwd", "oldpwd", "admin", "newpwd", "s3cret", "confirmpwd", "s3cret");
		assertTrue(page, page.contains("修改密码成功"));
		// Changing admin's password also rewrites the console login: console.enc becomes "1" and
		// console.password no longer holds the plain text.
		assertEquals("1", JDSMSServer.getInstance().getProperties().getString("console.enc"));
		assertFalse("s3cret".equals(JDSMSServer.getInstance().getProperties().getString("console.password")));
		new Browser().login("admin", "s3cret");
		// back to the password the other tests use
		b.post("modify-password?action=modifyPwd", "oldpwd", "s3cret", "newpwd", "admin", "confirmpwd", "admin");
		// Other tests log in as admin/admin and may run after this one, since this class fixes no
		// order.
		new Browser().login("admin", "admin");
	}
}
