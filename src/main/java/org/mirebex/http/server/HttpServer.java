/*
 * Starts an HTTP or HTTPS server and sends each request to a task chosen from the request path.
 * main loads and unlocks the XML server context, starts the storage manager and can stop early to
 * change the context password. Otherwise it sets up task properties, logging and optional SMTP
 * settings. It then binds a socket and registers a shutdown hook. The static logger and request
 * counter are shared by every handle call, so handle relies on main having created the logger
 * first.
 */
package org.mirebex.http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBException;

import org.mirebex.http.context.helper.CommandLineHelper;
import org.mirebex.http.context.helper.ServerContext;
import org.mirebex.http.exception.OwnerException;
import org.mirebex.http.server.task.AdminTask;
import org.mirebex.http.server.task.HelpTask;
import org.mirebex.http.server.task.HtmlTask;
import org.mirebex.http.server.task.NullTask;
import org.mirebex.http.server.task.PurgeTask;
import org.mirebex.http.server.task.RetrieveTask;
import org.mirebex.http.server.task.SaveTask;
import org.mirebex.http.server.task.ServicesTask;
import org.mirebex.http.server.task.SizeTask;
import org.mirebex.http.server.task.Task;
import org.mirebex.http.server.task.TokenTask;
import org.mirebex.http.utils.MSHttpHeader;
import org.mirebex.storage.StorageManager;
import org.mirebex.utils.logger.LoggerManager;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.simpleframework.util.thread.DirectExecutor;

public class HttpServer implements Container {

	/**
	 * Runs each selected task; it is created once per server instance in the constructor.
	 */
	DirectExecutor executor = null;
	/**
	 * Shared by all requests and used only to number the log line for each request.
	 */
	private static long countRequests = 0;
	/**
	 * Stays null until main creates it after the log level is set; handle logs through it, so
	 * requests can only be logged once main has reached that step.
	 */
	private static Logger httpSvrLogger = null;
	private final static String _HTTP_SRV_VERS = "0.6a";

	// get external IP
	public static String getExtIP() throws SocketException {

		try {

			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

			while (nis.hasMoreElements()) {

				NetworkInterface ni = nis.nextElement();
				System.out.println("--" + ni.getDisplayName() + ",more:"
						+ nis.hasMoreElements());

				Enumeration<InetAddress> ee = ni.getInetAddresses();
				InetAddress i = null;

				while (ee.hasMoreElements()) {
					i = ee.nextElement();
					String ip = i.getHostAddress();
					System.out.println(ip);
					if (i.isAnyLocalAddress() || i.isLoopbackAddress()
							|| i.isLinkLocalAddress() || ip.contains(":")
							|| ip.startsWith("127.") || ip.startsWith("192.168"))
						continue; // skip ipv6 and local addresses
					else
						return ip; // hope to find a public IP...

				}
			}
		} catch (Exception err) {
		}
		// Reached when no address passed the filter or when an exception was swallowed above.
		return "127.0.0.1";
	}

	public HttpServer() {

		executor = new DirectExecutor();
	}

	/**
	 * Container interface implementation. Selects a task from the request
	 * target and runs it on the executor.
	 */
	public void handle(Request request, Response response) {

		countRequests++;

		String actionName = null;

		try {
			// Index 1 is taken as the action name. If getTargets throws or returns fewer than two
			// elements, actionName stays null and selectTask treats it as the home page.
			String[] targets = MSHttpHeader.getTargets(request.getTarget());
			actionName = targets[1];
		} catch (Exception e) {
		}

		httpSvrLogger.log(
				Level.INFO,
				new StringBuilder("handling request #").append(countRequests)
						.append(" for actionName[").append(request.getTarget())
						.append("]:").append(actionName).toString());

		// The task is built fresh for every request, so tasks share no per-request state through
		// this class.
		executor.execute(selectTask(request, response, actionName));
	}

	/**
	 * main method. Here is where all the lifecycle takes place: creating a
	 * server which uses our containerInterface, registering a shutdown hooking
	 * for a clean shutdown, creating a connection, making a connect and bind to
	 * a listening socket which will serve all client requests.
	 */
	public static void main(String[] list) {

		System.out.println("Server Version:\t" + _HTTP_SRV_VERS
				+ "\n==========================\n");

		// The help check comes before any file or password is touched, so -? works without a
		// context file and exits with status 1.
		if (CommandLineHelper.existParam(list, "-?")) {
			System.out
					.println("\nusage: HttpServer [-c <server context filepath>] [-p <password>] [-pwd] [-p12pwd <pkcs12 cert password>] [-a]");
			System.out
					.println("-c:\tserver context file. Default is server.xml.");
			System.out.println("-p:\tserver context file password.");
			System.out.println("-p12pwd:\tpkcs12 certificate password.");
			System.out.println("-a:\tprints admin accounts on console.");
			System.out
					.println("-pwd:\tchanges server context file password. The server must be stopped.");

			System.exit(1);
		}

		ServerContext ctx = null;

		try {

			CommandLineHelper.checkJRE();

			// load context object from XML file.
			String ctxfilename = CommandLineHelper.getParam(list, "-c",
					"server.xml");

			System.out.println("\nLoading configuration from context file: "
					+ ctxfilename);

			// If loading the context fails, the JAXBException handler below exits with status 8.
			ctx = (ServerContext) ServerContext.loadFromFile(ctxfilename,
					ServerContext.class);

			// check the context password before anything else
			String pwd = CommandLineHelper.getPassword(list, "-p",
					"Please Enter Server Context Password: ");

			// The password is checked before the storage manager starts, because
			// StorageManager.init receives the unlocked context.
			ctx.checkAndSetPwd(pwd);

			// init storage manager
			System.out.println("\nStorage Manager init:\n==========================");

			StorageManager stoMangr = StorageManager.init(ctx);

			// let's check if we have to change the server password instead
			if (CommandLineHelper.existParam(list, "-pwd")) {

				System.out.println("\nOperation:\tChange Server Context Password");

				// wait for the confirmation of new password
				char[] pwdChs = System.console().readPassword(
						"Please Enter the New Server Context Password: ");

				String pwd2 = new String(pwdChs);

				pwdChs = System.console().readPassword(
						"Please Confirm the New Server Context Password: ");

				// pwd2 cannot be null here. Mismatched or empty entries exit with 30.
				if ((pwd2 == null) || pwd2.isEmpty() || !pwd2.equals(new String(pwdChs))) {
					System.out.println("Password not valid or empty.");
					System.exit(30);
				}

				// change the stored password
				if (stoMangr.changePwd(pwd, pwd2) > 0) {
					// change also the password in the context file
					ctx.changePwd(pwd, pwd2);
					ctx.saveToFile(true);
					System.out.println("Server Context Password Changed.");
				}

				return;
			}

			// accounts
			if (CommandLineHelper.existParam(list, "-a")) {
				System.out
						.println("\nServer Admin Accounts:\n==========================");

				for (ServerContext.ServerAdmin adm : ctx.getAdmins()) {

					System.out.println(adm.getAccountUid() + ":"
							+ adm.getAccountPwd());
				}
			}

			System.out.println("\nMax file life in hours: \t"
					+ ctx.getMaxLifeH());
			System.out.println("Max file size in MB: \t" + ctx.getMaxSizeMb());

			System.out.println("\nArchive path: \t" + ctx.getArchivePath());
			System.out.println("Log path: \t" + ctx.getLogPath());
			
			// The temp directory is created only when missing, and the printed result shows
			// whether mkdirs succeeded.
			File tmpdir = new File(ctx.getTmpPath());
			//make tmp dir if not exists
			if (!tmpdir.exists()) {
				System.out.printf("Tmp path: \t%s successfully created: %s",ctx.getTmpPath(),tmpdir.mkdirs());
			}

			// The context must be set before getPropsAsStr and before any task runs, since tasks
			// read their settings through Task.
			Task.setContext(ctx);

			System.out.println("\nTask properties: \n==========================\n"
					+ Task.getPropsAsStr());

			// audit
			System.out.println("\nAudit level: \t" + ctx.getAuditLevel());
			System.out.println("Monitor level: \t" + ctx.getMonitorLevel());
			System.out.println("Log level: \t" + ctx.getLogLevel());

			// let's alter the defaults of the log manager...
			LogManager.getLogManager().getLogger(Logger.GLOBAL_LOGGER_NAME)
					.setLevel(ctx.getLogLevel());

			httpSvrLogger = LoggerManager.createLogger(null, "HttpServer");

			// get the email.properties file
			String emailprop = ctx.getConfigPath() + "email.properties";
			System.out.print("Loading SMTP properties file [optional] at "
					+ emailprop + "...");

			// SMTP settings are optional: any failure to open or parse the file leaves emailProp
			// null, and the server still starts.
			try {
				FileInputStream propsfile = new FileInputStream(new File(
						emailprop));
				Properties props = new Properties();
				props.load(propsfile);
				propsfile.close();
				ctx.emailProp = props;

				System.out.println("OK");
			} catch (Exception ex) {
				System.out.println("not found");
				ctx.emailProp = null;
			}

			// create the HttpServer instance
			Container container = new HttpServer();

			// create the server
			Server server = new ContainerServer(container);
			Connection connection = new SocketConnection(server);

			// opens a listening socket to the address in the parameter
			String hostExtIp = (ctx.getHost() == null )? getExtIP(): ctx.getHost();
			ctx.setHost(hostExtIp);
			SocketAddress address = new InetSocketAddress(hostExtIp,
					ctx.getPort());

			System.out.print("\nAttempting to listen on host: "
					+ hostExtIp + ", port: " + ctx.getPort());

			// The SSL path loads a PKCS12 keystore, builds key managers from it and binds with
			// that SSLContext; otherwise the socket is bound as plain HTTP.
			if (ctx.isSslProtocol()) {

				// check password from CLI if any
				String p12pwd = CommandLineHelper.getPassword(list, "-p12pwd",
						"Please Enter Certificate Password (never sent over the network):");

				// The certificate password is kept on the context so it can be reused for both the
				// keystore load and the key manager init below.
				ctx.setKeystorePwd(p12pwd);

				SSLContext sslCtx = SSLContext.getInstance(ctx
						.getSslProtocol());
				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());

				System.out
						.print("[" + sslCtx.getProtocol() + ", "
								+ sslCtx.getProvider() + ","
								+ kmf.getAlgorithm() + "]: ");

				System.out.print("...");

				// Load initial keystore
				KeyStore tmpKs = KeyStore.getInstance("PKCS12");

				System.out
						.println("\n\tKeyStore Provider:\t\t"
								+ tmpKs.getProvider().getName() + ", Type: "
								+ tmpKs.getType());
				System.out.println("\tLoading PKCS12 Certificate:\t"
						+ ctx.getKeystorePath());

				File file = new File(ctx.getKeystorePath());

				FileInputStream fin = null;

				// When the keystore file is missing, fin stays null and KeyStore.load(null, …)
				// creates an empty keystore. The alias lookup below then throws
				// NoSuchElementException, which exits with status 6.
				if (file.exists())
					fin = new FileInputStream(file);

				// Fill keystore object
				tmpKs.load(fin, ctx.getKeystorePwd().toCharArray());
				if (fin != null)
					fin.close();

				// look up the first certificate (fails if the keystore is empty)
				tmpKs.getCertificate(tmpKs.aliases().nextElement());

				// Init key manager
				kmf.init(tmpKs, ctx.getKeystorePwd().toCharArray());

				// Get key managers list
				KeyManager[] kmList = kmf.getKeyManagers();

				// Init ssl context object
				sslCtx.init(kmList, null, null);

				// sslCtx.init was given null trust managers and a null random source, so the JSSE
				// defaults apply to both.
				connection.connect(address, sslCtx);
			} else // not SSL
			{
				System.out.print("[NO SSL]:...");
				connection.connect(address);
			}

			// create http prefix (without file path)
			ctx.httpPrefix = new StringBuilder()
									  .append("http")
									  .append(ctx.isSslProtocol() ? "s" : "")
									  .append("://").append(ctx.getHost()).append(":").append(ctx.getPort()).toString();

			// system shutdown hook
			Runtime.getRuntime().addShutdownHook(new HttpServerShutdown());

			System.out
					.printf("Port Bind: OK%n%n%nFor FiCo Admin console, open your browser at:%s/html/admin/admin-login.html%n-- welcome message --%n%s%n%nStart handling requests...%n",
							ctx.httpPrefix, ctx.getWelcome());
			
			//save context update
			ctx.saveToFile(true);			

		} catch (NoSuchAlgorithmException e) {
			System.err
					.println(new StringBuilder(
							"SEVERE: SSL Init problem: No such algorithm:")
							.append(e.getMessage())
							.append("\nShutting Down...").toString());

			// closing logging services before ending
			LoggerManager.closeAllHandlers();

			System.exit(4);
		} catch (GeneralSecurityException e) {
			System.err.println("SEVERE: General Security Problem: "
					+ e.getMessage() + "\nShutting Down...");

			// closing logging services before ending
			LoggerManager.closeAllHandlers();

			System.exit(5);
		} catch (NoSuchElementException e) {
			System.err.println("SEVERE: KeyStore Problem: " + e.getMessage()
					+ "\nShutting Down...");

			// closing logging services before ending
			LoggerManager.closeAllHandlers();

			System.exit(6);

		} catch (SQLException e) {
			System.err.println("SEVERE: Storage File: " + e.getMessage()
					+ ".\nShutting Down...");
			System.exit(2);
		} catch (IOException e) {
			System.err.println("SEVERE: Connection Problem: " + e.getMessage()
					+ "\nShutting Down...");

			// closing logging services before ending
			LoggerManager.closeAllHandlers();

			System.exit(7);
		} catch (JAXBException e) {
			System.err.println(new StringBuilder("SEVERE: Context File: ").append(e.getMessage()).append("\nShutting Down...").toString());
			// closing logging services before ending
			LoggerManager.closeAllHandlers();

			System.exit(8);
		} catch (OwnerException e) {
			System.err.println(new StringBuilder("SEVERE: Security Problem: ").append(e.getMessage()).append("\nShutting Down...").toString());
			// closing logging services before ending
			LoggerManager.closeAllHandlers();

			System.exit(10);
		} catch (Exception e) {
			System.err.println(new StringBuilder("SEVERE: Generic Problem: ").append(e.getMessage()).append("\nShutting Down...").toString());
			// closing logging services before ending
			LoggerManager.closeAllHandlers();

			System.exit(10);
		}
	}

	/**
	 * Maps an action name to a new task, with a null or empty name meaning the home page and any
	 * unknown name giving a NullTask.
	 */
	private Task selectTask(Request request, Response response,
			String actionName) {

		// The empty check runs before trimming. For example, " SAVE" becomes "save" and gives a
		// SaveTask, but " " passes the check, trims to "" and falls through to NullTask.
		if ((actionName == null) || (actionName.length() == 0))
			actionName = "html"; // home page
		else
			actionName = actionName.toLowerCase().trim();

		// check names...
		if (actionName.equals("save"))
			return new SaveTask(request, response);

		if (actionName.equals("retrieve"))
			return new RetrieveTask(request, response);

		if (actionName.equals("token"))
			return new TokenTask(request, response);

		if (actionName.equals("size"))
			return new SizeTask(request, response);

		if (actionName.equals("html"))
			return new HtmlTask(request, response);

		if (actionName.equals("admin"))
			return new AdminTask(request, response);

		if (actionName.equals("purge"))
			return new PurgeTask(request, response);

		if (actionName.equals("services"))
			return new ServicesTask(request, response);

		if (actionName.equals("help"))
			return new HelpTask(request, response);

		return new NullTask(request, response);
	}
}
