package org.mirebex.http.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mirebex.http.client.HttpClient;
import org.mirebex.http.context.AContext;
import org.mirebex.http.context.helper.ClientContext;
import org.mirebex.http.context.helper.ContextHelper;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.security.AESEncrypter;
import org.mirebex.security.keystore.MSKeyStoreUtil;
import org.mirebex.utils.codec.MSBase64codec;

/**
 * A server context in a new folder, on a free port of localhost, and the calls the tests make.
 * The storages are static, so a test JVM starts one server at most.
 */
public class ServerFixture {

	public static final String PWD = "secret";

	public final File dir;
	public final String contextFile;
	public final int port;
	/** set before user(): the users' profiles then speak TLS and accept any server certificate */
	public boolean tls = false;

	public ServerFixture() throws Exception {
		dir = Files.createTempDirectory("mirebex").toFile();
		contextFile = new File(dir, "server.xml").getPath();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ContextHelper.main(new String[] { "-new", "-srv", "-c", contextFile, "-p", PWD });
		ServerContext ctx = load();
		ctx.setConfigPath(dir.getAbsolutePath() + File.separator + "conf" + File.separator);
		ctx.setArchivePath(dir.getAbsolutePath() + File.separator + "archive" + File.separator);
		ctx.setHtmlPath(dir.getAbsolutePath());
		ctx.setPort(port);
		ctx.saveToFile(false);
	}

	/** Runs an SQL update with its parameters on one of the server's storages, e.g. "mon_". */
	public void update(String db, String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + new File(dir, "conf/dbms/" + db).getAbsolutePath(), "root", PWD);
				PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			st.executeUpdate();
		}
	}

	public ServerContext load() throws Exception {
		ServerContext ctx = (ServerContext) AContext.loadFromFile(contextFile, ServerContext.class);
		ctx.checkAndSetPwd(PWD);
		return ctx;
	}

	public ServerFixture start(String... more) {
		List<String> args = new ArrayList<String>(Arrays.asList("-c", contextFile, "-p", PWD));
		args.addAll(Arrays.asList(more));
		HttpServer.main(args.toArray(new String[0]));
		return this;
	}

	public String url(String path) {
		return "http://localhost:" + port + path;
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return java.net.http.HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)));
		if (headers.length > 0)
			b.headers(headers);
		return send(b);
	}

	/** Logs a server admin in as the web console does: AES challenge under the admin password. */
	public String adminToken(String uid, String pwd) throws Exception {
		HttpResponse<String> ch = get("/token/challenge/" + uid);
		byte[] iv = MSBase64codec.decode(ch.headers().firstValue("IVB64").get());
		byte[] salt = MSBase64codec.decode(ch.headers().firstValue("SALTB64").get());
		byte[] clear = new AESEncrypter(AESEncrypter.generateSecretKey(pwd, salt).key, iv).decrypt(MSBase64codec.decode(ch.body()));
		HttpResponse<String> rsp = send(HttpRequest.newBuilder(URI.create(url("/token/response/" + uid)))
				.POST(HttpRequest.BodyPublishers.ofString(MSBase64codec.encode(MSKeyStoreUtil.hashIt(clear)))));
		return rsp.statusCode() == 200 ? rsp.body() : null;
	}

	/** Runs a program's main in a JVM of its own; returns its exit code and output. */
	public static Object[] runMain(File workDir, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		return new Object[] { p.waitFor(), out };
	}

	/** A PKCS12 file with an RSA key pair, made by keytool; its password is alias + "p12". */
	public File keystore(String alias) throws Exception {
		File p12 = new File(dir, alias + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", alias + "p12").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		return p12;
	}

	/** The answer to a HIP question such as "12 more 34 is ". */
	public static String hipAnswer(String question) {
		String[] w = question.replace("multiplied by", "times").trim().split(" ");
		int a = Integer.parseInt(w[0]), b = Integer.parseInt(w[2]);
		return "" + (w[1].equals("more") ? a + b : w[1].equals("less") ? a - b : a * b);
	}

	/**
	 * A registered user: a keystore, a profile made by ContextHelper with its key (password
	 * alias + "pw"), registered on this server; files arrive in dir/alias/./in/, a path with a dot
	 * as the default ./in/ has.
	 */
	public ClientContext user(String alias) throws Exception {
		File p12 = keystore(alias);
		String file = new File(dir, alias + ".xml").getPath();
		ContextHelper.main(new String[] { "-new", "-clt", "-c", file, "-p", alias + "pw", "-p12", p12.getPath(), "-p12pwd", alias + "p12" });
		ClientContext ctx = (ClientContext) AContext.loadFromFile(file, ClientContext.class);
		ctx.checkAndSetPwd(alias + "pw");
		ctx.setSenderAlias(alias);
		ctx.setHostAndPort("localhost:" + port);
		ctx.setDefaultInPath(new File(dir, alias + "/./in").getPath());
		if (tls) {
			ctx.setSslProtocol("TLS");
			ctx.setAcceptAnyServerCerts(true);
		}
		ctx.saveToFile(false);
		HttpClient httpc = new HttpClient(ctx.getHostAndPort());
		if (tls)
			httpc.setHttps(ctx.isCheckServerNameCerts(), true);
		String pem = MSKeyStoreUtil.getCertificateInBase64(p12.getPath(), alias, alias + "p12", true);
		String answer = httpc.registerUser(alias, hipAnswer(httpc.reserveUser(alias)), pem);
		if (httpc.getLastCode() != 201)
			throw new IOException(answer);
		return ctx;
	}
}
