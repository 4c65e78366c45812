/*
 * Static helpers that read options from an argument array, taking each option's value from the
 * argument after it. When an option is missing they fall back to a default value or a console
 * prompt. getParamPosition drives the lookups: its -2 result for an absent option makes the value
 * index -1, so the array access throws and the catch picks the fallback.
 */
package org.mirebex.http.context.helper;

import java.io.IOException;
import java.io.PrintStream;

public class CommandLineHelper {

	/**
	 * Default file names; ContextHelper uses the profile and server names when -c is absent.
	 */
	public static final String DEF_PROFILENAME = "profile.xml", DEF_SERVERNAME = "server.xml", DEF_MSGFILENAME = "msgs.xml";

	public static String getParam(final String[] args, final String option) {
		return getParam(args, option, null);
	}

	public static String getParam(final String[] args, final String option, final String defaultVal) {
		try {
			// Example: an absent option gives -2+1 = -1, and an option given as the last argument
			// gives args.length; both throw and yield defaultVal, as does any other exception.
			return args[getParamPosition(args, option) + 1].trim();
		} catch (final Exception e) {
			return defaultVal;
		}
	}

	public static String getParamPrompt(final String[] args, final String option, final String prompt) throws IOException {
		try {
			return args[getParamPosition(args, option) + 1];
		} catch (final Exception e) {
			// A value from the arguments is returned untrimmed, but typed input is trimmed; blank
			// input raises IOException.
			final String val = System.console().readLine(prompt);
			if (val == null || val.trim().length() == 0)
				throw new IOException("Please insert a not empty value");
			return val.trim();
		}
	}

	/**
	 * The option anywhere in the arguments returns defaultVal. Otherwise the user is prompted,
	 * and the input is returned untrimmed.
	 */
	public static String exitParamPrompt(final String[] args, final String option, final String prompt, final String defaultVal) throws IOException {
		if (getParamPosition(args, option) >= 0)
			return defaultVal;
		// else
		final String val = System.console().readLine(prompt);
		if (val == null || val.trim().length() == 0)
			throw new IOException("Please insert a not empty value");
		return val;
	}

	public static String getPassword(final String[] args, final String option, final String prompt) throws IOException {
		try {
			return args[getParamPosition(args, option) + 1];
		} catch (final Exception e) {
			// readPassword hides the typed input; a null or zero-length array raises IOException,
			// while a value from the arguments is returned as given.
			final char[] val = System.console().readPassword(prompt);
			if (val == null || val.length == 0)
				throw new IOException("Please insert a not empty value");
			return new String(val);
		}
	}

	public static int getParamPosition(final String[] args, final String param) {
		for (int i = 0; i < args.length; i++)
			if (args[i].equals(param))
				return i;
		// Returns -2 rather than -1 so that position + 1 is still out of range; callers testing >=
		// 0 treat it as absent.
		return -2;
	}

	public static boolean existParam(final String[] args, final String param) {
		for (int i = 0; i < args.length; i++)
			if (args[i].equals(param))
				return true;
		return false;
	}

	public static int readInt(final String question, final int defaultVal) {
		try {
			final String line = System.console().readLine(question);
			// Any failure, including a missing console, null input or non-numeric text, returns
			// defaultVal.
			return Integer.parseInt(line.trim());
		} catch (final Exception ex) {
			return defaultVal;
		}
	}

	public static void printOptions(final String[] args, final PrintStream out) {
		out.println("#args:" + args.length);
		for (final String arg : args)
			out.format("\t|%s|%n", arg);
	}

	public static String readStr(final String question, final String defaultVal) {
		try {
			final String line = System.console().readLine(question);
			// Empty input gives defaultVal, but whitespace-only input is trimmed to an empty
			// string.
			return (line == null || line.length() == 0) ? defaultVal : line.trim();
		} catch (final Exception ex) {
			return defaultVal;
		}
	}

	public static void checkJRE() throws Exception {
		System.out.println("JRE Provider:\t" + System.getProperty("java.vendor"));
		final String v = System.getProperty("java.version");
		System.out.println("JRE Version:\t" + v);
		final int lastDot = v.lastIndexOf(".");
		// Only the part before the last dot is parsed, so a three-part version keeps its first two
		// parts and a value without a dot is parsed whole; text that parseDouble rejects throws
		// NumberFormatException.
		final double vers = Double.parseDouble(lastDot < 0 ? v : v.substring(0, lastDot));
		if (vers < 1.6)
			throw new Exception("Required Java minimal version 1.6, please install a newer JRE");
	}

}
