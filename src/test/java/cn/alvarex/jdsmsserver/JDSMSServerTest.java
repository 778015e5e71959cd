package cn.alvarex.jdsmsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import cn.alvarex.jdsmsserver.web.CreatorForMYSQL;
import cn.alvarex.jdsmsserver.web.DataSourceBean;

/**
 * The server started from its main, as the README starts it, in a copy of the working folder, on
 * MariaDB with the modem, cloud gateway and WeChat stand-ins, GreenMail for SMTP and POP3, and a
 * local HTTP listener as the push target.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JDSMSServerTest {
	/**
	 * Server root with no database named, so start can drop and create jdsms_e2e; update and query
	 * append the database name.
	 */
	private static final String DB = "jdbc:mysql://127.0.0.1:3306/";

	private static File dir;
	/**
	 * stop destroys each non-null process. zz_ replaces server with the -runonce process, so that
	 * process is the one stopped at the end.
	 */
	private static Process server, modem, cloud, wechat;
	private static int modemControl;
	// the licence table keeps ports of at most 40 characters
	private static String modemLink;
	private static GreenMail mail;
	private static HttpServer push;
	/**
	 * Request URIs seen by the push listener. The list is synchronized because the listener's
	 * thread adds to it while the test thread reads it through toString.
	 */
	private static final List<String> pushed = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("jdsms-e2e").toFile();
		// The server runs inside this copy of app, so the conf rewrite and server.out stay out of
		// the working tree.
		FileUtils.copyDirectory(new File("app"), dir);
		// Connects with no database so the previous run's jdsms_e2e can be dropped and then
		// recreated empty.
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement st = c.createStatement()) {
			st.execute("drop database if exists jdsms_e2e");
			st.execute("create database jdsms_e2e");
		}
		DataSourceBean ds = new DataSourceBean();
		ds.setType("mysql");
		ds.setIp("127.0.0.1");
		ds.setPort(3306);
		ds.setUsername("root");
		ds.setPassword("");
		ds.setDatabaseName("jdsms_e2e");
		ds.setTablesIn("smsserver_in");
		ds.setTablesOut("smsserver_out");
		ds.setTablesCall("smsserver_calls");
		// Creates the schema in jdsms_e2e with the table names set above, which the SQL in the
		// tests relies on.
		new CreatorForMYSQL(ds).initDataBase();

		// Port 0 lets the system pick a free port; the monback URLs below read it back through
		// getAddress.
		push = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		push.createContext("/", ex -> {
			pushed.add(ex.getRequestURI().toString());
			// Answers 200 with no body (length -1), and the list keeps only the path and query.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		push.start();
		int smtp = freePort(), pop3 = freePort();
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtp, "127.0.0.1", "smtp"), new ServerSetup(pop3, "127.0.0.1", "pop3") });
		mail.start();
		// This login and password match the monsend and monmail settings, so the server both sends
		// and polls as this one user.
		mail.setUser("bot@local", "bot@local", "secret");

		// The nanoTime suffix keeps runs apart. It has at most four base-36 digits (99999 is
		// 255r), plus a minus sign if nanoTime is negative, after an 11-character prefix.
		modemLink = "/tmp/jde2e-" + Long.toString(System.nanoTime() % 100000, 36);
		modem = python("stubs/modem_standin.py", "--pty", modemLink, "--control", "0");
		String ready = new BufferedReader(new InputStreamReader(modem.getInputStream())).readLine();
		// Takes the digits after control= on that line; for example, a line ending control=40123
		// gives 40123. A line without control= makes parseInt throw, and start fails.
		modemControl = Integer.parseInt(ready.replaceAll(".*control=(\\d+).*", "$1"));
		FileUtils.write(new File(dir, "cloud.json"), "{\"accounts\": {\"demo\": {\"pwd\": \"pw\", \"balance\": 10}}, \"cards\": {}}", "UTF-8");
		cloud = python("stubs/cloud_sms_gateway.py", "--port", "8070", "--state", new File(dir, "cloud.json").getPath());
		new BufferedReader(new InputStreamReader(cloud.getInputStream())).readLine();
		int wechatPort = freePort();
		wechat = python("stubs/wechat_gateway.py", "--port", String.valueOf(wechatPort), "--out", new File(dir, "wechat.txt").getPath());

		// TreeMap keeps the appended settings in key order, so the rewritten conf comes out the
		// same on every run.
		Map<String, String> conf = new TreeMap<String, String>();
		conf.put("modem1.port", modemLink);
		conf.put("db1.url", DB + "jdsms_e2e?useUnicode=true&characterEncoding=utf8");
		conf.put("console.port", String.valueOf(freePort()));
		conf.put("settings.inbound_interval", "2");
		conf.put("settings.outbound_interval", "2");
		conf.put("settings.outbound_interval4Gateway", "2");
		conf.put("monback.get_url", "http://127.0.0.1:" + push.getAddress().getPort() + "/in?text=%text%&from=%originator%");
		conf.put("monback.dlr_url", "http://127.0.0.1:" + push.getAddress().getPort() + "/dlr?to=%recipient%&status=%messageStatus%");
		conf.put("settings.gateway_using", "yes");
		conf.put("md.register", "true");
		conf.put("md.userName", "demo");
		// MD5 hex of the user name followed by the password held in cloud.json, that is, demo then
		// pw.
		conf.put("md.pwd", md5("demopw"));
		conf.put("monwechat.enable", "yes");
		conf.put("monwechat.towxid", "wxid_tester");
		conf.put("wechatheader", "http://127.0.0.1:" + wechatPort);
		conf.put("monsend.enable", "yes");
		conf.put("monsend.mailbox_host", "127.0.0.1");
		conf.put("monsend.mailbox_port", String.valueOf(smtp));
		conf.put("monsend.mailbox_user", "bot@local");
		conf.put("monsend.mailbox_password", "secret");
		conf.put("monmail.enable", "yes");
		conf.put("monmail.mailbox_protocol", "pop3");
		conf.put("monmail.mailbox_host", "127.0.0.1");
		conf.put("monmail.mailbox_port", String.valueOf(pop3));
		conf.put("monmail.mailbox_user", "bot@local");
		conf.put("monmail.mailbox_password", "secret");
		File confFile = new File(dir, "conf/JDSMSServer.conf");
		StringBuilder text = new StringBuilder();
		// Keeps each line whose key is not overridden, the key being the trimmed text before the
		// first =. A comment or blank line has no =, so it is kept whole. For example, a line
		// modem1.port=COM1 is dropped here and replaced by the line appended below.
		for (String line : FileUtils.readLines(confFile, "UTF-8")) {
			if (!conf.containsKey(line.split("=")[0].trim())) {
				text.append(line).append('\n');
			}
		}
		for (Map.Entry<String, String> e : conf.entrySet()) {
			text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		FileUtils.write(confFile, text, "UTF-8");

		// Same classpath as the test JVM, the copy as working directory, and stdout and stderr
		// together in server.out, which log reads. --add-exports opens com.sun.crypto.provider to
		// classpath code.
		server = new ProcessBuilder("java", "--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "cn.alvarex.jdsmsserver.JDSMSServer")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.out")).start();
		// The server counts as started once its log shows the run line, and every later test
		// relies on that.
		waitFor("the server's start", () -> log().contains("JDSMSServer: run process"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null checks let stop run after start failed partway; destroy on the server that z_
		// already ended does nothing.
		for (Process p : new Process[] { server, modem, cloud, wechat }) {
			if (p != null) {
				p.destroy();
				p.waitFor(10, TimeUnit.SECONDS);
			}
		}
		new File(modemLink).delete();
		FileUtils.deleteQuietly(dir);
		if (mail != null) {
			mail.stop();
		}
		if (push != null) {
			push.stop(0);
		}
	}

	@Test
	public void a_queuedSmsIsSentThroughTheModemAndMarked() throws Exception {
		// Status 'U' queues the row, gateway '*' routes it to the modem, and status_report 1 asks
		// for the report checked below.
		update("insert into smsserver_out (type,recipient,text,create_date,status,gateway_id,encoding,status_report) values ('O','+8613800000001','hello out',now(),'U','*','7',1)");
		waitFor("the row marked sent", () -> "S".equals(query("select status from smsserver_out where recipient='+8613800000001'")));
		assertEquals("modem1", query("select gateway_id from smsserver_out where recipient='+8613800000001'"));
		assertTrue(control("SENT").contains("+8613800000001"));
		// The plus in the recipient arrives URL-encoded as %2B in the delivery push.
		waitFor("the delivery report pushed", () -> pushed.toString().contains("/dlr?to=%2B8613800000001&status=SENT"));
		// the status report the modem then holds is stored with the sent row's reference, and pushed
		waitFor("the status report stored", () -> "DELIVERED".equals(query("select i.text from smsserver_in i, smsserver_out o where i.type='S'"
				+ " and i.original_ref_no=o.ref_no and o.recipient='+8613800000001' and i.original_receive_date is not null")));
		// The expected originator has no leading plus, unlike the recipient the row was queued
		// with.
		waitFor("the status report pushed", () -> pushed.toString().contains("/in?text=DELIVERED&from=8613800000001"));
	}

	@Test
	public void b_smsInTheModemIsStoredPushedAndForwardedToWechat() throws Exception {
		control("DELIVER +8613900000002 inbound hello");
		// process holds the push state in its units digit and the WeChat forward in its tens digit
		waitFor("the row pushed", () -> "1".equals(query("select process mod 10 from smsserver_in where text='inbound hello'")));
		assertTrue(pushed.toString().contains("/in?text=inbound+hello&from=8613900000002"));
		waitFor("the WeChat forward", () -> new File(dir, "wechat.txt").exists()
				&& FileUtils.readFileToString(new File(dir, "wechat.txt"), "UTF-8").contains("inbound hello"));
		// Read only after the WeChat file shows the text, so both digits are set by now.
		assertEquals("11", query("select process from smsserver_in where text='inbound hello'"));
		assertEquals("one row for one SMS", "1", query("select count(*) from smsserver_in where text='inbound hello'"));
	}

	@Test
	public void c_incomingCallIsStored() throws Exception {
		control("RING +8613700000003");
		waitFor("the call stored", () -> "modem1".equals(query("select gateway_id from smsserver_calls where caller_id='+8613700000003'")));
	}

	@Test
	public void d_cloudGatewaySendsItsQueue() throws Exception {
		// Gateway '#' sends the row through the cloud gateway instead of the modem.
		update("insert into smsserver_out (type,recipient,text,create_date,status,gateway_id,encoding) values ('O','13800000004','via cloud',now(),'U','#','7')");
		waitFor("the cloud row marked sent", () -> "S".equals(query("select status from smsserver_out where recipient='13800000004'")));
	}

	@Test
	public void e_queuedMailIsSentBySmtp() throws Exception {
		// Gateway '@M' turns the row into a mail; its text is JSON carrying the subject and the
		// body.
		update("insert into smsserver_out (type,recipient,text,create_date,status,gateway_id,encoding) values ('O','someone@local','{\"subject\":\"report\",\"body\":\"mail body\"}',now(),'U','@M','7')");
		waitFor("the mail delivered", () -> mail.getReceivedMessagesForDomain("local").length > 0
				&& "report".equals(mail.getReceivedMessagesForDomain("local")[0].getSubject()));
		waitFor("the mail row marked sent", () -> "S".equals(query("select status from smsserver_out where recipient='someone@local'")));
	}

	@Test
	public void f_mailInTheMailboxBecomesAnSms() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
		m.setFrom(new InternetAddress("boss@local"));
		m.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress("bot@local"));
		m.setSubject("13800000005 meeting at ten");
		m.setText("");
		// Delivers straight into the bot@local mailbox, skipping SMTP, for the server to fetch
		// over POP3. The subject begins with the number to send to.
		mail.getManagers().getUserManager().getUser("bot@local").deliver(m);
		waitFor("the mail sent as SMS", () -> control("SENT").contains("13800000005"));
	}

	@Test
	public void z_shutdownHookStopsTheServer() throws Exception {
		// On Unix, Process.destroy sends SIGTERM, which lets the server's shutdown hook write the
		// closing lines checked below.
		server.destroy();
		assertTrue("the server ends on SIGTERM", server.waitFor(60, TimeUnit.SECONDS));
		assertTrue(log().contains("JDSMSServer shutting down"));
		assertTrue(log().contains("Service stopped"));
	}

	@Test
	public void zz_runOnceSendsInQueuedModeAndRetriesFailedPushes() throws Exception {
		File confFile = new File(dir, "conf/JDSMSServer.conf");
		// Switches send_mode from sync to queued. replace changes nothing if the copied conf lacks
		// that exact text.
		FileUtils.write(confFile, FileUtils.readFileToString(confFile, "UTF-8").replace("settings.send_mode=sync", "settings.send_mode=queued"), "UTF-8");
		update("insert into smsserver_out (type,recipient,text,create_date,status,gateway_id,encoding) values ('O','+8613800000006','queued once',now(),'U','*','7')");
		// process 2 marks an inbound row whose push failed, so this run should retry it.
		update("insert into smsserver_in (process,originator,type,encoding,message_date,receive_date,text,gateway_id) values (2,'8613900000007','I','7',now(),now(),'push again','modem1')");
		// redirectOutput to the same file truncates it, so from here on log shows only this run.
		server = new ProcessBuilder("java", "--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "cn.alvarex.jdsmsserver.JDSMSServer", "-runonce")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.out")).start();
		waitFor("the queued row marked sent", () -> "S".equals(query("select status from smsserver_out where recipient='+8613800000006'")));
		assertTrue(control("SENT").contains("+8613800000006"));
		// A units digit of 1 means the retried push went through.
		waitFor("the failed push retried", () -> "1".equals(query("select process mod 10 from smsserver_in where text='push again'")));
		assertTrue(pushed.toString().contains("/in?text=push+again"));
	}

	/**
	 * Runs python3 from the PATH. Stderr goes to the test's console, and stdout stays piped for
	 * the ready lines that start reads.
	 */
	private static Process python(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("python3");
		Collections.addAll(cmd, args);
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/**
	 * Opens one connection per command, sends the command line, and collects the reply lines until
	 * END or the socket closes, each followed by a newline.
	 */
	private static String control(String command) throws Exception {
		try (Socket s = new Socket("127.0.0.1", modemControl)) {
			OutputStream out = s.getOutputStream();
			out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder answer = new StringBuilder();
			for (String line = in.readLine(); line != null && !line.equals("END"); line = in.readLine()) {
				answer.append(line).append('\n');
			}
			return answer.toString();
		}
	}

	private static String log() throws Exception {
		return FileUtils.readFileToString(new File(dir, "server.out"), "UTF-8");
	}

	private static void update(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(DB + "jdsms_e2e", "root", ""); Statement st = c.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * Returns the first column of the first row, or null when there is no row, so a waitFor check
	 * comparing against a constant just keeps polling.
	 */
	private static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(DB + "jdsms_e2e", "root", ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Polls every 500 ms for up to 90 s. A timeout fails with the whole server log attached, and
	 * an exception thrown by the check ends the wait at once.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "\n" + log());
			}
			Thread.sleep(500);
		}
	}

	/**
	 * Binds port 0 and closes the socket before returning, so the port is known to be free only at
	 * that moment.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Lower-case hex with two digits per byte, which gives 32 characters for MD5.
	 */
	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
