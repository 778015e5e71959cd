/*
 * Runs the Oracle-specific SQL for the SMS web server: user and record listings, outbound queue
 * control, message searches, alert rows, and receive-API query text. Each database method loads
 * the configured JDBC driver, opens its own connection through DriverManager, runs SQL built from
 * configured table names, and closes what it opened in finally, so no connection is shared between
 * calls. Paged lists use a nested ROWNUM query, then run a count query with the same filter to
 * fill the Page totals. Caller text reaches SQL literals only after escapeQuotes doubles its
 * single quotes, and comma lists go through quoteInList.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.Logger;
import cn.alvarex.util.UserAddrBook;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

/**
 * Extends DbHelper, whose props and dbid fields the constructor fills and whose getProperty,
 * credentials, DateFormat and GenerateRecvSQL every method here relies on.
 */
public class DbHelperForORACLE extends DbHelper {
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeQuotes(String value) {
		// Doubles every single quote so the value can sit inside a '...' literal; for example
		// O'Neil becomes O''Neil. A null value stays null, and string concatenation would then
		// insert the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 将逗号分隔的号码列表重新生成为带引号的SQL字面量列表
	 */
	private static String quoteInList(String list) {
		// Splits on commas, trims each item, strips one pair of surrounding quotes, escapes what
		// is left and wraps it again, so the input '138', 139 yields '138','139'. An empty input
		// still yields one item, the empty literal ''.
		StringBuilder sb = new StringBuilder();
		for (String item : list.split(",")) {
			String v = item.trim();
			// The length check stops a lone ' character from being treated as both the opening and
			// the closing quote.
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(escapeQuotes(v)).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Changes the default gateway_id of the outbound table with DDL, writing the value into the
	 * statement text as an escaped literal rather than binding it. Any exception, including a
	 * missing driver, is swallowed and reported as false; true means the ALTER ran.
	 */
	@Override
	public boolean modifySendTable(String defaultValue) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			Class.forName(this.getProperty("driver")).newInstance();
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			con.setAutoCommit(false);
			// String.format fills %s only after the literal is embedded, so a % sign in
			// defaultValue is also read by String.format.
			String sql = "alter table %s modify(gateway_id default '"
					+ escapeQuotes(defaultValue) + "')";
			sql = String.format(sql, this.getProperty("tables.sms_out"));
			pstmt = con.prepareStatement(sql);
			pstmt.executeUpdate();
			// Only the statement is closed here; the connection is closed in finally whether or
			// not the DDL succeeded.
			DbUtils.close(pstmt);
		} catch (Exception e) {
			return false;
		} finally {
			DbUtils.closeQuietly(con);
		}
		return true;
	}

	/**
	 * 获取用户信息列表
	 */
	@Override
	public Page getUserList(int pageIndex) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		// Lists users other than admin ordered by user_id, one page of getPageSize4User rows, and
		// fills the page count from a second count query with the same filter.
		Class.forName(this.getProperty("driver")).newInstance();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			stmt = con.createStatement();
			page.setPageIndex(pageIndex);
			// Oracle numbers rows with ROWNUM as they leave the ordered subquery, so the inner
			// level keeps the first pageIndex*size rows. The outer level then drops earlier pages
			// through the RN alias, because a direct ROWNUM > n test matches nothing. With
			// pageIndex 2 and size 10 this keeps rows 11 to 20.
			String sql = "select a.*,ROWNUM RN from (select * from "
					+ this.getProperty("tables.sms_user")
					+ " where user_id <> 'admin' order by user_id) a where ROWNUM <="
					+ page.getPageIndex() * page.getPageSize4User();
			sql = "select * from (" + sql + ") where RN>"
					+ (page.getPageIndex() - 1) * page.getPageSize4User();
			rs = stmt.executeQuery(sql);

			// Rows are appended to the Page's own data list, so the page object carries the result
			// back to the caller.
			ArrayList aList = page.getData();
			while (rs.next()) {
				User u;
				u = new User();
				u.setUserId(rs.getString("user_id"));
				u.setPassword(rs.getString("password"));
				u.setUserDesc(rs.getString("user_desc"));
				u.setSurplusNumber(rs.getInt("surplus_number"));
				u.setFlag(rs.getInt("flag"));
				aList.add(u);
			}
			rs.close();
			String sql1 = "select count(1) as toatlnum from "
					+ this.getProperty("tables.sms_user")
					+ " where user_id <> 'admin'";

			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				// Page count is total divided by size, rounded up: 25 users with size 10 gives 2
				// remainder 5, so 3 pages; 0 users gives 0 pages. If the count query returns no
				// row, the totals keep the Page defaults.
				if (page.getTotalNum() % page.getPageSize4User() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize4User()));
				} else {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize4User()) + 1);
				}
			}
		} catch (Exception e) {
			// Every failure leaves as a SQLException, with non-SQL causes wrapped, after finally
			// has released the result set, statement and connection.
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			// Closes resources in reverse order of opening; under JDBC, closing a ResultSet that
			// was already closed above has no effect.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return page;
	}

	/**
	 * 获取充值记录信息列表
	 */
	@Override
	public Page getAddRecordList(String userId, int pageIndex)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		// Pages rows from the record table newest first by add_time. A null userId lists every
		// user's rows; otherwise only that user's rows are listed, with the id escaped into the
		// literal. The count query applies the same user filter, so pageNum matches the listed
		// set.
		Class.forName(this.getProperty("driver")).newInstance();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			stmt = con.createStatement();
			String sql = "";
			page.setPageIndex(pageIndex);
			if (userId == null) {
				sql = "select a.*,ROWNUM RN from (select * from "
						+ this.getProperty("tables.sms_record")
						+ "  order by add_time desc) a where ROWNUM <="
						+ page.getPageIndex() * page.getPageSize4User();
				sql = "select * from (" + sql + ") where RN>"
						+ (page.getPageIndex() - 1) * page.getPageSize4User();
			} else {
				sql = "select a.*,ROWNUM RN from (select * from "
						+ this.getProperty("tables.sms_record")
						+ " where user_id ='"
						+ escapeQuotes(userId)
						+ "' order by add_time desc) a where ROWNUM <="
						+ page.getPageIndex() * page.getPageSize4User();
				sql = "select * from (" + sql + ") where RN>"
						+ (page.getPageIndex() - 1) * page.getPageSize4User();
			}
			rs = stmt.executeQuery(sql);

			ArrayList aList = page.getData();
			while (rs.next()) {
				Record r = new Record();
				r.setRecordId(rs.getString("record_id"));
				// add_time goes through the inherited DateFormat and is stored on the record as
				// formatted text.
				r.setAddTime(super.DateFormat(rs.getTimestamp("add_time")));
				r.setUserId(rs.getString("user_id"));
				r.setAddNumber(rs.getInt("add_number"));
				aList.add(r);
			}
			rs.close();
			String sql1 = "";
			if (userId == null) {
				sql1 = "select count(1) as toatlnum from "
						+ this.getProperty("tables.sms_record");
			} else {
				sql1 = "select count(1) as toatlnum from "
						+ this.getProperty("tables.sms_record")
						+ " where user_id='" + escapeQuotes(userId) + "'";
			}
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize4User() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize4User()));
				} else {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize4User()) + 1);
				}
			}
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return page;
	}

	/**
	 * Stores the configuration and database id in the inherited fields; nothing connects until a
	 * query method runs.
	 */
	public DbHelperForORACLE(PropertiesConfiguration props, String dbid) {

		this.props = props;
		this.dbid = dbid;

	}

	@Override
	public Page waitForSendMsgList(int pageIndex, User u)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		// Pages outbound messages with status U, Q or Z, oldest create_date first and, for equal
		// dates, higher priority first. The SQL is built before any connection opens. Admin sees
		// every user's rows; anyone else sees only rows with their own user_id.
		Class.forName(this.getProperty("driver")).newInstance();
		Page page = new Page();
		page.setPageIndex(pageIndex);
		String sql = "select a.*,ROWNUM RN from (select * from "
				+ this.getProperty("tables.sms_out")
				+ " where status in ('U','Q','Z') order by create_date,priority desc) a where ROWNUM <="
				+ page.getPageIndex() * page.getPageSize();
		if (!"admin".equals(u.getUserId())) {
			sql = "select a.*,ROWNUM RN from (select * from "
					+ this.getProperty("tables.sms_out")
					+ " where status in ('U','Q','Z') and user_id='"
					+ escapeQuotes(u.getUserId()) + "' order by create_date,priority desc) a where ROWNUM <="
					+ page.getPageIndex() * page.getPageSize();
		}
		sql = "select * from (" + sql + ") where RN>"
				+ (page.getPageIndex() - 1) * page.getPageSize();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList aList = page.getData();
			// The address book is fetched once and turns each recipient number into the display
			// name stored on the message; the raw number is still kept as recipient.
			UserAddrBook uab = u.getAddrBook();
			while (rs.next()) {
				OutMessage om = new OutMessage();
				om.setId(rs.getLong("id"));
				om.setContent(rs.getString("text"));
				om.setCreateTime(super.DateFormat(rs
						.getTimestamp("create_date")));
				om.setGateway_id(rs.getString("gateway_id"));
				String name = rs.getString("recipient");
				name = uab.findAddrName(name, uab);
				om.setName(name);
				om.setRecipient(rs.getString("recipient"));
				// Only the first character of the status and type columns is read from the
				// character stream and stored as a char.
				om.setStatus((char) rs.getCharacterStream("status").read());
				om.setType((char) rs.getCharacterStream("type").read());
				om.setWap_url(rs.getString("wap_url"));
				aList.add(om);
			}
			rs.close();
			// The count uses the same status and user filter as the page query, so pageNum agrees
			// with the listed rows.
			String sql1 = "select count(1) as toatlnum from "
					+ this.getProperty("tables.sms_out")
					+ " where status in ('U','Q','Z')";
			if (!"admin".equals(u.getUserId())) {
				sql1 = "select count(1) as toatlnum from "
						+ this.getProperty("tables.sms_out")
						+ " where status in ('U','Q','Z') and user_id='"
						+ escapeQuotes(u.getUserId()) + "'";
			}
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize()));
					;
				} else {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize()) + 1);
					;
				}
			}
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return page;
	}

	/**
	 * 暂停待发短信
	 * 
	 */
	@Override
	public void cancelWaitMsg(User u) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		// Moves waiting messages with status U or Q to Z in one UPDATE: for all users when the
		// caller is admin, otherwise only the caller's rows. Rows with any other status are left
		// as they are, and deleteCanceledMsg removes the Z rows this leaves.
		Class.forName(this.getProperty("driver")).newInstance();
		Connection con = null;
		Statement stmt = null;
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			stmt = con.createStatement();
			String sql = "update "
					+ this.getProperty("tables.sms_out")
					+ " set status = 'Z' where status in ('U','Q')";
			if (!"admin".equals(u.getUserId())) {
				sql = "update "
						+ this.getProperty("tables.sms_out")
						+ " set status = 'Z' where status in ('U','Q') and user_id='"
						+ escapeQuotes(u.getUserId()) + "'";
			}
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * 删除已取消（暂停）的短信
	 * 
	 */
	@Override
	public void deleteCanceledMsg(User u) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		// Deletes every status Z row, for all users when the caller is admin and only the caller's
		// rows otherwise. These are the rows waitForSendMsgList shows with status Z.
		Class.forName(this.getProperty("driver")).newInstance();
		Connection con = null;
		Statement stmt = null;
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			stmt = con.createStatement();
			String sql = "delete from " + this.getProperty("tables.sms_out")
					+ " where status in ('Z')";
			if (!"admin".equals(u.getUserId())) {
				sql = "delete from "
						+ this.getProperty("tables.sms_out")
						+ " where status in ('Z') and user_id='"
						+ escapeQuotes(u.getUserId()) + "'";
			}
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * 根据条件检索短信
	 * 
	 * @throws java.sql.SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	@Override
	public Page findMsgByCondition(Condition condition, User u)
			throws SQLException, InstantiationException, IllegalAccessException,
			ClassNotFoundException, IOException {
		// Builds one filtered query for sent messages (type 1), failed ones (any other type except
		// 3) or received ones (type 3). It derives a count query from that text, then wraps the
		// original for ROWNUM paging. A filter is added only for a non-empty input, and each
		// string value is escaped before it goes into a literal.
		UserAddrBook uab = u.getAddrBook();
		Class.forName(this.getProperty("driver")).newInstance();
		String sendDate = condition.getSendDate() == null ? "" : condition
				.getSendDate();
		String endDate = condition.getEndDate() == null ? "" : condition
				.getEndDate();
		String startTime = null;
		String endTime = null;
		String telephone = condition.getTelephone() == null ? "" : condition
				.getTelephone();
		String sendContent = condition.getSendContent() == null ? "" : condition
				.getSendContent();

		// Only yyyy-MM-dd, 8-digit and 14-digit values are accepted; anything else clears
		// sendDate, which turns the time filter off.
		if (!sendDate.matches("\\d{4}-\\d{2}-\\d{2}")
				&& !sendDate.matches("\\d{8}")
				&& !sendDate.matches("\\d{14}")) {
			sendDate = "";
		} else {
			try {
				sendDate = sendDate.replaceAll("-", "");
				// A 14-digit value picks its window by precision: hour 00 means the whole day,
				// otherwise minute 00 means the whole hour, otherwise the single minute. Time part
				// 143025 gives ...143000 to ...143059, and 140000 gives ...140000 to ...145959;
				// seconds are never used.
				if (sendDate.matches("\\d{14}")) {
					String hour = sendDate.substring(8, 10);
					String minute = sendDate.substring(10, 12);
					// These checks compare two-digit strings, so their text order matches numeric
					// order. An out-of-range value becomes 00 and widens the window: hour 25
					// selects the whole day, and minute 60 selects the whole hour of the digits as
					// entered.
					if (hour.compareTo("24") > 0) {
						hour = "00";
					}
					if (minute.compareTo("59") > 0) {
						minute = "00";
					}
					if ("00".equals(hour)) {
						sendDate = sendDate.substring(0, 8);
						sendDate = sendDate + "000000";
						startTime = sendDate;
						endTime = sendDate.substring(0, 8) + "235959";
					} else if ("00".equals(minute)) {
						sendDate = sendDate.substring(0, 10);
						sendDate = sendDate + "0000";
						startTime = sendDate;
						endTime = sendDate.substring(0, 10) + "5959";
					} else {
						sendDate = sendDate.substring(0, 12);
						sendDate = sendDate + "00";
						startTime = sendDate;
						endTime = sendDate.substring(0, 12) + "59";
					}
				} else {
					// For a date-only value, the range starts at midnight of sendDate, and its end
					// is taken from endDate, or from sendDate when no endDate is given.
					sendDate = sendDate + "000000";
					startTime = sendDate;
					endTime = ("".equals(endDate) ? sendDate.substring(0, 8) : endDate.replaceAll("-", "")) + "235959";
				}
			} catch (Exception e) {
				// Any failure while building the range drops the date filter instead of failing
				// the search.
				sendDate = "";
			}
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select * from ");
		// Type 3 reads the inbound table; every other type reads the outbound table.
		if (condition.getType() == 3) {
			sql.append(this.getProperty("tables.sms_in"));
		} else {
			sql.append(this.getProperty("tables.sms_out"));
		}
		if (condition.getType() != 3) {
			sql.append(" where status = ");
			// Type 1 selects status S; any other type except 3, such as 0 or 2, selects F.
			if (condition.getType() == 1) {
				sql.append("'S'");
			} else {
				sql.append("'F'");
			}
			if (!"admin".equals(u.getUserId())) {
				sql.append(" and user_id='" + escapeQuotes(u.getUserId()) + "'");
			}
			if (!"".equals(sendDate)) {
				// Both bounds are 14-digit strings parsed with the YYYYMMDDHH24MISS mask, and
				// BETWEEN includes both ends, so an end of ...235959 covers the last second of the
				// day.
				sql.append(" and sent_date between to_timestamp('" + escapeQuotes(startTime)
						+ "','YYYYMMDDHH24MISS') and "
						+ "to_timestamp('" + escapeQuotes(endTime) + "','YYYYMMDDHH24MISS')");
			}
			if (!"".equals(telephone)) {
				// The address book maps the entered text to phone numbers. When the result
				// contains the quoted token '@', it is treated as a comma list and matched exactly
				// with IN; otherwise it is matched as a substring with LIKE.
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and recipient in(" + quoteInList(tels) + ")");
				} else {
					sql.append(" and recipient like '%" + escapeQuotes(tels) + "%'");
				}
			}
			if (!"".equals(sendContent)) {
				// The send-content input is matched as a substring of the user_id column.
				sql.append(" and user_id like '%" + escapeQuotes(sendContent) + "%'");
			}
		} else {
			if (!"admin".equals(u.getUserId())) {
				sql.append(" where type = 'I'");
			} else {
				sql.append(" where type = 'I'");
			}
			if (!"".equals(sendDate)) {
				sql.append(" and receive_date between to_timestamp('"
						+ escapeQuotes(startTime) + "','YYYYMMDDHH24MISS') and "
						+ "to_timestamp('" + escapeQuotes(endTime) + "','YYYYMMDDHH24MISS')");
			}
			if (!"".equals(telephone)) {
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and originator in(" + quoteInList(tels) + ")");
				} else {
					sql.append(" and originator like '%" + escapeQuotes(tels) + "%'");
				}
			}
		}
		// getKeyWord must not return null, since isEmpty is called on it directly; a non-empty
		// keyword adds a substring match on text for both tables.
		if (!condition.getKeyWord().isEmpty()) {
			sql.append(" and text like '%" + escapeQuotes(condition.getKeyWord()) + "%'");
		}
		// The count query is copied before ORDER BY and paging are added. Its first * is always
		// the one in the leading select * from, so only that column list becomes count(1).
		StringBuffer countSql = new StringBuffer(sql.toString());
		int idx = countSql.indexOf("*");
		countSql.replace(idx, idx + 1, "count(1) as totalnum");
		sql.append(" order by ");
		if (condition.getType() != 3) {
			sql.append("sent_date ");
		} else {
			sql.append("receive_date ");
		}
		// Order 0 sorts newest first; any other value sorts oldest first.
		if (condition.getOrder() == 0) {
			sql.append("desc");
		} else {
			sql.append("asc");
		}
		Page page = new Page();
		page.setPageIndex(condition.getPageIndex());
		// Wraps the finished query the same way as the other list methods: with pageIndex 3 and
		// size 20 the inner level keeps ROWNUM up to 60 and the outer keeps RN above 40, giving
		// rows 41 to 60.
		sql.insert(0, "select * from (select a.*,ROWNUM RN from (");
		sql.append(") a where ROWNUM<="
				+ page.getPageIndex() * page.getPageSize() + ") where RN > "
				+ ((page.getPageIndex() - 1) * page.getPageSize()));
		ArrayList aList = page.getData();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				// Rows are mapped by the same type test that picked the table, so outbound rows
				// take sent_date as their time and inbound rows carry both message_date and
				// receive_date.
				if (condition.getType() != 3) {
					OutMessage om = new OutMessage();
					om.setId(rs.getLong("id"));
					om.setContent(rs.getString("text"));
					om.setCreateTime(super.DateFormat(rs
							.getTimestamp("sent_date")));
					om.setGateway_id(rs.getString("gateway_id"));
					String name = rs.getString("recipient");
					name = uab.findAddrName(name, uab);
					om.setName(name);
					om.setRecipient(rs.getString("recipient"));
					om.setStatus((char) rs.getCharacterStream("status").read());
					om.setType((char) rs.getCharacterStream("type").read());
					om.setWap_url(rs.getString("wap_url"));
					om.setUserId(rs.getString("user_id"));
					aList.add(om);
				} else {
					InMessage im = new InMessage();
					im.setId(rs.getLong("id"));
					im.setContent(rs.getString("text"));
					im.setGateway_id(rs.getString("gateway_id"));
					im.setType((char) rs.getCharacterStream("type").read());
					im.setMsgDate(super.DateFormat(rs
							.getTimestamp("message_date")));
					im.setRecvDate(super.DateFormat(rs
							.getTimestamp("receive_date")));
					String name = rs.getString("originator");
					name = uab.findAddrName(name, uab);
					im.setName(name);
					im.setOriginator(rs.getString("originator"));
					aList.add(im);
				}
			}
			rs.close();
			// The count runs on the same statement once the page result set is closed.
			rs = stmt.executeQuery(countSql.toString());
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize()));
					;
				} else {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize()) + 1);
					;
				}
			}
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return page;
	}

	/**
	 * 根据条件检索短信，不分页
	 * 
	 * @throws java.sql.SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	@Override
	public List findAllMsgByCondition(Condition condition, User u)
			throws SQLException, InstantiationException, IllegalAccessException,
			ClassNotFoundException, IOException {
		// Builds the same filtered and ordered query as findMsgByCondition, with the same date,
		// user, phone, content and keyword rules. There is no ROWNUM wrapper and no count, so
		// every matching row is loaded into one list.
		UserAddrBook uab = u.getAddrBook();
		Class.forName(this.getProperty("driver")).newInstance();
		String sendDate = condition.getSendDate() == null ? "" : condition
				.getSendDate();
		String endDate = condition.getEndDate() == null ? "" : condition
				.getEndDate();
		String startTime = null;
		String endTime = null;
		String telephone = condition.getTelephone() == null ? "" : condition
				.getTelephone();
		String sendContent = condition.getSendContent() == null ? "" : condition
				.getSendContent();
		if (!sendDate.matches("\\d{4}-\\d{2}-\\d{2}")
				&& !sendDate.matches("\\d{8}")
				&& !sendDate.matches("\\d{14}")) {
			sendDate = "";
		} else {
			try {
				sendDate = sendDate.replaceAll("-", "");
				if (sendDate.matches("\\d{14}")) {
					String hour = sendDate.substring(8, 10);
					String minute = sendDate.substring(10, 12);
					if (hour.compareTo("24") > 0) {
						hour = "00";
					}
					if (minute.compareTo("59") > 0) {
						minute = "00";
					}
					if ("00".equals(hour)) {
						sendDate = sendDate.substring(0, 8);
						sendDate = sendDate + "000000";
						startTime = sendDate;
						endTime = sendDate.substring(0, 8) + "235959";
					} else if ("00".equals(minute)) {
						sendDate = sendDate.substring(0, 10);
						sendDate = sendDate + "0000";
						startTime = sendDate;
						endTime = sendDate.substring(0, 10) + "5959";
					} else {
						sendDate = sendDate.substring(0, 12);
						sendDate = sendDate + "00";
						startTime = sendDate;
						endTime = sendDate.substring(0, 12) + "59";
					}
				} else {
					sendDate = sendDate + "000000";
					startTime = sendDate;
					endTime = ("".equals(endDate) ? sendDate.substring(0, 8) : endDate.replaceAll("-", "")) + "235959";
				}
			} catch (Exception e) {
				sendDate = "";
			}
		}
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ");
		if (condition.getType() == 3) {
			sql.append(this.getProperty("tables.sms_in"));
		} else {
			sql.append(this.getProperty("tables.sms_out"));
		}
		if (condition.getType() != 3) {
			sql.append(" where status = ");
			if (condition.getType() == 1) {
				sql.append("'S'");
			} else {
				sql.append("'F'");
			}
			if (!"admin".equals(u.getUserId())) {
				sql.append(" and user_id='" + escapeQuotes(u.getUserId()) + "'");
			}
			if (!"".equals(sendDate)) {
				sql.append(" and sent_date between to_timestamp('" + escapeQuotes(startTime)
						+ "','YYYYMMDDHH24MISS') and "
						+ "to_timestamp('" + escapeQuotes(endTime) + "','YYYYMMDDHH24MISS')");
			}
			if (!"".equals(telephone)) {
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and recipient in(" + quoteInList(tels) + ")");
				} else {
					sql.append(" and recipient like '%" + escapeQuotes(tels) + "%'");
				}
			}
			if (!"".equals(sendContent)) {
				sql.append(" and user_id like '%" + escapeQuotes(sendContent) + "%'");
			}
		} else {
			if (!"admin".equals(u.getUserId())) {
				sql.append(" where type = 'I'");
			} else {
				sql.append(" where type = 'I'");
			}
			if (!"".equals(sendDate)) {
				sql.append(" and receive_date between to_timestamp('"
						+ escapeQuotes(startTime) + "','YYYYMMDDHH24MISS') and "
						+ "to_timestamp('" + escapeQuotes(endTime) + "','YYYYMMDDHH24MISS')");
			}
			if (!"".equals(telephone)) {
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and originator in(" + quoteInList(tels) + ")");
				} else {
					sql.append(" and originator like '%" + escapeQuotes(tels) + "%'");
				}
			}
		}
		if (!condition.getKeyWord().isEmpty()) {
			sql.append(" and text like '%" + escapeQuotes(condition.getKeyWord()) + "%'");
		}
		sql.append(" order by ");
		if (condition.getType() != 3) {
			sql.append("sent_date ");
		} else {
			sql.append("receive_date ");
		}
		if (condition.getOrder() == 0) {
			sql.append("desc");
		} else {
			sql.append("asc");
		}

		// The list holds only OutMessage objects for types other than 3 and only InMessage objects
		// for type 3.
		List list = new ArrayList();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				if (condition.getType() != 3) {
					OutMessage om = new OutMessage();
					om.setId(rs.getLong("id"));
					om.setContent(rs.getString("text"));
					om.setCreateTime(super.DateFormat(rs
							.getTimestamp("sent_date")));
					om.setGateway_id(rs.getString("gateway_id"));
					String name = rs.getString("recipient");
					name = uab.findAddrName(name, uab);
					om.setName(name);
					om.setRecipient(rs.getString("recipient"));
					om.setStatus((char) rs.getCharacterStream("status").read());
					om.setType((char) rs.getCharacterStream("type").read());
					om.setWap_url(rs.getString("wap_url"));
					om.setUserId(rs.getString("user_id"));
					list.add(om);
				} else {
					InMessage im = new InMessage();
					im.setId(rs.getLong("id"));
					im.setContent(rs.getString("text"));
					im.setGateway_id(rs.getString("gateway_id"));
					im.setType((char) rs.getCharacterStream("type").read());
					im.setMsgDate(super.DateFormat(rs
							.getTimestamp("message_date")));
					im.setRecvDate(super.DateFormat(rs
							.getTimestamp("receive_date")));
					String name = rs.getString("originator");
					name = uab.findAddrName(name, uab);
					im.setName(name);
					im.setOriginator(rs.getString("originator"));
					list.add(im);
				}
			}
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return list;
	}

	/**
	 * 向警告表中增加短信警告的基本信息
	 */
	@Override
	public boolean AddAlertInfoToDB(AlertInfo demo)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		// A null or empty CCID is logged and reported as success without touching the database.
		if (demo.getCCID() == null || "".equals(demo.getCCID())) {
			Logger.getInstance().logError("卡号为空！", null, "");
			return true;
		}
		// Replaces by CCID: an existing row with the same ccid_id is deleted, then a new row is
		// inserted with the current time as add_time. The delete and insert are separate
		// statements, and this method issues no commit or rollback.
		Class.forName(this.getProperty("driver")).newInstance();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			String strCCID = demo.getCCID();
			String tablename = this.getProperty("tables.sms_alert");

			stmt = con.createStatement();
			// Column names are double-quoted, and Oracle matches quoted identifiers
			// case-sensitively, so they must match the stored names exactly, including
			// maxLimit_number.
			String sql = "select * from " + tablename
					+ " where \"ccid_id\"=" + "'" + escapeQuotes(strCCID) + "'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				sql = "delete from " + tablename + " where \"ccid_id\" = '"
						+ escapeQuotes(strCCID) + "'";
				PreparedStatement pstmt11 = con.prepareStatement(sql);
				pstmt11.executeUpdate();
				pstmt11.close();
			}

			sql = "insert into %s ( \"ccid_id\",\"alert_number\",\"sent_number\",\"call_number\",\"alert_msg\",\"maxLimit_number\",\"add_time\") values(?,?,?,?,?,?,?)";
			sql = String.format(sql, tablename);
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, demo.getCCID());
			// Numeric fields are bound as their String.valueOf text, so these columns receive
			// decimal strings.
			pstmt.setString(2, String.valueOf(demo.getAlertNumber()));
			pstmt.setString(3, String.valueOf(demo.getSentNumber()));
			pstmt.setString(4, demo.getCallNumber());
			String str = demo.getAlertMsg();
			pstmt.setString(5, str);
			pstmt.setString(6, String.valueOf(demo.getMaxLimitNumber()));
			pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
		} catch (java.lang.Exception e) {
			// Failures inside the try are logged and reported as false rather than thrown; the
			// declared exceptions can still come from loading the driver above.
			Logger.getInstance().logError("数据库访问异常！", e, "");
			return false;
		} finally {
			try {
				// Each resource is closed only while still open, and an error during closing is
				// logged without changing the returned result.
				if (rs != null && !rs.isClosed()) {
					rs.close();
					rs = null;
				}
				if (pstmt != null && !pstmt.isClosed()) {
					pstmt.close();
					pstmt = null;
				}
				if (stmt != null && !stmt.isClosed()) {
					stmt.close();
					stmt = null;
				}
				if (con != null && !con.isClosed()) {
					con.close();
					stmt = null;
				}
			} catch (Exception e2) {
				Logger.getInstance().logError("数据库资源释放异常！！", e2, "");
			}
		}
		return true;
	}

	/**
	 * 从数据库中获取一个短信警告的信息
	 */
	@Override
	public AlertInfo getAlertInfoFromDB(String strCCID)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		AlertInfo demo = new AlertInfo();
		// Returns an empty AlertInfo for a null or empty CCID, for a CCID with no row, and for any
		// failure after the driver loads, which is logged rather than thrown.
		if (strCCID == null || "".equals(strCCID)) {
			Logger.getInstance().logError("卡号为空！", null, "");
			return demo;
		}
		Class.forName(this.getProperty("driver")).newInstance();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = DriverManager.getConnection(this.getProperty("url"),
					this.getDbUserName(), this.getDbPassword());
			String tablename = this.getProperty("tables.sms_alert");
			stmt = con.createStatement();
			String sql = "select * from " + tablename + " where \"ccid_id\" ="
					+ " '" + escapeQuotes(strCCID) + "'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				demo.setCCID(rs.getString("ccid_id"));
				// The counts are stored as text and parsed back with Integer.valueOf; a
				// non-numeric value throws, the catch logs it, and any fields set before it keep
				// their values.
				demo.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
				demo.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
				demo.setCallNumber(rs.getString("call_number"));
				String str = rs.getString("alert_msg");
				demo.setAlertMsg(str);
				demo.setMaxLimitNumber(Integer.valueOf(rs
						.getString("maxLimit_number")));
			}
		} catch (java.lang.Exception e) {
			Logger.getInstance().logError("数据库访问异常！", e, "");
		} finally {
			try {
				if (rs != null && !rs.isClosed()) {
					rs.close();
					rs = null;
				}
				if (stmt != null && !stmt.isClosed()) {
					stmt.close();
					stmt = null;
				}
				if (con != null && !con.isClosed()) {
					con.close();
					stmt = null;
				}
			} catch (Exception e2) {
				Logger.getInstance().logError("数据库资源释放异常！！", e2, "");
			}
		}
		return demo;
	}

	@Override
	public String getHttpReceiveApiSQL(String gateway, int count) {
		// Only builds SQL text: it selects the newest count inbound rows by id, behind the filter
		// GenerateRecvSQL returns for the gateway. ROWNUM is applied outside the ordered subquery,
		// so the limit follows id order, and count is appended as a plain number.
		String sql = "select a.id,a.originator,a.message_date,a.text,a.encoding,a.gateway_id,a.type,a.receive_date from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from ";
		sql += this.getProperty("tables.sms_in");
		sql += GenerateRecvSQL(gateway);
		sql += " order by id desc) a where ROWNUM<= " + count;
		return sql;
	}

	@Override
	public String getHttpReceiveApiSQL(String gateway, int count, int minId) {
		String sql = "select a.id,a.originator,a.message_date,a.text,a.encoding,a.gateway_id,a.type,a.receive_date from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from ";
		sql += this.getProperty("tables.sms_in");
		// With minId the order is ascending, so the limit keeps the lowest count ids among the
		// rows GenerateRecvSQL admits.
		sql += GenerateRecvSQL(gateway, minId);
		sql += " order by id asc) a where ROWNUM<= " + count;
		return sql;
	}

	/**
	 * Prints a fixed sample of the receive query's shape; it opens no connection.
	 */
	public static void main(String[] args) {
		System.out
				.println("select id,a.originator,a.message_date,a.text,a.encoding,a.gateway_id,a.type,a.receive_date,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in  order by id desc) a where ROWNUM<= 5000");
	}
}
