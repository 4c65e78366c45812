/*
 * The storages' password is changed through StorageManager.changePwd, which must return a count
 * above zero. The context's password is then changed and saved with saveToFile(true). A reloaded
 * context must accept the new password and reject the old one with OwnerException. The trk_ H2
 * store must open with the new password and throw SQLException with the old one.
 */
package org.mirebex.http.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;

import org.junit.Test;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.http.exception.OwnerException;
import org.mirebex.storage.AuditStore;
import org.mirebex.storage.StorageManager;

/** What HttpServer -pwd does once the console has given the new password twice. */
public class PasswordChangeTest {

	@Test
	public void changesEveryStorageAndTheContext() throws Exception {
		ServerFixture srv = new ServerFixture();
		ServerContext ctx = srv.load();
		StorageManager stoMangr = StorageManager.init(ctx);

		assertTrue(stoMangr.changePwd(ServerFixture.PWD, "newsecret") > 0);
		ctx.changePwd(ServerFixture.PWD, "newsecret");
		ctx.saveToFile(true);

		ServerContext reloaded = (ServerContext) ServerContext.loadFromFile(srv.contextFile, ServerContext.class);
		reloaded.checkAndSetPwd("newsecret");
		try {
			reloaded.checkAndSetPwd(ServerFixture.PWD);
			fail("the old context password still works");
		} catch (OwnerException expected) {
		}
		// The path is the database base name without ".mv.db", the same form ServerFixture puts in
		// its jdbc:h2 URLs.
		String trk = new File(srv.dir, "conf/dbms/trk_").getAbsolutePath();
		new AuditStore(trk, "newsecret");
		try {
			new AuditStore(trk, ServerFixture.PWD);
			fail("the old storage password still works");
		} catch (SQLException expected) {
		}
	}
}
