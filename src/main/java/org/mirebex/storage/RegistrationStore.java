/*
 * Keeps registration records in the H2 table REGTRK, where each row maps a unique RESKEY to an
 * ALIAS together with its creation time. The constructor opens the connection, creates the table
 * if needed and primes a static row count that countRec refreshes and saveRec increments. getRec
 * looks up an alias by key without any profile check, while getRecs lists rows page by page for
 * admins only.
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

public class RegistrationStore extends Storage 
{

	/**
	 * RESKEY is UNIQUE, so a second insert with the same key fails and saveRec returns 0.
	 */
	public final static String cols = "ID bigint auto_increment, RESKEY NVARCHAR2 UNIQUE, ALIAS NVARCHAR2, CTIME datetime NOT NULL DEFAULT CURRENT_TIMESTAMP"
			; 
	/**
	 * Static fields belong to each class, so this cache is separate from the caches of the other
	 * stores.
	 */
	public static long _countGuess = 0L;
	public static long _lastCount = System.currentTimeMillis();
	public static long _refreshCount = 3000L;
	
	private static String username = null;
	
	private Connection conn = null;
	/**
	 * Works the same way as the RecipientStore constructor but creates REGTRK; a failure is
	 * rethrown with "[dbname]" prefixed to the message.
	 */
	public RegistrationStore(String dbname, String pwd) throws SQLException 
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
	        	stat.execute("CREATE TABLE IF NOT EXISTS REGTRK (" + cols + ")");
	        }
	        // The first count always queries because _countGuess starts at 0.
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
		// Same password change as in the other stores; returns 1, or throws if ALTER USER fails.
		try (Statement stat = conn.createStatement()) {
			// single quotes are doubled so the password stays one SQL string literal
			stat.execute("ALTER USER " + username + " SET PASSWORD '" + String.valueOf(newpwd).replace("'", "''") + "'");
		}
		return 1;	
	}

	@Override
	public long saveRec(String[] recFields, ReqProfile rp) 
	{
		
		// recFields holds RESKEY then ALIAS, the two fields counted by countInFields; the database
		// fills ID and CTIME.
		try (PreparedStatement prep = conn.prepareStatement(
				        "INSERT INTO REGTRK (RESKEY, ALIAS) VALUES (?,?)")) {
				
				recFields = StringUtils.trimIt(recFields);
				prep.setString(1, recFields[0]);
				prep.setString(2, recFields[1]);

				conn.setAutoCommit(true);
				prep.execute();
				ResultSet rs =  prep.getGeneratedKeys();
				rs.first();
				long id = rs.getLong(1);
				rs.close();
				// The count is only incremented after a successful insert.
				_countGuess++;
				return id;
			}	
			catch (Exception e) {
				// Returns 0 for a duplicate RESKEY, a short array or any other failure.
				System.err.println("ERROR: " + recFields[0] + ", " + e.getMessage());
				return 0;
			}
	}
	
	@Override
	public String[] getRec(String resKey, ReqProfile rp){
		String query = "Select ALIAS, CTIME from REGTRK WHERE RESKEY = ?";
		try (PreparedStatement stat = conn.prepareStatement(query)) {
		    stat.setString(1, resKey.trim());
		    ResultSet rs = stat.executeQuery();
		    rs.first();
		    String[] ret = new String[2];
		    ret[0] = rs.getString(1);
		    ret[1] = rs.getTimestamp(2).toString();
		    rs.close();
		    return ret;
		}
		catch (SQLException e) {
			System.err.println("getRec request [resKey:" + resKey + "] ends with error: " + e.getMessage());
			return null;
		}
	}
	@Override
	public long countRec(ReqProfile rp){
		// Requeries when the cache is 0 or older than 3000 ms; on error the old value is returned.
		if (_countGuess <= 0 || (_lastCount + _refreshCount < System.currentTimeMillis())){
			try (Statement stat = conn.createStatement()) {
			    ResultSet rs = stat.executeQuery("Select COUNT(*) from REGTRK"); 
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
	public List<String[]> getRecs(int from, int to, ReqProfile rp){
		try (PreparedStatement stat = conn.prepareStatement("Select RESKEY, ALIAS, CTIME from REGTRK limit ? offset ?")) {
			if (!rp.isAdmin) {
		    	return null;
		    }
			
		    stat.setInt(1, to);
		    stat.setInt(2, from);
		    ResultSet rs = stat.executeQuery(); 
		    
		    List<String[]> retList = new ArrayList<String[]>(); 
		    while (rs.next()){
		    	 // Row order is RESKEY, ALIAS, CTIME as text.
		    	 String[] ret = new String[3];
		    	 ret[0] = rs.getString(1);
		    	 ret[1] = rs.getString(2);
		    	 ret[2] = rs.getTimestamp(3).toString();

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
		return 0;
	}
	
	@Override
	public int delete(String ids, ReqProfile rp) {
	    return -1;
	}

	@Override
	public int countInFields(){
		// Matches the two fields read by saveRec.
		return 2;
	}
}
