/*
 * Turns java.util.logging records into text for a handler, and appends the stack trace below the
 * message line when a record carries one.
 */
package org.mirebex.utils.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger name and message, then the stack trace of a thrown
 * exception.
 */
public class BriefLogFormatter extends Formatter {

	private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		// The time is the record's own, not the time of formatting, and formatMessage fills in any
		// message parameters.
		sb.append(format.format(new Date(record.getMillis()))).append(' ')
				.append(record.getLevel()).append(' ')
				.append(record.getLoggerName()).append(": ")
				.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			// printStackTrace ends each line itself, so nothing is appended after the trace.
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
