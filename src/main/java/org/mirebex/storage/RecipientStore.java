/*
 * Keeps recipient records in the H2 table RECIP through one JDBC connection opened by the
 * constructor, which also creates the table if absent and primes the row count. saveRec trims the
 * fields and appends ';' to TO and KEYS, so getRec and getRecs can match a non-owner's alias as
 * one whole ';'-separated entry. Each read is filtered by the ReqProfile: admins see every row,
 * owners see rows whose FRM matches their username, and others see rows whose TO lists them. The
 * static count cache is refreshed by countRec and adjusted by saveRec and delete.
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

public class RecipientStore extends Storage 
{
	/**
	 * Ten column definitions that create RECIP and are exposed through getCols; the database fills
	 * ID from auto_increment and CTIME from CURRENT_TIMESTAMP.
	 */
	public final static String cols = "ID bigint auto_increment, FN NVARCHAR2, FRM NVARCHAR2, TO NVARCHAR2, KEYS NVARCHAR2, CTIME datetime NOT NULL DEFAULT CURRENT_TIMESTAMP, LIFEH int, BSZ int, FSZ bigint, ACT BOOLEAN"
			; 
	/**
	 * Cached row count, static and so shared by every instance of this class; incremented by
	 * saveRec and reduced by delete between database counts.
	 */
	public static long _countGuess = 0L;
	public static long _lastCount = System.currentTimeMillis();
	/**
	 * Cache lifetime in ms: if the last count ran at time t, a call at t+2000 returns the cache
	 * and a call at t+3001 queries again.
	 */
	public static long _refreshCount = 3000L;
	
	private static String username = null;
	
	private Connection conn = null;
	/**
	 * dbname is a path prefix that becomes the H2 URL "jdbc:h2:" + dbname; on any SQLException a
	 * new one is thrown whose message is the original prefixed with "[dbname]".
	 */
	public RecipientStore(String dbname, String pwd) throws SQLException 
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
	        	stat.execute("CREATE TABLE IF NOT EXISTS RECIP (" + cols + ")");
	        }
	        // _countGuess starts at 0, so this call always runs COUNT(*); while the table stays
	        // empty the cache stays 0 and every countRec call queries again.
	        countRec(new ReqProfile(null, true, true));
	        System.out.println("Storage:\t" + dbname + " opened at "  +  ds.getURL() + ". Size:" + RecipientStore._countGuess);
        }
        catch (SQLException e) {
			throw new SQLException("[" + dbname + "]" + e.getMessage());
		}
	}
	
	@Override
	public int changePwd(String newpwd) throws SQLException
	{
		// Returns 1 on success so StorageManager can count how many stores took the new password;
		// a failing ALTER USER throws instead.
		try (Statement stat = conn.createStatement()) {
			// single quotes are doubled so the password stays one SQL string literal
			stat.execute("ALTER USER " + username + " SET PASSWORD '" + String.valueOf(newpwd).replace("'", "''") + "'");
		}
		return 1;	
	}

	@Override
	public long saveRec(String[] recFields, ReqProfile rp) 
	{
		
		// recFields must hold eight values in the order FRM, TO, KEYS, LIFEH, FN, BSZ, FSZ, ACT,
		// which matches countInFields.
		try (PreparedStatement prep = conn.prepareStatement(
				        "INSERT INTO RECIP (FRM, TO, KEYS, LIFEH, FN, BSZ, FSZ, ACT) VALUES (?,?,?,?,?,?,?,?)")) {
				
				recFields = StringUtils.trimIt(recFields);
				String toField = recFields[1];
				// Example: TO "bob;carol" is stored as "bob;carol;" and KEYS "k1" as "k1;", so
				// every stored entry ends with a separator.
				recFields[1] = toField + ";";
				String keysField = recFields[2];
				recFields[2] = keysField + ";";
				
				prep.setString(1, recFields[0]);
				prep.setString(2, recFields[1]);
				prep.setString(3, recFields[2]);
				prep.setInt(4, Integer.parseInt(recFields[3]));
				prep.setString(5, recFields[4]);
				prep.setInt(6, Integer.parseInt(recFields[5]));
				prep.setLong(7, Long.parseLong(recFields[6]));
				prep.setString(8, recFields[7]);

				// With auto-commit on, the insert is committed as soon as it executes.
				conn.setAutoCommit(true);
				prep.execute();
				ResultSet rs =  prep.getGeneratedKeys();
				rs.first();
				long id = rs.getLong(1);
				rs.close();
				// The cache is bumped locally instead of running a new COUNT(*).
				_countGuess++;
				return id;
			}	
			catch (Exception e) {
				System.err.println("ERROR: " + recFields[0] + ", " + e.getMessage());
				return 0;
			}
	}
	
	@Override
	public String[] getRec(String fileid, ReqProfile rp){
	    String where = "WHERE ID = ?";
	    if (!rp.isAdmin) {
	    	if (rp.isOwner) {
		    	where +=  " AND FRM like ?";
		    }
		    else {
		    	// TO is a list of aliases each followed by ';': the alias must be a whole entry
		    	where +=  " AND (';' || TO) like ?";
	    	} 
	    }
	    
	    
	    String query = "Select FRM, TO, KEYS, CTIME, LIFEH, BSZ, FN from RECIP " + where;
		try (PreparedStatement stat = conn.prepareStatement(query)) {
		    stat.setString(1, fileid.trim());
		    if (!rp.isAdmin) {
		    	stat.setString(2, rp.isOwner ? String.valueOf(rp.username) : "%;" + rp.username + ";%");
		    }
		    ResultSet rs = stat.executeQuery();
		    // If no row matches or access is denied, first() finds no row and the following
		    // getString throws, so the caller gets null in both cases.
		    rs.first();
		    // Result order is FRM, TO, KEYS, CTIME as text, LIFEH, BSZ, FN; TO and KEYS keep their
		    // trailing ';'.
		    String[] ret = new String[7];
		    ret[0] = rs.getString(1);
		    ret[1] = rs.getString(2);
		    ret[2] = rs.getString(3);
		    ret[3] = rs.getTimestamp(4).toString();
		    ret[4] = "" + rs.getInt(5);
		    ret[5] = "" + rs.getInt(6);
		    ret[6] = rs.getString(7);
		    rs.close();
		    return ret;
		}
		catch (SQLException e) {
			System.err.println("getRec request [file#:" + fileid + "] ends with error: " + e.getMessage());
			return null;
		}
	}
	@Override
	public long countRec(ReqProfile rp){
		// rp is not used; the count is cached per class, not per user.
		if (_countGuess <= 0 || (_lastCount + _refreshCount < System.currentTimeMillis())){
			try (Statement stat = conn.createStatement()) {
			    ResultSet rs = stat.executeQuery("Select COUNT(*) from RECIP"); 
			    rs.first();
			    _countGuess = rs.getLong(1);
			    _lastCount = System.currentTimeMillis();
			    rs.close();
			}
			catch (SQLException e) {
				// On error the previous cached value is returned unchanged.
				e.printStackTrace();
			}
		}
			
		return _countGuess;
	}
	@Override
	public List<String[]> getRecs(int from, int count, ReqProfile rp){
	    
	    // from is the offset and count is the page size: from=20 with count=10 gives " limit 10
	    // offset 20", which is rows 21 to 30.
	    String limit = " limit " + count + " offset " + from ;
	    String where = "";
	    String sortby = "";
	    if (!rp.isAdmin) {
	    	where = " WHERE ";
	    	if (rp.isOwner) {
		    	where +=  " FRM like ?";
		    }
		    else {
		    	where += " (';' || TO) like ?";
	    	} 
	    	// rp.where values of three characters or fewer are ignored.
	    	if (rp.where != null && rp.where.length() > 3) {
	    		where += " AND " + rp.where;
	    	}
	    }
	    else {
	    	if (rp.where != null && rp.where.length() > 3) {
	    		where +=  " WHERE " + rp.where;
	    	}
	    }
	    
	    if (rp.sort != null) {
	    	sortby = " ORDER BY " + rp.sort;
	    }
	        
	    
		try (PreparedStatement stat = conn.prepareStatement("Select FN, CTIME, LIFEH, FRM, FSZ, TO, ID, BSZ from RECIP " + where + sortby + limit)) {
		    // Only the non-admin query has a placeholder; the admin query binds nothing.
		    if (!rp.isAdmin) {
		    	stat.setString(1, rp.isOwner ? String.valueOf(rp.username) : "%;" + rp.username + ";%");
		    }
		    ResultSet rs = stat.executeQuery();
		    
		    List<String[]> retList = new ArrayList<String[]>(); 
		    while (rs.next()){
		    	 String[] ret = new String[8];
		    	 ret[0] = rs.getString(1);

		    	 ret[1] = rs.getTimestamp(2).toString();

		    	 ret[2] = rs.getInt(3) + "";

		    	 ret[3] = rs.getString(4);
		    	 ret[4] = rs.getLong(5) + "";

		    	 // Slot 5 holds the full TO list only for admins; other callers see their own
		    	 // username there.
		    	 if (rp.isAdmin){
		    		 ret[5] = rs.getString(6);
		    	 }
		    	 else {
		    		 ret[5] = rp.username;
		    	 }
		    	 ret[6] = rs.getLong(7) + "" ;
		    	 ret[7] = rs.getInt(8) + "";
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
	
	/**
	 * Non-admins get 0 and nothing is deleted; ids is placed inside IN (...) as given, so "3,7"
	 * deletes IDs 3 and 7. The cache drops by the number of rows removed, and -1 signals an SQL
	 * error.
	 */
	@Override
	public int delete(String ids, ReqProfile rp) {
		try (Statement stat = conn.createStatement()) {
			if (!rp.isAdmin){
				return 0;
			}
		    int ret = stat.executeUpdate("DELETE RECIP WHERE ID IN (" + ids + ")");
		    _countGuess -= ret;
		    return ret;
		}
		catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} 
	}

	@Override
	public int countInFields(){
		// Matches the eight fields read by saveRec.
		return 8;
	}
}
