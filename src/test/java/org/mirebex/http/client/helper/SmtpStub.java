package org.mirebex.http.client.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Starts the SMTP stand-in of stubs/ and reads the messages it stores. */
public class SmtpStub {

	static int port;

	/** Starts it on a free port and points the server's email.properties at it. */
	static Process start(File confDir, File mailDir) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		confDir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(confDir, "email.properties"))) {
			out.write(("mail.host=127.0.0.1\nmail.port=" + port + "\nmail.username=mailer\nmail.password=mailpw\n"
					+ "mail.from=fico@example.com\nmail.helo=localhost\n").getBytes());
		}
		Process p = new ProcessBuilder("/usr/bin/python3", "stubs/smtp_stub.py", "" + port, "mailer", "mailpw", mailDir.getPath())
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (line == null || !line.startsWith("SMTP stand-in"))
			throw new IOException("SMTP stand-in did not start: " + line);
		return p;
	}

	/** The first stored message holding text, waiting up to ten seconds for it. */
	static String waitForMail(File mailDir, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			File[] files = mailDir.listFiles();
			if (files != null)
				for (File f : files) {
					String m = new String(Files.readAllBytes(f.toPath()), "UTF-8");
					if (m.contains(text))
						return m;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail with " + text);
	}
}
