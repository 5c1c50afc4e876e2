/*
 * Keeps messages, per-account Twitter progress and name/value settings in an embedded Derby
 * database in the directory derby, which create=true makes when absent. All methods share one
 * connection, opened on first use by getConnection and dropped by close, after which the next call
 * reconnects. init must run first: it probes each table with a query and creates it when the query
 * throws. Messages are not removed; forgetting one stamps deleted, and counting and random drawing
 * skip stamped rows. TwitterLog and Properties are written update-then-insert.
 */
package jp.bratenor.fortune.seeker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public class MessageDb {
	String dbName = "derby";
	String dbName2 = "F:\\eclipse\\workspace\\FortuneSeeker\\src\\jp\\nora\\fortune\\seeker\\derby";
	String url = "jdbc:derby:" + dbName + ";create=true";
	/**
	 * msgId is generated by Derby from 1 upward and cannot be supplied on insert; a null deleted
	 * marks a live message.
	 */
	String createTable = "create table message "
			+ "(msgId INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
			+ "message long varchar not null,created timestamp,deleted timestamp)";
	String dropTable = "drop table message";
	Connection con;

	/**
	 * Failures are only printed, leaving con null so getConnection can report them.
	 */
	void createConnection() {
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			con = DriverManager.getConnection(url);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Connects on first use and reuses the connection after that. Throws when connecting failed.
	 */
	Connection getConnection() throws SQLException {
		if (con == null) {
			createConnection();
			if (con == null)
				throw new SQLException("Cannot connect to " + url);
			return con;
		} else {
			return con;
		}
	}

	/**
	 * Standalone check that the database can be opened or created.
	 */
	public static void main(String[] args) {
		MessageDb db = new MessageDb();
		db.createConnection();
		System.out.println("done");
	}

	Statement getStatement() throws SQLException {
		return getConnection().createStatement();
	}

	PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql);
	}

	public boolean dropTable() throws SQLException {
		Statement st = getStatement();
		return st.execute(dropTable);
	}

	public boolean createTable() throws SQLException {
		return getStatement().execute(createTable);
	}

	/**
	 * Uses the database's current time as created; true when exactly one row was inserted.
	 */
	public boolean insertMessage(String message) throws SQLException {
		String sql = "insert into message(message,created)values(?,CURRENT_TIMESTAMP)";
		PreparedStatement ps = getPreparedStatement(sql);
		ps.setString(1, message);
		ps.execute();
		if (ps.getUpdateCount() == 1) {
			ps.close();
			return true;
		} else {
			ps.close();
			return false;
		}
	}
	/**
	 * Same as insertMessage(String) but stores the given time.
	 */
	public boolean insertMessage(String message,Date date) throws SQLException {
		String sql = "insert into message(message,created)values(?,?)";
		PreparedStatement ps = getPreparedStatement(sql);
		ps.setString(1, message);
		Timestamp ts=new Timestamp(date.getTime());
		ps.setTimestamp(2, ts);
		ps.execute();
		if (ps.getUpdateCount() == 1) {
			ps.close();
			return true;
		} else {
			ps.close();
			return false;
		}
	}

	/**
	 * Counts the messages that are not deleted.
	 * 
	 * @return number of undeleted messages
	 * @throws SQLException
	 */
	public int getMessageCount() throws SQLException {
		// init takes a failure of this query as the sign that the message table does not exist
		// yet.
		String sql = "select count(*) from message where deleted IS NULL";
		Statement st = getStatement();
		ResultSet rs = st.executeQuery(sql);
		if (rs == null)
			return 0;
		rs.next();
		int count = rs.getInt(1);
		st.close();
		return count;
	}

	/**
	 * Sets the delete flag of a message.
	 * 
	 * @param msgId
	 *            id of the message
	 * @return true if one row was updated
	 * @throws SQLException
	 */
	public boolean deleteMessage(int msgId) throws SQLException {
		// The row stays in the table; the timestamp alone makes getMessageCount and getOracle skip
		// it.
		String sql = "update message set deleted = current_timestamp where msgid=?";
		PreparedStatement ps = getPreparedStatement(sql);
		ps.setInt(1, msgId);
		ps.execute();
		if (ps.getUpdateCount() == 1) {
			ps.close();
			return true;
		} else {
			ps.close();
			return false;
		}
	}

	/**
	 * Returns the row whether or not it is deleted, or null when no id matches.
	 */
	public Message getMessage(int msgId) throws SQLException {
		String sql = "select * from message where msgid = ?";
		PreparedStatement ps = getPreparedStatement(sql);
		ps.setInt(1, msgId);
		ResultSet rs = ps.executeQuery();
		if (rs == null)
			return null;
		if (!rs.next()) {
			ps.close();
			return null;
		}
		Message msg = new Message();
		msg.msgId = rs.getInt("msgid");
		msg.message = rs.getString("message");
		msg.created = rs.getTimestamp("created");
		msg.deleted = rs.getTimestamp("deleted");
		ps.close();
		return msg;
	}

	/**
	 * Picks a random message that is not deleted.
	 * 
	 * @return the chosen message, or null when there is none
	 * @throws SQLException
	 */
	public Message getOracle() throws SQLException {
		int count = getMessageCount();
		String sql = "select * from message where deleted is null";
		// Both this select and getMessageCount filter on deleted IS NULL, so count is the number
		// of result rows; a scrollable result set is needed for absolute.
		PreparedStatement ps = getConnection().prepareStatement(sql,
				ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = ps.executeQuery();
		if (rs == null)
			return null;
		// ResultSet rows are numbered from 1
		int index = (int) (Math.random() * count) + 1;
		// With count 3, Math.random() in [0,1) times 3 truncates to 0, 1 or 2, so index is 1 to 3.
		// With count 0 index is 1, absolute fails on the empty result and null is returned.
		if (!rs.absolute(index)) {
			ps.close();
			return null;
		}
		Message msg = new Message();
		msg.msgId = rs.getInt("msgid");
		msg.message = rs.getString("message");
		msg.created = rs.getTimestamp("created");
		msg.deleted = rs.getTimestamp("deleted");
		ps.close();
		return msg;
	}

	/**
	 * Creates the tables that are missing.
	 * @return false if the database cannot be opened or the message table could not be created
	 */
	public boolean init() {
		try {
			getMessageCount();
		} catch (SQLException ex) {
			try {
				createTable();
			} catch (SQLException e) {
				return false;
			}
		}
		// Checked whatever happened above; failures creating these tables are only printed and do
		// not change the result.
		checkSinceIdTable();
		checkPropTable();
		return true;
	}

	/**
	 * A later call opens a new connection through getConnection.
	 */
	void close() throws SQLException {
		if (con != null)
			con.close();
		con = null;
	}
	/**
	 * A failed select is taken to mean TwitterLog is missing, and the table is created.
	 */
	public void checkSinceIdTable(){
		String sql="select * from TwitterLog";
		try{
			PreparedStatement ps=getPreparedStatement(sql);
			ps.executeQuery();
		}catch(SQLException ex){
			try {
				createSinceIdTable();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns 1 when there is no row or the query fails; importTwitter starts paging from that
	 * value.
	 */
	public long getSinceId(String twitterId){
		String sql="select * from TwitterLog where twitterId =? ";
		try{
			PreparedStatement ps=getPreparedStatement(sql);
			ps.setString(1, twitterId);
			ResultSet rs=ps.executeQuery();
			if(!rs.next()) return 1;
			return rs.getLong("sinceId");
		}catch(SQLException ex){
			return 1;
		}
	}
	/**
	 * Inserts a row only when the update matched none; SQL errors give false instead of an
	 * exception.
	 */
	public boolean setSinceId(String twitterId,long sinceId){
		String sql="update TwitterLog set sinceId=? where twitterId=?";
		try{
			PreparedStatement ps=this.getPreparedStatement(sql);
			ps.setLong(1, sinceId);
			ps.setString(2, twitterId);
			if(ps.executeUpdate()==1){
				ps.close();
				return true;
			}
			ps.close();
			sql="insert into TwitterLog(twitterId,sinceId) values(?,?)";
			ps=getPreparedStatement(sql);
			ps.setString(1, twitterId);
			ps.setLong(2, sinceId);
			if(ps.executeUpdate()==1){
				ps.close();
				return true;
			}
		}catch(SQLException e){
			return false;
		}
		return false;
	}
	
	void createSinceIdTable() throws SQLException{
		String sql="create table TwitterLog(twitterId varchar(512),sinceId bigint)";
		PreparedStatement ps=getPreparedStatement(sql);
		ps.execute();
	}
	
	void createPropTable() throws SQLException{
		String sql="create table Properties(name varchar(512),val varchar(512))";
		PreparedStatement ps=getPreparedStatement(sql);
		ps.execute();
	}
	
	void checkPropTable(){
		String sql="select * from Properties";
		try {
			PreparedStatement ps=getPreparedStatement(sql);
			ps.execute();
		} catch (SQLException ex) {
			try {
				createPropTable();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns val of the first row with this name, or null, which importTwitter treats as a
	 * missing token.
	 */
	String getProperties(String name) throws SQLException{
		String sql="select * from Properties where name=?";
		PreparedStatement ps=getPreparedStatement(sql);
		ps.setString(1, name);
		ResultSet rs=ps.executeQuery();
		if(rs==null) return null;
		if(rs.next()){
			String val=rs.getString("val");
			ps.close();
			return val;
		}else{
			ps.close();
			return null;
		}
	}
	
	/**
	 * Same update-then-insert as setSinceId, but SQL errors reach the caller.
	 */
	boolean setProperties(String name,String value) throws SQLException{
		String sql="update Properties set val = ? where name = ?";
		PreparedStatement ps=getPreparedStatement(sql);
		ps.setString(1, value);
		ps.setString(2, name);
		if(ps.executeUpdate()==1){
			ps.close();
			return true;
		}else{
			ps.close();
			sql="insert into Properties(name,val) values(?,?)";
			ps=getPreparedStatement(sql);
			ps.setString(1, name);
			ps.setString(2, value);
			if(ps.executeUpdate()==1){
				ps.close();
				return true;
			}else{
				ps.close();
				return false;
			}
		}
		
	}
	
	boolean dropSinceIdTable() throws SQLException{
		Statement st=getStatement();
		return st.execute("drop table TwitterLog");
	}
	boolean dropProperties() throws SQLException{
		Statement st=getStatement();
		return st.execute("drop table Properties");
	}
}
