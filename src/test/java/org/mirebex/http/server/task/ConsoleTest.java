/*
 * One server for the whole class is started in @BeforeClass, which also registers bob and logs
 * admin1 in. The static fields keep the fixture, admin1's token and bob's profile for every test,
 * so all tests share one server and its storages, and records or users added by one test stay
 * visible to the others. Most requests go through admin(), which adds the User and Token headers.
 * The tests cover public and placeholder pages, the /admin calls, suspending users, page
 * formatting of times, sizes and paging, and the /purge calls.
 */
package org.mirebex.http.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mirebex.http.client.helper.HttpClientHelper;
import org.mirebex.http.client.helper.callback.DefaultTracker;
import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.http.server.ServerFixture;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;

/** The calls the web admin console makes, through the server. */
public class ConsoleTest {

	/**
	 * The server is started once and kept static for the class, since ServerFixture allows one
	 * server per JVM.
	 */
	static ServerFixture srv;
	static String token;
	static ClientContext bob;

	@BeforeClass
	public static void start() throws Exception {
		srv = new ServerFixture().start();
		bob = srv.user("bob");
		token = srv.adminToken("admin1", "password");
	}

	/**
	 * Sends a GET request as admin1 with the token obtained in start().
	 */
	static HttpResponse<String> admin(String path) throws Exception {
		return srv.get(path, "User", "admin1", "Token", token);
	}

	@Test
	public void homeAndHelpPagesAreServed() throws Exception {
		HttpResponse<String> home = srv.get("/");
		assertEquals(200, home.statusCode());
		assertTrue(home.body().contains("/html/admin/admin-login.html"));
		HttpResponse<String> help = srv.get("/help");
		assertEquals(200, help.statusCode());
		assertTrue(help.body(), help.body().contains("<h2>Help</h2>"));
		assertEquals(200, srv.get("/html/admin/admin-login.html").statusCode());
		// A raw socket sends the path exactly as written, "../" included, and the server must
		// answer 404 to it.
		try (Socket s = new Socket("localhost", srv.port)) {
			s.getOutputStream().write("GET /html/../server.xml HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes());
			String rsp = new String(s.getInputStream().readAllBytes());
			assertTrue(rsp, rsp.startsWith("HTTP/1.1 404"));
		}
	}

	@Test
	public void placeholderPagesAreFilledForATokenAndRefusedWithout() throws Exception {
		for (String page : new String[] { "ph_users.html", "ph_transfers.html", "ph_tracking.html", "ph_archive.html",
				"ph_welcome.html", "ph_tables.html?t=trk_", "ph_tables.html?t=users_", "ph_tables.html?t=mon_",
				"ph_tables.html?t=recip_", "ph_tables.html?t=regtr_" }) {
			// prows=10 is joined with "&" when the page already has a query and with "?"
			// otherwise, e.g. ph_tables.html?t=trk_&prows=10.
			HttpResponse<String> rsp = admin("/html/admin/" + page + (page.contains("?") ? "&" : "?") + "prows=10");
			assertEquals(page, 200, rsp.statusCode());
			assertFalse(page, rsp.body().contains("PLACEHOLDER"));
		}
		// %3D encodes "=", so the search is UID=bo*, and bob, registered in start(), must appear
		// in the result.
		assertTrue(admin("/html/admin/ph_users.html?search=UID%3Dbo*").body().contains("<td>bob</td>"));
		assertTrue(admin("/html/admin/ph_welcome.html").body().contains("Welcome to the file transfer server."));

		// Both a missing token and a wrong token must get 401, on the filled pages and on /admin
		// calls alike.
		assertEquals(401, srv.get("/html/admin/ph_users.html").statusCode());
		assertEquals(401, srv.get("/html/admin/ph_users.html", "User", "admin1", "Token", "wrong").statusCode());
		assertEquals(401, srv.get("/admin/info", "User", "admin1", "Token", "wrong").statusCode());
	}

	@Test
	public void adminCallsAnswer() throws Exception {
		assertTrue(admin("/admin/info").body().startsWith("Parameter,Value;"));
		HttpResponse<String> audit = admin("/admin/audit");
		assertEquals(200, audit.statusCode());
		// The /admin/info call made just above must already be in the audit, under admin1.
		assertTrue(audit.body(), audit.body().contains("admin1,admin@/admin/info,"));
		assertTrue(admin("/admin/refresh").body().startsWith("admins,"));
		assertTrue(admin("/admin/context").body().contains("<serverContext"));
		assertTrue(admin("/token/current").body().contains("admin1,"));

		String users = admin("/admin/users").body();
		assertTrue(users, users.startsWith("bob,"));

		// The alias is passed as null, and "davep12" is the store password that keystore("dave")
		// gives.
		String pem = MSKeyStoreUtil.getCertificateInBase64(srv.keystore("dave").getPath(), null, "davep12", true);
		// The multipart body uses boundary "b" and carries the uid as a form field and the PEM
		// certificate as a file part.
		String multipart = "--b\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\ndave\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"pubcert\"; filename=\"dave.pem\"\r\n\r\n" + pem + "\r\n--b--\r\n";
		HttpResponse<String> post = ServerFixture.send(HttpRequest.newBuilder(URI.create(srv.url("/admin/users")))
				.headers("User", "admin1", "Token", token, "Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofString(multipart)));
		assertEquals(201, post.statusCode());
		assertEquals(302, srv.get("/token/exists/dave").statusCode());

		// the id in the path alone
		pem = MSKeyStoreUtil.getCertificateInBase64(srv.keystore("erin").getPath(), null, "erinp12", true);
		// This body has no uid part, so the user id comes from the path alone.
		post = ServerFixture.send(HttpRequest.newBuilder(URI.create(srv.url("/admin/users/erin")))
				.headers("User", "admin1", "Token", token, "Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"pubcert\"\r\n\r\n" + pem + "\r\n--b--\r\n")));
		assertEquals(201, post.statusCode());
		assertEquals(302, srv.get("/token/exists/erin").statusCode());

		// a user id is matched whole, '_' included
		assertTrue(admin("/admin/users/bob").body().contains("CERTIFICATE"));
		// b_b must not match bob, which shows that '_' is not read as a one-character wildcard.
		assertFalse(admin("/admin/users/b_b").body().contains("CERTIFICATE"));
	}

	static String userAction(String uid, String action) throws Exception {
		// (?s) lets ".*" cross newlines, so the replace keeps only the digits of the first
		// name='userid' input on the page. When the pattern does not match, replaceAll returns the
		// whole body unchanged.
		String id = admin("/html/admin/ph_users.html?search=UID%3D" + uid).body().replaceAll("(?s).*name='userid' value='(\\d+)'.*", "$1");
		// The action goes in an Action header on an empty PUT to /admin/users/<id>, and the answer
		// text is returned.
		return ServerFixture.send(HttpRequest.newBuilder(URI.create(srv.url("/admin/users/" + id)))
				.headers("User", "admin1", "Token", token, "Action", action).PUT(HttpRequest.BodyPublishers.noBody())).body();
	}

	@Test
	public void suspendedUserIsRefusedUntilActivated() throws Exception {
		ClientContext carol = srv.user("carol");
		assertEquals("Suspend applied to 1 users", userAction("carol", "Suspend"));
		try {
			new HttpClientHelper(carol).login(new DefaultTracker(System.out, false));
			fail("a suspended user logged in");
		} catch (Exception refused) {
			// the challenge is under a throwaway key and does not decrypt with carol's key
		}
		assertEquals("Activate applied to 1 users", userAction("carol", "Activate"));
		// Once carol is activated, the same profile must log in and get a token.
		assertNotNull(new HttpClientHelper(carol).login(new DefaultTracker(System.out, false)));
	}

	@Test
	public void transfersPageTimesKeepTheirMilliseconds() throws Exception {
		// The third field, 77, stands where the recip record id goes, and 2048 is the size.
		long id = StorageManager.getStorage("mon_").saveRec(new String[] { "bob", "times.txt", "77", "2048", "F" }, new ReqProfile(null, true, false));
		// Timestamp.toString gives "10:00:01.5" for 500 ms
		srv.update("mon_", "UPDATE MON SET STIME = ?, ETIME = ?, CUR = 2048 WHERE ID = ?",
				Timestamp.valueOf("2026-01-01 10:00:00"), Timestamp.valueOf("2026-01-01 10:00:01.5"), id);
		String page = admin("/html/admin/ph_transfers.html?search=FN%3Dtimes.txt").body();
		assertTrue(page, page.contains(">1.50</td>"));
	}

	@Test
	public void archivePageListsFilesOver2GB() throws Exception {
		// The size 3000000000 is above the int maximum of 2147483647, so the page must handle it
		// as a long.
		StorageManager.getStorage("recip_").saveRec(new String[] { "alice", "bob", "k", "1", "big.iso", "1024", "3000000000", "true" }, new ReqProfile(null, true, false));
		HttpResponse<String> rsp = ServerFixture.send(HttpRequest.newBuilder(URI.create(srv.url("/html/admin/ph_archive.html?search=FN%3Dbig.iso")))
				.headers("User", "admin1", "Token", token).timeout(Duration.ofSeconds(20)));
		assertEquals(200, rsp.statusCode());
		// The size must appear with thousands separators, as 3,000,000,000.
		assertTrue(rsp.body(), rsp.body().contains("3,000,000,000"));
	}

	@Test
	public void tablesPageCountsAndPagesTheChosenTable() throws Exception {
		// Six rows at prows=5 make two pages (six divided by five, rounded up). The total shown
		// must match the five-row page rather than the six rows stored.
		for (int i = 0; i < 6; i++)
			StorageManager.getStorage("regtr_").saveRec(new String[] { "key" + i, "reg" + i }, new ReqProfile(null, true, false));
		String page = admin("/html/admin/ph_tables.html?t=regtr_&prows=5").body();
		assertTrue(page, page.contains("Total records: 5"));
		assertTrue(page, page.contains("> of 2"));
	}

	@Test
	public void purgeCallsAnswerAdminsOnly() throws Exception {
		// The kinds are m, t and a, and each must answer 200 with the CSV header line.
		for (String kind : new String[] { "m", "t", "a" }) {
			HttpResponse<String> rsp = admin("/purge/" + kind);
			assertEquals(200, rsp.statusCode());
			assertTrue(rsp.body(), rsp.body().startsWith("# records,report filename,download;"));
		}
		assertEquals(200, admin("/purge/reports").statusCode());

		// bob logs in as a plain user, and his token must get 403 on the admin-only purge and
		// context calls.
		String bobToken = new HttpClientHelper(bob).login(new DefaultTracker(System.out, false));
		assertEquals(403, srv.get("/purge/m", "User", "bob", "Token", bobToken).statusCode());
		assertEquals(403, srv.get("/admin/context", "User", "bob", "Token", bobToken).statusCode());
	}
}
