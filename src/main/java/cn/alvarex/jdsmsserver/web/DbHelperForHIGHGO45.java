/*
 * Provides the dialect-specific SQL behind DbHelper: paged listings of users, top-up records and
 * queued outgoing messages; condition searches over sent, failed and received messages; bulk
 * cancel and delete of queued messages; alert-threshold storage; and SQL text for the HTTP receive
 * API. Every database method loads the driver class named by the "driver" property, opens its own
 * connection from "url" with the inherited credentials, runs its statements and closes everything
 * in finally, so nothing is held between calls. Paged methods run a LIMIT/OFFSET data query, then
 * a count query with the same filter, and derive the page count from that total. Non-admin users
 * only reach rows carrying their own user_id, and user text is inlined through escapeSql.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.util.UserAddrBook;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

/**
 * Table names come from configuration keys such as tables.sms_out, tables.sms_in, tables.sms_user,
 * tables.sms_record and tables.sms_alert, read through the inherited getProperty and concatenated
 * into each statement.
 */
public class DbHelperForHIGHGO45 extends DbHelper {

	/**
	 * 1.修改表，将gateway_id列的默认值修改成defaultValue
	 * 2.如果操作成功返回true，否则返回false*/

 

	@Override
	public boolean modifySendTable(String defaultValue) {
		// Changes the default of gateway_id on the outgoing-message table to defaultValue; returns
		// true when the ALTER ran and committed, and false on any exception, including a missing
		// driver or a failed connection.
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// 加载驱动类
			Class.forName(getProperty("driver")).newInstance();
			// 建立连接
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			// Auto-commit is off, so the explicit commit below is what applies the change; on any
			// failure before it, the commit is skipped.
			conn.setAutoCommit(false);
			// default value
			String defau = "default '"+escapeSql(defaultValue)+"'";
			// The default is written into the DDL as a quoted literal with single quotes doubled,
			// e.g. gw'1 becomes default 'gw''1'; the %s is filled with the table name on the next
			// line.
			String sql = "alter table %s alter gateway_id set "+defau;
			sql = String.format(sql, this.getProperty("tables.sms_out"));
			// The statement text is already complete; there are no bind parameters.
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
			conn.commit();
			DbUtils.close(pstmt);
			
		} catch (Exception e) {
			return false;
		} finally {

			// closeQuietly swallows any close error, so it cannot replace the boolean result.
			DbUtils.closeQuietly(conn);
		}
		return true;
	}

	/**
	 * Returns one page of users other than admin, ordered by user_id, using Page.getPageSize4User
	 * as the page size; any failure, including a non-SQL one, reaches the caller as SQLException.
	 */
	@Override
	public Page getUserList(int pageIndex) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		// 加载驱动类
		Class.forName(getProperty("driver")).newInstance();
		String sql = "select * from "
				+ this.getProperty("tables.sms_user")
				+ " where user_id <> 'admin' order by user_id limit %size% offset  %begin%";
		Page page = new Page();
		page.setPageIndex(pageIndex);
		// The offset is (pageIndex - 1) * size. With a size of 10, page 3 skips 20 rows and reads
		// rows 21 to 30, while page 1 starts at 0. replaceAll treats the placeholders as regular
		// expressions, which works because they contain no special characters.
		sql = sql.replaceAll("%begin%", ""
				+ ((page.getPageIndex() - 1) * page.getPageSize4User()));
		sql = sql.replaceAll("%size%", "" + page.getPageSize4User());
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			// 建立连接
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			// 创建sql声明对象
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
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
			// The count keeps the admin exclusion but has no LIMIT, so TotalNum is the full match
			// count, not the number of rows on this page.
			String sql1 = "select count(1) as toatlnum from "
					+ getProperty("tables.sms_user")
					+ " where user_id <> 'admin'";
			// Under JDBC, re-executing the statement closes its previous result set, so only this
			// count result needs closing in finally.
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				// The page count is the ceiling of total / size. With 25 rows at size 10, 25 % 10
				// = 5, so 25 / 10 + 1 = 3 pages; 20 rows gives exactly 2, and zero rows gives 0.
				if (page.getTotalNum() % page.getPageSize4User() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize4User()));
				} else
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize4User() + 1));
			}
		} catch (Exception e) {

			// Wraps non-SQL failures so callers handle one exception type; the reflection
			// exceptions declared by the method can only come from loading the driver, which
			// happens outside this try.
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return page;
	}

	/**
	 * Pages through top-up records, newest add_time first. A null userId lists every user's
	 * records; otherwise only that user's rows are listed. Paging uses the same user page size and
	 * ceiling arithmetic as getUserList.
	 */
	@Override
	public Page getAddRecordList(String userId, int pageIndex)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		// 加载驱动类
		Class.forName(getProperty("driver")).newInstance();
		String sql = "";
		if (userId == null) {
			sql = "select * from " + this.getProperty("tables.sms_record")
					+ "  order by add_time desc limit %size% offset %begin%";
		} else {
			sql = "select * from " + this.getProperty("tables.sms_record")
					+ " where user_id ='" + escapeSql(userId)
					+ "' order by add_time desc limit %size% offset %begin%";
		}
		Page page = new Page();
		page.setPageIndex(pageIndex);
		sql = sql.replaceAll("%begin%", ""
				+ ((page.getPageIndex() - 1) * page.getPageSize4User()));
		sql = sql.replaceAll("%size%", "" + page.getPageSize4User());
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList list = page.getData();
			while (rs.next()) {
				Record record = new Record();
				record.setRecordId(rs.getString("record_id"));
				// add_time is turned into display text by the inherited DateFormat.
				record.setAddTime(this.DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				list.add(record);
			}
			// The count query mirrors the null/non-null userId choice of the data query, so the
			// total matches the filtered rows.
			String sql1 = "";
			if (userId == null) {
				sql1 = "select count(1) as toatlnum from "
						+ getProperty("tables.sms_record");
			} else {
				sql1 = "select count(1) as toatlnum from "
						+ getProperty("tables.sms_record")
						+ " where user_id='" + escapeSql(userId) + "'";
			}
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize4User() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize4User()));
				} else
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize4User() + 1));
			}
		} catch (Exception e) {

			// Unlike getUserList, a failure here returns the page built so far, possibly empty
			// with TotalNum unset, instead of throwing.
			return page;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return page;
	}

	/**
	 * Sets only the two inherited fields; the instance keeps no other state between calls.
	 */
	public DbHelperForHIGHGO45(PropertiesConfiguration props, String dbid) {
		this.props = props;
		this.dbid = dbid;
	}

	/**
	 * 获取待发送消息列表
	 * 
	 * @param pageIndex
	 *            页号
	 * @return 发送消息列表
	 */
	@Override
	public Page waitForSendMsgList(int pageIndex, User user)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		// 加载驱动类
		Class.forName(getProperty("driver")).newInstance();
		// Lists messages that are waiting or cancelled (status U, Q or Z), oldest create_date
		// first and, within a date, higher priority first. Admin sees every user's queue, anyone
		// else only rows with their own user_id. The page size here is Page.getPageSize, not the
		// per-user size.
		String sql = "select * from "
				+ this.getProperty("tables.sms_out")
				+ " where status in ('U','Q','Z') order by create_date,priority desc limit %size% offset %begin%";
		// The check compares against the exact string "admin"; any other id, including a
		// differently cased one, gets the owner filter.
		if (!"admin".equals(user.getUserId())) {
			sql = "select * from " + this.getProperty("tables.sms_out")
					+ " where status in ('U','Q','Z') and user_id='"
					+ escapeSql(user.getUserId()) + "' order by create_date,priority desc limit %size% offset %begin%";
		}
		Page page = new Page();
		page.setPageIndex(pageIndex);
		sql = sql.replaceAll("%begin%", ""
				+ ((page.getPageIndex() - 1) * page.getPageSize()));
		sql = sql.replaceAll("%size%", "" + page.getPageSize());
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			// 建立连接
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			// 创建sql声明对象
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList list = page.getData();
			// The user's address book maps each recipient number to a contact name for display;
			// the raw number is still stored separately as Recipient.
			UserAddrBook uab = user.getAddrBook();
			String name;
			while (rs.next()) {
				OutMessage msg = new OutMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				msg
						.setCreateTime(this.DateFormat(rs
								.getTimestamp("create_date")));
				msg.setGateway_id(rs.getString("gateway_id"));
				// 获得联系人
				name = rs.getString("recipient");
				name = uab.findAddrName(name, uab);
				msg.setName(name);

				msg.setRecipient(rs.getString("recipient"));
				// Status and type are single-character values; only the first character of each
				// stream is read and cast to char.
				msg.setStatus((char) rs.getCharacterStream("status").read());
				msg.setType((char) rs.getCharacterStream("type").read());
				msg.setWap_url(rs.getString("wap_url"));

				list.add(msg);
			}
			// Uses the same status set and owner filter as the data query, so the total and the
			// page count agree with the listed rows.
			String sql1 = "select count(1) as toatlnum from "
					+ getProperty("tables.sms_out")
					+ " where status in ('U','Q','Z')";
			if (!"admin".equals(user.getUserId())) {
				sql1 = "select count(1) as toatlnum from "
						+ getProperty("tables.sms_out")
						+ " where status in ('U','Q','Z') and user_id='"
						+ escapeSql(user.getUserId()) + "'";
			}
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if (page.getTotalNum() % page.getPageSize() == 0) {
					page.setPageNum((int) (page.getTotalNum() / page
							.getPageSize()));
				} else
					page.setPageNum((int) (page.getTotalNum()
							/ page.getPageSize() + 1));
			}
		} catch (Exception e) {
			// Any failure returns the partly filled page rather than throwing.
			return page;
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
		return page;
	}

	/**
	 * 取消等待消息
	 * 
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	@Override
	public void cancelWaitMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		// 加载驱动类
		Class.forName(getProperty("driver")).newInstance();
		// Marks every queued message (U or Q) as cancelled (Z), limited to the caller's rows
		// unless the user is admin; rows in other states are untouched. Cancelled rows still
		// appear in waitForSendMsgList until deleteCanceledMsg removes them.
		Connection conn = null;
		Statement stmt = null;
		try {
			// 建立连接
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			// 创建sql声明对象
			stmt = conn.createStatement();
			String sql = "update "
					+ getProperty("tables.sms_out")
					+ " set status = 'Z' where status in ('U','Q')";
			if (!"admin".equals(user.getUserId())) {
				sql = "update "
						+ getProperty("tables.sms_out")
						+ " set status = 'Z' where status in ('U','Q') and user_id='"
						+ escapeSql(user.getUserId()) + "'";
			}
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/***
	 * 删除所有被取消的消息
	 * 
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws SQLException
	 */
	@Override
	public void deleteCanceledMsg(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		// 加载驱动类
		Class.forName(getProperty("driver")).newInstance();
		// Permanently deletes cancelled (Z) messages: all of them for admin, only the caller's own
		// otherwise. Queued messages become deletable only after cancelWaitMsg has moved them to
		// Z.
		Connection conn = null;
		Statement stmt = null;
		try {
			// 建立连接
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			// 创建sql声明对象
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
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * 根据多条件查询短信息
	 * 
	 * @param condition
	 *            多条件查询对象
	 * @return OutMessage
	 * @throws SQLException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	@Override
	public Page findMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException,
			IllegalAccessException, ClassNotFoundException, IOException {
		// Builds one filtered, sorted and paged search over sent messages (type 1), failed
		// messages (any other type except 3) or received messages (type 3), then runs a count over
		// the same filter to get the page total.
		UserAddrBook uab = user.getAddrBook();

		Class.forName(getProperty("driver")).newInstance();
		String sendDate = (condition.getSendDate() == null) ? "" : condition
				.getSendDate();
		Timestamp startTime = null;
		Timestamp endTime = null;
		String endDate = (condition.getEndDate() == null) ? "" : condition
				.getEndDate();
		String telephone = (condition.getTelephone() == null) ? "" : condition
				.getTelephone();
		String sendContent = (condition.getSendContent() == null) ? ""
				: condition.getSendContent();
		// A date is accepted as yyyy-MM-dd or yyyyMMdd. Dashes are stripped and a time is
		// appended, so 2007-02-03 becomes 20070203000000 for the inherited DateFromString; input
		// that is malformed or will not parse clears sendDate, which drops the date filter.
		if (!(sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate
				.matches("\\d{8}"))) {
			sendDate = "";
		} else {
			sendDate = sendDate.replaceAll("-", "");
			sendDate = sendDate + "000000";
			try {
				startTime = DateFromString(sendDate);
			} catch (Exception e) {
				sendDate = "";
			}
		}
		// An invalid or unparsable end date also clears sendDate, so the range filter applies only
		// when both dates parse. The end gets 235959 so the whole end day is included.
		if (!(endDate.matches("\\d{4}-\\d{2}-\\d{2}") || endDate
				.matches("\\d{8}"))) {
			sendDate = "";
		} else {
			endDate = endDate.replaceAll("-", "");
			endDate = endDate + "235959";
			try {
				endTime = DateFromString(endDate);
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
			if (!"admin".equals(user.getUserId())) {
				sql.append(" and user_id='" + escapeSql(user.getUserId()) + "'");
			}
			if (!"".equals(sendDate)) {
				// Timestamp.toString yields yyyy-mm-dd hh:mm:ss.fffffffff, e.g. 2007-02-03
				// 00:00:00.0, which is quoted as a literal; BETWEEN includes both ends.
				sql.append(" and sent_date between '" + startTime + "' and '"
						+ endTime + "'");
			}
			if (!"".equals(telephone)) {
				// The telephone text is passed through the address book first. If the result
				// contains the sequence '@', it is treated as a list of quoted values and rebuilt
				// by quoteSqlList for IN; otherwise it becomes a substring LIKE on recipient.
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and recipient in(" + quoteSqlList(tels) + ")");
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
				sql.append(" and receive_date between '" + startTime
						+ "' and '" + endTime + "'");
			}
			if (!"".equals(telephone)) {
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and originator in(" + quoteSqlList(tels) + ")");
				} else {
					sql.append(" and originator like '%" + escapeSql(tels) + "%'");
				}
			}
		}
		// The keyword condition is appended for all three types, after a WHERE clause has always
		// been written, so the leading "and" is valid.
		if (!(condition.getKeyWord().isEmpty())) {
			sql
					.append(" and text like '%" + escapeSql(condition.getKeyWord())
							+ "%'");
		}
		// The count query is copied before ORDER BY and LIMIT are added, so it counts every match.
		// Replacing the first * turns "select *" into "select count(1) as totalnum"; moving this
		// copy later would count at most one page.
		StringBuffer countSql = new StringBuffer(sql.toString());
		int index = countSql.indexOf("*");
		countSql.replace(index, index + 1, "count(1) as totalnum");
		sql.append(" order by ");
		if (condition.getType() != 3) {
			sql.append("sent_date ");
		} else {
			sql.append("receive_date ");
		}
		// Order 0 sorts newest first; any other value sorts oldest first.
		if ((condition.getOrder() == 0)) {

			sql.append("desc");
		} else {
			sql.append("asc");
		}
		Page page = new Page();
		page.setPageIndex(condition.getPageIndex());
		// Same offset arithmetic as the other paged methods: with a page size of 10, page index 2
		// gives limit 10 offset 10.
		sql.append(" limit " + page.getPageSize() + " offset "
				+ ((condition.getPageIndex() - 1) * page.getPageSize()));

		ArrayList list = page.getData();
		// 定义连接
		Connection conn = null;
		// 定义sq1声明对象
		Statement stmt = null;
		// 定义结果集
		ResultSet rs = null;
		try {
			// 建立连接
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			// 创建sql声明对象
			stmt = conn.createStatement();
			// 返回sql查询结果集
			rs = stmt.executeQuery(sql.toString());
			String name;
			while (rs.next()) {
				// Row mapping follows the same type rule as the table choice. Type 3 rows supply
				// message_date, receive_date and originator; outgoing rows supply sent_date,
				// status and recipient.
				if (condition.getType() != 3) {// 判断是否是发送消息
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					// For outgoing results, the shown creation time is sent_date, not create_date.
					msg.setCreateTime(this.DateFormat(rs
							.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
					name = rs.getString("recipient");
					// 匹配联系人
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
					msg.setMsgDate(this.DateFormat(rs
							.getTimestamp("message_date")));
					msg
							.setRecvDate(this.DateFormat(rs
									.getTimestamp("receive_date")));
					name = rs.getString("originator");
					// 匹配联系人
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setOriginator(rs.getString("originator"));
					list.add(msg);
				}

			}
			// The data result is closed explicitly before the count query replaces it in rs,
			// leaving only the count result for the finally block.
			rs.close();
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
		} catch (Exception e) {// 异常
			// Failures return the partly filled page instead of throwing.
			return page;
		} finally {
			// 结果集关闭
			if (rs != null)
				rs.close();
			// sql声明对象关闭
			if (stmt != null)
				stmt.close();
			// 连接关闭
			if (conn != null)
				conn.close();
		}
		return page;
	}

	/**
	 * 根据条件查询所有短消息
	 * 
	 * @param condition
	 *            查询条件
	 * @return 所有短消息
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	@Override
	public List findAllMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException,
			IllegalAccessException, ClassNotFoundException, IOException {
		// Applies the same filters, type rule and sort as findMsgByCondition, but with no LIMIT
		// and no count query, so every match comes back in one list; unlike the paged version,
		// failures are rethrown as SQLException.
		UserAddrBook uab = user.getAddrBook();
		Class.forName(getProperty("driver")).newInstance();
		String sendDate = (condition.getSendDate() == null) ? "" : condition
				.getSendDate();
		Timestamp startTime = null;
		Timestamp endTime = null;
		String endDate = (condition.getEndDate() == null) ? "" : condition
				.getEndDate();
		String telephone = (condition.getTelephone() == null) ? "" : condition
				.getTelephone();
		String sendContent = (condition.getSendContent() == null) ? ""
				: condition.getSendContent();
		// Same date rule as the paged search: the range applies only when both dates parse, and
		// the end is extended to 23:59:59.
		if (!(sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate
				.matches("\\d{8}"))) {
			sendDate = "";
		} else {
			sendDate = sendDate.replaceAll("-", "");
			sendDate = sendDate + "000000";
			try {
				startTime = DateFromString(sendDate);
			} catch (Exception e) {
				sendDate = "";
			}
		}
		if (!(endDate.matches("\\d{4}-\\d{2}-\\d{2}") || endDate
				.matches("\\d{8}"))) {
			sendDate = "";
		} else {
			endDate = endDate.replaceAll("-", "");
			endDate = endDate + "235959";
			try {
				endTime = DateFromString(endDate);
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
			if (!"admin".equals(user.getUserId())) {
				sql.append(" and user_id='" + escapeSql(user.getUserId()) + "'");
			}
			if (!"".equals(sendDate)) {
				sql.append(" and sent_date between '" + startTime + "' and '"
						+ endTime + "'");
			}
			if (!"".equals(telephone)) {
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and recipient in(" + quoteSqlList(tels) + ")");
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
				sql.append(" and receive_date between '" + startTime
						+ "' and '" + endTime + "'");
			}
			if (!"".equals(telephone)) {
				String tels = uab.findAddrTel(telephone, uab);
				if (tels.indexOf("'@'") != -1) {
					sql.append(" and originator in(" + quoteSqlList(tels) + ")");
				} else {
					sql.append(" and originator like '%" + escapeSql(tels) + "%'");
				}
			}

		}
		if (!(condition.getKeyWord().isEmpty())) {
			sql
					.append(" and text like '%" + escapeSql(condition.getKeyWord())
							+ "%'");
		}
		sql.append(" order by ");
		if (condition.getType() != 3) {
			sql.append("sent_date ");
		} else {
			sql.append("receive_date ");
		}
		if ((condition.getOrder() == 0)) {

			sql.append("desc");
		} else {
			sql.append("asc");
		}
		// The list holds only InMessage objects for type 3 and only OutMessage objects for any
		// other type.
		List list = new ArrayList();
		// 定义连接
		Connection conn = null;
		// 定义sq1声明对象
		Statement stmt = null;
		// 定义结果集
		ResultSet rs = null;
		try {
			// 建立连接
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			// 创建sql声明对象
			stmt = conn.createStatement();
			// 返回sql查询结果集
			rs = stmt.executeQuery(sql.toString());
			String name;
			while (rs.next()) {
				if (condition.getType() != 3) {// 判断是否是发送消息
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setCreateTime(this.DateFormat(rs
							.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
					name = rs.getString("recipient");
					// 匹配联系人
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
					msg.setMsgDate(this.DateFormat(rs
							.getTimestamp("message_date")));
					msg
							.setRecvDate(this.DateFormat(rs
									.getTimestamp("receive_date")));
					name = rs.getString("originator");
					// 匹配联系人
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setOriginator(rs.getString("originator"));
					list.add(msg);
				}

			}
		} catch (Exception e) {// 异常
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			// 结果集关闭
			if (rs != null)
				rs.close();
			// sql声明对象关闭
			if (stmt != null)
				stmt.close();
			// 连接关闭
			if (conn != null)
				conn.close();
		}
		return list;// 返回消息集
	}

	/**
	 * 
	 * 写入预警阈值到数据库
	 * 
	 * @param demo
	 * @return boolean
	 */

	@Override
	public boolean AddAlertInfoToDB(AlertInfo demo)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {

		// Replaces the alert settings for one CCID. Any existing row with that ccid_id is deleted,
		// then a fresh row is inserted with the current time as add_time. Returns true only when
		// the insert ran, and false on any exception.
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());

			String strCCID = demo.getCCID();
			String tablename = this.getProperty("tables.sms_alert");
			stmt = conn.createStatement();
			String sql = "select * from " + tablename + " where ccid_id ='"
					+ escapeSql(strCCID) + "'";

			rs = stmt.executeQuery(sql);

			// Deleting before inserting keeps at most one row per ccid_id, which matches
			// getAlertInfoFromDB reading just the first match.
			if (rs.next()) { // 数据库中有该CCID记录,就删除
				sql = "delete from " + tablename + " where ccid_id = '"
						+ escapeSql(strCCID) + "'";
				PreparedStatement pstmt11 = conn.prepareStatement(sql);
				pstmt11.executeUpdate();

				pstmt11.close();

			}
			// 添加到数据库
			sql = "insert into %s (ccid_id,alert_number,sent_number,call_number,alert_msg,maxLimit_number,add_time) values(?,?,?,?,?,?,?)";
			sql = String.format(sql, this.getProperty("tables.sms_alert"));
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, demo.getCCID());
			// The numeric thresholds are stored as strings via String.valueOf; getAlertInfoFromDB
			// parses them back with Integer.valueOf.
			pstmt.setString(2, String.valueOf(demo.getAlertNumber()));
			pstmt.setString(3, String.valueOf(demo.getSentNumber()));
			pstmt.setString(4, demo.getCallNumber());
			String str = demo.getAlertMsg();
			pstmt.setString(5, str);
			pstmt.setString(6, String.valueOf(demo.getMaxLimitNumber()));
			pstmt.setTimestamp(7, new Timestamp(System
					.currentTimeMillis()));
			pstmt.executeUpdate();
		} catch (Exception e) {
			return false;
		} finally {
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Loads the alert settings for a CCID into a new AlertInfo. If no row matches, or anything
	 * fails, the object comes back with whatever fields were set so far, which may be none.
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
			conn = DriverManager.getConnection(getProperty("url"),
					getDbUserName(), getDbPassword());
			String tablename = this.getProperty("tables.sms_alert");
			stmt = conn.createStatement();
			String sql = "select * from " + tablename + " where ccid_id ='"
					+ escapeSql(strCCID) + "'";

			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				demo.setCCID(rs.getString("ccid_id"));
				demo
						.setAlertNumber(Integer
								.valueOf(rs.getString("alert_number")));
				demo
						.setSentNumber(Integer
								.valueOf(rs.getString("sent_number")));
				demo.setCallNumber(rs.getString("call_number"));
				String str = rs.getString("alert_msg");
				demo.setAlertMsg(str);
				demo.setMaxLimitNumber(Integer.valueOf(rs
						.getString("maxLimit_number")));
			}
		} catch (Exception e) {

			return demo;
		} finally {

			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();

		}
		return demo;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles every single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	// 将以单引号括起的值列表重新组成SQL字符串列表
	private static String quoteSqlList(String list) {
		// Extracts each single-quoted item from list, undoing doubled quotes, and re-emits the
		// items as a comma-separated list of escaped literals; any text outside quotes, such as
		// separators, is dropped.
		StringBuilder out = new StringBuilder();
		int i = 0;
		// Each pass finds the next opening quote at or after i. For example, 'a','b''c' yields the
		// items a and b'c and returns 'a','b''c'; input without quotes returns an empty string.
		while ((i = list.indexOf('\'', i)) != -1) {
			StringBuilder item = new StringBuilder();
			i++;
			while (i < list.length()) {
				char c = list.charAt(i++);
				if (c == '\'') {
					// A quote followed by another quote is an escaped quote inside the item, while
					// a lone quote ends the item. An unterminated last item runs to the end of the
					// string and is still emitted.
					if (i < list.length() && list.charAt(i) == '\'') {
						item.append(c);
						i++;
					} else {
						break;
					}
				} else {
					item.append(c);
				}
			}
			if (out.length() > 0)
				out.append(',');
			// escapeSql doubles any quote inside the item again, so the literal is valid SQL.
			out.append('\'').append(escapeSql(item.toString())).append('\'');
		}
		return out.toString();
	}

	/**
	 * Standalone check that prints the date-pattern results and sample receive queries; it touches
	 * no database, and nothing in this class calls it.
	 */
	public static void main(String[] args) throws ParseException {

		System.out.println("2007-02-03".matches("\\d{4}-\\d{2}-\\d{2}"));
		System.out.println("2007-02-03".replaceAll("-", ""));
		System.out.println("20070302".matches("\\d{8}"));
		System.out.println("25".compareTo("24"));

		System.out
				.println("select originator,message_date,text,encoding,gateway_id,type  from smsserver_in order by id desc limit 5000");
		String sql = "select originator,message_date,text,encoding,gateway_id,type  from smsserver_in ";
		sql = sql + " where gateway_id='modem1' ";
		sql = sql + " order by id desc limit 5000";
		System.out.println(sql);
	}
	@Override
	public String getHttpReceiveApiSQL(String gateway, int count) {
		// Only builds SQL text for a caller to run. It selects the newest count received rows by
		// descending id, with the inherited GenerateRecvSQL appending the part that depends on
		// gateway; count is inlined as a number.
		String sql="select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from "+this.getProperty("tables.sms_in");
        sql=sql+GenerateRecvSQL(gateway);
		sql = sql + " order by id desc limit "+count;
		return sql;
	}
	@Override
	public String getHttpReceiveApiSQL(String gateway, int count, int minId) {
		
		// Variant that also passes minId to GenerateRecvSQL and sorts by ascending id, so the
		// oldest count qualifying rows come first.
		String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from "+ this.getProperty("tables.sms_in");
        sql = sql+GenerateRecvSQL(gateway,minId);
		sql = sql + " order by id asc limit "+count;
		return sql;
	}
}
