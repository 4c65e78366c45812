/*
 * Stores audit messages in table TR of an embedded H2 database as one kind of Storage. The
 * constructor opens a single connection as user root, creates the table if needed and primes the
 * cached record count, and every other method uses that connection. saveRec inserts a user id and
 * message, getRec and getRecs return rows as four strings (id, uid, msg, time), and delete removes
 * rows by id for admin profiles only. SQL errors are printed and turned into 0, -1 or null
 * results, except in the constructor and changePwd, which throw.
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

public class AuditStore extends Storage {
    /**
     * _countGuess caches the TR row count, _lastCount holds the time of the last read in ms, and
     * _refreshCount is the cache lifetime, 10000 ms being ten seconds; being static, they are
     * shared by all AuditStore instances.
     */
    public static long _countGuess = 0, _lastCount = System.currentTimeMillis(), _refreshCount = 10000;
    final static String cols = "ID bigint auto_increment, UID NVARCHAR2, MSG NVARCHAR2, CTIME datetime";
    private Connection conn = null;
    private String username = null;

    public AuditStore(String embeddedDbName, String pwd) throws SQLException {
        super();
        super.cols = cols;
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:" + embeddedDbName);

        username = "root";
        ds.setUser(username);
        ds.setPassword(pwd);
        try {
            conn = ds.getConnection();
            try (Statement stat = conn.createStatement()) {
                // CTIME defaults to the insert time, so saveRec only has to supply UID and MSG.
                stat.execute("CREATE TABLE IF NOT EXISTS TR (ID bigint auto_increment, UID NVARCHAR2, MSG NVARCHAR2, CTIME datetime NOT NULL DEFAULT CURRENT_TIMESTAMP)");
            }

            // countRec never reads its profile; the call is made to fill _countGuess for the size
            // shown in the startup message.
            countRec(new ReqProfile(null, true, true));
            System.out.println("Storage:\t" + embeddedDbName + " opened at " + ds.getURL() + ". Size:" + _countGuess);

        } catch (SQLException e) {
            // The new exception carries only the database name and message text, not the caught
            // exception as its cause.
            throw new SQLException("[" + embeddedDbName + "]" + e.getMessage());
        }
    }

    @Override
    public int changePwd(String newpwd) throws SQLException {
        try (Statement stat = conn.createStatement()) {
            // Single quotes are doubled so that the password stays inside the SQL string literal.
            String safePwd = newpwd == null ? null : newpwd.replace("'", "''");
            stat.execute("ALTER USER " + username + " SET PASSWORD '" + safePwd + "'");
        }
        return 1;
    }

    @Override
    public long saveRec(String[] recFields, ReqProfile rp) {
        try (PreparedStatement prep = conn.prepareStatement("INSERT INTO TR (UID, MSG) VALUES (?,?)")) {
            prep.setString(1, recFields[0]);
            prep.setString(2, recFields[1]);
            // With auto-commit on, each insert is committed at once.
            conn.setAutoCommit(true);
            prep.execute();
            // Returns the generated ID of the new row, or 0 after printing the error; _countGuess
            // is not bumped, so countRec can lag new inserts until its ten-second refresh.
            ResultSet rs = prep.getGeneratedKeys();
            rs.first();
            long id = rs.getLong(1);
            rs.close();
            return id;
        } catch (SQLException e) {
            e.printStackTrace();
            System.err.println("UNIQUE ERROR: " + recFields[0]);
        }
        return 0;
    }

    @Override
    public String[] getRec(String id, ReqProfile rp) {
        // The profile is not consulted here, unlike in getRecs.
        try (PreparedStatement prep = conn.prepareStatement("Select * from TR WHERE ID = ?")) {
            prep.setString(1, id);
            ResultSet rs = prep.executeQuery();
            // When no row matches, the column reads after first() throw, which ends in a printed
            // trace and a null result.
            rs.first();
            String[] ret = new String[4];
            ret[0] = "" + rs.getLong(1);
            ret[1] = rs.getString(2);
            ret[2] = rs.getString(3);
            ret[3] = rs.getTimestamp(4).toString();
            rs.close();
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long countRec(ReqProfile rp) {
        // Re-queries only when the cache is empty or stale: a count read at t=0 ms is returned
        // until t=10000, then COUNT(*) runs again, and a zero count forces a query on every call.
        if (_countGuess <= 0 || (_lastCount + _refreshCount) < System.currentTimeMillis()) {
            try (Statement stat = conn.createStatement()) {
                ResultSet rs = stat.executeQuery("Select COUNT(*) from TR");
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
        // For example from=50, count=50 gives " limit 50 offset 50", the second page of 50 rows.
        String limit = " limit " + count + " offset " + from, where = "";
        // Non-admins see only rows whose UID matches their username through LIKE, with rp.where
        // ANDed on; admins get rp.where alone, and only when it is longer than three characters.
        if (!rp.isAdmin) {
            where += " WHERE UID like ?";
            if (rp.where != null) where += " AND " + rp.where;
        } else {
            if (rp.where != null && rp.where.length() > 3) where += " WHERE " + rp.where;
        }

        try (PreparedStatement prep = conn.prepareStatement("Select id, uid, msg, ctime from TR " + where + limit)) {
            if (!rp.isAdmin) prep.setString(1, rp.username);
            ResultSet rs = prep.executeQuery();
            List<String[]> retList = new ArrayList<String[]>();

            while (rs.next()) {
                String[] ret = new String[4];
                ret[0] = "" + rs.getLong(1);
                ret[1] = rs.getString(2);
                ret[2] = rs.getString(3);
                ret[3] = rs.getTimestamp(4).toString();
                retList.add(ret);
            }
            rs.close();
            return retList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returns null rather than an empty list when the query fails.
        return null;

    }

    @Override
    public int updateRecs(String fieldValues, String ids, ReqProfile rp) {
        return 0;
    }

    @Override
    public int delete(String ids, ReqProfile rp) {
        try (Statement stat = conn.createStatement()) {
            // Non-admin profiles get 0 without any statement running; ids goes into the IN list as
            // given, so "3,7" removes rows 3 and 7.
            if (!rp.isAdmin) return 0;
            int ret = stat.executeUpdate("DELETE TR WHERE ID IN (" + ids + ")");
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // -1 marks an SQL failure, distinct from 0 for a refusal or no match.
        return -1;

    }

    @Override
    public int countInFields() {
        // Matches the two fields saveRec reads, recFields[0] and recFields[1].
        return 2;
    }

}
