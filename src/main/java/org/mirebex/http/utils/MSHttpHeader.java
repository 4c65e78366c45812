/*
 * Stateless helpers for an HTTP server: build and parse byte Range values, split request targets,
 * map file suffixes to a MIME type plus a text or binary flag, turn filter strings into
 * like-clause fragments, parse parameter strings into maps with defaults, clamp integers, and pick
 * a user's key from semicolon lists. getNotNullParMap passes its map through checkParams; the
 * other methods stand alone.
 */
package org.mirebex.http.utils;

import java.util.HashMap;
import java.util.Map;

public class MSHttpHeader {

	public final static String MIME_TYPE_BIN = "bin";
	public final static String MIME_TYPE_TXT = "txt";

	public static String getNotNullPar(String pValue) {
		return (pValue == null) ? "" : pValue.trim();
	}

	/**
	 * ranges needs at least two elements, and -1 as the end means open: {0,-1} gives "bytes=0-",
	 * {0,499,1000} gives "bytes=0-499/1000".
	 */
	public static String createRange(long[] ranges) {
		String to = ranges[1] == -1 ? "-" : ("-" + ranges[1]);
		String size = ranges.length > 2 ? ("/" + ranges[2]) : "";
		return "bytes=" + ranges[0] + to + size;
	}

	/**
	 * "bytes=100-199/500" gives {100,199,500}. For "bytes=100-", split drops the trailing empty
	 * part, so reading index 1 throws and the end becomes -1, and the size becomes 0. A start that
	 * will not parse returns null.
	 */
	public static long[] getRange(String rangeStr) {
		long[] ranges = new long[3];
		String[] rangeStrs = null;
		int indxSlash = rangeStr.indexOf("/");
		try {
			if (indxSlash < 0) {
				indxSlash = rangeStr.length();
			}
			rangeStrs = rangeStr.substring(rangeStr.indexOf("=") + 1, indxSlash).split("-");
			ranges[0] = Long.parseLong(rangeStrs[0]);
		} catch (Exception ex) {
			return null;
		}
		try {
			ranges[1] = Long.parseLong(rangeStrs[1]);
		} catch (Exception ex) {
			ranges[1] = -1;
		}
		try {
			ranges[2] = Long.parseLong(rangeStr.substring(indxSlash + 1));
		} catch (Exception ex) {
			ranges[2] = 0;
		}
		return ranges;
	}

	/**
	 * "/Docs/A%20B?x=1" becomes "/docs/a b", splits to {"", "docs", "a b"}, then slot 0 is
	 * replaced by the whole path.
	 */
	public static String[] getTargets(String target) {
		target = target.replace("%20", " ").trim().toLowerCase();
		int posQmark = target.indexOf("?");
		if (posQmark < 0) {
			posQmark = target.length();
		}
		String t = target.substring(0, posQmark);
		String[] ts = t.split("/");
		if (ts.length > 1) {
			ts[0] = t;
		}
		return ts;
	}

	/**
	 * Suffix checks are case-sensitive; any unlisted suffix is served as text/html.
	 */
	public static String[] getMIMEType(String filename) {
		if (filename.endsWith(".js")) {
			return new String[] { "application/javascript", MIME_TYPE_TXT };
		}
		if (filename.endsWith(".css")) {
			return new String[] { "text/css", MIME_TYPE_TXT };
		}
		if (filename.endsWith(".gif")) {
			return new String[] { "image/gif", MIME_TYPE_BIN };
		}
		if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
			return new String[] { "image/jpeg", MIME_TYPE_BIN };
		}
		if (filename.endsWith(".png")) {
			return new String[] { "image/png", MIME_TYPE_BIN };
		}
		if (filename.endsWith(".zip")) {
			return new String[] { "application/zip", MIME_TYPE_BIN };
		}
		if (filename.endsWith(".xml")) {
			return new String[] { "text/xml", MIME_TYPE_TXT };
		}
		if (filename.endsWith(".xsl")) {
			return new String[] { "text/xsl", MIME_TYPE_TXT };
		}
		return new String[] { "text/html", MIME_TYPE_TXT };
	}

	/**
	 * Only .css, .gif, .jpg, .js and .png count as secondary; .jpeg and everything else is
	 * primary.
	 */
	public static boolean isPrimaryResource(String filename) {
		if (filename.endsWith(".css") || filename.endsWith(".gif") || filename.endsWith(".jpg") || filename.endsWith(".js")) {
			return false;
		}
		if (filename.endsWith(".png")) {
			return false;
		}
		return true;
	}

	/**
	 * "name=ab*;city=x" becomes "name like 'ab%' AND city like 'x'"; spaces, quotes, brackets and
	 * similar characters are removed first, and null or empty gives "".
	 */
	public static String buildWhere(String pValue) {
		if ((pValue == null) || (pValue.length() <= 0)) {
			return "";
		}
		pValue = pValue.replaceAll("[=]+", ":");
		pValue = pValue.replaceAll("[ &|\\+$\\[\\]{},'\\)\\(]+", "");
		pValue = pValue.replaceAll("[;]+", ";");
		pValue = pValue.replaceAll("^;", "");
		pValue = pValue.replaceAll(";$", "");
		pValue = pValue.replaceAll("[:]+", ":");
		pValue = pValue.replaceAll(":", " like '");
		pValue = pValue.replaceAll(";", "' AND ");
		pValue = pValue.replaceAll("[*]+", "%");
		return pValue + "'";
	}

	/**
	 * Only entries with ':' after the first character count; "a:b:c" maps a to b, and later
	 * duplicates overwrite earlier ones.
	 */
	public static Map<String, String> getNotNullParMap(String pValue, String[][] parsToChk) {
		String q = getNotNullPar(pValue) + ";";
		String[] params = q.split(";");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			if (param.indexOf(':') > 0) {
				map.put(param.split(":", -1)[0].trim(), param.split(":", -1)[1].trim());
			}
		}
		return checkParams(map, parsToChk);
	}

	/**
	 * Unparsable text falls back to defVal before clamping: ("500",10,1,100) gives 100,
	 * ("x",10,1,100) gives 10.
	 */
	public static int getNotNullInt(String pValue, int defVal, int minVal, int maxVal) {
		int val = defVal;
		try {
			val = Integer.parseInt(pValue);
		} catch (Exception e) {
		}
		if (val < minVal) {
			return minVal;
		}
		if (val > maxVal) {
			return maxVal;
		}
		return val;
	}

	/**
	 * Each row is {name, default}; keys that are absent or null are filled in, and the same map is
	 * returned.
	 */
	public static Map<String, String> checkParams(Map<String, String> map, String[][] parsToChk) {
		for (String[] p : parsToChk) {
			if (map.get(p[0]) == null) {
				map.put(p[0], p[1]);
			}
		}
		return map;
	}

	/**
	 * to and keys are parallel lists, and keys has one extra last element: user "b", "a;b",
	 * "k1;k2;K" gives {"k2;", "K"}; no match gives null.
	 */
	public static String[] getKey(String usrid, String to, String keys) {
		String[] tolist = to.split(";");
		String[] klist = keys.split(";");
		for (int i = 0; i < tolist.length; i++) {
			if (tolist[i].equals(usrid)) {
				return new String[] { klist[i] + ";", klist[klist.length - 1] };
			}
		}
		return null;
	}
}
