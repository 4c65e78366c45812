/*
 * One fixture context is switched to TLS and the server is started twice. The first start runs in
 * a separate JVM with a keystore path that does not exist and must exit with code 6. The same
 * context is then saved with the PKCS12 file that keytool made and the server starts in-process,
 * after which an HTTPS request to /token/exists/admin1 must get 302.
 */
package org.mirebex.http.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.mirebex.http.context.helper.ServerContext;

public class HttpsServerTest {

	@Test
	public void servesTlsWithAPkcs12KeystoreAndExits6WithoutOne() throws Exception {
		ServerFixture srv = new ServerFixture();
		File p12 = srv.keystore("localhost");

		ServerContext ctx = srv.load();
		ctx.setSslProtocol("TLS");
		ctx.setKeystorePath(new File(srv.dir, "missing.p12").getPath());
		ctx.saveToFile(false);
		// "localhostp12" is the store password that keystore("localhost") gives, alias + "p12".
		Object[] res = ServerFixture.runMain(srv.dir, HttpServer.class, "-c", srv.contextFile, "-p", ServerFixture.PWD, "-p12pwd", "localhostp12");
		assertEquals(res[1].toString(), 6, res[0]);

		ctx.setKeystorePath(p12.getPath());
		ctx.saveToFile(false);
		srv.start("-p12pwd", "localhostp12");

		SSLContext ssl = SSLContext.getInstance("TLS");
		// The trust manager accepts every chain, so the self-signed certificate made by keytool is
		// not rejected.
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpResponse<String> rsp = HttpClient.newBuilder().sslContext(ssl).build().send(
				HttpRequest.newBuilder(URI.create("https://localhost:" + srv.port + "/token/exists/admin1")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(302, rsp.statusCode());
	}
}
