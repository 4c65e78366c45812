/*
 * These tests start HttpServer in two ways: inside the test JVM through ServerFixture, and in a
 * separate JVM through runMain. The first test encrypts the fixture's context and starts the
 * server with -a. It then checks the five H2 storage files and conf/temp, checks that the file
 * stays encrypted, calls /token/exists and logs admin1 in. The second test expects exit code 10
 * when the context password is wrong.
 */
package org.mirebex.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.mirebex.http.context.helper.ContextHelper;

public class HttpServerTest {

	@Test
	public void startsFromAnEncryptedContextAndAnswers() throws Exception {
		ServerFixture srv = new ServerFixture();
		ContextHelper.main(new String[] { "-enc", "-srv", "-c", srv.contextFile, "-p", ServerFixture.PWD });

		srv.start("-a");

		// Each storage prefix needs its own H2 file, named prefix + ".mv.db", under conf/dbms.
		for (String db : new String[] { "trk_", "users_", "mon_", "recip_", "regtr_" })
			assertTrue(db, new File(srv.dir, "conf/dbms/" + db + ".mv.db").exists());
		assertTrue(new File(srv.dir, "conf/temp").isDirectory());
		String onDisk = new String(Files.readAllBytes(new File(srv.contextFile).toPath()), "UTF-8");
		assertFalse("the file keeps its passwords encrypted", onDisk.contains(">password<"));

		// An id that exists answers 302 and an unknown one answers 202.
		assertEquals(302, srv.get("/token/exists/admin1").statusCode());
		assertEquals(202, srv.get("/token/exists/nobody").statusCode());
		// after the start-up save the live context still compares with the clear password
		assertNotNull(srv.adminToken("admin1", "password"));
	}

	@Test
	public void wrongContextPasswordExitsWith10() throws Exception {
		ServerFixture srv = new ServerFixture();
		Object[] res = ServerFixture.runMain(srv.dir, HttpServer.class, "-c", srv.contextFile, "-p", "wrong");
		// res[0] is the exit code and res[1] is the process output, which is shown as the message
		// when the assertion fails.
		assertEquals(res[1].toString(), 10, res[0]);
	}
}
