/*
 * These tests run ContextHelper.main with command-line flags and then load the XML it wrote
 * through AContext.loadFromFile, to check both the bytes on disk and the values the loaded context
 * returns. The flags are -new, -enc or -dec, then -srv or -clt, then the file after -c and the
 * password after -p. The first test takes one file through create, encrypt, decrypt and a refused
 * password, so its steps depend on running in that order. The second runs the same check on a
 * server file and a client profile. All files go in a JUnit temporary folder.
 */
package org.mirebex.http.context.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mirebex.http.context.AContext;
import org.mirebex.http.exception.OwnerException;

public class ContextHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newEncDecAndReloadWithPassword() throws Exception {
		String file = new File(tmp.getRoot(), "server.xml").getPath();

		ContextHelper.main(new String[] { "-new", "-srv", "-c", file, "-p", "secret" });
		// The two-argument load is followed by checkAndSetPwd before any getter is read, and every
		// later reload in this test follows the same pattern.
		ServerContext ctx = (ServerContext) AContext.loadFromFile(file, ServerContext.class);
		ctx.checkAndSetPwd("secret");
		assertEquals("localhost", ctx.getHost());
		assertEquals(8080, ctx.getPort());
		assertEquals("password", ctx.getAdmins().get(0).getAccountPwd());

		ContextHelper.main(new String[] { "-enc", "-srv", "-c", file, "-p", "secret" });
		String onDisk = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
		assertFalse(onDisk.contains(">password<"));
		// The load with false is expected to leave the stored admin password as written, so it
		// must differ from the clear text; the two-argument load below must return the clear text.
		ServerContext raw = (ServerContext) AContext.loadFromFile(file, ServerContext.class, false);
		assertNotEquals("password", raw.getAdmins().get(0).getAccountPwd());
		ctx = (ServerContext) AContext.loadFromFile(file, ServerContext.class);
		assertTrue(ctx.isEncryptPwdAtRest());
		assertEquals("password", ctx.getAdmins().get(0).getAccountPwd());
		// -enc keeps the previous file next to the new one, under the same name with ".bak"
		// appended.
		assertTrue(new File(file + ".bak").exists());

		ContextHelper.main(new String[] { "-dec", "-srv", "-c", file, "-p", "secret" });
		onDisk = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
		assertTrue(onDisk.contains(">password<"));

		ctx = (ServerContext) AContext.loadFromFile(file, ServerContext.class);
		// After -dec the context password still guards the file, so a wrong one must throw
		// OwnerException.
		try {
			ctx.checkAndSetPwd("wrong");
			fail("a wrong password was accepted");
		} catch (OwnerException expected) {
		}
	}

	@Test
	public void paddedSslProtocolLoadsTrimmed() throws Exception {
		for (String[] kind : new String[][] { { "-srv", "server.xml" }, { "-clt", "profile.xml" } }) {
			File file = new File(tmp.getRoot(), kind[1]);
			ContextHelper.main(new String[] { "-new", kind[0], "-c", file.getPath(), "-p", "pw" });
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// Every element whose text is exactly NONE gets a space on each side, and the load
			// must trim the value back to NONE.
			Files.write(file.toPath(), xml.replace(">NONE<", "> NONE <").getBytes("UTF-8"));
			Class<?> type = kind[0].equals("-srv") ? ServerContext.class : ClientContext.class;
			AContext ctx = AContext.loadFromFile(file.getPath(), type);
			String protocol = ctx instanceof ServerContext ? ((ServerContext) ctx).getSslProtocol()
					: ((ClientContext) ctx).getSslProtocol();
			// kind[1], the file name, is the failure message, so a failure shows which of the two
			// profiles broke.
			assertEquals(kind[1], "NONE", protocol);
		}
	}
}
