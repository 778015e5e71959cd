/*
 * Serves the SMS web layer's database reads and writes: user and top-up record lists, pending,
 * sent, failed and received messages, alert settings, and receive-API query text. Every data
 * method loads the configured driver class, opens its own connection from the "url" property and
 * the inherited credentials, runs SQL against table names taken from properties, maps rows into
 * beans, and closes everything before returning. Paged lists nest the ordered query inside two
 * ROWNUM filters and then run a matching count query to fill the page totals. The user id "admin"
 * sees every user's messages; any other id is limited to rows carrying its own user_id.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbutils.DbUtils;

/**
 * 金仓数据库
 *
 */
public class DbHelperForKINGBASE8 extends DbHelper {
    /**
     * Changes the default of gateway_id on the outgoing-message table by running an ALTER
     * statement; returns true only when the statement and the commit both succeed, and false on
     * any exception.
     */
    @Override
    public boolean modifySendTable(String defaultValue) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            Class.forName(getProperty("driver")).newInstance();
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            // Auto-commit is turned off here, so the explicit commit below is what makes the
            // change take effect.
            conn.setAutoCommit(false);
            // Single quotes in defaultValue are doubled before the value is placed inside the
            // quoted literal; the %s is filled with the table name on the next line.
            String sql = "alter table %s modify(gateway_id default '" + defaultValue.replace("'", "''") + "')";
            sql = String.format(sql, getProperty("tables.sms_out"));
            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();
            conn.commit();
            DbUtils.close(pstmt);
        } catch (Exception e) {
            return false;
        } finally {
            // The connection is closed on both the success and the failure path; closeQuietly
            // ignores any error raised while closing.
            DbUtils.closeQuietly(conn);
        }
        return true;
    }

    /**
     * Returns one page of users, leaving out "admin", ordered by user_id, plus the total count and
     * page count. Nothing is caught, so any driver or SQL error reaches the caller.
     */
    @Override
    public Page getUserList(int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
        Statement stmt = conn.createStatement();
        Page page = new Page();
        page.setPageIndex(pageIndex);
        // The inner query sorts before ROWNUM is applied, then keeps the first pageIndex ×
        // pageSize4User rows; with pageIndex 3 and a page size of 10 that keeps rows 1–30.
        String sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_user") + " where user_id <> 'admin' order by user_id) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize4User();
        // The outer filter drops the rows from earlier pages; with the example above, RN > 20
        // leaves rows 21–30.
        sql = "select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize4User();
        ResultSet rs = stmt.executeQuery(sql);
        ArrayList list = page.getData();
        while (rs.next()) {
            User demo = new User();
            demo.setUserId(rs.getString("user_id"));
            demo.setPassword(rs.getString("password"));
            demo.setUserDesc(rs.getString("user_desc"));
            demo.setSurplusNumber(rs.getInt("surplus_number"));
            demo.setFlag(rs.getInt("flag"));
            list.add(demo);
        }
        rs.close();
        // The count uses the same "not admin" filter as the page query, so the totals match the
        // rows being paged.
        String sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_user") + " where user_id <> 'admin'";
        rs = stmt.executeQuery(sql1);
        if (rs.next()) {
            page.setTotalNum(rs.getLong(1));
            // Page count is the ceiling of total / size: 25 users at size 10 gives 25 % 10 = 5, so
            // 2 + 1 = 3 pages; 20 users gives exactly 2, and 0 users gives 0.
            if (page.getTotalNum() % page.getPageSize4User() == 0) {
                page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User()));
            } else {
                page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User() + 1));
            }
        }
        rs.close();
        stmt.close();
        conn.close();
        return page;
    }

    /**
     * Returns one page of top-up records, newest add_time first, for one user or for all users
     * when userId is null. Any error after the driver loads returns the page as filled so far,
     * never an exception.
     */
    @Override
    public Page getAddRecordList(String userId, int pageIndex) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        String sql = "";
        Page page = new Page();
        page.setPageIndex(pageIndex);
        // The null case leaves out the user_id filter, so no "?" placeholder is emitted and
        // nothing is bound below; both branches must stay in step with the two binding checks.
        if (userId == null) {
            sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_record") + "  order by add_time desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize4User();
            sql = "select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize4User();
        } else {
            sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_record") + " where user_id = ? order by add_time desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize4User();
            sql = "select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize4User();
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.prepareStatement(sql);
            // Binds userId only when the query text contains the placeholder, which the branch
            // above guarantees.
            if (userId != null) {
                stmt.setString(1, userId);
            }
            rs = stmt.executeQuery();
            ArrayList list = page.getData();
            while (rs.next()) {
                Record demo = new Record();
                demo.setRecordId(rs.getString("record_id"));
                demo.setAddTime(DateFormat(rs.getTimestamp("add_time")));
                demo.setUserId(rs.getString("user_id"));
                demo.setAddNumber(rs.getInt("add_number"));
                list.add(demo);
            }
            rs.close();
            String sql1 = "";
            if (userId == null) {
                sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_record");
            } else {
                sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_record") + " where user_id=?";
            }
            // The first statement is closed before reuse because the count query needs a different
            // prepared text.
            stmt.close();
            stmt = conn.prepareStatement(sql1);
            if (userId != null) {
                stmt.setString(1, userId);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                page.setTotalNum(rs.getLong(1));
                if (page.getTotalNum() % page.getPageSize4User() == 0) {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User()));
                } else {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize4User() + 1));
                }
            }
        } catch (Exception e) {
            // Errors are swallowed here; a caller can't tell a failed query from an empty or
            // partly filled page.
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

    // 构造方法
    public DbHelperForKINGBASE8(PropertiesConfiguration props, String dbid) {
        // Only stores the configuration and database id in inherited fields; no connection is
        // opened here, because every method opens its own.
        this.props = props;
        this.dbid = dbid;
    }

    /**
     * Lists messages still waiting (status U, Q or Z), oldest create_date first and, within the
     * same date, higher priority first. Names come from the given user's address book, and any
     * error returns the page as filled so far.
     */
    @Override
    public Page waitForSendMsgList(int pageIndex, User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Page page = new Page();
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            page.setPageIndex(pageIndex);
            // The admin query has no user filter; the string is replaced on the next lines for any
            // other user.
            String sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') order by create_date,priority desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize();
            // User ids are embedded as literals with single quotes doubled rather than bound,
            // because this method uses a plain Statement.
            if (!"admin".equals(user.getUserId())) {
                sql = "select a.*,ROWNUM RN from (select * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + user.getUserId().replace("'", "''") + "' order by create_date,priority desc) a where ROWNUM <=" + page.getPageIndex() * page.getPageSize();
            }
            // Same two-level ROWNUM paging as the user list, but sized by getPageSize instead of
            // getPageSize4User.
            sql = "select * from (" + sql + ") where RN>" + (page.getPageIndex() - 1) * page.getPageSize();
            rs = stmt.executeQuery(sql);
            ArrayList list = page.getData();
            // The address book is taken once, outside the loop, and used to turn each recipient
            // number into a display name; the raw recipient is stored alongside it.
            UserAddrBook uab = user.getAddrBook();
            while (rs.next()) {
                OutMessage demo = new OutMessage();
                demo.setId(rs.getLong("id"));
                demo.setContent(rs.getString("text"));
                demo.setCreateTime(DateFormat(rs.getTimestamp("create_date")));
                demo.setGateway_id(rs.getString("gateway_id"));
                String name = rs.getString("recipient");
                name = uab.findAddrName(name, uab);
                demo.setName(name);
                demo.setRecipient(rs.getString("recipient"));
                // Status and type keep only the first character read from each column's character
                // stream.
                demo.setStatus((char) rs.getCharacterStream("status").read());
                demo.setType((char) rs.getCharacterStream("type").read());
                demo.setWap_url(rs.getString("wap_url"));
                list.add(demo);
            }
            rs.close();
            // The count repeats the status and user filters of the page query, so the page count
            // covers the same rows.
            String sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
            if (!"admin".equals(user.getUserId())) {
                sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + user.getUserId().replace("'", "''") + "'";
            }
            rs = stmt.executeQuery(sql1);
            if (rs.next()) {
                page.setTotalNum(rs.getLong(1));
                if (page.getTotalNum() % page.getPageSize() == 0) {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize()));
                } else {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize() + 1));
                }
            }
        } catch (Exception e) {
            // Failures return the page built so far without an exception.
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
     * Marks the user's queued messages (status U or Q) as Z, or every user's when the id is
     * "admin". This is the first half of cancelling: deleteCanceledMsg later removes the Z rows.
     */
    @Override
    public void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            // Connections from DriverManager start in auto-commit mode, so the update takes effect
            // with no commit call.
            String sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q')";
            if (!"admin".equals(user.getUserId())) {
                sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q') and user_id='" + user.getUserId().replace("'", "''") + "'";
            }
            stmt.executeUpdate(sql);
        } catch (Exception e) {
            // Any non-SQL failure is wrapped, so callers see only SQLException from the body.
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        } finally {
            if (stmt != null)
                stmt.close();
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Removes the rows left in status Z, scoped to the user unless the id is "admin"; rows still
     * in U or Q must first be moved to Z by cancelWaitMsg.
     */
    @Override
    public void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            stmt = conn.createStatement();
            // The same admin/user split as cancelWaitMsg, so each user deletes only their own
            // cancelled rows.
            String sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z')";
            if (!"admin".equals(user.getUserId())) {
                sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z') and user_id='" + user.getUserId().replace("'", "''") + "'";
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

    // 根据条件查找短信
    @Override
    public Page findMsgByCondition(Condition condition, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        // Builds a filtered, paged search. A type of 3 reads the incoming table; 1 reads sent (S)
        // and anything else failed (F) outgoing rows. Every filter value goes into params in the
        // same order as its "?" placeholder, and this list is bound again for the count query. Any
        // error returns the page as filled so far.
        UserAddrBook uab = user.getAddrBook();
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Page page = new Page();
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            List<String> params = new ArrayList<String>();
            // Null condition fields become empty strings, so each filter below is skipped with a
            // simple emptiness test.
            String sendDate = condition.getSendDate() == null ? "" : condition.getSendDate();
            String endDate = condition.getEndDate() == null ? "" : condition.getEndDate();
            String startTime = null;
            String endTime = null;
            String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
            String sendContent = condition.getSendContent() == null ? "" : condition.getSendContent();
            // Only three shapes set a date filter: YYYY-MM-DD, 8 digits, or 14 digits; any other
            // non-empty value is treated as "no date".
            if (sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}") || sendDate.matches("\\d{14}")) {
                try {
                    // Removing the dashes turns YYYY-MM-DD into the 8-digit form, so only two
                    // shapes are handled below.
                    sendDate = sendDate.replaceAll("-", "");

                    // For a 14-digit value the range is chosen by precision: hour 00 means the
                    // whole day, minute 00 means the whole hour, otherwise the single minute.
                    if (sendDate.matches("\\d{14}")) {
                        String hour = sendDate.substring(8, 10);
                        String minute = sendDate.substring(10, 12);
                        // These are text comparisons on two digits: an hour above "24" or a minute
                        // above "59" is treated as 00, widening the range to the day or the hour.
                        // Only these local variables change; the digits in sendDate stay the same.
                        if (hour.compareTo("24") > 0)
                            hour = "00";
                        if (minute.compareTo("59") > 0)
                            minute = "00";
                        // Hour 00 selects the day: YYYYMMDD000000 to YYYYMMDD235959.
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
                            // The seconds are dropped: hour 14, minute 30 gives YYYYMMDD143000 to
                            // YYYYMMDD143059.
                            sendDate = sendDate.substring(0, 12);
                            sendDate = sendDate + "00";
                            startTime = sendDate;
                            endTime = sendDate.substring(0, 12) + "59";
                        }
                    } else {
                        // An 8-digit date starts at midnight; the end is the last second of
                        // endDate when one is given, or of the same day when it is not.
                        sendDate = sendDate + "000000";

                        startTime = sendDate;
                        endTime = ("".equals(endDate) ? sendDate.substring(0, 8) : endDate.replaceAll("-", "")) + "235959";
                    }
                } catch (Exception e) {
                    // If slicing fails, the date filter is dropped rather than failing the search.
                    sendDate = "";
                }

            } else {
                sendDate = "";
            }
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ");
            // The table is chosen first, because the type also decides which columns the filters
            // and the row mapping use.
            if (condition.getType() == 3) {
                sql.append(getProperty("tables.sms_in"));
            } else {
                sql.append(getProperty("tables.sms_out"));
            }
            // Outgoing searches filter on status and sent_date; incoming ones filter on type 'I'
            // and receive_date.
            if (condition.getType() != 3) {
                sql.append(" where status = ");
                if (condition.getType() == 1) {
                    sql.append("'S'");
                } else {
                    sql.append("'F'");
                }
                // The user restriction is bound as a parameter here, unlike the literal used by
                // the pending-message methods.
                if (!"admin".equals(user.getUserId())) {
                    sql.append(" and user_id=?");
                    params.add(user.getUserId());
                }
                // startTime and endTime are always set whenever sendDate is still non-empty, and
                // they are bound as 14-digit text that the database converts with to_timestamp.
                if (!"".equals(sendDate)) {
                    sql.append(" and sent_date between to_timestamp(?,'YYYYMMDDHH24MISS') and to_timestamp(?,'YYYYMMDDHH24MISS')");
                    params.add(startTime);
                    params.add(endTime);
                }
                // The typed number or name is first resolved through the address book.
                if (!"".equals(telephone)) {
                    String tels = uab.findAddrTel(telephone, uab);
                    // When the lookup result contains the quoted marker '@', it is placed into the
                    // SQL text as an IN list and adds no parameter. Otherwise it becomes one LIKE
                    // substring pattern.
                    if (tels.indexOf("'@'") != -1) {
                        sql.append(" and recipient in(" + tels + ")");
                    } else {
                        sql.append(" and recipient like ?");
                        params.add("%" + tels + "%");
                    }
                }
                // sendContent is matched as a substring of user_id.
                if (!"".equals(sendContent)) {
                    sql.append(" and user_id like ?");
                    params.add("%" + sendContent + "%");
                }
            } else {
                if (!"admin".equals(user.getUserId())) {
                    sql.append(" where type = 'I'");
                } else {
                    sql.append(" where type = 'I'");
                }
                if (!"".equals(sendDate)) {
                    sql.append(" and receive_date between to_timestamp(?,'YYYYMMDDHH24MISS') and to_timestamp(?,'YYYYMMDDHH24MISS')");
                    params.add(startTime);
                    params.add(endTime);
                }
                if (!"".equals(telephone)) {
                    String tels = uab.findAddrTel(telephone, uab);
                    if (tels.indexOf("'@'") != -1) {
                        sql.append(" and originator in(" + tels + ")");
                    } else {
                        sql.append(" and originator like ?");
                        params.add("%" + tels + "%");
                    }
                }
            }
            // The keyword filter is added after either branch, so its parameter is always last in
            // params. getKeyWord must not be null, because isEmpty is called on it directly.
            if (!condition.getKeyWord().isEmpty()) {
                sql.append(" and text like ?");
                params.add("%" + condition.getKeyWord() + "%");
            }

            // The count query is copied before ORDER BY and paging are added, so it has exactly
            // the same placeholders and can reuse params unchanged.
            StringBuffer countSql = new StringBuffer(sql.toString());
            // The first "*" is always the one in "select * from", because no earlier text holds an
            // asterisk; it is replaced by count(1).
            int index = countSql.indexOf("*");
            countSql.replace(index, index + 1, "count(1) as totalnum");

            // Sorting uses the date column of the chosen table; order 0 means newest first, and
            // any other value means oldest first.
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
            // The page index comes from the condition, and paging uses getPageSize as the pending
            // list does.
            page.setPageIndex(condition.getPageIndex());
            // The filtered, sorted query is wrapped in the same two ROWNUM layers used elsewhere;
            // with index 2 and size 20 this returns rows 21–40.
            sql.insert(0, "select * from (select a.*,ROWNUM RN from (");
            sql.append(") a where ROWNUM<=" + page.getPageIndex() * page.getPageSize() + ") where RN > " + (page.getPageIndex() - 1) * page.getPageSize());

            ArrayList list = page.getData();
            stmt = conn.prepareStatement(sql.toString());
            // Binds params as strings at positions 1, 2, …; it relies on the list order matching
            // the placeholder order built above.
            setParameters(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The row type follows the table chosen earlier: outgoing rows become OutMessage
                // with sent_date as the time, and incoming rows become InMessage with both message
                // and receive dates.
                if (condition.getType() != 3) {
                    OutMessage demo = new OutMessage();
                    demo.setId(rs.getLong("id"));
                    demo.setContent(rs.getString("text"));
                    demo.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
                    demo.setGateway_id(rs.getString("gateway_id"));
                    String name = rs.getString("recipient");
                    name = uab.findAddrName(name, uab);
                    demo.setName(name);
                    demo.setRecipient(rs.getString("recipient"));
                    demo.setStatus((char) rs.getCharacterStream("status").read());
                    demo.setType((char) rs.getCharacterStream("type").read());
                    demo.setWap_url(rs.getString("wap_url"));
                    demo.setUserId(rs.getString("user_id"));
                    list.add(demo);
                } else {
                    InMessage demo = new InMessage();
                    demo.setId(rs.getLong("id"));
                    demo.setContent(rs.getString("text"));
                    demo.setGateway_id(rs.getString("gateway_id"));
                    demo.setType((char) rs.getCharacterStream("type").read());
                    demo.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
                    demo.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
                    String name = rs.getString("originator");
                    name = uab.findAddrName(name, uab);
                    demo.setName(name);
                    demo.setOriginator(rs.getString("originator"));
                    list.add(demo);
                }
            }
            rs.close();
            stmt.close();
            // The count query is bound with the same list, so its totals follow the same filters
            // as the page rows.
            stmt = conn.prepareStatement(countSql.toString());
            setParameters(stmt, params);
            rs = stmt.executeQuery();
            if (rs.next()) {
                page.setTotalNum(rs.getLong(1));
                if (page.getTotalNum() % page.getPageSize() == 0) {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize()));
                } else {
                    page.setPageNum((int) (page.getTotalNum() / page.getPageSize() + 1));
                }
            }

        } catch (Exception e) {
            // As in the other paged methods, errors return the page built so far.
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

    // 根据条件查找短信
    @Override
    public List findAllMsgByCondition(Condition condition, User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        // Same filter building and row mapping as findMsgByCondition, but with no paging and no
        // count: every matching row is returned in one list, and errors are rethrown as
        // SQLException instead of being swallowed.
        UserAddrBook uab = user.getAddrBook();
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            List<String> params = new ArrayList<String>();
            // Null fields become empty strings, so the emptiness checks below decide which filters
            // apply.
            String sendDate = condition.getSendDate() == null ? "" : condition.getSendDate();
            String endDate = condition.getEndDate() == null ? "" : condition.getEndDate();
            String startTime = null;
            String endTime = null;
            String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
            String sendContent = condition.getSendContent() == null ? "" : condition.getSendContent();
            // Same date handling as the paged search: only the three accepted shapes become a
            // start/end range.
            if (sendDate.matches("\\d{4}-\\d{2}-\\d{2}") || sendDate.matches("\\d{8}") || sendDate.matches("\\d{14}")) {
                try {
                    sendDate = sendDate.replaceAll("-", "");

                    if (sendDate.matches("\\d{14}")) {
                        String hour = sendDate.substring(8, 10);
                        String minute = sendDate.substring(10, 12);
                        if (hour.compareTo("24") > 0)
                            hour = "00";
                        if (minute.compareTo("59") > 0)
                            minute = "00";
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

            } else {
                sendDate = "";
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
                    sql.append(" and user_id=?");
                    params.add(user.getUserId());
                }
                if (!"".equals(sendDate)) {
                    sql.append(" and sent_date between to_timestamp(?,'YYYYMMDDHH24MISS') and to_timestamp(?,'YYYYMMDDHH24MISS')");
                    params.add(startTime);
                    params.add(endTime);
                }
                if (!"".equals(telephone)) {
                    String tels = uab.findAddrTel(telephone, uab);
                    if (tels.indexOf("'@'") != -1) {
                        sql.append(" and recipient in(" + tels + ")");
                    } else {
                        sql.append(" and recipient like ?");
                        params.add("%" + tels + "%");
                    }
                }
                if (!"".equals(sendContent)) {
                    sql.append(" and user_id like ?");
                    params.add("%" + sendContent + "%");
                }
            } else {
                if (!"admin".equals(user.getUserId())) {
                    sql.append(" where type = 'I'");
                } else {
                    sql.append(" where type = 'I'");
                }
                if (!"".equals(sendDate)) {
                    sql.append(" and receive_date between to_timestamp(?,'YYYYMMDDHH24MISS') and to_timestamp(?,'YYYYMMDDHH24MISS')");
                    params.add(startTime);
                    params.add(endTime);
                }
                if (!"".equals(telephone)) {
                    String tels = uab.findAddrTel(telephone, uab);
                    if (tels.indexOf("'@'") != -1) {
                        sql.append(" and originator in(" + tels + ")");
                    } else {
                        sql.append(" and originator like ?");
                        params.add("%" + tels + "%");
                    }
                }
            }
            if (!condition.getKeyWord().isEmpty()) {
                sql.append(" and text like ?");
                params.add("%" + condition.getKeyWord() + "%");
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
            // The full ordered query runs directly, so a broad condition loads every matching row
            // into memory.
            stmt = conn.prepareStatement(sql.toString());
            setParameters(stmt, params);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (condition.getType() != 3) {
                    OutMessage demo = new OutMessage();
                    demo.setId(rs.getLong("id"));
                    demo.setContent(rs.getString("text"));
                    demo.setCreateTime(DateFormat(rs.getTimestamp("sent_date")));
                    demo.setGateway_id(rs.getString("gateway_id"));
                    String name = rs.getString("recipient");
                    name = uab.findAddrName(name, uab);
                    demo.setName(name);
                    demo.setRecipient(rs.getString("recipient"));
                    demo.setStatus((char) rs.getCharacterStream("status").read());
                    demo.setType((char) rs.getCharacterStream("type").read());
                    demo.setWap_url(rs.getString("wap_url"));
                    demo.setUserId(rs.getString("user_id"));
                    list.add(demo);
                } else {
                    InMessage demo = new InMessage();
                    demo.setId(rs.getLong("id"));
                    demo.setContent(rs.getString("text"));
                    demo.setGateway_id(rs.getString("gateway_id"));
                    demo.setType((char) rs.getCharacterStream("type").read());
                    demo.setMsgDate(DateFormat(rs.getTimestamp("message_date")));
                    demo.setRecvDate(DateFormat(rs.getTimestamp("receive_date")));
                    String name = rs.getString("originator");
                    name = uab.findAddrName(name, uab);
                    demo.setName(name);
                    demo.setOriginator(rs.getString("originator"));
                    list.add(demo);
                }
            }
        } catch (Exception e) {
            // Errors, including those from the address-book lookups inside the loop, reach the
            // caller as SQLException.
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
            if (conn != null)
                conn.close();
        }
        return list;
    }

    /**
     * Stores alert settings for one CCID by deleting any existing row with that id and then
     * inserting a fresh one stamped with the current time. Returns false on any exception; a
     * failed insert after a successful delete leaves no row for that id.
     */
    @Override
    public boolean AddAlertInfoToDB(AlertInfo demo) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            String strCCID = demo.getCCID();
            String tablename = getProperty("tables.sms_alert");
            // Column names are double-quoted, so the database matches them by exact case,
            // including the mixed-case "maxLimit_number".
            String sql = "select * from " + tablename + " where \"ccid_id\"=?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, strCCID);
            rs = stmt.executeQuery();
            // An existing row is removed rather than updated, so at most one row per CCID remains
            // after a successful call.
            if (rs.next()) {
                // 更新
                sql = "delete from " + tablename + " where \"ccid_id\" = ?";
                PreparedStatement pstmt11 = conn.prepareStatement(sql);
                pstmt11.setString(1, strCCID);
                pstmt11.executeUpdate();
                pstmt11.close();
            }
            sql = "insert into %s ( \"ccid_id\",\"alert_number\",\"sent_number\",\"call_number\",\"alert_msg\",\"maxLimit_number\",\"add_time\") values(?,?,?,?,?,?,?)";
            sql = String.format(sql, tablename);
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, demo.getCCID());
            // Numeric settings are written as text; getAlertInfoFromDB parses them back with
            // Integer.valueOf.
            pstmt.setString(2, String.valueOf(demo.getAlertNumber()));
            pstmt.setString(3, String.valueOf(demo.getSentNumber()));
            pstmt.setString(4, demo.getCallNumber());
            String alertMsg = demo.getAlertMsg();
            pstmt.setString(5, alertMsg);
            pstmt.setString(6, String.valueOf(demo.getMaxLimitNumber()));
            // add_time is set by this process's clock, not by the database.
            pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            pstmt.executeUpdate();

        } catch (Exception e) {
            // The finally block still closes every resource before false is returned.
            return false;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
            if (pstmt != null)
                pstmt.close();
            if (conn != null)
                conn.close();

        }
        return true;
    }

    /**
     * Loads alert settings for one CCID. When no row exists, or a value fails to parse, it returns
     * an AlertInfo whose fields were not set, never null.
     */
    @Override
    public AlertInfo getAlertInfoFromDB(String strCCID) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException {
        // Created before connecting, so every return path has an object to hand back.
        AlertInfo demo = new AlertInfo();
        Class.forName(getProperty("driver")).newInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
            String tablename = getProperty("tables.sms_alert");
            String sql = "select * from " + tablename + " where \"ccid_id\" = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, strCCID);
            rs = stmt.executeQuery();
            // Only the first matching row is read; AddAlertInfoToDB keeps at most one per CCID.
            if (rs.next()) {
                demo.setCCID(rs.getString("ccid_id"));
                // Integer.valueOf throws on null or non-numeric text; the catch below then returns
                // the object with only the fields set before the failure.
                demo.setAlertNumber(Integer.valueOf(rs.getString("alert_number")));
                demo.setSentNumber(Integer.valueOf(rs.getString("sent_number")));
                demo.setCallNumber(rs.getString("call_number"));
                String alertMsg = rs.getString("alert_msg");
                demo.setAlertMsg(alertMsg);
                demo.setMaxLimitNumber(Integer.valueOf(rs.getString("maxLimit_number")));
            }
        } catch (Exception e) {
            // The stack trace is printed and the method carries on, returning the object as filled
            // so far.
            e.printStackTrace();
            return demo;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
            if (conn != null)
                conn.close();
        }
        return demo;
    }

    /**
     * Returns query text, running nothing, for the newest count received messages: the clause from
     * GenerateRecvSQL(gateway) is added right after the table name, and rows are sorted by id
     * descending before ROWNUM caps them.
     */
    @Override
    public String getHttpReceiveApiSQL(String gateway, int count) {
        // The inner query selects only the columns the outer list reads, so the two column lists
        // must stay in step.
        String sql = "select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from " + getProperty("tables.sms_in");
        sql = sql + GenerateRecvSQL(gateway);
        // count is placed straight into the text; a count of 0 yields no rows, because ROWNUM <= 0
        // never holds.
        sql = sql + " order by id desc) a where ROWNUM<= " + count;
        return sql;

    }

    /**
     * Variant with minId passed to GenerateRecvSQL that sorts by id ascending, so the capped
     * result holds the lowest matching ids first, in order.
     */
    @Override
    public String getHttpReceiveApiSQL(String gateway, int count, int minId) {
        String sql = "select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from " + getProperty("tables.sms_in");
        sql = sql + GenerateRecvSQL(gateway, minId);
        // Ascending order plus the cap returns the next count rows in id order, which a caller can
        // page through by passing the highest id seen.
        sql = sql + " order by id asc) a where ROWNUM<= " + count;
        return sql;

    }

    /**
     * Binds every entry as a string at 1-based positions; the list order must match the "?" order
     * in the SQL, and an empty list binds nothing.
     */
    private static void setParameters(PreparedStatement ps, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setString(i + 1, params.get(i));
        }
    }

    /**
     * Prints a fixed query text of the shape getHttpReceiveApiSQL builds, for table smsserver_in
     * with a cap of 5000; it touches no database.
     */
    public static void main(String[] args) {

        System.out.println("select a.id,a.originator,a.message_date,a.receive_date,a.text,a.encoding,a.type,a.gateway_id,ROWNUM RN from (select id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in order by id desc) a where ROWNUM<= 5000");

    }

}
