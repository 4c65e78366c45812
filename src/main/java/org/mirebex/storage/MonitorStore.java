/*
 * Keeps monitor records in table MON of an embedded H2 database, each row holding a file id, a
 * one-letter status, start and end times, a size, a user id, a file name and a CUR value. The
 * constructor opens one connection as root, creates the table and primes a row count that countRec
 * refreshes after three seconds, and saveRec and delete adjust it between refreshes. getRec and
 * getRecs return nine-string rows and limit non-admin profiles to their own UID, with getRecs
 * listing the newest ETIME first. updateRecs applies a caller-built SET clause to matching rows of
 * the caller's UID.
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

/**
 * Monitor records storage (table MON)
 */
public class MonitorStore extends Storage {
    /**
     * Static count cache for MON, refreshed by countRec once 3000 ms pass and nudged by saveRec
     * (+1) and delete (-1) in between.
     */
    public static long _countGuess = 0, _lastCount = System.currentTimeMillis(), _refreshCount = 3000;
    final static String cols = "ID bigint auto_increment, FID bigint, ST CHAR(1), STIME datetime, ETIME datetime, FSZ bigint, UID NVARCHAR2, FN NVARCHAR2, CUR bigint";

    /**
     * Static, so every MonitorStore shares it, and each constructor sets it to root.
     */
    private static String
            username = null;
    private Connection conn = null;

    public MonitorStore(String dbname, String pwd) throws SQLException {
        super();
        super.cols = cols;
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:" + dbname);
        username = "root";
        ds.setUser(username);
        ds.setPassword(pwd);
        try {
            conn = ds.getConnection();
            try (Statement stat = conn.createStatement()) {
                // STIME and ETIME default to the insert time and CUR to 0, so the five columns
                // written by saveRec are enough for a full row.
                stat.execute("CREATE TABLE IF NOT EXISTS MON (ID bigint auto_increment, FID bigint, ST CHAR(1), STIME datetime NOT NULL DEFAULT CURRENT_TIMESTAMP, ETIME datetime NOT NULL DEFAULT CURRENT_TIMESTAMP, FSZ bigint, UID NVARCHAR2, FN NVARCHAR2, CUR bigint NOT NULL DEFAULT 0)");
            }
            countRec(new ReqProfile(null, true, true));
            System.out.println("Storage:\t" + dbname + " opened at " + ds.getURL() + ". Size:" + _countGuess);
        } catch (SQLException e) {
            throw new SQLException("[" + dbname + "]" + e.getMessage());
        }
    }

    @Override
    public int changePwd(String newpwd) throws SQLException {
        try (Statement stat = conn.createStatement()) {
            String safePwd = newpwd == null ? null : newpwd.replace("'", "''");
            stat.execute("ALTER USER " + username + " SET PASSWORD '" + safePwd + "'");
        }
        return 1;
    }

    @Override
    public long saveRec(String[] recFields, ReqProfile rp) {
        try (PreparedStatement prep = conn.prepareStatement("INSERT INTO MON (UID, FN, FID, FSZ, ST) VALUES (?,?,?, ?, ?)")) {
            // After StringUtils.trimIt, fields map as UID, FN, FID, FSZ and status;
            // {"u1","a.txt","42","1024","Done"} stores FID 42, FSZ 1024 and ST "D".
            recFields = StringUtils.trimIt(recFields);
            prep.setString(1, recFields[0]);
            prep.setString(2, recFields[1]);
            prep.setLong(3, Long.parseLong(recFields[2]));
            prep.setLong(4, Long.parseLong(recFields[3]));
            prep.setString(5, recFields[4].substring(0, 1)); //-- first letter status only
            conn.setAutoCommit(true);
            prep.execute();
            ResultSet rs = prep.getGeneratedKeys();
            rs.first();
            long id = rs.getLong(1);
            rs.close();
            _countGuess++;
            return id;
        } catch (Exception e) {
            System.err.println("ERROR: " + recFields[0] + ", " + e.getMessage());
        }
        return 0;
    }

    @Override
    public String[] getRec(String fid, ReqProfile rp) {
        // Looks rows up by FID, not ID; for non-admins the UID condition binds their username as
        // the second parameter, and if several rows share the FID only the first one returned is
        // read.
        String where = "";
        if (!rp.isAdmin)
            where += " AND UID like ?";
        try (PreparedStatement prep = conn.prepareStatement("Select ID,FID,ST,STIME,ETIME,FSZ,UID,FN,CUR from MON WHERE FID = ?" + where)) {
            prep.setString(1, fid);
            if (!rp.isAdmin) prep.setString(2, rp.username);
            ResultSet rs = prep.executeQuery();
            rs.first();
            String[] ret = new String[9];
            ret[0] = "" + rs.getLong(1);
            ret[1] = "" + rs.getLong(2);
            ret[2] = rs.getString(3);
            ret[3] = rs.getTimestamp(4).toString();
            ret[4] = rs.getTimestamp(5).toString();
            ret[5] = "" + rs.getLong(6);
            ret[6] = rs.getString(7);
            ret[7] = rs.getString(8);
            ret[8] = "" + rs.getLong(9);
            rs.close();
            return ret;
        } catch (SQLException e) {
            // A missing row makes the column reads throw, and any SQLException here returns null
            // without logging.
            return null;
        }
    }

    @Override
    public long countRec(ReqProfile rp) {
        // Same rule as in AuditStore but with a 3000 ms window: a call 2 s after the last read
        // returns _countGuess as adjusted by saveRec and delete.
        if (_countGuess <= 0 || (_lastCount + _refreshCount) < System.currentTimeMillis()) {
            try (Statement stat = conn.createStatement()) {
                ResultSet rs = stat.executeQuery("Select COUNT(*) from MON");
                rs.first();
                _countGuess = rs.getLong(1);
                _lastCount = System.currentTimeMillis();
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return _countGuess;
    }

    @Override
    public List<String[]> getRecs(int from, int count, ReqProfile rp) {
        List<String[]> retList = new ArrayList<String[]>();
        // WHERE 1=1 lets each later condition start with AND, whether or not the UID filter is
        // added.
        String limit = " limit " + count + " offset " + from, where = " WHERE 1=1 ";
        if (!rp.isAdmin) where += " AND UID like ?";
        // rp.where is appended only when longer than three characters, for admins and non-admins
        // alike.
        if (rp.where != null && rp.where.length() > 3) where += " AND " + rp.where;

        // Newest ETIME first, then paged: from=100, count=50 returns rows 101 to 150 of that
        // order.
        try (PreparedStatement prep = conn.prepareStatement("Select ID,FID,ST,STIME,ETIME,FSZ,UID,FN,CUR from MON " + where + " ORDER BY (ETIME) DESC" + limit)) {
            if (!rp.isAdmin) prep.setString(1, rp.username);
            ResultSet rs = prep.executeQuery();

            while (rs.next()) {
                String[] ret = new String[9];
                ret[0] = "" + rs.getLong(1);
                ret[1] = "" + rs.getLong(2);
                ret[2] = rs.getString(3);
                ret[3] = rs.getTimestamp(4).toString();
                ret[4] = rs.getTimestamp(5).toString();
                ret[5] = "" + rs.getLong(6);
                ret[6] = rs.getString(7);
                ret[7] = rs.getString(8);
                ret[8] = "" + rs.getLong(9);
                retList.add(ret);
            }
            rs.close();
            return retList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // On failure this returns the rows gathered so far, which is empty if the query itself
        // failed, and never null.
        return retList;
    }

    @Override
    public int updateRecs(String fieldValues, String idcond, ReqProfile rp) {
        // fieldValues and idcond are SQL fragments from the caller, for example "CUR=5" and
        // "FID=42"; the UID filter binds rp.username for admins too, and the result is the updated
        // row count or -1 on error.
        try (PreparedStatement prep = conn.prepareStatement("UPDATE MON SET " + fieldValues + " WHERE " + idcond + " AND UID like ?")) {
            prep.setString(1, rp.username);
            int ret = prep.executeUpdate();
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int delete(String ids, ReqProfile rp) {
        try (Statement stat = conn.createStatement()) {
            // Non-admins get 0 with nothing run; otherwise _countGuess drops by one per call,
            // whatever the number of rows removed, until countRec next re-queries.
            if (!rp.isAdmin) return 0;
            int ret = stat.executeUpdate("DELETE MON WHERE ID IN (" + ids + ")");
            _countGuess--;
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int countInFields() {
        // Matches the five fields saveRec reads, recFields[0] to recFields[4].
        return 5;
    }
}
