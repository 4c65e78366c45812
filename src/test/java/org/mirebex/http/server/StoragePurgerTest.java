/*
 * The first test fills recip_, mon_ and trk_ through the Storage API, one old and one new record
 * in each. It then ages rows with SQL: every recip row by two hours, the old monitor row by two
 * days and the old tracking row by 31 days. StoragePurger.main then runs in-process with -a, -m
 * and -t. Afterwards only the old records and the old file's archive folder may be gone, and the
 * report must name only old.txt. The second test runs the purger with -m alone in a separate JVM
 * and expects exit 0 and "Purge result" in its output.
 */
package org.mirebex.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.storage.Storage;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;

public class StoragePurgerTest {

	@Test
	public void purgesExpiredArchiveMonitorAndTracking() throws Exception {
		ServerFixture srv = new ServerFixture();
		ServerContext ctx = srv.load();
		StorageManager.init(ctx);
		ReqProfile rp = new ReqProfile(null, true, false);

		Storage recip = StorageManager.getStorage("recip_");
		long oldFile = recip.saveRec(new String[] { "alice", "bob", "k", "1", "old.txt", "1024", "10", "true" }, rp);
		// This record differs from the old one only in its fourth field and its file name, and
		// both get the same two-hour shift, so the fourth field is what keeps it.
		long newFile = recip.saveRec(new String[] { "alice", "bob", "k", "48", "new.txt", "1024", "10", "true" }, rp);
		// The archive folder of a file is archivePath + sender + separator + record id, here
		// alice/<oldFile>.
		File oldDir = new File(ctx.getArchivePath() + "alice" + File.separator + oldFile);
		assertTrue(oldDir.mkdirs());
		// The update has no WHERE clause, so both recip rows move back two hours.
		srv.update("recip_", "UPDATE RECIP SET CTIME = DATEADD('HOUR', -2, CTIME)");

		Storage mon = StorageManager.getStorage("mon_");
		// The third field carries the recip record id, which links each monitor row to its file.
		long oldMon = mon.saveRec(new String[] { "alice", "old.txt", "" + oldFile, "10", "F" }, rp);
		long newMon = mon.saveRec(new String[] { "alice", "new.txt", "" + newFile, "10", "F" }, rp);
		srv.update("mon_", "UPDATE MON SET ETIME = DATEADD('DAY', -2, ETIME) WHERE ID = ?", oldMon);

		Storage trk = StorageManager.getStorage("trk_");
		long oldTrk = trk.saveRec(new String[] { "alice", "old" }, rp);
		long newTrk = trk.saveRec(new String[] { "alice", "new" }, rp);
		srv.update("trk_", "UPDATE TR SET CTIME = DATEADD('DAY', -31, CTIME) WHERE ID = ?", oldTrk);

		File report = new File(srv.dir, "report.csv");
		// -p is the admin1 password and -cp is the context password.
		StoragePurger.main(new String[] { "-a", "-m", "-t", "-c", srv.contextFile, "-u", "admin1", "-p", "password",
				"-cp", ServerFixture.PWD, "-force", "-report", report.getPath() });

		assertFalse(oldDir.exists());
		assertNull(recip.getRec("" + oldFile, rp));
		assertNotNull(recip.getRec("" + newFile, rp));
		assertNull(mon.getRec("" + oldFile, rp));
		assertNotNull(mon.getRec("" + newFile, rp));
		assertNull(trk.getRec("" + oldTrk, rp));
		assertNotNull(trk.getRec("" + newTrk, rp));
		// the report is the last purge's, the monitor's
		String csv = new String(Files.readAllBytes(report.toPath()), "UTF-8");
		assertTrue(csv, csv.contains("old.txt") && !csv.contains("new.txt"));
	}

	@Test
	public void monitorAloneOpensTheStorages() throws Exception {
		ServerFixture srv = new ServerFixture();
		Object[] res = ServerFixture.runMain(srv.dir, StoragePurger.class, "-force", "-m", "-c", srv.contextFile, "-u", "admin1",
				"-p", "password", "-cp", ServerFixture.PWD);
		// An exit code other than 0 fails with the process output as the message.
		assertEquals(res[1].toString(), 0, res[0]);
		assertTrue(res[1].toString(), res[1].toString().contains("Purge result"));
	}
}
