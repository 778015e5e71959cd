/*
 * Provides the MySQL-flavoured data access behind DbHelper for an SMS server: it builds SQL for
 * the user, recharge-record, outgoing and incoming message tables, whose names come from
 * getProperty keys, and runs it on connections borrowed from the ConnectionPool singleton. Each
 * list query fetches one page with MySQL's "limit offset,size" syntax, then runs a count query on
 * the same Statement to fill the Page's total and page count. Message queries show every row to
 * the user id "admin" and restrict other users to their own user_id. Recipient and originator
 * numbers are turned into display names through the caller's UserAddrBook. Waiting messages move
 * through status 'Z' via cancelWaitMsg before deleteCanceledMsg removes them, so cancelling must
 * come first for a delete to find anything.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.util.UserAddrBook;

import java.io.IOException;
import java.sql.Connection;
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
 * Each method borrows its own pooled connection and closes it before returning, so instances keep
 * no connection state between calls; only the inherited props and dbid set by the constructor are
 * shared.
 */
public class DbHelperForMYSQL8 extends DbHelper  {

    /**
     * Changes the column default of gateway_id on the outgoing table so that rows inserted later
     * without a gateway pick up the given one; returns false instead of throwing when anything
     * fails.
     */
    @Override
    public boolean modifySendTable(String gateway_id) {
         Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = ConnectionPool.getInstance().getConnection();
            conn.setAutoCommit(false);

            // The gateway id is escaped and spliced into the literal first; String.format then
            // fills the %s with the table name.
            String sql = "alter table %s alter gateway_id set default '"+  escapeSql ( gateway_id )  +"'";
            sql = String.format(sql, this.getProperty("tables.sms_out"));

            pstmt = conn.prepareStatement(sql);
            pstmt.executeUpdate();

            DbUtils.close(pstmt);
        } catch (Exception e) {
            // Every failure, including a pool or property error, is reported only as false; the
            // exception itself is dropped.
            return false;
        } finally {
            // Runs on both the success and failure paths, so the borrowed connection goes back
            // even when false is returned.
            DbUtils.closeQuietly(conn);
        }

        return true;

    }

    /**
     * 用户管理list js分页
     * @param index
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IOException
     */
  @Override
    public Page getUserList ( int index ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException
    {
        // Page supplies the page size and the backing data list that the loop below fills in
        // place.
        Page page = new Page ();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {	
	    conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.createStatement ();
            // Excludes the admin account itself, so the listing and the count below both cover
            // only ordinary users.
            String sql = "select * from " + this.getProperty("tables.sms_user") + " where user_id <> 'admin' order by user_id limit %begin% , %size%";
            
            page.setPageIndex ( index );
            // Offset is (pageIndex - 1) * page size; with index 3 and a user page size of 10 the
            // query becomes "limit 20 , 10". The value is read back through getPageIndex, so
            // whatever Page stores for the index is what drives the offset.
            sql = sql.replaceAll ( "%begin%", "" + ( page.getPageIndex () - 1 ) * page.getPageSize4User () );
            sql = sql.replaceAll ( "%size%", "" + page.getPageSize4User () );
            
            rs = stmt.executeQuery ( sql );
            // Rows are appended straight into the Page's own list, so the returned Page carries
            // them without a separate set call.
            ArrayList list = page.getData ();
            while ( rs.next () )
            {
                User user = new User ();
                user.setUserId ( rs.getString ( "user_id" ) );
                user.setPassword ( rs.getString ( "password" ) );
                user.setUserDesc ( rs.getString ( "user_desc" ) );
                user.setSurplusNumber ( rs.getInt ( "surplus_number" ) );
                user.setFlag ( rs.getInt ( "flag" ) );

                list.add ( user );
            }
            
            // Uses the same where clause as the page query so the total matches the rows being
            // paged.
            String sql1 = "select count(1) as toatlnum from " +  this.getProperty("tables.sms_user") + " where user_id <> 'admin'";
            // Re-executing on the same Statement implicitly closes the first ResultSet under JDBC
            // rules, so only the latest one needs closing in finally.
            rs = stmt.executeQuery ( sql1 );
            if ( rs.next () )
            {
                page.setTotalNum ( rs.getLong ( 1 ) );
                // Page count is the ceiling of total / size: 25 users at 10 per page gives 25 % 10
                // = 5, so 2 + 1 = 3 pages; 20 users gives exactly 2; 0 users gives 0 pages.
                if ( page.getTotalNum () % page.getPageSize4User () == 0 )
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize4User () ) );
                }
                else
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize4User () + 1 ) );
                }
            }
        }
        catch ( Exception e )
        {
            // Whatever fails inside the try, checked or unchecked, reaches the caller as an
            // SQLException, with non-SQL causes wrapped so the original stays available as the
            // cause.
            throw e instanceof SQLException ? ( SQLException ) e : new SQLException ( e );
        }
        finally
        {
            // Closes in reverse order of opening; only the ResultSet from the last executed query
            // is still referenced here.
            if ( rs != null )
                rs.close ();
            if ( stmt != null )
                stmt.close ();
            if ( conn != null )
            {
                conn.close ();
            }
        }
        return page;
    }

     /**
     * 充值记录list js分页
     * @param index
     * @return 
     * @throws InstantiationException 
     * @throws IllegalAccessException 
     * @throws ClassNotFoundException 
     * @throws SQLException 
     * @throws IOException 
     */
   @Override
    public Page getAddRecordList ( String user_id , int index ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException
    {
        // Lists recharge records newest first; a null user_id lists every user's records,
        // otherwise only that user's.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Page page = new Page ();
        try
        {
            conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.createStatement ();

            String sql = "";
            
            // Null, not empty, is the switch for the unfiltered query; an empty string still takes
            // the filtered branch and matches user_id = ''.
            if ( user_id == null )
            {
                sql = "select * from " + this.getProperty("tables.sms_record") + "  order by add_time desc limit %begin% , %size%";
            }
            else
            {
                sql = "select * from " + this.getProperty("tables.sms_record") + " where user_id ='" + escapeSql ( user_id ) + "' order by add_time desc limit %begin% , %size%";
            }
            
            page.setPageIndex ( index );
            // Same offset arithmetic as the user list and also uses getPageSize4User, so records
            // page at the user-list size rather than the message size.
            sql = sql.replaceAll ( "%begin%", "" + ( page.getPageIndex () - 1 ) * page.getPageSize4User () );
            sql = sql.replaceAll ( "%size%", "" + page.getPageSize4User () );
            
            rs = stmt.executeQuery ( sql );
            ArrayList list = page.getData ();
            while ( rs.next () )
            {
                Record record = new Record ();
                record.setRecordId ( rs.getString ( "record_id" ) );
                // add_time is converted to its display string here, so Record holds formatted
                // text, not a Timestamp.
                record.setAddTime (DateFormat(rs.getTimestamp ( "add_time" )) );
                record.setUserId ( rs.getString ( "user_id" ) );
                record.setAddNumber ( rs.getInt ( "add_number" ) );

                list.add ( record );
            }
            
            String sql1 = "";
            
            // The count query repeats the same null test so the total is taken over exactly the
            // rows the page query can return.
            if ( user_id == null )
            {
                sql1 = "select count(1) as toatlnum from " + this.getProperty("tables.sms_record");
            }
            else
            {
                sql1 = "select count(1) as toatlnum from " + this.getProperty("tables.sms_record") + " where user_id='" + escapeSql ( user_id ) + "'";
            }
            
            rs = stmt.executeQuery ( sql1 );
            if ( rs.next () )
            {
                page.setTotalNum ( rs.getLong ( 1 ) );
                if ( page.getTotalNum () % page.getPageSize4User () == 0 )
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize4User () ) );
                }
                else
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize4User () + 1 ) );
                }
            }
        }
        catch ( Exception e )
        {
            throw e instanceof SQLException ? ( SQLException ) e : new SQLException ( e );
        }
        finally
        {
            if ( rs != null )
                rs.close ();
            if ( stmt != null )
                stmt.close ();
            if ( conn != null )
            {
                conn.close ();
            }
        }
        return page;
    }

    /**
     * Keeps the configuration and database id in the inherited fields; the methods below rely on
     * getProperty to resolve table names such as "tables.sms_out".
     */
    public DbHelperForMYSQL8(PropertiesConfiguration props, String dbid){
        this.props = props;
        this.dbid = dbid;
    }
    
  
    /**
     * 等待发送的短信 
     * @param index
     * @param user
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws IOException
     */
    @Override
    public Page waitForSendMsgList ( int index , User user ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, IOException
    {
        // Lists outgoing messages that still count as waiting or cancelled (status U, Q or Z),
        // oldest creation date first and, within one date, higher priority first.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Page page = new Page ();
        try
        {
            conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.createStatement ();
            String sql = "select * from " + this.getProperty("tables.sms_out") + " where status in ('U','Q','Z') order by create_date,priority desc limit %begin% , %size%";
            
            // Only the exact id "admin" sees every user's queue; any other id, compared
            // case-sensitively, gets a user_id filter.
            if ( !"admin".equals ( user.getUserId () ) )
            {
                sql = "select * from " + this.getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + escapeSql ( user.getUserId () ) + "' order by create_date,priority desc limit %begin% , %size%";
            }
            
            page.setPageIndex ( index );
            // Message lists page with getPageSize, which can differ from the user-list size used
            // above; index 2 with a size of 20 gives "limit 20 , 20".
            sql = sql.replaceAll ( "%begin%", "" + ( page.getPageIndex () - 1 ) * page.getPageSize () );
            sql = sql.replaceAll ( "%size%", "" + page.getPageSize () );
            
            rs = stmt.executeQuery ( sql );
            ArrayList list = page.getData ();
            // Fetched once before the loop and reused to map each recipient number to a display
            // name.
            UserAddrBook uab = user.getAddrBook ();
            while ( rs.next () )
            {
                OutMessage msg = new OutMessage ();
                msg.setId ( rs.getLong ( "id" ) );
                msg.setContent ( rs.getString ( "text" ) );
                msg.setCreateTime (DateFormat(rs.getTimestamp ( "create_date" )) );
                msg.setGateway_id ( rs.getString ( "gateway_id" ) );
                String name = rs.getString ( "recipient" );
                // recipient is read twice: once to resolve the name, once to keep the raw number
                // on the message.
                name = uab.findAddrName ( name, uab );
                msg.setName ( name );
                msg.setRecipient ( rs.getString ( "recipient" ) );
                msg.setStatus ( ( char ) rs.getCharacterStream ( "status" ).read () );
                msg.setType ( ( char ) rs.getCharacterStream ( "type" ).read () );
                msg.setWap_url ( rs.getString ( "wap_url" ) );
                list.add ( msg );
            }
            
            // Same status set and same user filter as the page query, so the page count reflects
            // the whole waiting queue.
            String sql1 = "select count(1) as toatlnum from " + this.getProperty("tables.sms_out") + " where status in ('U','Q','Z')";
            if ( !"admin".equals ( user.getUserId () ) )
            {
                sql1 = "select count(1) as toatlnum from " + this.getProperty("tables.sms_out") + " where status in ('U','Q','Z') and user_id='" + escapeSql ( user.getUserId () ) + "'";
            }
            
            rs = stmt.executeQuery ( sql1 );
            if ( rs.next () )
            {
                page.setTotalNum ( rs.getLong ( 1 ) );
                if ( page.getTotalNum () % page.getPageSize () == 0 )
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize () ) );
                }
                else
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize () + 1 ) );
                }
            }
        }
        catch ( Exception e )
        {
            throw e instanceof SQLException ? ( SQLException ) e : new SQLException ( e );
        }
        finally
        {
            if ( rs != null )
                rs.close ();
            if ( stmt != null )
                stmt.close ();
            if ( conn != null )
            {
                conn.close ();
            }
        }
        return page;
    }

      /**
     * 取消等发等待发送的短信
     * @throws SQLException 
     */
    @Override
    public void cancelWaitMsg ( User user ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        // Marks every not-yet-sent message (U or Q) as cancelled by setting status 'Z'; rows
        // already in 'Z' or any other status are left as they are.
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.createStatement ();
            // Cancelled rows stay in the table and still appear in waitForSendMsgList until
            // deleteCanceledMsg removes them.
            String sql = "update " + this.getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q')";
            
            if ( !"admin".equals ( user.getUserId () ) )
            {
                sql = "update " + this.getProperty("tables.sms_out") + " set status = 'Z' where status in ('U','Q') and user_id='" + escapeSql ( user.getUserId () ) + "'";
            }
            
            // The affected row count is ignored, so cancelling an empty queue completes with no
            // signal.
            stmt.executeUpdate ( sql );
        }
        catch ( Exception e )
        {
            throw e instanceof SQLException ? ( SQLException ) e : new SQLException ( e );
        }
        finally
        {
            if ( stmt != null )
                stmt.close ();
            if ( conn != null )
            {
                conn.close ();
            }
        }
    }

     /**
     * 删除被取消的短信
     * @throws SQLException 
     */
    @Override
    public void deleteCanceledMsg ( User user ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
    {
        // Physically removes the cancelled ('Z') outgoing messages, all of them for admin or only
        // the caller's own for anyone else.
        Connection conn = null;
        Statement stmt = null;
        try
        {
            conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.createStatement ();
            String sql = "delete from " + this.getProperty("tables.sms_out") + " where status in ('Z')";
            if ( !"admin".equals ( user.getUserId () ) )
            {
                sql = "delete from " + this.getProperty("tables.sms_out") + " where status in ('Z') and user_id='" + escapeSql ( user.getUserId () ) + "'";
            }
            
            // Rows still in U or Q are untouched, so this deletes nothing unless cancelWaitMsg or
            // other code has first set them to 'Z'.
            stmt.executeUpdate ( sql );
        }
        catch ( Exception e )
        {
            throw e instanceof SQLException ? ( SQLException ) e : new SQLException ( e );
        }
        finally
        {
            if ( stmt != null )
                stmt.close ();
            if ( conn != null )
            {
                conn.close ();
            }
        }
    }


     /**
     * 根据用户定义的条件查询短信
     * @throws IOException 
     * @throws ClassNotFoundException 
     * @throws IllegalAccessException 
     * @throws InstantiationException 
     */
    @Override
    public Page findMsgByCondition ( Condition condition ,User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException
    {
        // Builds a dynamic search over one page of messages: type 3 reads the incoming table, type
        // 1 sent outgoing messages ('S'), and any other type failed ones ('F'). Null condition
        // fields are turned into empty strings first so every later test can compare against "".
        UserAddrBook uab = user.getAddrBook ();
        String sendDate  = condition.getSendDate() == null ? "" : condition.getSendDate();
        String endDate  = condition.getEndDate ()== null ? "" : condition.getEndDate ();
        Timestamp startTime = null;
        Timestamp endTime = null;
        String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
        String sendContent = condition.getSendContent()== null ? "" : condition.getSendContent().trim();
        String strKeyWord = condition.getKeyWord()== null ? "" : condition.getKeyWord().trim();
        // Accepts yyyy-MM-dd or eight plain digits; anything else turns the date filter off rather
        // than failing the search.
        if ( !sendDate.matches ( "\\d{4}-\\d{2}-\\d{2}" ) && !sendDate.matches ( "\\d{8}" ) )
        {
            sendDate = "";
        }
        else
        {
            // Hyphens are stripped and "000000" appended, so the start becomes a 14-digit value at
            // the very start of that day before DateFromString parses it.
            sendDate = sendDate.replaceAll ( "-", "" );
            sendDate += "000000";
            try
            {
                startTime = DateFromString ( sendDate );
            }
            catch ( Exception e )
            {
                // A start date that matches the pattern but cannot be parsed also drops the
                // filter, leaving startTime null.
                sendDate = "";
            }
        }
        // The end date is checked the same way, but every outcome here that rejects it clears
        // sendDate, so a missing or bad end date removes the whole date range, start included.
        if ( !endDate.matches ( "\\d{4}-\\d{2}-\\d{2}" ) && !endDate.matches ( "\\d{8}" ) )
        {
            sendDate = "";
        }
        else
        {
            endDate = endDate.replaceAll ( "-", "" );
            // "235959" makes the range reach the last second of the end day, so a same-day start
            // and end cover that whole day.
            endDate += "235959";
            try
            {
                endTime = DateFromString ( endDate );
            }
            catch ( Exception e )
            {
                sendDate = "";
            }
        }
        StringBuffer sql = new StringBuffer ();
        sql.append ( "select * from " );
        if ( condition.getType () == 3 )
        {
            sql.append ( this.getProperty("tables.sms_in") );
        }
        else
        {
            sql.append ( this.getProperty("tables.sms_out") );
        }
        // Only the outgoing table gets the status, owner and sendContent filters; the incoming
        // branch filters on type and originator instead.
        if ( condition.getType () != 3 )
        {
            sql.append ( " where status = " );
            if ( condition.getType () == 1 )
            {
                sql.append ( "'S'" );
            }
            else
            {
                sql.append ( "'F'" );
            }
            
            if ( !"admin".equals ( user.getUserId () ) )
            {
                sql.append ( " and user_id='" + escapeSql ( user.getUserId () ) + "'" );
            }
            
            if ( !"".equals ( sendDate ) )
            {
                // The Timestamps are inserted through their toString form, "yyyy-mm-dd
                // hh:mm:ss.fffffffff", which MySQL reads as a datetime literal; between includes
                // both ends.
                sql.append ( " and sent_date between '" + startTime + "' and '" + endTime + "'" );
            }
            if ( !"".equals ( telephone ) )
            {
                // The address book turns the typed text into the value to match; if the result
                // contains the quoted marker '@' it is used verbatim as an IN list, otherwise it
                // is escaped and matched anywhere in recipient with LIKE.
                String tels = uab.findAddrTel ( telephone , uab);
                if ( tels.indexOf ( "'@'" ) != -1 )
                {
                    sql.append ( " and recipient in(" + tels + ")" );
                }
                else
                {
                    sql.append ( " and recipient like '%" + escapeSql ( tels ) + "%'" );
                }
            }
            if ( !"".equals ( sendContent ) )
            {
                // A non-empty sendContent is matched against the user_id column, not against the
                // message text.
                sql.append ( " and user_id='" + escapeSql ( sendContent ) + "'" );
            }
        }
        else
        {
            // Both arms append the same clause, so incoming results are the same for admin and
            // other users.
            if ( !"admin".equals ( user.getUserId () ) )
            {
            	sql.append ( " where type = 'I'" );
            }
            else
            {
                sql.append ( " where type = 'I'" );
            }
            if ( !"".equals ( sendDate ) )
            {
                sql.append ( " and receive_date between '" + startTime + "' and '" + endTime + "'" );
            }
            if ( !"".equals ( telephone ) )
            {
                String tels = uab.findAddrTel ( telephone , uab);
                if ( tels.indexOf ( "'@'" ) != -1 )
                {
                    sql.append ( " and originator in(" + tels + ")" );
                }
                else
                {
                    sql.append ( " and originator like '%" + escapeSql ( tels ) + "%'" );
                }
            }
        }
        // Appended with a leading "and", which works because every path above has already opened a
        // where clause; both tables are searched on their text column.
        if ( !"".equals ( strKeyWord ) )
        {
            sql.append ( " and text like '%" + escapeSql ( strKeyWord ) + "%'" );
        }
        // The count query is copied before order by and limit are added, so it counts every
        // matching row, not just one page.
        StringBuffer countSql = new StringBuffer ( sql.toString () );
        // The first '*' is the one in "select *", since the select list comes before the table
        // name and every filter; replacing it yields "select count(1) as totalnum from ...".
        int index = countSql.indexOf ( "*" );
        countSql.replace ( index, index + 1, "count(1) as totalnum" );
        sql.append ( " order by " );
        if ( condition.getType () != 3 )
        {
            sql.append ( "sent_date " );
        }
        else
        {
            sql.append ( "receive_date " );
        }
        if ( condition.getOrder () == 0 )
        {
            // Order 0 means newest first; id is the secondary key so rows sharing a timestamp keep
            // a stable order across pages.
            sql.append ( "desc, id desc" );
        }
        else
        {
            sql.append ( "asc, id asc" );
        }
        
        if ( condition.getType () != 3 )
        {
            // Only outgoing queries add user_id as a further sort key.
            sql.append ( ",user_id desc " );
        }
        Page page = new Page ();
        page.setPageIndex ( condition.getPageIndex () );
        // Offset uses the condition's page index directly: index 1 with a page size of 15 gives "
        // limit 0,15".
        sql.append ( " limit " + ( ( condition.getPageIndex () - 1 ) * page.getPageSize () ) + "," + page.getPageSize () );
        
        ArrayList list = page.getData ();
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.createStatement ();
            rs = stmt.executeQuery ( sql.toString () );
            while ( rs.next () )
            {
                // Each row becomes an OutMessage or an InMessage depending on the table, so the
                // page list holds one type only.
                if ( condition.getType () != 3 )
                {
                    OutMessage msg = new OutMessage ();
                    msg.setId ( rs.getLong ( "id" ) );
                    msg.setContent ( rs.getString ( "text" ) );
                    // For outgoing results the displayed time is sent_date, which matches the
                    // column used for ordering and the date filter.
                    msg.setCreateTime (DateFormat(rs.getTimestamp ( "sent_date" )));
                    msg.setGateway_id ( rs.getString ( "gateway_id" ) );
                    String name = rs.getString ( "recipient" );
                    name = uab.findAddrName ( name, uab );
                    msg.setName ( name );
                    msg.setRecipient ( rs.getString ( "recipient" ) );
                    msg.setStatus ( ( char ) rs.getCharacterStream ( "status" ).read () );
                    msg.setType ( ( char ) rs.getCharacterStream ( "type" ).read () );
                    msg.setWap_url ( rs.getString ( "wap_url" ) );
                    msg.setUserId ( rs.getString ( "user_id" ) );
                    
                    list.add ( msg );
                }
                else
                {
                    InMessage msg = new InMessage ();
                    msg.setId ( rs.getLong ( "id" ) );
                    msg.setContent ( rs.getString ( "text" ) );
                    msg.setGateway_id ( rs.getString ( "gateway_id" ) );
                    msg.setType ( ( char ) rs.getCharacterStream ( "type" ).read () );
                    // Incoming messages keep both the message's own date and the server's receive
                    // date, each as a formatted string.
                    msg.setMsgDate (DateFormat(rs.getTimestamp ( "message_date" )));
                    msg.setRecvDate (DateFormat(rs.getTimestamp ( "receive_date" )));
                    String name = rs.getString ( "originator" );
                    name = uab.findAddrName ( name, uab );
                    msg.setName ( name );
                    msg.setOriginator ( rs.getString ( "originator" ) );
                    
                    list.add ( msg );
                }
            }
            // Closed explicitly before the count query reuses the variable, though re-executing
            // the Statement would also close it.
            rs.close ();
            rs = stmt.executeQuery ( countSql.toString () );
            
            if ( rs.next () )
            {
                page.setTotalNum ( rs.getLong ( 1 ) );
                if ( page.getTotalNum () % page.getPageSize () == 0 )
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize () ) );
                }
                else
                {
                    page.setPageNum ( ( int ) ( page.getTotalNum () / page.getPageSize () + 1 ) );
                }
            }
        }
        catch ( Exception e )
        {
            throw e instanceof SQLException ? ( SQLException ) e : new SQLException ( e );
        }
        finally
        {
            if ( rs != null )
                rs.close ();
            if ( stmt != null )
                stmt.close ();
            if ( conn != null )
            {
                conn.close ();
            }
        }
        
        return page;
    }
    
    //根据用户定义的条件查询短信 导出
    @Override
    public List findAllMsgByCondition ( Condition condition ,User user) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException
    {
        // Applies the same filters as findMsgByCondition but returns every matching row in a plain
        // list, with no paging and no count query.
        UserAddrBook uab = user.getAddrBook ();
        String sendDate  = condition.getSendDate() == null ? "" : condition.getSendDate();
        String endDate  = condition.getEndDate ()== null ? "" : condition.getEndDate ();
        Timestamp startTime = null;
        Timestamp endTime = null;
        String telephone = condition.getTelephone() == null ? "" : condition.getTelephone();
        String sendContent = condition.getSendContent()== null ? "" : condition.getSendContent().trim();
        String strKeyWord = condition.getKeyWord()== null ? "" : condition.getKeyWord().trim();
        if ( !sendDate.matches ( "\\d{4}-\\d{2}-\\d{2}" ) && !sendDate.matches ( "\\d{8}" ) )
        {
            sendDate = "";
        }
        else
        {
            sendDate = sendDate.replaceAll ( "-", "" );
            sendDate += "000000";
            try
            {
                startTime = DateFromString ( sendDate );
            }
            catch ( Exception e )
            {
                sendDate = "";
            }
        }
        // As in the paged search, a missing or unusable end date clears sendDate and so drops the
        // date range entirely.
        if ( !endDate.matches ( "\\d{4}-\\d{2}-\\d{2}" ) && !endDate.matches ( "\\d{8}" ) )
        {
            sendDate = "";
        }
        else
        {
            endDate = endDate.replaceAll ( "-", "" );
            endDate += "235959";
            try
            {
                endTime = DateFromString ( endDate );
            }
            catch ( Exception e )
            {
                sendDate = "";
            }
        }
        StringBuffer sql = new StringBuffer ();
        sql.append ( "select * from " );
        if ( condition.getType () == 3 )
        {
            sql.append ( this.getProperty("tables.sms_in") );
        }
        else
        {
            sql.append ( this.getProperty("tables.sms_out") );
        }
        if ( condition.getType () != 3 )
        {
            sql.append ( " where status = " );
            if ( condition.getType () == 1 )
            {
                sql.append ( "'S'" );
            }
            else
            {
                sql.append ( "'F'" );
            }
            
            if ( !"admin".equals ( user.getUserId () ) )
            {
                sql.append ( " and user_id='" + escapeSql ( user.getUserId () ) + "'" );
            }
            
            if ( !"".equals ( sendDate ) )
            {
                sql.append ( " and sent_date between '" + startTime + "' and '" + endTime + "'" );
            }
            if ( !"".equals ( telephone ) )
            {
                String tels = uab.findAddrTel ( telephone , uab);
                if ( tels.indexOf ( "'@'" ) != -1 )
                {
                    sql.append ( " and recipient in(" + tels + ")" );
                }
                else
                {
                    sql.append ( " and recipient like '%" + escapeSql ( tels ) + "%'" );
                }
            }
            if ( !"".equals ( sendContent ) )
            {
                // As in the paged search, sendContent filters on user_id.
                sql.append ( " and user_id='" + escapeSql ( sendContent ) + "'" );
            }
        }
        else
        {
            if ( !"admin".equals ( user.getUserId () ) )
            {
            	sql.append ( " where type = 'I'" );
            }
            else
            {
                sql.append ( " where type = 'I'" );
            }
            if ( !"".equals ( sendDate ) )
            {
                sql.append ( " and receive_date between '" + startTime + "' and '" + endTime + "'" );
            }
            if ( !"".equals ( telephone ) )
            {
                String tels = uab.findAddrTel ( telephone , uab);
                if ( tels.indexOf ( "'@'" ) != -1 )
                {
                    sql.append ( " and originator in(" + tels + ")" );
                }
                else
                {
                    sql.append ( " and originator like '%" + escapeSql ( tels ) + "%'" );
                }
            }
        }
        if ( !"".equals ( strKeyWord ) )
        {
            sql.append ( " and text like '%" + escapeSql ( strKeyWord ) + "%'" );
        }
        
        sql.append ( " order by " );
        if ( condition.getType () != 3 )
        {
            sql.append ( "sent_date " );
        }
        else
        {
            sql.append ( "receive_date " );
        }
        // Unlike the paged search there is no id tie-breaker, so rows with equal timestamps may
        // come back in either order.
        if ( condition.getOrder () == 0 )
        {
            sql.append ( "desc" );
        }
        else
        {
            sql.append ( "asc" );
        }
        
        if ( condition.getType () != 3 )
        {
            sql.append ( ",user_id desc " );
        }
        // The list is filled and returned in full; a wide search loads every matching row into
        // memory at once.
        List list = new ArrayList();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = ConnectionPool.getInstance().getConnection();
            stmt = conn.createStatement ();
            rs = stmt.executeQuery ( sql.toString () );
            while ( rs.next () )
            {
                if ( condition.getType () != 3 )
                {
                    OutMessage msg = new OutMessage ();
                    msg.setId ( rs.getLong ( "id" ) );
                    msg.setContent ( rs.getString ( "text" ) );
                    msg.setCreateTime (DateFormat(rs.getTimestamp ( "sent_date" )));
                    msg.setGateway_id ( rs.getString ( "gateway_id" ) );
                    String name = rs.getString ( "recipient" );
                    name = uab.findAddrName ( name, uab );
                    msg.setName ( name );
                    msg.setRecipient ( rs.getString ( "recipient" ) );
                    msg.setStatus ( ( char ) rs.getCharacterStream ( "status" ).read () );
                    msg.setType ( ( char ) rs.getCharacterStream ( "type" ).read () );
                    msg.setWap_url ( rs.getString ( "wap_url" ) );
                    msg.setUserId ( rs.getString ( "user_id" ) );
                    
                    list.add ( msg );
                }
                else
                {
                    InMessage msg = new InMessage ();
                    msg.setId ( rs.getLong ( "id" ) );
                    msg.setContent ( rs.getString ( "text" ) );
                    msg.setGateway_id ( rs.getString ( "gateway_id" ) );
                    msg.setType ( ( char ) rs.getCharacterStream ( "type" ).read () );
                    msg.setMsgDate (DateFormat(rs.getTimestamp ( "message_date" )));
                    msg.setRecvDate (DateFormat(rs.getTimestamp ( "receive_date" )));
                    String name = rs.getString ( "originator" );
                    name = uab.findAddrName ( name, uab );
                    msg.setName ( name );
                    msg.setOriginator ( rs.getString ( "originator" ) );
                    
                    list.add ( msg );
                }
            }
        }
        catch ( Exception e )
        {
            throw e instanceof SQLException ? ( SQLException ) e : new SQLException ( e );
        }
        finally
        {
            if ( rs != null )
                rs.close ();
            if ( stmt != null )
                stmt.close ();
            if ( conn != null )
            {
                conn.close ();
            }
        }
        return list;
    }

    
    /**
     * Builds, without running, a query for the newest incoming messages: the fragment from
     * GenerateRecvSQL for the gateway goes between the table and the order by, and "limit 0,count"
     * keeps the newest count rows by id.
     */
    @Override
    public String getHttpReceiveApiSQL(String gateway, int count){
        String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from " + getProperty("tables.sms_in");
        sql += GenerateRecvSQL(gateway);
        sql += " order by id desc limit 0," + count;
        return sql ;
    }
    
    /**
     * Variant for reading forward from a known id: GenerateRecvSQL receives minId as well, and
     * ascending id order returns the oldest qualifying rows first, up to count.
     */
    @Override
    public String getHttpReceiveApiSQL(String gateway, int count, int minId){
        String sql = "select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from " + getProperty("tables.sms_in");
        sql += GenerateRecvSQL(gateway, minId);
        sql += " order by id asc limit 0," + count;
        return sql ;
    }
    
    // Escapes a value for use inside a single-quoted MySQL string literal
    private static String escapeSql ( String value )
    {
        if ( value == null )
        {
            return null;
        }
        // Backslashes are doubled before quotes are doubled: a\b'c becomes a\\b''c. Null is passed
        // straight back, so a caller that concatenates it gets the text "null".
        return value.replace ( "\\", "\\\\" ).replace ( "'", "''" );
    }
    
    public static void main ( String[] args )
    {
      System.out.println("select id,originator,message_date,text,encoding,gateway_id,type,receive_date  from smsserver_in order by id desc limit 0,5000");


    }
}
