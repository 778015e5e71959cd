/*
 * Implements the shared database-helper operations for a DM7 database: user and record paging, the
 * queue of outbound messages waiting to be sent, message search, alert records and SQL for the
 * inbound-message HTTP API. Every method that touches the database loads the class named by the
 * "driver" property, opens its own connection from "url" and the inherited credentials, runs
 * statements, and closes what it opened before returning. Table names come from "tables.*"
 * properties. Text values are inlined into SQL after escapeSql doubles their single quotes. Paged
 * queries wrap an ordered subquery in two ROWNUM layers, then run a count query with the same
 * filter to set the Page totals.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.JDSMSServer;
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
 * No connection or statement is kept between calls, so each method can be called on its own and in
 * any order; the only instance state is the inherited props and dbid set by the constructor.
 */
public class DbHelperForDM7 extends DbHelper {
	@Override
	public boolean modifySendTable(String gatewayid) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {

			Class.forName(getProperty("driver")).newInstance();
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(),
					getDbPassword());
			conn.setAutoCommit(false);
			// The gateway id is a literal inside DDL, so it is escaped and concatenated before the
			// table name is filled into %s by String.format.
			String sql = "alter table %s " + "modify(gateway_id default '"+escapeSql(gatewayid)+"')";
			sql = String.format(sql, getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
			// Closing the statement inside the try means a failure while closing is also reported
			// as false.
			DbUtils.close(pstmt);
		} catch (Exception e) {
			return false;
		} finally {
			// closeQuietly drops any error from closing the connection, so the return value
			// reflects only the steps inside the try.
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Returns one page of users other than 'admin', ordered by user_id and sized by
	 * getPageSize4User. Exceptions go to the caller. The result set, statement and connection are
	 * closed only at the end of the normal path.
	 */
	@Override
	public Page getUserList(int pageIndex) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = DriverManager.getConnection(getProperty("url"), getDbUserName(),
				getDbPassword());
		Statement stmt = conn.createStatement();
		Page page = new Page();
		page.setPageIndex(pageIndex);
		// The inner query numbers the ordered rows with ROWNUM up to pageIndex*size, and the outer
		// query keeps RN above (pageIndex-1)*size. With pageIndex 3 and size 10, ROWNUM<=30 and
		// RN>20 leave rows 21 to 30. The order by sits inside the subquery so that ROWNUM is
		// assigned after sorting.
		String sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_user")
				+ " where user_id <> 'admin' order by user_id) a where ROWNUM <="
				+ page.getPageIndex() * page.getPageSize4User();
		sql = "select * from (" + sql + ") where RN>"
				+ (page.getPageIndex() - 1) * page.getPageSize4User();
		ResultSet rs = stmt.executeQuery(sql);
		// The page's own data list is filled in place, so the returned page carries these users.
		ArrayList list = page.getData();
		while (rs.next()) {
			User user = new User();
			user.setUserId(rs.getString("user_id"));
			user.setPassword(rs.getString("password"));
			user.setUserDesc(rs.getString("user_desc"));
			user.setSurplusNumber(rs.getInt("surplus_number"));
			user.setFlag(rs.getInt("flag"));
			list.add(user);
		}
		rs.close();
		// The count uses the same filter as the row query, so the total and the page count
		// describe the same set; the value is read by column index.
		String sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_user")
				+ " where user_id <> 'admin'";
		rs = stmt.executeQuery(sql1);
		if (rs.next()) {
			page.setTotalNum(rs.getLong(1));
			// Ceiling division gives the page count. With 25 users and size 10, 25%10 is 5, so
			// 25/10+1 gives 3 pages. With 20 users it gives exactly 2, and with 0 users it gives
			// 0.
			if (page.getTotalNum() % page.getPageSize4User() == 0) {
				page.setPageNum((int) (page.getTotalNum() / page
						.getPageSize4User()));
			} else {
				page.setPageNum((int) (page.getTotalNum()
						/ page.getPageSize4User() + 1));
			}
		}
		rs.close();
		stmt.close();
		conn.close();
		return page;
	}

	/**
	 * Returns one page of records from the record table, newest add_time first. A null userId
	 * lists all users' records, while any other value, even an empty string, filters on user_id
	 * equal to that value.
	 */
	@Override
	public Page getAddRecordList(String userId, int pageIndex)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		String sql = "";
		Page page = new Page();
		page.setPageIndex(pageIndex);
		// The SQL is built before any connection is opened. A failure there, or in loading the
		// driver, is thrown directly and is not wrapped.
		if (userId == null) {
			sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_record")
					+ "  order by add_time desc) a where ROWNUM <="
					+ page.getPageIndex() * page.getPageSize4User();
			sql = "select * from (" + sql + ") where RN>"
					+ (page.getPageIndex() - 1) * page.getPageSize4User();
		} else {
			sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_record")
					+ " where user_id ='" + escapeSql(userId)
					+ "' order by add_time desc) a where ROWNUM <="
					+ page.getPageIndex() * page.getPageSize4User();
			sql = "select * from (" + sql + ") where RN>"
					+ (page.getPageIndex() - 1) * page.getPageSize4User();
		}

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),
					getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList list = page.getData();
			while (rs.next()) {
				Record record = new Record();
				record.setRecordId(rs.getString("record_id"));
				// add_time is converted through the inherited DateFormat before it is stored on
				// the record.
				record.setAddTime(DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				list.add(record);
			}
			rs.close();
			String sql1 = "";
			// The count query repeats the same null/non-null user choice as the row query, so the
			// totals match the rows.
			if (userId == null) {
				sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_record");
			} else {
				sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_record")
						+ " where user_id='" + escapeSql(userId) + "'";
			}

			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize4User() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize4User()));
				} else {
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize4User() + 1));
				}
			}
		} catch (Exception e) {
			// Any failure after the connection step is rethrown as an SQLException with the
			// original exception as its cause. The finally block then closes the result set,
			// statement and connection in reverse order of opening.
			throw new SQLException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return page;
	}

	/**
	 * Stores the configuration and database id in the inherited fields. No connection is opened
	 * here; each method connects when it is called.
	 */
	public DbHelperForDM7(PropertiesConfiguration props, String dbid) {
		this.props = props;
		this.dbid = dbid;
	}

	/**
	 * Returns one page of outbound messages whose status is U, Q or Z, sized by getPageSize rather
	 * than getPageSize4User. The 'admin' user sees every user's rows, and any other user sees only
	 * rows whose user_id equals their own. Errors are logged to the console rather than thrown,
	 * and the page is returned with whatever rows were read before the failure.
	 */
	@Override
	public Page waitForSendMsgList(int pageIndex, User user)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),
					getDbPassword());
			stmt = conn.createStatement();
			page.setPageIndex(pageIndex);
			// The admin form is built first and replaced wholesale for other users. The ordering
			// is create_date ascending, then priority descending among rows with equal
			// create_date.
			String sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_out")
					+ " where status in ('U','Q','Z') order by create_date,priority desc) a "
					+ "where ROWNUM <=" + page.getPageIndex()
					* page.getPageSize();
			if (!"admin".equals(user.getUserId())) {
				sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_out")
						+ " where status in ('U','Q','Z') and user_id='"
						+ escapeSql(user.getUserId())
						+ "' order by create_date,priority desc) a "
						+ "where ROWNUM <=" + page.getPageIndex()
						* page.getPageSize();
			}
			sql = "select * from (" + sql + ") where RN>"
					+ (page.getPageIndex() - 1) * page.getPageSize();
			// The complete paged SQL is echoed to the user console under the "m" tag before it
			// runs.
			JDSMSServer.getInstance().userConsolePrint("m", "dm7 query:" + sql);
			rs = stmt.executeQuery(sql);
			ArrayList list = page.getData();
			// The caller's address book turns each recipient number into a display name, while the
			// raw number is still stored in recipient.
			UserAddrBook uab = user.getAddrBook();
			while (rs.next()) {
				OutMessage msg = new OutMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				msg.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
				msg.setGateway_id(rs.getString("gateway_id"));
				String name = rs.getString("recipient");
				name = uab.findAddrName(name, uab);
				msg.setName(name);
				msg.setRecipient(rs.getString("recipient"));
				msg.setStatus((char) rs.getCharacterStream("status").read());
				msg.setType((char) rs.getCharacterStream("type").read());
				msg.setWap_url(rs.getString("wap_url"));
				list.add(msg);
			}
			rs.close();
			// The count repeats the same status filter and user_id filter as the row query.
			String sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_out")
					+ " where status in ('U','Q','Z')";
			if (!"admin".equals(user.getUserId())) {
				sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_out")
						+ " where status in ('U','Q','Z') and user_id='"
						+ escapeSql(user.getUserId()) + "'";
			}
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize()));
				} else {
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize() + 1));
				}
			}

		} catch (Exception e) {
			JDSMSServer.getInstance().userConsolePrint("m",
					"dm7 query error: " + e.toString());
			// Returning from the catch still runs the finally block, so the connection is closed
			// on the error path too.
			return page;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return page;
	}

	/**
	 * Moves every U or Q message to Z: all users' messages for 'admin', otherwise only the
	 * caller's. A database error is thrown to the caller as an SQLException.
	 */
	@Override
	public void cancelWaitMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(),
					getDbPassword());
			stmt = conn.createStatement();
			// For 'admin' the update covers every user's U and Q rows; the non-admin branch adds a
			// user_id condition. Because a fresh connection keeps JDBC's default auto-commit, the
			// update is committed when it executes.
			String sql = "update " + getProperty("tables.sms_out")
					+ " set status = 'Z' where status in ('U','Q')";
			if (!"admin".equals(user.getUserId())) {
				sql = "update " + getProperty("tables.sms_out")
						+ " set status = 'Z' where status in ('U','Q') and user_id='"
						+ escapeSql(user.getUserId()) + "'";
			}
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}

	}

	/**
	 * Deletes outbound rows in status Z: all of them for 'admin', otherwise only the caller's.
	 * Rows moved to Z by cancelWaitMsg are therefore the ones removed here. Failures are wrapped
	 * in an SQLException.
	 */
	@Override
	public void deleteCanceledMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(),
					getDbPassword());
			stmt = conn.createStatement();
			String sql = "delete from " + getProperty("tables.sms_out")
					+ " where status in ('Z')";
			if (!"admin".equals(user.getUserId())) {
				sql = "delete from " + getProperty("tables.sms_out")
						+ " where status in ('Z') and user_id='"
						+ escapeSql(user.getUserId()) + "'";
			}
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Searches messages by condition and returns one page. Type 3 reads the inbound table, type 1
	 * reads outbound rows with status S, and any other type reads outbound rows with status F. The
	 * filter is built once, copied into a count query, and only then given ordering and ROWNUM
	 * paging. Any exception is swallowed and the page filled so far is returned.
	 */
	@Override
	public Page findMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException,
			IllegalAccessException, ClassNotFoundException, IOException {
		UserAddrBook uab = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		Page page = new Page();

		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(),
					getDbPassword());
			stmt = conn.createStatement();

			// Null condition fields become empty strings, so every later test can simply compare
			// with "".
			String sendDate = condition.getSendDate() == null ? "" : condition
					.getSendDate();
			String endDate = condition.getEndDate() == null ? "" : condition
					.getEndDate();
			String startTime = null;
			String endTime = null;
			String telephone = condition.getTelephone() == null ? "" : condition
					.getTelephone();
			String sendContent = condition.getSendContent() == null ? ""
					: condition.getSendContent();
			// Only yyyy-MM-dd, yyyyMMdd or 14-digit yyyyMMddHHmmss values turn on the date filter;
			// anything else, including an empty value, leaves sendDate empty and skips the time
			// condition.
			if (!((sendDate.matches("\\d{4}-\\d{2}-\\d{2}"))
					|| (sendDate.matches("\\d{8}")) || (sendDate
						.matches("\\d{14}")))) {
				sendDate = "";
			} else {
				try {
					sendDate = sendDate.replaceAll("-", "");
					// In the 14-digit form the span is chosen from the digits. An hour of "00"
					// covers the whole day, a minute of "00" covers that hour, and any other value
					// covers that minute; seconds are ignored. For example, digits ending 1430
					// plus seconds give the range from ...143000 to ...143059, and digits ending
					// 1400 give the range from ...140000 to ...145959.
					if (sendDate.matches("\\d{14}")) {
						String hour = sendDate.substring(8, 10);
						String minute = sendDate.substring(10, 12);
						// These are string comparisons: an hour above "24" or a minute above "59"
						// is treated as "00", which widens the range to the whole day or the whole
						// hour. An hour of "24" itself passes unchanged.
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
						// With a date-only value, the range starts at midnight of sendDate and
						// ends at 23:59:59 of endDate, or of sendDate when no endDate is given.
						sendDate = sendDate + "000000";
						startTime = sendDate;
						endTime = ("".equals(endDate) ? sendDate.substring(0, 8) : endDate.replaceAll("-", "")) + "235959";
					}
				} catch (Exception e) {
					// If slicing the date throws, the date filter is dropped rather than failing
					// the search.
					sendDate = "";
				}
			}

			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");

			if (condition.getType() == 3) {
				sql.append(getProperty("tables.sms_in"));
			} else {
				sql.append(getProperty("tables.sms_out"));
			}

			// For outbound searches the status literal is fixed by type, and non-admin users are
			// limited to their own user_id.
			if (condition.getType() != 3) {
				sql.append(" where status = ");
				if (condition.getType() == 1) {
					sql.append("'S'");
				} else {
					sql.append("'F'");
				}
				if (!"admin".equals(user.getUserId())) {
					sql.append(" and user_id='" + escapeSql(user.getUserId()) + "'");
				}
				if (!"".equals(sendDate)) {
					// BETWEEN includes both ends, and to_timestamp with YYYYMMDDHH24MISS parses
					// the 14-digit start and end strings built above.
					sql.append(" and sent_date between to_timestamp('"
							+ startTime
							+ "','YYYYMMDDHH24MISS') and to_timestamp('"
							+ endTime + "','YYYYMMDDHH24MISS')");
				}
				if (!"".equals(telephone)) {
					// The telephone text first goes through findAddrTel. A result containing '@'
					// in quotes takes the group path, which the existing comment names, and
					// becomes an IN list of quoted values; any other result becomes a substring
					// match on recipient.
					String tels = uab.findAddrTel(telephone, uab);
					if (tels.indexOf("'@'") != -1) {// 进入组查询
						sql.append(" and recipient in(" + quoteInList(tels) + ")");
					} else {
						sql.append(" and recipient like '%" + escapeSql(tels) + "%'");
					}
				}
				if (!"".equals(sendContent)) {
					// sendContent is matched as a substring of user_id, not of the message text.
					sql.append(" and user_id like '%" + escapeSql(sendContent) + "%'");
				}
			} else {

				if (!"admin".equals(user.getUserId())) {
					sql.append(" where type = 'I'");
				} else {
					sql.append(" where type = 'I'");
				}

				if (!"".equals(sendDate)) {
					sql.append(" and receive_date between to_timestamp('"
							+ startTime
							+ "','YYYYMMDDHH24MISS') and to_timestamp('"
							+ endTime + "','YYYYMMDDHH24MISS')");
				}
				if (!"".equals(telephone)) {
					String tels = uab.findAddrTel(telephone, uab);
					if (tels.indexOf("'@'") != -1) {// 进入组查询
						sql.append(" and originator in(" + quoteInList(tels) + ")");
					} else {
						sql.append(" and originator like '%" + escapeSql(tels) + "%'");
					}
				}
			}
			// The keyword filter applies to both tables. getKeyWord must not return null, because
			// isEmpty is called on it directly; a null would end in the catch and return an empty
			// page.
			if (!condition.getKeyWord().isEmpty()) {
				sql.append(" and text like '%" + escapeSql(condition.getKeyWord()) + "%'");
			}
			// 组合出count语句
			StringBuffer countSql = new StringBuffer(sql.toString());
			// The first "*" is always the one in the leading "select * from". It is replaced
			// before the order by and ROWNUM wrapping are added, so the count covers the whole
			// filtered set and not one page.
			int index = countSql.indexOf("*");
			countSql.replace(index, index + 1, "count(1) as totalnum");

			sql.append(" order by ");
			if (condition.getType() != 3) {
				sql.append("sent_date ");
			} else {
				sql.append("receive_date ");
			}
			// An order of 0 sorts the date column descending; any other value sorts it ascending.
			if (condition.getOrder() == 0) {
				sql.append("desc");
			} else {
				sql.append("asc");
			}

			page.setPageIndex(condition.getPageIndex());
			// The paging wrapper is added around the finished filter and order. With pageIndex 2
			// and size 20, ROWNUM<=40 and RN>20 return rows 21 to 40.
			sql.insert(0, "select * from (select a.*,ROWNUM RN from (");
			sql.append(") a where ROWNUM<="
					+ page.getPageIndex()
					* page.getPageSize()
					+ ") where RN > "
					+ (page.getPageIndex() - 1) * page.getPageSize());
			ArrayList list = page.getData();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				if (condition.getType() != 3) {
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					// For outbound results, sent_date is stored as the message's create time.
					msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
					String name = rs.getString("recipient");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setRecipient(rs.getString("recipient"));
					msg.setStatus((char) rs.getCharacterStream("status")
							.read());
					msg.setType((char) rs.getCharacterStream("type").read());
					msg.setWap_url(rs.getString("wap_url"));
					msg.setUserId(rs.getString("user_id"));
					list.add(msg);
				} else {
					// Inbound rows carry both message_date and receive_date, and the originator is
					// named through the address book in the same way as the outbound recipient.
					InMessage msg = new InMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setGateway_id(rs.getString("gateway_id"));
					msg.setType((char) rs.getCharacterStream("type").read());
					msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					String name = rs.getString("originator");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setOriginator(rs.getString("originator"));
					list.add(msg);
				}
			}
			rs.close();
			// The count runs on the same statement after the row result set is closed, and sets
			// totalNum and a ceiling page count just as the other paged methods do.
			rs = stmt.executeQuery(countSql.toString());
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize()));
				} else {
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize() + 1));
				}
			}
		} catch (Exception e) {
			// Search errors are not reported; the caller gets the page with whatever rows were
			// added before the failure.
			return page;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return page;
	}

	/**
	 * Uses the same date handling, filters and ordering as findMsgByCondition, but runs with no
	 * ROWNUM paging and no count, and returns every matching row in a plain list. Exceptions are
	 * swallowed and the list built so far is returned.
	 */
	@Override
	public List findAllMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException,
			IllegalAccessException, ClassNotFoundException, IOException {
		UserAddrBook uab = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();

		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(),
					getDbPassword());
			stmt = conn.createStatement();

			String sendDate = condition.getSendDate() == null ? "" : condition
					.getSendDate();
			String endDate = condition.getEndDate() == null ? "" : condition
					.getEndDate();
			String startTime = null;
			String endTime = null;

			String telephone = condition.getTelephone() == null ? "" : condition
					.getTelephone();
			String sendContent = condition.getSendContent() == null ? ""
					: condition.getSendContent();
			// The date parsing matches findMsgByCondition: invalid formats disable the filter, and
			// valid ones become an inclusive 14-digit start and end.
			if (!((sendDate.matches("\\d{4}-\\d{2}-\\d{2}"))
					|| (sendDate.matches("\\d{8}")) || (sendDate
						.matches("\\d{14}")))) {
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
				sql.append(getProperty("tables.sms_in"));
			} else {
				sql.append(getProperty("tables.sms_out"));
			}

			if (condition.getType() != 3) {
				sql.append(" where status = ");
				if (condition.getType() == 1) {
					sql.append("'S'");
				} else {
					sql.append("'F'");
				}
				if (!"admin".equals(user.getUserId())) {
					sql.append(" and user_id='" + escapeSql(user.getUserId()) + "'");
				}
				if (!"".equals(sendDate)) {
					sql.append(" and sent_date between to_timestamp('"
							+ startTime
							+ "','YYYYMMDDHH24MISS') and to_timestamp('"
							+ endTime + "','YYYYMMDDHH24MISS')");
				}
				if (!"".equals(telephone)) {
					String tels = uab.findAddrTel(telephone, uab);
					if (tels.indexOf("'@'") != -1) {// 进入组查询
						sql.append(" and recipient in(" + quoteInList(tels) + ")");
					} else {
						sql.append(" and recipient like '%" + escapeSql(tels) + "%'");
					}
				}
				if (!"".equals(sendContent)) {
					sql.append(" and user_id like '%" + escapeSql(sendContent) + "%'");
				}
			} else {

				if (!"admin".equals(user.getUserId())) {
					sql.append(" where type = 'I'");
				} else {
					sql.append(" where type = 'I'");
				}

				if (!"".equals(sendDate)) {
					sql.append(" and receive_date between to_timestamp('"
							+ startTime
							+ "','YYYYMMDDHH24MISS') and to_timestamp('"
							+ endTime + "','YYYYMMDDHH24MISS')");
				}
				if (!"".equals(telephone)) {
					String tels = uab.findAddrTel(telephone, uab);
					if (tels.indexOf("'@'") != -1) {// 进入组查询
						sql.append(" and originator in(" + quoteInList(tels) + ")");
					} else {
						sql.append(" and originator like '%" + escapeSql(tels) + "%'");
					}
				}
			}
			if (!condition.getKeyWord().isEmpty()) {
				sql.append(" and text like '%" + escapeSql(condition.getKeyWord()) + "%'");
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

			// All matching rows are read into memory in a single pass.
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				if (condition.getType() != 3) {
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
					String name = rs.getString("recipient");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setRecipient(rs.getString("recipient"));
					msg.setStatus((char) rs.getCharacterStream("status")
							.read());
					msg.setType((char) rs.getCharacterStream("type").read());
					msg.setWap_url(rs.getString("wap_url"));
					msg.setUserId(rs.getString("user_id"));
					list.add(msg);
				} else {
					InMessage msg = new InMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setGateway_id(rs.getString("gateway_id"));
					msg.setType((char) rs.getCharacterStream("type").read());
					msg.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
					msg.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
					String name = rs.getString("originator");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setOriginator(rs.getString("originator"));
					list.add(msg);
				}
			}

		} catch (Exception e) {
			return list;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return list;
	}

	/**
	 * Stores alert settings for a CCID so that only the newly inserted row remains for it. Any
	 * existing row with that ccid_id is deleted first, and then a new row is inserted with the
	 * current time. Any exception gives false, and true means the insert ran.
	 */
	@Override
	public boolean AddAlertInfoToDB(AlertInfo demo)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(),
					getDbPassword());
			String strCCID = demo.getCCID();
			String tablename = getProperty("tables.sms_alert");
			stmt = conn.createStatement();
			// The column names are in double quotes, so they must match the table's column names
			// exactly, including case.
			String sql = "select * from " + tablename + " where \"ccid_id\"='"
					+ escapeSql(strCCID) + "'";
			rs = stmt.executeQuery(sql);
			// The delete runs only when the select found at least one row; a new CCID goes
			// straight to the insert.
			if (rs.next()) {
				sql = "delete from " + tablename + " where \"ccid_id\" = '"+ escapeSql(strCCID) + "'";
				PreparedStatement pstmt11 = conn.prepareStatement(sql);
				pstmt11.executeUpdate();
				pstmt11.close();
			}
			sql = "insert into %s ( \"ccid_id\",\"alert_number\",\"sent_number\",\"call_number\",\"alert_msg\",\"maxLimit_number\",\"add_time\") "
					+ "values(?,?,?,?,?,?,?)";
			sql = String.format(sql, tablename);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, demo.getCCID());
			// The numeric counts are written as strings with String.valueOf, and
			// getAlertInfoFromDB parses them back with Integer.valueOf.
			pstmt.setString(2, String.valueOf(demo.getAlertNumber()));
			pstmt.setString(3, String.valueOf(demo.getSentNumber()));
			pstmt.setString(4, demo.getCallNumber());
			String str = demo.getAlertMsg();
			pstmt.setString(5, str);
			pstmt.setString(6, String.valueOf(demo.getMaxLimitNumber()));
			// add_time is stamped with the current time of this JVM; getAlertInfoFromDB does not
			// read it back.
			pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
		} catch (Exception e) {
			return false;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return true;
	}

	/**
	 * Loads the alert row for a CCID into a new AlertInfo. When no row matches, the freshly
	 * constructed object is returned unchanged. On any error the stack trace is printed and the
	 * object is returned with the fields set so far.
	 */
	@Override
	public AlertInfo getAlertInfoFromDB(String strCCID)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		AlertInfo demo = new AlertInfo();
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),getDbUserName(),
					getDbPassword());

			String tablename = getProperty("tables.sms_alert");
			stmt = conn.createStatement();
			String sql = "select * from " + tablename
					+ " where \"ccid_id\" = '" + escapeSql(strCCID)+ "'";
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				demo.setCCID(rs.getString("ccid_id"));
				// The number columns are read as strings and parsed. A null or non-numeric value
				// throws NumberFormatException, so the returned object may have only its CCID set.
				demo.setAlertNumber(Integer.valueOf(rs
						.getString("alert_number")));
				demo.setSentNumber(Integer
						.valueOf(rs.getString("sent_number")));
				demo.setCallNumber(rs.getString("call_number"));
				String str = rs.getString("alert_msg");
				demo.setAlertMsg(str);
				demo.setMaxLimitNumber(Integer.valueOf(rs
						.getString("maxLimit_number")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return demo;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return demo;
	}

	@Override
	public String getHttpReceiveApiSQL(String gateway, int count) {
		String sql = "select a.id,a.originator," +
				"a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id," +
				"originator,message_date,text,encoding,gateway_id," +
				"type,receive_date from " + getProperty("tables.sms_in");
		sql += GenerateRecvSQL(gateway);
		sql += " order by id desc) a where ROWNUM<= " + count;
		return sql;
	}

	@Override
	public String getHttpReceiveApiSQL(String gateway, int count, int minId) {
		String sql = "select a.id,a.originator," +
				"a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id," +
				"originator,message_date,text,encoding,gateway_id," +
				"type,receive_date from " + getProperty("tables.sms_in");
		sql += GenerateRecvSQL(gateway, minId);
		sql += " order by id asc) a where ROWNUM<= " + count;
		return sql;
	}

	/**
	 * Prints a fixed example of the descending receive query for table smsserver_in with a limit
	 * of 5000; it opens no connection.
	 */
	public static void main(String[] args) {
		System.out
				.println("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in order by id desc) a where ROWNUM<= 5000");
	}

	// 将逗号分隔的取值列表重新生成为带单引号的SQL字面量列表
	private static String quoteInList(String list) {
		// Splits on commas, trims each item, strips one pair of enclosing single quotes, escapes
		// the value and quotes it again. For example, "'a', b" becomes 'a','b'. An empty input
		// yields one empty literal, '', and a comma inside a value splits it in two.
		StringBuilder sb = new StringBuilder();
		for (String item : list.split(",")) {
			String v = item.trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(escapeSql(v)).append('\'');
		}
		return sb.toString();
	}

	// 转义SQL字符串字面量中的单引号；null 原样返回
	private static String escapeSql(String value) {
		// Doubling each quote keeps a value inside its SQL string literal; for example, it's
		// becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}
}
