/*
 * Checks the db1 Database interface and HttpPush as the server builds them from a minimal conf,
 * once on MariaDB and once on PostgreSQL. loadServer loads that conf into the server singleton
 * once. useDatabase then points the server's live properties at the current type's database,
 * recreates the tables with that type's creator and starts the Database interface. Tables are
 * rebuilt only when the type changes, so the tests of one type share rows and each test uses its
 * own recipients.
 */
package cn.alvarex.jdsmsserver.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.alvarex.InboundMessage;
import cn.alvarex.OutboundMessage;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DataSourceBean;
import cn.alvarex.jdsmsserver.web.DatabaseCreator;
import cn.alvarex.jdsmsserver.web.DbHelper;
import cn.alvarex.jdsmsserver.web.User;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The db1 store on MariaDB and PostgreSQL (database jdsms_db on 127.0.0.1), as the server builds it
 * from its conf file: interface.0 = db1,Database, and monback (HttpPush) after it.
 */
@RunWith(Parameterized.class)
public class DatabaseTest {

	/**
	 * Every table the creator makes; all of them are dropped before a type's creator runs.
	 */
	private static final String[] TABLES = { "smsserver_in", "smsserver_out", "smsserver_calls", "smsserver_user",
			"smsserver_addrecord", "smsserver_alert", "smsserver_tmpmsg" };

	/**
	 * The type whose tables are in place. It is static because Parameterized makes a new instance
	 * for each test.
	 */
	private static String current = "";

	@Parameters(name = "{0}")
	public static Collection<Object[]> types() {
		// mysql runs first, then postgresql, each as one group of tests.
		return Arrays.asList(new Object[][] { { "mysql" }, { "postgresql" } });
	}

	private final String type;

	public DatabaseTest(String type) {
		this.type = type;
	}

	@BeforeClass
	public static void loadServer() throws Exception {
		File dir = Files.createTempDirectory("jdsms-db").toFile();
		new File(dir, "conf").mkdirs();
		// db1.retries = 1 is what failedRowIsRetriedThenFailed relies on, and
		// httpPushSendsStoredMessageAndMarksIt replaces monback.get_url.
		Files.write(new File(dir, "conf/JDSMSServer.conf").toPath(), Arrays.asList("interface.0 = db1,Database",
				"db1.tables.sms_in = smsserver_in", "db1.tables.sms_out = smsserver_out", "db1.tables.calls = smsserver_calls",
				"db1.tables.sms_user = smsserver_user", "db1.tables.sms_record = smsserver_addrecord",
				"db1.tables.sms_alert = smsserver_alert", "db1.tables.sms_tmp_msg = smsserver_tmpmsg", "db1.retries = 1",
				"db1.batch_size = 50", "monback.enable = yes", "monback.method = GET",
				"monback.get_url = http://127.0.0.1:1/none"));
		// Sets user.dir to the temp folder, then calls the private loadConfiguration through
		// reflection, which builds db1 and monback from the file written above.
		System.setProperty("user.dir", dir.getAbsolutePath());
		Method load = JDSMSServer.class.getDeclaredMethod("loadConfiguration");
		load.setAccessible(true);
		load.invoke(JDSMSServer.getInstance());
	}

	/** As the data source page does: the db1 settings, a fresh pool, then the creator of the type. */
	@Before
	public void useDatabase() throws Exception {
		// Skips setup while the type stays the same, so the tables and rows left by earlier tests
		// of this type remain.
		if (type.equals(current)) {
			return;
		}
		// These are the server's own properties, so DbHelper and the interfaces read the values
		// set below.
		PropertiesConfiguration props = props();
		DataSourceBean ds = new DataSourceBean();
		ds.setType(type);
		ds.setIp("127.0.0.1");
		ds.setDatabaseName("jdsms_db");
		props.setProperty("db1.type", type);
		props.setProperty("db1.password", "");
		if (type.equals("mysql")) {
			ds.setPort(3306);
			ds.setUsername("root");
			props.setProperty("db1.url", "jdbc:mysql://127.0.0.1:3306/jdsms_db?useUnicode=true&characterEncoding=utf8");
			props.setProperty("db1.driver", "com.mysql.jdbc.Driver");
			props.setProperty("db1.username", "root");
		} else {
			ds.setPort(5432);
			ds.setUsername("postgres");
			props.setProperty("db1.url", "jdbc:postgresql://127.0.0.1:5432/jdsms_db");
			props.setProperty("db1.driver", "org.postgresql.Driver");
			props.setProperty("db1.username", "postgres");
		}
		ds.setPassword("");
		// Drops the tables over a plain JDBC connection; the pool is set up from the new settings
		// only afterwards.
		try (Connection conn = DriverManager.getConnection(props.getString("db1.url"), ds.getUsername(), "");
				Statement st = conn.createStatement()) {
			for (String table : TABLES) {
				st.execute("drop table if exists " + table);
			}
		}
		// The creator class follows from the type, CreatorForMYSQL or CreatorForPOSTGRESQL, and
		// each one takes the DataSourceBean.
		DatabaseCreator creator = (DatabaseCreator) Class.forName("cn.alvarex.jdsmsserver.web.CreatorFor" + type.toUpperCase())
				.getConstructor(DataSourceBean.class).newInstance(ds);
		creator.initDataBase();
		// Initialises the pool from the new settings and closes it again if it came up. Only then
		// is the Database interface started, and the helpers below borrow their connections from
		// ConnectionPool.
		ConnectionPool.getInstance().initConnectionPool();
		if (ConnectionPool.getInstance().isPoolCreate()) {
			ConnectionPool.getInstance().closeConnectionPool();
		}
		find(Database.class).start();
		// Recorded only after a full setup, so the next test retries a setup that failed.
		current = type;
	}

	@Test
	public void creatorMakesTheTablesAndTheAdmin() throws Exception {
		for (String table : TABLES) {
			// where 1=0 returns no rows, but the query still fails if the table is missing.
			assertTrue(table, rows("select 1 from " + table + " where 1=0").isEmpty());
		}
		// The creator also adds an admin user whose surplus number is 10000.
		assertEquals(10000, DbHelper.getDbHelper(props(), "db1").findUserById("admin").getSurplusNumber());
	}

	@Test
	public void storesInboundMessagesAndCalls() throws Exception {
		Database db = find(Database.class);
		db.messagesReceived(Collections.singletonList(new InboundMessage(new Date(), "13800000001", "in 你好", "modem1")));
		db.callReceived("modem1", "13800000002");
		// Stored with process 0 and type I; the Chinese text shows that the column keeps non-ASCII
		// characters.
		assertEquals(Arrays.asList("0|I|in 你好|modem1"),
				rows("select process,type,text,gateway_id from smsserver_in where originator = '13800000001'"));
		assertEquals(Arrays.asList("modem1"), rows("select gateway_id from smsserver_calls where caller_id = '13800000002'"));
	}

	@Test
	public void queuedRowIsHandedOutOnceAndMarkedSent() throws Exception {
		Database db = find(Database.class);
		DbHelper.getDbHelper(props(), "db1").insertMessage(false, "13900000001", "out text", "*", "", "admin");
		List<OutboundMessage> list = db.getMessagesToSendNoDate();
		assertEquals(1, list.size());
		OutboundMessage msg = list.get(0);
		assertEquals("13900000001", msg.getRecipient());
		assertEquals("out text", msg.getText());
		// Handing a row out sets it to Q, so the second call returns nothing.
		assertEquals(Arrays.asList("Q"), rows("select status from smsserver_out where id = " + msg.getMessageID()));
		assertTrue(db.getMessagesToSendNoDate().isEmpty());
		msg.setMessageStatus(OutboundMessage.MessageStatuses.SENT);
		msg.setGatewayId("modem1");
		// Marking the row SENT sets status S, the gateway id and sent_date.
		db.markMessage(msg);
		assertEquals(Arrays.asList("S|modem1"),
				rows("select status,gateway_id from smsserver_out where sent_date is not null and id = " + msg.getMessageID()));
	}

	/** db1.retries = 1: the first failure puts the row back in the queue, the second fails it. */
	@Test
	public void failedRowIsRetriedThenFailed() throws Exception {
		Database db = find(Database.class);
		DbHelper.getDbHelper(props(), "db1").insertMessage(false, "13900000002", "retry", "*", "", "admin");
		// The expected status and error count after each failure: with one retry, the first
		// failure gives U|1 and the second F|2.
		for (String expected : new String[] { "U|1", "F|2" }) {
			List<OutboundMessage> list = db.getMessagesToSendNoDate();
			assertEquals(1, list.size());
			list.get(0).setMessageStatus(OutboundMessage.MessageStatuses.FAILED);
			db.markMessage(list.get(0));
			assertEquals(Arrays.asList(expected), rows("select status,errors from smsserver_out where recipient = '13900000002'"));
		}
		assertTrue(db.getMessagesToSendNoDate().isEmpty());
	}

	/** Each channel gets the rows of its gateway_id code only; a scheduled row waits for its time. */
	@Test
	public void channelsAndScheduleSplitTheQueue() throws Exception {
		Database db = find(Database.class);
		DbHelper helper = DbHelper.getDbHelper(props(), "db1");
		helper.insertMessage(false, "13900000003", "cloud", "#", "", "admin");
		helper.insertMessage(false, "mail@example.org", "{\"subject\":\"s\",\"body\":\"b\"}", "@M", "", "admin");
		helper.insertMessage(false, "13900000004", "later", "*", "", "admin");
		helper.insertMessage(false, "13900000005", "due", "*", "", "admin");
		// One hour (3600000 ms) ahead for 13900000004, and one hour back for 13900000005.
		sql("update smsserver_out set sent_date = ? where recipient = '13900000004'", new Timestamp(System.currentTimeMillis() + 3600000));
		sql("update smsserver_out set sent_date = ? where recipient = '13900000005'", new Timestamp(System.currentTimeMillis() - 3600000));

		// Only the due row comes back. The row dated an hour ahead waits, and neither dated row
		// appears in the no-date list.
		assertEquals(Arrays.asList("13900000005"), recipients(db.getMessagesToSend()));
		assertTrue(db.getMessagesToSendNoDate().isEmpty());
		// '#' rows go only to the cloud gateway list, and '@M' rows only to the mail list.
		assertEquals(Arrays.asList("13900000003"), recipients(db.getMessagesToSend4Gateway()));
		assertEquals(Arrays.asList("mail@example.org"), recipients(db.getMessagesToSendMail()));
	}

	/** A user whose id holds a quote cancels his waiting messages (the console's cancel button). */
	@Test
	public void userWithQuoteInIdCancelsHisWaitingMessages() throws Exception {
		DbHelper helper = DbHelper.getDbHelper(props(), "db1");
		helper.insertMessage(false, "13900000006", "wait", "*", "", "o'brien");
		User user = new User();
		user.setUserId("o'brien");
		// The quote in the id has to reach the SQL intact; the waiting row then becomes Z.
		helper.cancelWaitMsg(user);
		assertEquals(Arrays.asList("Z"), rows("select status from smsserver_out where recipient = '13900000006'"));
	}

	@Test
	public void httpPushSendsStoredMessageAndMarksIt() throws Exception {
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		// An array, so the handler lambda sees the response code the test changes later.
		final int[] status = { 200 };
		HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		listener.createContext("/", exchange -> {
			// The raw query keeps the server's URL encoding visible, for example push me as
			// push+me.
			requests.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		listener.start();
		try {
			props().setProperty("monback.get_url", "http://127.0.0.1:" + listener.getAddress().getPort()
					+ "/test.jsp?gatewayId=%gatewayId%&text=%text%&originator=%originator%");
			Database db = find(Database.class);
			HttpPush push = find(HttpPush.class);
			List<InboundMessage> received = Collections.singletonList(new InboundMessage(new Date(), "13800000003", "push me", "modem1"));
			db.messagesReceived(received);
			push.messagesReceived(received);
			assertEquals(Arrays.asList("gatewayId=modem1&text=push+me&originator=13800000003"), requests);
			// process 1 means the push succeeded.
			assertEquals(Arrays.asList("1"), rows("select process from smsserver_in where originator = '13800000003'"));

			// A push the listener refuses four times is marked 2, which the retry thread picks up.
			status[0] = 500;
			requests.clear();
			db.messagesReceived(Collections.singletonList(new InboundMessage(new Date(), "13800000004", "refused", "modem1")));
			push.messagesReceived(received);
			// The refused push is tried four times before it is marked.
			assertEquals(4, requests.size());
			assertEquals(Arrays.asList("2"), rows("select process from smsserver_in where originator = '13800000004'"));
			// getProcessFail(2, 14) returns the row marked 2, which is the one the retry thread
			// reads.
			assertEquals("refused", DbHelper.getDbHelper(props(), "db1").getProcessFail(2, 14).get(0).getText());
		} finally {
			listener.stop(0);
		}
	}

	private static PropertiesConfiguration props() {
		return JDSMSServer.getInstance().getProperties();
	}

	/** The interface of this class that the server built last. */
	private static <T> T find(Class<T> c) {
		// Searches from the end, so the most recently built instance of the class wins.
		List<Interface<? extends Object>> list = JDSMSServer.getInstance().getInfList();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (c.isInstance(list.get(i))) {
				return c.cast(list.get(i));
			}
		}
		throw new AssertionError("no " + c.getSimpleName() + " interface");
	}

	private static List<String> recipients(Collection<OutboundMessage> list) {
		List<String> recipients = new ArrayList<String>();
		for (OutboundMessage msg : list) {
			recipients.add(msg.getRecipient());
		}
		return recipients;
	}

	private static void sql(String sql, Object... params) throws Exception {
		// Borrows a connection from the shared pool and returns it in finally; parameters bind
		// from index 1.
		Connection conn = ConnectionPool.getInstance().getConnection();
		try (java.sql.PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.execute();
		} finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}

	/** The rows of a query, columns joined with "|". */
	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		Connection conn = ConnectionPool.getInstance().getConnection();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A NULL column shows up as the text null, because appending a null String
					// writes it that way.
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		} finally {
			ConnectionPool.getInstance().returnConnection(conn);
		}
		return rows;
	}
}
