/*
 * Creates the server's schema and seeds a default admin account over a single JDBC connection.
 * initDataBase runs a fixed sequence: connect, the abstract table-creation steps that a subclass
 * supplies, the admin seed, rollBack and then disconnect. A subclass has to set driver, url and
 * datasource before connect runs, because connect reads these fields directly. conn and stmt are
 * shared by all steps and are only usable between connect and disconnect.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DatabaseCreator {
    protected String url = "";
    protected DataSourceBean datasource = null;
    protected String driver = null;
    protected Connection conn = null;
    protected Statement stmt = null;

    /**
     * An exception from any step before disconnect propagates out of this method, while an
     * exception thrown by disconnect itself is caught and discarded.
     */
    public void initDataBase() throws ClassNotFoundException, SQLException, IOException, InstantiationException, IllegalAccessException {
        connect();
        createDatabase();
        createCallTable();
        createInTable();
        createOutTable();
        createUserTable();
        createAddRecordTable();
        createUserTable();
        createAddRecordTable();
        createAlertTable();
        createTmpMsgTable();
        initUserTable();
        rollBack();
        try {
            disconnect();
        } catch (Exception e) {
        }
    }

    public void connect() throws ClassNotFoundException, SQLException {
        // Loads the driver class by name, so the subclass has to assign driver before this runs.
        Class.forName(driver);
        if (datasource.getType().equals("oracle-rac")) {
            url = datasource.getUrlRac();
        }
        // Opens the connection with the bean's username and password; the Statement created next
        // is kept in a field for later steps.
        conn = DriverManager.getConnection(url, datasource.getUsername(), datasource.getPassword());
        stmt = conn.createStatement();
    }

    public void disconnect() throws SQLException {
        // Each handle is closed only if it was set, so calling disconnect before connect does
        // nothing.
        if (stmt != null)
            stmt.close();
        if (conn != null)
            conn.close();
    }

    public void initUserTable() throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, SQLException, IOException {
        // The admin row is looked up first, so running initialization again does not insert a
        // second admin.
        User user = findUserById("admin");
        if(user == null) {
            user = new User();
            user.setUserId("admin");
            user.setPassword("admin");
            user.setUserDesc("系统管理员");
            user.setSurplusNumber(10000);
            addUser(user);
        }
    }
    
    public boolean addUser(User user) throws InstantiationException, IllegalAccessException, 
            ClassNotFoundException, SQLException, IOException {
        // The table name is filled in with String.format because a placeholder cannot stand for a
        // table name; the method returns true whenever executeUpdate does not throw.
        String sql = "insert into %s (user_id,password,user_desc,surplus_number) values(?,?,?,?)";
        sql = String.format(sql, datasource.getTablesUser());
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, user.getUserId());
        ps.setString(2, user.getPassword());
        ps.setString(3, user.getUserDesc());
        ps.setInt(4, user.getSurplusNumber());
        ps.executeUpdate();
        ps.close();
        return true;
    }
    
    
    public User findUserById(String userId) throws InstantiationException, IllegalAccessException, 
            ClassNotFoundException, SQLException, IOException {
        // The table name is joined into the SQL while the id is bound as a parameter; only the
        // first matching row is read, null is returned when no row matches, and closing the
        // statement also closes its ResultSet.
        String sql = "select * from " + datasource.getTablesUser() + " where user_id = ?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, userId);
        ResultSet rs = ps.executeQuery();
        User user = null;
        if (rs.next()) {
            user = new User();
            user.setUserId(rs.getString("user_id"));
            user.setPassword(rs.getString("password"));
            user.setUserDesc(rs.getString("user_desc"));
            user.setSurplusNumber(rs.getInt("surplus_number"));
        }
        ps.close();
        return user;
    }
    
    public abstract void createDatabase() throws SQLException;

    public abstract void createOutTable() throws SQLException;

    public abstract void createInTable() throws SQLException;

    public abstract void createCallTable() throws SQLException;
    
    public abstract void createUserTable() throws SQLException;
    
    public abstract void createAddRecordTable() throws SQLException;
    
    public abstract void rollBack();

    public abstract void createAlertTable() throws SQLException;
    
    public abstract void createTmpMsgTable() throws SQLException;
}
