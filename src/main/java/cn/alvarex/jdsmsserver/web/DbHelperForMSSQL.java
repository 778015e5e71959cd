/*
 * Reads and changes the outgoing, incoming, user and top-up record tables of an SMS server using
 * SQL Server syntax, overriding the query methods of DbHelper. Table names come from the
 * "tables.*" properties, and connection details come from getProperty, getDbUserName and
 * getDbPassword. Listing methods page with TOP subqueries, turn rows into OutMessage, InMessage,
 * User or Record objects inside a Page, then run a separate count query to fill the total and page
 * count. Outgoing rows move through statuses: waitForSendMsgList shows U, Q and Z rows,
 * cancelWaitMsg turns U and Q into Z, and deleteCanceledMsg removes Z rows. The user id "admin"
 * sees every user's rows, and any other id is limited to rows whose user_id matches.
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
 * Each database method loads the driver, opens its own connection, and closes it in a finally
 * block. Nothing is pooled or held between calls. Every exception inside the try block is rethrown
 * wrapped in a SQLException.
 */
public class DbHelperForMSSQL extends DbHelper{

	/**
	 * 将结果集组织成OutMessage的List形式
	 * 实现重写父类的 waitForSendMsgList 方法
	 * @param pageIndex
	 * @param user
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public Page waitForSendMsgList(int pageIndex, User user)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		// Loads the JDBC driver class named by the "driver" property and creates an instance of
		// it; for classic drivers, loading the class registers it with DriverManager before
		// getConnection is called.
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt=null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			page.setPageIndex(pageIndex);
			// Pages with TOP and NOT IN: it skips the ids of the first (pageIndex-1)*pageSize rows
			// and takes the next pageSize rows, both in priority desc, id order. For example, with
			// a page size of 10 and pageIndex 3, the subquery returns the top 20 ids and the outer
			// query returns rows 21 to 30.
			String sql = "select * from (select top "+page.getPageSize()+" * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and id not in (select top " +
					(page.getPageIndex()-1)*page.getPageSize() + " id from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') order by priority desc, id) order by priority desc, id) as a order by priority desc, id";
			// Any user other than "admin" gets the same query with a user_id filter in both the
			// outer query and the subquery. Each single quote in the id is doubled so the id stays
			// inside its quoted SQL literal.
			if (!"admin".equals(user.getUserId())) {//不是超级管理员
				sql = "select * from (select top "+page.getPageSize()+" * from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + user.getUserId().replace("'", "''") + "' and id not in (select top " +
						(page.getPageIndex()-1)*page.getPageSize() + " id from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + user.getUserId().replace("'", "''") + "' order by priority desc, id) order by priority desc, id) as a order by priority desc, id";
			}
			rs = stmt.executeQuery(sql);
			ArrayList list = page.getData();
			// The user's address book maps the stored recipient number to a display name; the raw
			// number is still stored separately through setRecipient.
			UserAddrBook uab = user.getAddrBook();
			while (rs.next()) {
				OutMessage msg = new OutMessage();
				msg.setId(rs.getLong("id"));
				msg.setContent(rs.getString("text"));
				msg.setCreateTime(this.DateFormat(rs.getTimestamp("create_date")));
				msg.setGateway_id(rs.getString("gateway_id"));

				String name = rs.getString("recipient");
				name = uab.findAddrName(name, uab);
				msg.setName(name);

				msg.setRecipient(rs.getString("recipient"));
				// Stores only the first character of the status column; for a SQL NULL column
				// getCharacterStream returns null, and the resulting exception surfaces as the
				// wrapping SQLException.
				msg.setStatus((char)rs.getCharacterStream("status").read());
				msg.setType((char)rs.getCharacterStream("type").read());
				msg.setWap_url(rs.getString("wap_url"));
				list.add(msg);
			}
			
			// Counts rows with the same status and user filter but without TOP, so the total
			// covers every page, not just the one returned.
			String sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
			if (!"admin".equals(user.getUserId())) {
				sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + user.getUserId().replace("'", "''") + "'";
			}
			// Executing a new query on the same Statement closes its previous ResultSet, so only
			// the last one needs closing in the finally block.
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				// Page count is the ceiling of total over page size: 25 rows with a page size of
				// 10 gives 25%10=5, so 2+1=3 pages; 20 rows gives exactly 2.
				if(page.getTotalNum()%page.getPageSize() == 0){
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1));
				}
			}	
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			// Closes in reverse order of opening; an exception thrown by one of these closes skips
			// the closes after it.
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
	 * 取消待发送的短信
	 */
	@Override
	public void cancelWaitMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			// Marks every queued or unsent (U, Q) message as cancelled (Z); the rows stay in the
			// table and still appear in waitForSendMsgList until deleteCanceledMsg removes them.
			String sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q')";
			if (!"admin".equals(user.getUserId())) {
				sql = "update " + getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q') and user_id='" + user.getUserId().replace("'", "''") + "'";
			}
			stmt.executeUpdate(sql);

		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}
	
	/**
	 * 删除所有已取消的短信
	 */
	@Override
	public void deleteCanceledMsg(User user) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			// Removes only Z rows, so messages must first be cancelled through cancelWaitMsg
			// before this call deletes them.
			String sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z')";
			if (!"admin".equals(user.getUserId())) {
				sql = "delete from " + getProperty("tables.sms_out") + " where status in ('Z') and user_id='" + user.getUserId().replace("'", "''") + "'";
			}
			stmt.executeUpdate(sql);

		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}
	}
	
	/**
	 * Replaces the default-value constraint on gateway_id in the outgoing table with one using
	 * defaultValue. It returns true when both statements commit and false on any exception after
	 * rolling back.
	 */
	@Override
	public boolean modifySendTable(String defaultValue) {
		Connection conn = null;
		PreparedStatement pstmt = null;//smssvr_out_gateway_id
		try{
			Class.forName(getProperty("driver")).newInstance();
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			// With auto-commit off, the drop and the re-add commit together, so a failure while
			// adding rolls back the drop as well.
			conn.setAutoCommit(false);
			// The table name is inserted through String.format, so the constraint name stays fixed
			// while the table comes from configuration.
			String sql = "alter table %s drop constraint DF_smssvr_out_gateway_id";
			sql = String.format(sql, getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
			// Closes the first statement before pstmt is reassigned, so the finally block only has
			// to close the second one.
			DbUtils.close(pstmt);
			// String.valueOf turns a null defaultValue into the text "null". Single quotes are
			// doubled for the SQL literal, and % is doubled because the string passes through
			// String.format next, which would otherwise read it as a format specifier.
			String sqltemp = "alter table %s add constraint DF_smssvr_out_gateway_id default '" + String.valueOf(defaultValue).replace("'", "''").replace("%", "%%") + "' for gateway_id";
			sqltemp = String.format(sqltemp, getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sqltemp);
			pstmt.executeUpdate();
			conn.commit();
		}catch(Exception e){
			try {
				conn.rollback();
			} catch (SQLException e1) {
			}
			// Failures are reported only through the false return; the exception itself and any
			// rollback error are discarded.
			return false;
		}finally{
			if(pstmt != null){
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
			}
			DbUtils.closeQuietly(conn);
		}
		return true;
	}
	
	@Override
	public Page getUserList(int pageIndex) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt=null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			page.setPageIndex(pageIndex);
			// Pages users with two TOPs: it takes the first pageIndex*size users by user_id
			// ascending, then the top size of those in descending order, which are the last size
			// rows of that window. For example, with a size of 10 and pageIndex 2, it takes users
			// 1 to 20, then users 20 down to 11, and the outer query keeps them in descending
			// order.
			String sql = "select * from (select top "+page.getPageSize4User()+" * from (select top "+(pageIndex*page.getPageSize4User())+" * from " + getProperty("tables.sms_user") + " where user_id <> 'admin' order by user_id asc)as a order by user_id desc ) as b order by user_id desc";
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
			
			// The count leaves out "admin" just as the page query does, so the admin account never
			// appears in the listing or the total.
			String sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_user") + " where user_id <> 'admin'";
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if(page.getTotalNum()%page.getPageSize4User() == 0){
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()+1));
				}
			}	
		} catch (Exception e) {
			throw new SQLException(e);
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
	
	@Override
	public Page getAddRecordList(String userId, int pageIndex)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, IOException {
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		Statement stmt=null;
		ResultSet rs = null;
		Page page = new Page();
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			stmt = conn.createStatement();
			String sql = "";
			page.setPageIndex(pageIndex);
			// A null userId lists records for all users; otherwise only that user's records are
			// listed and counted.
			if (userId == null) {
				// Same double-TOP paging on add_time: it takes the newest pageIndex*size records,
				// then the oldest size of those, and returns them newest first. With a size of 10
				// and pageIndex 2, that gives the 11th to 20th newest records.
				sql = "select * from (select top "+page.getPageSize4User()+" * from (select top " + (pageIndex*page.getPageSize4User())+" * from " + getProperty("tables.sms_record") + "  order by add_time desc)as a order by add_time asc ) as b order by add_time desc";
			} else {
				sql = "select * from (select top "+page.getPageSize4User()+" * from (select top " + (pageIndex*page.getPageSize4User())+" * from " + getProperty("tables.sms_record") + " where user_id ='" + userId.replace("'", "''") + "' order by add_time desc)as a order by add_time asc ) as b order by add_time desc";
			}
			rs = stmt.executeQuery(sql);
			ArrayList list = page.getData();
			while (rs.next()) {
				Record record = new Record();
				record.setRecordId(rs.getString("record_id"));
				record.setAddTime(this.DateFormat(rs.getTimestamp("add_time")));
				record.setUserId(rs.getString("user_id"));
				record.setAddNumber(rs.getInt("add_number"));
				list.add(record);
			}
			
			String sql1 = "";
			if (userId == null) {
				sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_record");
			} else {
				sql1 = "select count(1) as toatlnum from " + getProperty("tables.sms_record") + " where user_id='" + userId.replace("'", "''") + "'";
			}
			// Closes the page ResultSet explicitly before the Statement runs the count query.
			rs.close();
			rs = stmt.executeQuery(sql1);
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if(page.getTotalNum()%page.getPageSize4User() == 0){
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize4User()+1));
				}
			}
		} catch (Exception e) {
			throw new SQLException(e);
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
	 * Stores the configuration and the database id in fields declared in DbHelper; the getProperty
	 * and credential lookups used by every method here read from this state.
	 */
	public DbHelperForMSSQL(PropertiesConfiguration props,String dbid){
		this.props = props;
		this.dbid = dbid;
	}
	
	/**
	 * 将结果集组织成OutMessage的List形式
	 * 实现重写父类的 findMsgByCondition 方法
	 * @param condition 查询实体类
	 * @param user 用户类
	 * @return
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	@Override
	public Page findMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		// The address book is used both to turn a searched name into phone numbers and to turn
		// stored numbers back into names on each row.
		UserAddrBook uab = user.getAddrBook();
		//发送状态type 1成功 2失败
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt=null;
		Page page = new Page();
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			String sendDate = (condition.getSendDate()==null)?"":condition.getSendDate();
			String sendEndDate = (condition.getEndDate()==null)?"":condition.getEndDate();
			Timestamp  startTime=null;
			Timestamp  endTime=null;
			String telephone = (condition.getTelephone()==null)?"":condition.getTelephone();
			String sendContent = (condition.getSendContent()==null)?"":condition.getSendContent();
			// A date filter is applied only when sendDate is yyyy-MM-dd, 8 digits or 14 digits;
			// any other value, or any exception while building the range, sets sendDate to "",
			// which drops the date condition from both queries.
			if(sendDate.matches("\\d{4}-\\d{2}-\\d{2}")||sendDate.matches("\\d{8}")||sendDate.matches("\\d{14}")){//待查处理
			     try {
					 sendDate = sendDate.replaceAll("-", "");//2012-06-06
					 sendEndDate = sendEndDate.replaceAll("-", "");//2012-06-09
					 // For 14 digits, hour and minute choose how wide the range is. An hour
					 // compared above "24" or a minute above "59" is treated as "00", but the
					 // substrings below still come from the unchanged sendDate.
					 if(sendDate.matches("\\d{14}")){ //到了小时和分钟
						   String hour = sendDate.substring(8, 10);//小时
						   String minute= sendDate.substring(10, 12);//分钟
						   if(hour.compareTo("24")>0){
							   hour = "00";
						   }
						   if(minute.compareTo("59")>0){
							   minute = "00";
						   }
						   // Hour "00" widens the range to whole days. For example, a start of
						   // 20120606000000 and an end date of 20120609 give a range from
						   // 20120606000000 to 20120609235959.
						   if("00".equals(hour)){//没有小时
							    sendDate= sendDate.substring(0, 8);
							    sendDate=sendDate+"000000";
							    sendEndDate= sendEndDate.substring(0, 8);
							    sendEndDate=sendEndDate+"xxxxxx";
							    startTime = DateFromString(sendDate);
							    endTime = DateFromString(sendEndDate.replaceAll("xxxxxx", "235959"));
						   }else if("00".equals(minute)){//没有分
							    sendDate= sendDate.substring(0, 10);
							    sendDate=sendDate+"0000";
							    sendEndDate= sendEndDate.substring(0, 10);
							    sendEndDate=sendEndDate+"xxxx";
							    startTime = DateFromString(sendDate);
							    endTime = DateFromString(sendEndDate.replaceAll("xxxx", "5959"));
						   }else{//到了秒
							    sendDate= sendDate.substring(0, 12);
							    sendDate=sendDate+"00";
							    sendEndDate= sendEndDate.substring(0, 12);
							    sendEndDate=sendEndDate+"00";
							    startTime = DateFromString(sendDate);
							    endTime = DateFromString(sendEndDate.substring(0, 12)+"59");
						   }
					 }else{//到了日
						    sendDate=sendDate+"000000";
						    sendEndDate=sendEndDate+"xxxxxx";
						    startTime = DateFromString(sendDate);
						    endTime = DateFromString(sendEndDate.replaceAll("xxxxxx", "235959"));
					 }   
			     } catch (Exception e1) {
					 sendDate="";
			     }
			}else{
				sendDate="";
			}
			page.setPageIndex(condition.getPageIndex());
			// Holds the LIKE values for the count query's placeholders in the order they are
			// appended; it is bound once to countSql.
			List<String> countParams = new ArrayList<String>();
			//组合查询的语句
			StringBuffer sql = new StringBuffer();
			sql.append("select count(1) as totalnum from ");
			// Type 3 searches the incoming table. Type 1 searches outgoing rows with status S, and
			// any other type searches outgoing rows with status F.
			if(condition.getType()==3){//返回此时按钮的数据
				sql.append(getProperty("tables.sms_in"));
			}else{//返回此时按钮的数据
				sql.append(getProperty("tables.sms_out"));
			}
			if(condition.getType()!=3){//返回此时按钮的数据
				sql.append(" where status = ");
				if(condition.getType()==1){//返回成功的数据
					sql.append("'S'");
				}else{//返回失败的数据
					sql.append("'F'");
				}
				if(!"admin".equals(user.getUserId())){
					sql.append(" and user_id='"+user.getUserId().replace("'", "''")+"'");
				}
				if(!"".equals(sendDate)){
					// The timestamps are spliced in as their toString text inside quotes rather
					// than bound as parameters.
					sql.append(" and sent_date between '"+startTime + "' and '"+endTime+"'");
				}
				if(!"".equals(telephone)){
					// When the string from findAddrTel contains '@' in quotes, it is spliced in as
					// an IN list exactly as returned. Otherwise it is matched as a substring by a
					// bound LIKE parameter wrapped in %.
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and recipient in("+tels+")");
					}else{
						sql.append(" and recipient like ?");
						countParams.add("%"+tels+"%");
					}
				}
				// The sendContent value is matched against the user_id column, not the message
				// text; the keyword filter below is the one that searches text.
				if(!"".equals(sendContent)){
					sql.append(" and user_id like ?");
					countParams.add("%"+sendContent+"%");
				}
				if(!condition.getKeyWord().isEmpty()){
					sql.append(" and text like ?");
					countParams.add("%"+condition.getKeyWord()+"%");
				}
			}else{//查询接收短信
				// Both branches append the same condition, so for incoming messages admin and
				// non-admin users get the same rows, with no user_id filter.
				if(!"admin".equals(user.getUserId())){
					sql.append(" where type = 'I'");
				}else{
					sql.append(" where type = 'I'");
				}
				if(!"".equals(sendDate)){
					sql.append(" and receive_date between '"+startTime + "' and '"+endTime+"'");
				}
				if(!"".equals(telephone)){
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and originator in("+tels+")");
					}else{
						sql.append(" and originator like ?");
						countParams.add("%"+tels+"%");
					}
				}
				if(!condition.getKeyWord().isEmpty()){
					sql.append(" and text like ?");
					countParams.add("%"+condition.getKeyWord()+"%");
				}
			}
			String countSql = sql.toString();
			
			// sqlTmp collects the same filter clauses as the outer row query so the NOT IN paging
			// subquery can repeat them; params collects the matching LIKE values in the same
			// order.
			String sqlTmp = "";
			List<String> params = new ArrayList<String>();
			//组合查询记录的语句
			sql.delete(0, sql.length());
			sql.append("select * from (");
			sql.append("select top " +page.getPageSize()+" * from ");
			if(condition.getType()==3){//返回此时按钮的数据
				sql.append(getProperty("tables.sms_in"));
			}else{//返回此时按钮的数据
				sql.append(getProperty("tables.sms_out"));
			}
			if(condition.getType()!=3){//返回此时按钮的数据
				sql.append(" where status = ");
				if(condition.getType()==1){//返回成功的数据
					sql.append("'S'");
				}else{//返回失败的数据
					sql.append("'F'");
				}
				if(!"admin".equals(user.getUserId())){
					sql.append(" and user_id='"+user.getUserId().replace("'", "''")+"'");
					// The user_id condition is added to both the outer query and sqlTmp, so paging
					// skips only rows visible to this user.
					sqlTmp += " and user_id='"+user.getUserId().replace("'", "''")+"'";
				}
				if(!"".equals(sendDate)){
					sql.append(" and sent_date between '"+startTime + "' and '"+endTime+"'");
					sqlTmp += " and sent_date between '"+startTime + "' and '"+endTime+"'";
				}
				if(!"".equals(telephone)){
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and recipient in("+tels+")");
						sqlTmp += " and recipient in("+tels+")";
					}else{
						sql.append(" and recipient like ?");
						sqlTmp += " and recipient like ?";
						params.add("%"+tels+"%");
					}
				}
				if(!"".equals(sendContent)){
					sql.append(" and user_id like ?");
					sqlTmp += " and user_id like ?";
					params.add("%"+sendContent+"%");
				}
			}else{//查询接收短信
				if(!"admin".equals(user.getUserId())){
					sql.append(" where type = 'I'");
					// For the incoming table, sqlTmp starts with its own WHERE because the
					// incoming subquery below has no status condition to attach to. In the
					// outgoing case, sqlTmp starts with "and" after the subquery's status
					// condition.
					sqlTmp += " where type = 'I'";
				}else{
					sql.append(" where type = 'I'");
					sqlTmp += " where type = 'I'";
				}
				if(!"".equals(sendDate)){
					sql.append(" and receive_date between '"+startTime + "' and '"+endTime+"'");
					sqlTmp += " and receive_date between '"+startTime + "' and '"+endTime+"'";
				}
				if(!"".equals(telephone)){
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and originator in("+tels+")");
						sqlTmp += " and originator in("+tels+")";
					}else{
						sql.append(" and originator like ?");
						sqlTmp += " and originator like ?";
						params.add("%"+tels+"%");
					}
				}
			}
			// The keyword filter is shared by both message kinds and is appended last, so its
			// parameter is the last one in params.
			if(!condition.getKeyWord().isEmpty()){
				sql.append(" and text like ?");
				sqlTmp = sqlTmp + " and text like ?";
				params.add("%"+condition.getKeyWord()+"%");
			}
			String order = "asc";
			// Order 0 sorts newest first (desc); any other value sorts ascending. The same
			// direction is used in the subquery and both ORDER BY clauses so the skipped ids and
			// the returned rows line up.
			if (condition.getOrder() == 0) { //降序 倒序
				order = "desc";
			} else { //升序 正序
				order = "asc";
			}
			String dateType = "";//是接收时间还是发送时间  发送时间为sent_date  接收时间为receive_date
			if(condition.getType()!=3){//返回此时按钮的数据
				dateType = "sent_date";
			}else{//查询接收短信
				dateType = "receive_date";
			}
			// For type 3 this still evaluates to 'F', but status is only used in the sent_date
			// (outgoing) branch below.
			String status = "";
			if(condition.getType()==1){//成功
				status = "'S'";
			}else{//失败
				status = "'F'";
			}
			if("sent_date".equals(dateType)){
				// The subquery skips (pageIndex-1)*pageSize ids under identical filters and order.
				// For example, with a page size of 10 and pageIndex 2, it excludes the first 10
				// matching ids, and TOP takes the next 10.
				sql.append(" and id not in (select top " +(page.getPageIndex()-1)*page.getPageSize() + " id from " + getProperty("tables.sms_out") + "  where status = " + status + sqlTmp + " order by " + dateType + " "+order+") order by " + dateType + " "+order+") as a ");
			    sql.append(" order by " + dateType + " "+order);
			}else{
				sql.append(" and id not in (select top " +(page.getPageIndex()-1)*page.getPageSize() + " id from " + getProperty("tables.sms_in") + sqlTmp + " order by " + dateType + " "+order+") order by " + dateType + " "+order+") as a ");
				sql.append(" order by " + dateType + " "+order);
			}
			ArrayList list = page.getData();
			stmt = conn.prepareStatement(sql.toString());
			// The placeholders appear twice in the row query, first in the outer filters and then
			// again in the copied sqlTmp, so params is bound at offset 0 and again at offset
			// params.size(). For example, two LIKE values fill indexes 1, 2, 3 and 4.
			setParams(stmt, params, 0);
			setParams(stmt, params, params.size());
			rs = stmt.executeQuery();
			// The query kind, not the row, decides the result type: outgoing searches produce
			// OutMessage objects with sent_date as their time, and incoming searches produce
			// InMessage objects with both message and receive dates.
			while (rs.next()) {//取每一项拼装成对象
				if(condition.getType()!=3){//返回此时按钮的数据
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setCreateTime(this.DateFormat(rs.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
	
					String name = rs.getString("recipient");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
	
					msg.setRecipient(rs.getString("recipient"));
					msg.setStatus((char)rs.getCharacterStream("status").read());
					msg.setType((char)rs.getCharacterStream("type").read());
					msg.setWap_url(rs.getString("wap_url"));
					msg.setUserId(rs.getString("user_id"));
					list.add(msg);
				}else{//返回此时按钮的数据
					InMessage msg = new InMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setGateway_id(rs.getString("gateway_id"));
					msg.setType((char)rs.getCharacterStream("type").read());
					msg.setMsgDate(this.DateFormat(rs.getTimestamp("message_date")));
					msg.setRecvDate(this.DateFormat(rs.getTimestamp("receive_date")));
					String name = rs.getString("originator");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setOriginator(rs.getString("originator"));
					list.add(msg);
				}

			}
			// The page query's ResultSet and statement are closed before stmt is reassigned to the
			// count query, because the finally block only sees the last objects.
			rs.close();
			stmt.close();
			//查询记录的条数
			stmt = conn.prepareStatement(countSql);
			// The count query has no NOT IN subquery, so each of its placeholders appears once and
			// countParams is bound a single time.
			setParams(stmt, countParams, 0);
			rs = stmt.executeQuery();
			if (rs.next()) {
				page.setTotalNum(rs.getLong(1));
				if(page.getTotalNum()%page.getPageSize() == 0){
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()));
				}else{
					page.setPageNum((int)(page.getTotalNum()/page.getPageSize()+1));
				}
			}
		} catch (Exception e) {
			throw new SQLException(e);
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
	 * 按条件查询所有记录
	 * @param condition 查询实体类
	 * @param user 用户类
	 * @return
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	@Override
	public List findAllMsgByCondition(Condition condition, User user)
			throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
		// Applies the same filters, date parsing and row mapping as findMsgByCondition, but
		// returns a plain List of every matching row with no Page wrapper and no paging.
		UserAddrBook uab = user.getAddrBook();
		//发送状态type 1成功 2失败
		Class.forName(getProperty("driver")).newInstance();
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt=null;
		List list = new ArrayList();
		try {
			conn = DriverManager.getConnection(getProperty("url"), getDbUserName(), getDbPassword());
			String sendDate = (condition.getSendDate()==null)?"":condition.getSendDate();
			String sendEndDate = (condition.getEndDate()==null)?"":condition.getEndDate();
			Timestamp  startTime=null;
			Timestamp  endTime=null;
			String telephone = (condition.getTelephone()==null)?"":condition.getTelephone();
			String sendContent = (condition.getSendContent()==null)?"":condition.getSendContent();
			if(sendDate.matches("\\d{4}-\\d{2}-\\d{2}")||sendDate.matches("\\d{8}")||sendDate.matches("\\d{14}")){//待查处理
			     try {
					 sendDate = sendDate.replaceAll("-", "");//2012-06-06
					 sendEndDate = sendEndDate.replaceAll("-", "");//2012-06-09
					 if(sendDate.matches("\\d{14}")){ //到了小时和分钟
						   String hour = sendDate.substring(8, 10);//小时
						   String minute= sendDate.substring(10, 12);//分钟
						   if(hour.compareTo("24")>0){
							   hour = "00";
						   }
						   if(minute.compareTo("59")>0){
							   minute = "00";
						   }
						   if("00".equals(hour)){//没有小时
							    sendDate= sendDate.substring(0, 8);
							    sendDate=sendDate+"000000";
							    sendEndDate= sendEndDate.substring(0, 8);
							    sendEndDate=sendEndDate+"xxxxxx";
							    startTime = DateFromString(sendDate);
							    endTime = DateFromString(sendEndDate.replaceAll("xxxxxx", "235959"));
						   }else if("00".equals(minute)){//没有分
							    sendDate= sendDate.substring(0, 10);
							    sendDate=sendDate+"0000";
							    sendEndDate= sendEndDate.substring(0, 10);
							    sendEndDate=sendEndDate+"xxxx";
							    startTime = DateFromString(sendDate);
							    endTime = DateFromString(sendEndDate.replaceAll("xxxx", "5959"));
						   }else{//到了秒
							    sendDate= sendDate.substring(0, 12);
							    sendDate=sendDate+"00";
							    sendEndDate= sendEndDate.substring(0, 12);
							    sendEndDate=sendEndDate+"00";
							    startTime = DateFromString(sendDate);
							    endTime = DateFromString(sendEndDate.substring(0, 12)+"59");
						   }
					 }else{//到了日
						    sendDate=sendDate+"000000";
						    sendEndDate=sendEndDate+"xxxxxx";
						    startTime = DateFromString(sendDate);
						    endTime = DateFromString(sendEndDate.replaceAll("xxxxxx", "235959"));
					 }   
			     } catch (Exception e1) {
					 sendDate="";
			     }
			}else{
				sendDate="";
			}
			//组合查询的语句
			StringBuffer sql = new StringBuffer();
			sql.append("select count(1) as totalnum from ");
			if(condition.getType()==3){//返回此时按钮的数据
				sql.append(getProperty("tables.sms_in"));
			}else{//返回此时按钮的数据
				sql.append(getProperty("tables.sms_out"));
			}
			if(condition.getType()!=3){//返回此时按钮的数据
				sql.append(" where status = ");
				if(condition.getType()==1){//返回成功的数据
					sql.append("'S'");
				}else{//返回失败的数据
					sql.append("'F'");
				}
				if(!"admin".equals(user.getUserId())){
					sql.append(" and user_id='"+user.getUserId().replace("'", "''")+"'");
				}
				if(!"".equals(sendDate)){
					sql.append(" and sent_date between '"+startTime + "' and '"+endTime+"'");
				}
				if(!"".equals(telephone)){
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and recipient in("+tels+")");
					}else{
						sql.append(" and recipient like '%"+tels+"%'");
					}
				}
				if(!"".equals(sendContent)){
					sql.append(" and user_id like '%"+sendContent+"%'");
				}
				if(!condition.getKeyWord().isEmpty()){
					sql.append(" and text like '%"+condition.getKeyWord()+"%'");
				}
			}else{//查询接收短信
				if(!"admin".equals(user.getUserId())){
					sql.append(" where type = 'I'");
				}else{
					sql.append(" where type = 'I'");
				}
				if(!"".equals(sendDate)){
					sql.append(" and receive_date between '"+startTime + "' and '"+endTime+"'");
				}
				if(!"".equals(telephone)){
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and originator in("+tels+")");
					}else{
						sql.append(" and originator like '%"+tels+"%'");
					}
				}
				if(!condition.getKeyWord().isEmpty()){
					sql.append(" and text like '%"+condition.getKeyWord()+"%'");
				}
			}
			String sqlTmp = "";
			List<String> params = new ArrayList<String>();
			//组合查询记录的语句
			sql.delete(0, sql.length());
			sql.append("select * from (");
			// Unlike the paged version, the inner select has no TOP, so the row count is limited
			// only by the filters.
			sql.append("select * from ");
			if(condition.getType()==3){//返回此时按钮的数据
				sql.append(getProperty("tables.sms_in"));
			}else{//返回此时按钮的数据
				sql.append(getProperty("tables.sms_out"));
			}
			if(condition.getType()!=3){//返回此时按钮的数据
				sql.append(" where status = ");
				if(condition.getType()==1){//返回成功的数据
					sql.append("'S'");
				}else{//返回失败的数据
					sql.append("'F'");
				}
				if(!"admin".equals(user.getUserId())){
					sql.append(" and user_id='"+user.getUserId().replace("'", "''")+"'");
					sqlTmp += " and user_id='"+user.getUserId().replace("'", "''")+"'";
				}
				if(!"".equals(sendDate)){
					sql.append(" and sent_date between '"+startTime + "' and '"+endTime+"'");
					sqlTmp += " and sent_date between '"+startTime + "' and '"+endTime+"'";
				}
				if(!"".equals(telephone)){
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and recipient in("+tels+")");
						sqlTmp += " and recipient in("+tels+")";
					}else{
						sql.append(" and recipient like ?");
						sqlTmp += " and recipient like ?";
						params.add("%"+tels+"%");
					}
				}
				if(!"".equals(sendContent)){
					sql.append(" and user_id like ?");
					sqlTmp += " and user_id like ?";
					params.add("%"+sendContent+"%");
				}
			}else{//查询接收短信
				if(!"admin".equals(user.getUserId())){
					sql.append(" where type = 'I'");
					sqlTmp += " where type = 'I'";
				}else{
					sql.append(" where type = 'I'");
					sqlTmp += " where type = 'I'";
				}
				if(!"".equals(sendDate)){
					sql.append(" and receive_date between '"+startTime + "' and '"+endTime+"'");
					sqlTmp += " and receive_date between '"+startTime + "' and '"+endTime+"'";
				}
				if(!"".equals(telephone)){
					String tels = uab.findAddrTel(telephone, uab);
					if(tels.indexOf("'@'")!=-1){
						sql.append(" and originator in("+tels+")");
						sqlTmp += " and originator in("+tels+")";
					}else{
						sql.append(" and originator like ?");
						sqlTmp += " and originator like ?";
						params.add("%"+tels+"%");
					}
				}
			}
			if(!condition.getKeyWord().isEmpty()){
				sql.append(" and text like ?");
				sqlTmp = sqlTmp + " and text like ?";
				params.add("%"+condition.getKeyWord()+"%");
			}
			String order = "asc";
			if (condition.getOrder() == 0) { //降序 倒序
				order = "desc";
			} else { //升序 正序
				order = "asc";
			}
			String dateType = "";//是接收时间还是发送时间  发送时间为sent_date  接收时间为receive_date
			if(condition.getType()!=3){//返回此时按钮的数据
				dateType = "sent_date";
			}else{//查询接收短信
				dateType = "receive_date";
			}
			String status = "";
			if(condition.getType()==1){//成功
				status = "'S'";
			}else{//失败
				status = "'F'";
			}
			if("sent_date".equals(dateType)){
				// TOP 0 makes the NOT IN subquery return no ids, so it excludes nothing. It still
				// uses sqlTmp, and therefore the same placeholders, which the double binding below
				// fills.
				sql.append(" and id not in (select top 0 id from " + getProperty("tables.sms_out") + "  where status = " + status + sqlTmp + " order by " + dateType + " "+order+")) as a ");
			    sql.append(" order by " + dateType + " "+order);
			}else{
				sql.append(" and id not in (select top 0 id from " + getProperty("tables.sms_in") + sqlTmp + " order by " + dateType + " "+order+")) as a ");
				sql.append(" order by " + dateType + " "+order);
			}
			stmt = conn.prepareStatement(sql.toString());
			// As in the paged search, the values are bound once for the outer filters and once
			// more for the placeholders copied into the subquery.
			setParams(stmt, params, 0);
			setParams(stmt, params, params.size());
			rs = stmt.executeQuery();
			while (rs.next()) {//取每一项拼装成对象
				if(condition.getType()!=3){//返回此时按钮的数据
					OutMessage msg = new OutMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setCreateTime(this.DateFormat(rs.getTimestamp("sent_date")));
					msg.setGateway_id(rs.getString("gateway_id"));
	
					String name = rs.getString("recipient");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
	
					msg.setRecipient(rs.getString("recipient"));
					msg.setStatus((char)rs.getCharacterStream("status").read());
					msg.setType((char)rs.getCharacterStream("type").read());
					msg.setWap_url(rs.getString("wap_url"));
					msg.setUserId(rs.getString("user_id"));
					list.add(msg);
				}else{//返回此时按钮的数据
					InMessage msg = new InMessage();
					msg.setId(rs.getLong("id"));
					msg.setContent(rs.getString("text"));
					msg.setGateway_id(rs.getString("gateway_id"));
					msg.setType((char)rs.getCharacterStream("type").read());
					msg.setMsgDate(this.DateFormat(rs.getTimestamp("message_date")));
					msg.setRecvDate(this.DateFormat(rs.getTimestamp("receive_date")));
					String name = rs.getString("originator");
					name = uab.findAddrName(name, uab);
					msg.setName(name);
					msg.setOriginator(rs.getString("originator"));
					list.add(msg);
				}

			}
		} catch (Exception e) {
			throw new SQLException(e);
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
	
	@Override
	public String getHttpReceiveApiSQL(String gateway, int count) {
		// Only builds the SQL text; the caller runs it. It selects the newest count incoming rows
		// by id, and the filter text comes from GenerateRecvSQL for the gateway.
		String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from (select top " + count + " id,originator,message_date,text,encoding,gateway_id,type,receive_date from " + getProperty("tables.sms_in");
		
		sql += GenerateRecvSQL(gateway);			
		sql += " order by id desc) as s";
		
		return sql;
	}
	
	@Override
	public String getHttpReceiveApiSQL(String gateway, int count, int minId) {
		// Same column list, but the filter comes from the minId-aware GenerateRecvSQL overload and
		// the top count rows are taken in ascending id order.
		String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from (select top " + count + " id,originator,message_date,text,encoding,gateway_id,type,receive_date from " + getProperty("tables.sms_in");
		
		sql += GenerateRecvSQL(gateway, minId);			
		sql += " order by id asc) as s";
		
		return sql;
	}
	
	/**
	 * JDBC parameter indexes start at 1, so value i goes to index offset+i+1. For example, with
	 * two values at offset 2, they go to indexes 3 and 4.
	 */
	private static void setParams(PreparedStatement pstmt, List<String> params, int offset) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			pstmt.setString(offset + i + 1, params.get(i));
		}
	}
	
	/**
	 * Prints a fixed sample of the query text in the shape getHttpReceiveApiSQL produces, with
	 * count 5000 and no gateway filter. It touches no database.
	 */
	public static void main(String[] args) {
		 System.out.println("select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from (select top 5000 id,originator,message_date,text,encoding,gateway_id,type,receive_date from smsserver_in order by id desc) as s");
	}
}
