/*
 * Creates named java.util.logging loggers that take the global logger's level. When a directory is
 * given, each logger also writes to rotating files there. Every file handler created is kept in a
 * shared list so that closeAllHandlers can flush and close all of them together.
 */
package org.mirebex.utils.logger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggerManager {

	public static int MAX_FILE_LEN_BYTES = 1024 * 1024;
	private static final DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	private static Vector<Handler> handlers = new Vector<Handler>();

	public static Logger createLogger(final String filePath, final String name) throws IOException {

		String t = format.format(System.currentTimeMillis());

		Logger logger = Logger.getLogger(name);
		// A null global level makes this logger inherit its parent's level.
		logger.setLevel(LogManager.getLogManager().getLogger("global").getLevel());

		if (filePath != null) {

			final File fpath = new File(filePath);
			if (!fpath.exists()) {
				fpath.mkdirs();
			}

			// Rotates over two files of MAX_FILE_LEN_BYTES (1 MiB) each, named like
			// name.<yyyyMMdd'T'HHmmss>_0_0.log, where %g is the rotation generation and %u a
			// number keeping names unique.
			FileHandler fileHandler = new FileHandler(fpath.getAbsolutePath() + File.separator + name + "." + t + "_%g_%u.log", MAX_FILE_LEN_BYTES, 2);

			// Output from this logger then goes only to its file; a file that cannot be opened
			// leaves the logger writing to the console, as the callers' fallback expects.
			logger.setUseParentHandlers(false);

			fileHandler.setFormatter(new BriefLogFormatter());
			logger.addHandler(fileHandler);
			handlers.add(fileHandler);
		}

		return logger;
	}

	public static void closeAllHandlers() {
		for (final Handler h : handlers) {
			// An exception from one handler is swallowed so that the remaining handlers still get
			// flushed and closed.
			try {
				h.flush();
				h.close();
			} catch (final Exception e) {
			}
		}
	}
}
