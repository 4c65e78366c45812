/*
 * Checks one OTP transfer over TLS. The server fixture's context is switched to TLS with a
 * keystore for localhost and saved before the server starts with that keystore's password. Then
 * alice sends a 1500 KiB random file to bob, bob downloads it, and the bytes must match.
 */
package org.mirebex.http.client.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.http.server.ServerFixture;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.utils.compress.MSCompressLevel;

public class HttpsTransferTest {

	@Test
	public void sendsAndReceivesOverTls() throws Exception {
		ServerFixture srv = new ServerFixture();
		ServerContext ctx = srv.load();
		ctx.setSslProtocol("TLS");
		ctx.setKeystorePath(srv.keystore("localhost").getPath());
		ctx.saveToFile(false);
		srv.start("-p12pwd", "localhostp12");
		srv.tls = true;
		// The JVM-wide HTTPS defaults are captured before any transfer, so the final checks can
		// show they were left unchanged.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		ClientContext alice = srv.user("alice"), bob = srv.user("bob");
		// bob's certificate is read from his PKCS12 file, with no fallback to another alias.
		alice.getContacts().add(new ClientContext.Contact("bob", null,
				MSKeyStoreUtil.getCertificateInBase64(new File(srv.dir, "bob.p12").getPath(), "bob", "bobp12", false)));

		// TransferTest's helpers read its static server field, so it must point at this server
		// before they run.
		TransferTest.srv = srv;
		File f = TransferTest.file("tls.bin", 1500 * 1024, false);
		assertEquals(1, new Sender(alice).send(TransferTest.msgs(f, "tls.bin", ";bob;", null, 512, 1, MSCompressLevel.AUTO), TransferTest.quiet()));
		MsgsToRecv got = new Receiver(bob).download(null, DwnlOption.REN, false, TransferTest.quiet());
		assertEquals(MsgStatus.F, got.getMsgList().get(0).getStatus());
		TransferTest.assertSame(f, TransferTest.received(bob, "tls.bin"));
		// accepting any server certificate holds for the profile's connections only
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}
}
