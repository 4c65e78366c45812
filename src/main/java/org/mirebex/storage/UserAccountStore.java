/*
 * Keeps user accounts in the H2 table UA, with a one-character status, a unique UID, and EXP and
 * PCERT text. saveRec inserts new accounts with status 'A', getRec finds an account by UID
 * ignoring case and surrounding spaces, getRecs lists rows page by page with an optional filter,
 * and updateRecs lets admins apply a SET clause to listed IDs. The constructor creates the table
 * and primes a static row count that countRec refreshes.
 */
package org.mirebex.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.util.str.StringUtils;

public class UserAccountStore extends Storage 
{
	
	/**
	 * Six columns, in the order that getRec reads back with "Select *".
	 */
	final static String cols = "ID bigint auto_increment, ST CHAR(1), CTIME datetime NOT NULL DEFAULT CURRENT_TIMESTAMP, UID NVARCHAR2 UNIQUE, EXP NVARCHAR2, PCERT NVARCHAR2"
			;
	/**
	 * saveRec here does not increment the cache, so a new account appears in countRec only after
	 * the next query: at most 3000 ms later, or at once while the cache is 0.
	 */
	public static long _countGuess = 0L;
	public static long _lastCount = System.currentTimeMillis();
	public static long _refreshCount = 3000L;
	
	private static String username = null;
	
	private Connection conn = null;
	/**
	 * Works like the other store constructors but creates UA; failures are rethrown with
	 * "[dbname]" prefixed to the message.
	 */
	public UserAccountStore(String dbname, String pwd) throws SQLException 
	{
		super.cols = cols;
		JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:" + dbname);
        username = "root";
        ds.setUser(username);
        ds.setPassword(pwd);
        try{
			conn = ds.getConnection();
	        try (Statement stat = conn.createStatement()) {
	        	stat.execute("CREATE TABLE IF NOT EXISTS UA (" + cols + ")");
	        }
	        countRec(new ReqProfile(null, true, true));
	        System.out.println("Storage:\t" + dbname + " opened at "  +  ds.getURL() + ". Size:" + _countGuess);
        }
        catch (SQLException e) {
			throw new SQLException("[" + dbname + "]" + e.getMessage());
		}
	}
	
	@Override
	public int changePwd(String newpwd) throws SQLException
	{
		// Returns 1 on success, or throws if ALTER USER fails.
		try (Statement stat = conn.createStatement()) {
			// single quotes are doubled so the password stays one SQL string literal
			stat.execute("ALTER USER " + username + " SET PASSWORD '" + String.valueOf(newpwd).replace("'", "''") + "'");
		}
		return 1;	
	}

	@Override
	public long saveRec(String[] recFields, ReqProfile rp) 
	{
		
		// recFields holds UID, EXP, PCERT (three fields, as countInFields says); ST is fixed to
		// 'A' in the SQL.
		try (PreparedStatement prep = conn.prepareStatement(
				        "INSERT INTO UA (UID, ST, EXP, PCERT) VALUES (?,'A', ?, ?)")) {
				
				recFields = StringUtils.trimIt(recFields);
				prep.setString(1, recFields[0]);
				prep.setString(2, recFields[1]);
				prep.setString(3, recFields[2]);
				conn.setAutoCommit(true);
				prep.execute();
				ResultSet rs =  prep.getGeneratedKeys();
				rs.first();
				long id = rs.getLong(1);
				rs.close();
				return id;
			}	
			catch (Exception e) {
				// Returns 0 when the insert fails, for example for a UID that already exists.
				System.err.println("ERROR: " + recFields[0] + ", " + e.getMessage());
				return 0;
			}
	}
	
	@Override
	public String[] getRec(String uid, ReqProfile rp){
		// Both sides are lowercased and the input is trimmed, so " Alice" finds "alice".
		try (PreparedStatement stat = conn.prepareStatement("Select * from UA WHERE lower(UID) = ?")) {
		    stat.setString(1, uid.trim().toLowerCase());
		    ResultSet rs = stat.executeQuery();
		    rs.first();
		    // Result order is ID, ST, CTIME as text, UID, EXP, PCERT; null is returned without
		    // logging when there is no row or an error occurs.
		    String[] ret = new String[6];
		    ret[0] = rs.getLong(1)+"";
		    ret[1] = rs.getString(2);
		    ret[2] = rs.getTimestamp(3).toString();
		    ret[3] = rs.getString(4);
		    ret[4] = rs.getString(5);
		    ret[5] = rs.getString(6);
		    rs.close();
		    return ret;
		}
		catch (SQLException e) {
			return null;
		}
	}
	@Override
	public long countRec(ReqProfile rp){
		// Requeries when the cache is 0 or older than 3000 ms; rp is not used.
		if (_countGuess <= 0 || (_lastCount + _refreshCount < System.currentTimeMillis())){
			try (Statement stat = conn.createStatement()) {
			    ResultSet rs = stat.executeQuery("Select COUNT(*) from UA"); 
			    rs.first();
			    _countGuess = rs.getLong(1);
			    _lastCount = System.currentTimeMillis();
			    rs.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
			
		return _countGuess;
	}
	@Override
	public List<String[]> getRecs(int from, int count, ReqProfile rp){
		try (Statement stat = conn.createStatement()) {
			// from is the offset and count is the page size; rp.isAdmin is not checked in this
			// method.
			String limit = " limit " + count + " offset " + from ;
		    String where = "";
		    // rp.where is applied only when it is longer than three characters.
		    if (rp.where != null && rp.where.length() > 3) {
		    	where = " WHERE " + rp.where;
		    }
		    		    
		    ResultSet rs = stat.executeQuery("Select CTIME, UID, ST, EXP, PCERT, ID from UA " + where + limit);
		    
		    List<String[]> retList = new ArrayList<String[]>(); 
		    while (rs.next()){
		    	 // Row order is CTIME text, UID, ST, EXP, PCERT, ID; this differs from the order
		    	 // getRec uses.
		    	 String[] ret = new String[6];
		    	 ret[0] = rs.getTimestamp(1).toString();
		    	 ret[1] = rs.getString(2);
		    	 ret[2] = rs.getString(3);
		    	 ret[3] = rs.getString(4);
		    	 ret[4] = rs.getString(5);
		    	 ret[5] = rs.getLong(6) + "" ;
		    	 retList.add(ret);
		    }
		    rs.close();
		    return retList;
		}
		catch (SQLException e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	@Override
	public int updateRecs(String fieldValues, String ids, ReqProfile rp){
		try (Statement stat = conn.createStatement()) {
			// Non-admins get 0 and no update runs.
			if (!rp.isAdmin){
				return 0;
			}
			
		    // fieldValues and ids are placed into the SQL as given: "ST='A'" with ids "4,9" runs
		    // UPDATE UA SET ST='A' WHERE ID IN (4,9); the method returns the number of rows
		    // changed, or -1 on an SQL error.
		    int ret = stat.executeUpdate("UPDATE UA SET " + fieldValues + " WHERE ID IN (" + ids + ")");
		    return ret;
		}
		catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int countInFields(){
		// Matches the three fields read by saveRec.
		return 3;
	}

	@Override
	public int delete(String ids, ReqProfile rp) {
		return -1;
	}
}
