package org.mirebex.http.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mirebex.http.context.AContext;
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
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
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
}
