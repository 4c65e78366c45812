package org.mirebex.http.client.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mirebex.http.client.HttpClient;
import org.mirebex.http.client.helper.callback.DefaultTracker;
import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.http.context.helper.ContextHelper;
import org.mirebex.http.server.ServerFixture;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.storage.StorageManager;
import org.mirebex.storage.helper.ReqProfile;
import org.mirebex.utils.compress.MSCompressLevel;
import org.mirebex.utils.compress.impl.MSBasicCompressor;

/** Registration, login, Sender and Receiver against one server, with the SMTP stand-in. */
public class TransferTest {

	/**
	 * Read by every static helper below; whichever class set it last decides where test files and
	 * reports go.
	 */
	static ServerFixture srv;
	static ClientContext alice, bob;
	static Process smtp;
	static File mail;

	@BeforeClass
	public static void start() throws Exception {
		srv = new ServerFixture();
		mail = new File(srv.dir, "mail");
		// email.properties is written into the server's conf folder before the server starts.
		smtp = SmtpStub.start(new File(srv.dir, "conf"), mail);
		srv.start();
		alice = srv.user("alice");
		bob = srv.user("bob");
		// the contact's certificate comes from the server
		new HttpClientHelper(alice).login(quiet());
		HttpClient httpc = new HttpClient(alice.getHostAndPort(), "alice", alice.getToken64());
		alice.getContacts().add(new ClientContext.Contact("bob", null, httpc.getUsers("bob", null).get(0).getValue()));
	}

	@AfterClass
	public static void stop() {
		smtp.destroy();
	}

	static DefaultTracker quiet() {
		return new DefaultTracker(new PrintStream(new ByteArrayOutputStream()), false);
	}

	static File file(String name, int size, boolean text) throws Exception {
		File f = new File(srv.dir, name);
		byte[] data = new byte[size];
		// Text repeats a small alphabet and compresses well. The index is (i*7 + i/100) % 18, so
		// byte 1 is '7', byte 2 is 'd', and byte 100 is 701 % 18 = 17, a line break. Random data
		// is seeded with size, so a given size always yields the same bytes.
		if (text)
			for (int i = 0; i < size; i++)
				data[i] = (byte) ("0123456789 abcdef\n".charAt((i * 7 + i / 100) % 18));
		else
			new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	static MsgsToSend msgs(File f, String remote, String to, String rPwd, int bsz, int encMode, MSCompressLevel level) {
		MsgsToSend msgs = new MsgsToSend(to, f.getPath(), remote, rPwd, bsz);
		// Only the first message is set up; these tests name mode 1 otp and mode 0 aes in their
		// file names.
		msgs.msgList.get(0).encMode = encMode;
		msgs.msgList.get(0).compressLevel = level;
		// One report file per remote name, so a test can load the report of a given send back.
		msgs.filename = new File(srv.dir, "sender_report_" + remote + ".xml").getPath();
		return msgs;
	}

	static File received(ClientContext ctx, String name) {
		// The in-path and the name are joined by plain concatenation, with no separator added.
		return new File(ctx.getDefaultInPath() + name);
	}

	static void assertSame(File sent, File got) throws Exception {
		assertTrue(got + " missing", got.exists());
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));
	}

	@Test
	public void registrationAnswers() throws Exception {
		HttpClient httpc = new HttpClient(alice.getHostAndPort());
		// An existing alias answers 302 with a message; a free one answers 202 and echoes the
		// alias.
		assertEquals("alice exists!", httpc.existUser("alice"));
		assertEquals(302, httpc.getLastCode());
		assertEquals("carl", httpc.existUser("carl"));
		assertEquals(202, httpc.getLastCode());
		httpc.reserveUser("alice");
		assertEquals(302, httpc.getLastCode());
		String question = httpc.reserveUser("carl");
		// Reserving a free alias returns a question ending in " is "; the registration below
		// answers it through ServerFixture.hipAnswer.
		assertTrue(question, question.endsWith(" is "));
		String pem = MSKeyStoreUtil.getCertificateInBase64(srv.keystore("carl").getPath(), null, "carlp12", true);
		// A wrong answer is refused with 409 and an alias containing '$' with 400. Only the right
		// answer registers carl with 201, after which carl exists.
		httpc.registerUser("carl", ServerFixture.hipAnswer(question) + "1", pem);
		assertEquals(409, httpc.getLastCode());
		httpc.reserveUser("c$rl");
		assertEquals(400, httpc.getLastCode());
		httpc.registerUser("carl", ServerFixture.hipAnswer(question), pem);
		assertEquals(201, httpc.getLastCode());
		assertEquals("carl exists!", httpc.existUser("carl"));
	}

	@Test
	public void loginListsSessionsAndLogoutEndsThem() throws Exception {
		HttpClientHelper hc = new HttpClientHelper(bob);
		String token = hc.login(quiet());
		assertNotNull(token);
		// Headers are passed as name, value pairs; the session listing must hold a row starting
		// with bob's alias.
		String current = srv.get("/token/current", "User", "bob", "Token", token).body();
		assertTrue(current, current.contains("bob,"));
		assertNotNull(hc.logout(quiet()));
		// After logout the same token is refused with 401.
		assertEquals(401, srv.get("/token/current", "User", "bob", "Token", token).statusCode());

		srv.get("/token/challenge/bob");
		// After a challenge, a constant response body that was not made with bob's key is refused
		// with 401.
		assertEquals(401, ServerFixture.send(HttpRequest.newBuilder(URI.create(srv.url("/token/response/bob")))
				.POST(HttpRequest.BodyPublishers.ofString("d3Jvbmc="))).statusCode());
	}

	@Test
	public void sendsAndReceivesInBothModesWithAndWithoutCompression() throws Exception {
		File text = file("text.txt", 700 * 1024, true), random = file("random.bin", 2300 * 1024, false);
		Sender sender = new Sender(alice);
		// Three sends cover OTP with compression, OTP without, and AES with compression, at block
		// sizes 64, 1024 and 256; each must report one file sent.
		assertEquals(1, sender.send(msgs(text, "otp-zip.txt", ";bob;", null, 64, 1, MSCompressLevel.AUTO), quiet()));
		assertEquals(1, sender.send(msgs(random, "otp.bin", ";bob;", null, 1024, 1, MSCompressLevel.NONE), quiet()));
		assertEquals(1, sender.send(msgs(text, "aes-zip.txt", ";bob;", null, 256, 0, MSCompressLevel.AUTO), quiet()));
		// -m: a messages file
		File msgsXml = new File(srv.dir, "msgs.xml");
		// The fourth send goes through a saved messages file, and its recipient list has no
		// leading semicolon.
		msgs(random, "aes.bin", "bob;", null, 128, 0, MSCompressLevel.NONE).saveToFile(msgsXml.getPath());
		MsgsToSend fromFile = MsgsToSend.loadFromFile(msgsXml.getPath());
		assertEquals(1, sender.send(fromFile, quiet()));
		String id = fromFile.getMsgList().get(0).remoteFile.id;
		// The test expects the send to write status F back into the file it was loaded from.
		assertEquals(MsgStatus.F, MsgsToSend.loadFromFile(msgsXml.getPath()).getMsgList().get(0).getStatus());
		// With no compression, the server's /size answer must equal the original length.
		assertEquals("" + random.length(), srv.get("/size/" + id, "User", "alice", "Token", new HttpClientHelper(alice).login(quiet())).body().trim());

		ByteArrayOutputStream listing = new ByteArrayOutputStream();
		new Receiver(bob).list(true, new DefaultTracker(new PrintStream(listing), false));
		assertTrue(listing.toString(), listing.toString().contains("Total (new) files on the remote server: 4"));

		// All four sends must finish with status F and match their sources byte for byte.
		MsgsToRecv got = new Receiver(bob).download(null, DwnlOption.REN, true, quiet());
		assertEquals(4, got.getMsgCount(MsgStatus.F));
		assertSame(text, received(bob, "otp-zip.txt"));
		assertSame(random, received(bob, "otp.bin"));
		assertSame(text, received(bob, "aes-zip.txt"));
		assertSame(random, received(bob, "aes.bin"));

		// -d -m: a messages file naming one id
		File recvXml = new File(srv.dir, "recv.xml");
		// A hand-written list naming only the id of the aes.bin send.
		Files.write(recvXml.toPath(), ("<msgsToRecv><msg><remoteFileId>" + id + "</remoteFileId></msg></msgsToRecv>").getBytes());
		got = new Receiver(bob).download(MsgsToRecv.loadFromFile(recvXml.getPath()), DwnlOption.OWR, false, quiet());
		assertEquals(1, got.getMsgList().size());
		assertEquals(MsgStatus.F, got.getMsgList().get(0).getStatus());
		// a list made from an id alone, as Receiver -d -r makes it, saves before its size is known
		new MsgsToRecv(id, null).saveToFile(new File(srv.dir, "recv-id.xml").getPath());
	}

	static String newCount(String token) throws Exception {
		return srv.get("/retrieve/count/new", "User", "bob", "Token", token).body();
	}

	@Test
	public void usersSeeOnlyTheirOwnFilesAndNewOnesStayNew() throws Exception {
		File f = file("own.txt", 3000, true);
		// alice becomes her own contact, so the send can name her as a second recipient.
		alice.getContacts().add(new ClientContext.Contact("alice", null,
				MSKeyStoreUtil.getCertificateInBase64(new File(srv.dir, "alice.p12").getPath(), "alice", "alicep12", false)));
		MsgsToSend msgs = msgs(f, "own.txt", ";bob;alice;", null, 1024, 1, MSCompressLevel.AUTO);
		HttpClientHelper hc = new HttpClientHelper(alice);
		hc.login(quiet());
		// Uploads through the helper after its login, without going through Sender.
		hc.upload(alice.getHostAndPort(), msgs.getMsgList().get(0));
		assertEquals(MsgStatus.F, msgs.getMsgList().get(0).getStatus());
		String id = msgs.getMsgList().get(0).remoteFile.id;

		// "lice" is the end of "alice"
		ClientContext lice = srv.user("lice");
		String liceToken = new HttpClientHelper(lice).login(quiet());
		// lice must get 400 for alice's file and must not find its id in her own listing.
		assertEquals(400, srv.get("/retrieve/" + id, "User", "lice", "Token", liceToken).statusCode());
		assertFalse(srv.get("/retrieve", "User", "lice", "Token", liceToken).body().contains("," + id + "]];"));
		assertTrue(new HttpClient(lice.getHostAndPort(), "lice", liceToken).getUsers(null, "search=UID%3Dzz*").isEmpty());

		// a read file whose id ends with this one's digits leaves it new
		StorageManager.getStorage("mon_").saveRec(new String[] { "bob", "other.txt", "100000" + id, "0", "d" }, new ReqProfile(null, true, false));
		String bobToken = new HttpClientHelper(bob).login(quiet());
		// The planted read record must not hide bob's copy: some new row must still end with the
		// id.
		String[] newFiles = new HttpClient(bob.getHostAndPort(), "bob", bobToken).getFiles(true);
		assertTrue(Arrays.toString(newFiles), Arrays.stream(newFiles).anyMatch(row -> row.endsWith("," + id)));

		// the count of new files drops by one for a file downloaded twice
		long before = Long.parseLong(newCount(bobToken));
		new Receiver(bob).download(new MsgsToRecv(id, null), DwnlOption.REN, false, quiet());
		new Receiver(bob).download(new MsgsToRecv(id, null), DwnlOption.OWR, false, quiet());
		assertEquals(before - 1, Long.parseLong(newCount(new HttpClientHelper(bob).login(quiet()))));
	}

	@Test
	public void corruptCompressedBlockFails() {
		// 5000 equal bytes deflate to far fewer than 6000, so one deflate call after finish
		// consumes all input and n is the compressed length.
		byte[] text = new byte[5000], zip = new byte[6000];
		Arrays.fill(text, (byte) 'a');
		Deflater d = new Deflater();
		d.setInput(text);
		d.finish();
		int n = d.deflate(zip);
		zip[n - 1] ^= 1; // the checksum at the end
		try {
			// expand must throw IllegalArgumentException rather than return data.
			new MSBasicCompressor(null).expand(zip, n);
			fail("corrupt data expanded");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** Cancels an upload and breaks a download after a few blocks. */
	static class CuttingTracker extends DefaultTracker {
		int blocks;

		CuttingTracker(int blocks) {
			super(new PrintStream(new ByteArrayOutputStream()), false);
			this.blocks = blocks;
		}

		@Override
		public void progress(long level) {
			// With 2, the first call leaves 1, and the second reaches 0 and throws. With 0, the
			// count goes negative and never throws, but isCancelled is already true.
			if (--blocks == 0)
				throw new IllegalStateException("connection cut");
		}

		@Override
		public boolean isCancelled() {
			return blocks <= 0;
		}
	}

	@Test
	public void cutTransfersRestartAndComplete() throws Exception {
		File random = file("cut.bin", 3500 * 1024, false);
		for (int encMode = 0; encMode <= 1; encMode++) {
			String remote = "cut" + encMode + ".bin";
			MsgsToSend msgs = msgs(random, remote, ";bob;", null, encMode == 1 ? 1024 : 256, encMode, MSCompressLevel.AUTO);
			// Cut after two blocks, the send returns 0, and its report holds the remote id with
			// status E.
			assertEquals(0, new Sender(alice).send(msgs, new CuttingTracker(2)));
			MsgsToSend report = MsgsToSend.loadFromFile(msgs.filename);
			String id = report.getMsgList().get(0).remoteFile.id;
			assertEquals(MsgStatus.E, report.getMsgList().get(0).getStatus());
			// The server holds only part of the file.
			assertTrue(Long.parseLong(srv.get("/size/" + id, "User", "alice", "Token", new HttpClientHelper(alice).login(quiet())).body().trim()) < random.length());
			// Sending the loaded report again resumes under the same id and completes.
			assertEquals(1, new Sender(alice).send(report, quiet()));
			assertEquals(id, report.getMsgList().get(0).remoteFile.id);

			Receiver receiver = new Receiver(bob);
			// The download breaks at the third block and leaves a partial file named after the id
			// with .part.
			MsgsToRecv got = receiver.download(new MsgsToRecv(id, null), DwnlOption.REN, false, new CuttingTracker(3));
			assertEquals(MsgStatus.E, got.getMsgList().get(0).getStatus());
			File part = received(bob, id + ".part");
			assertTrue(part.length() > 0 && part.length() < random.length());
			// A second download completes, writes the file under its remote name and removes the
			// .part file.
			got = receiver.download(new MsgsToRecv(id, null), DwnlOption.REN, false, quiet());
			assertEquals(MsgStatus.F, got.getMsgList().get(0).getStatus());
			assertSame(random, received(bob, remote));
			assertFalse(part.exists());
		}
		// an OTP upload stopped before its first data block restarts under a new key
		MsgsToSend early = msgs(random, "cut-early.bin", ";bob;", null, 1024, 1, MSCompressLevel.AUTO);
		// A tracker built with 0 reports cancelled from the start, so the send returns 0 before
		// any block.
		assertEquals(0, new Sender(alice).send(early, new CuttingTracker(0)));
		MsgsToSend report = MsgsToSend.loadFromFile(early.filename);
		assertEquals(1, new Sender(alice).send(report, quiet()));
		String id = report.getMsgList().get(0).remoteFile.id;
		MsgsToRecv got = new Receiver(bob).download(new MsgsToRecv(id, null), DwnlOption.REN, false, quiet());
		assertEquals(MsgStatus.F, got.getMsgList().get(0).getStatus());
		assertSame(random, received(bob, "cut-early.bin"));
	}

	@Test
	public void existingFilesAreRenamedSkippedOrOverwritten() throws Exception {
		File f = file("same.txt", 5000, true);
		new Sender(alice).send(msgs(f, "same.txt", ";bob;", null, 1024, 1, MSCompressLevel.AUTO), quiet());
		// The id is read back from the report file that msgs named for this remote name.
		String id = MsgsToSend.loadFromFile(new File(srv.dir, "sender_report_same.txt.xml").getPath()).getMsgList().get(0).remoteFile.id;
		File local = received(bob, "same.txt");
		// bob's in-path may not exist yet; the stale local copy is planted before any download.
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "old".getBytes());

		// SKP leaves the old file in place and marks the message X.
		MsgsToRecv got = new Receiver(bob).download(new MsgsToRecv(id, null), DwnlOption.SKP, false, quiet());
		assertEquals(MsgStatus.X, got.getMsgList().get(0).getStatus());
		assertEquals("old", new String(Files.readAllBytes(local.toPath())));

		// REN keeps the old file and writes the download as same(2).txt.
		new Receiver(bob).download(new MsgsToRecv(id, null), DwnlOption.REN, false, quiet());
		assertEquals("old", new String(Files.readAllBytes(local.toPath())));
		assertSame(f, received(bob, "same(2).txt"));

		// OWR replaces the old file.
		new Receiver(bob).download(new MsgsToRecv(id, null), DwnlOption.OWR, false, quiet());
		assertSame(f, local);
	}

	@Test
	public void anonymousRecipientIsMailedAndDownloadsWithThePassword() throws Exception {
		File f = file("anon.txt", 300 * 1024, true);
		// The recipient is a mail address with a recipient password; the test expects the server
		// to mail a link containing the id.
		MsgsToSend msgs = msgs(f, "anon.txt", ";carol@example.com;", "carolpw", 1024, 1, MSCompressLevel.AUTO);
		assertEquals(1, new Sender(alice).send(msgs, quiet()));
		String id = msgs.getMsgList().get(0).remoteFile.id;
		String link = SmtpStub.waitForMail(mail, "/user/anonym/" + id);
		assertTrue(link, link.contains("carol@example.com"));

		// as Receiver -anonym carol@example.com -rpwd carolpw -r <id> -host ... -d
		ClientContext carol = ContextHelper.createClientContextExample();
		carol.setHostAndPort(alice.getHostAndPort());
		carol.setDefaultInPath(new File(srv.dir, "carol").getPath());
		// carol's profile is a stock example with only the host, the in-path and this alias set;
		// the download passes her password together with the id.
		carol.setSenderAlias("(u)carol@example.com");
		MsgsToRecv got = new Receiver(carol).download(new MsgsToRecv(id, "carolpw"), DwnlOption.REN, false, quiet());
		assertEquals(MsgStatus.F, got.getMsgList().get(0).getStatus());
		assertSame(f, received(carol, "anon.txt"));
	}

	@Test
	public void mainsCheckRecipientsExpandGroupsAndMailReports() throws Exception {
		File f = file("group.txt", 2000, true);
		String profile = alice.lastFilename;
		alice.getGroups().add(new ClientContext.Group("bob;", "team"));
		// Saved so the main, which loads the profile from its file, sees the team group.
		alice.saveToFile(false);
		// Exit code 3 is expected both for a recipient not among alice's contacts and for a
		// repeated recipient; res[1] holds the output shown on failure.
		Object[] res = ServerFixture.runMain(srv.dir, Sender.class, "-c", profile, "-p", "alicepw", "-f", f.getPath(), "-r", "carl");
		assertEquals(res[1].toString(), 3, res[0]);
		res = ServerFixture.runMain(srv.dir, Sender.class, "-c", profile, "-p", "alicepw", "-f", f.getPath(), "-r", "bob;bob");
		assertEquals(res[1].toString(), 3, res[0]);

		File props = new File(srv.dir, "report-mail.properties");
		String root = new File("").getAbsolutePath() + "/email/";
		try (FileOutputStream out = new FileOutputStream(props)) {
			out.write(("mail.host=127.0.0.1\nmail.port=" + SmtpStub.port + "\nmail.username=mailer\nmail.password=mailpw\n"
					+ "mail.from=alice@example.com\nmail.to=alice@example.com\nmail.subject=report\n"
					+ "mail.xslt.sender=" + root + "sender-report.xsl\nmail.xslt.receiver=" + root + "receiver-report.xsl\n").getBytes());
		}
		// <g>team names the group; -rf gives the remote file name and -email the mail settings,
		// and the run must exit 0.
		res = ServerFixture.runMain(srv.dir, Sender.class, "-c", profile, "-p", "alicepw", "-f", f.getPath(), "-r", "<g>team", "-rf", "group-report.txt", "-email", props.getPath());
		assertEquals(res[1].toString(), 0, res[0]);
		String sent = SmtpStub.waitForMail(mail, "group-report.txt");
		// The mailed report must be an HTML table that shows status F.
		assertTrue(sent, sent.contains("<table") && sent.contains(">F<"));

		// a mail server without authentication: no mail.username
		File noAuth = new File(srv.dir, "noauth-mail.properties");
		// The same settings with the username and password lines removed.
		Files.write(noAuth.toPath(), new String(Files.readAllBytes(props.toPath())).replace("mail.username=mailer\nmail.password=mailpw\n", "").getBytes());
		// bob's Receiver main runs with -d -a -new and the mail settings without a login; it must
		// fetch the file and mail a report that names it.
		res = ServerFixture.runMain(srv.dir, Receiver.class, "-d", "-a", "-new", "-c", bob.lastFilename, "-p", "bobpw", "-email", noAuth.getPath());
		assertEquals(res[1].toString(), 0, res[0]);
		assertSame(f, received(bob, "group-report.txt"));
		String rcvd = SmtpStub.waitForMail(mail, "Files received");
		assertTrue(rcvd, rcvd.contains("group-report.txt"));
	}
}
