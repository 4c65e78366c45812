package org.mirebex.util.str;

public class StringUtils {

	/**
	 * Trims every non-null field in place and returns the same array.
	 */
	public static String[] trimIt(String[] fields) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null)
				fields[i] = fields[i].trim();
		}
		return fields;
	}
}
