package org.mirebex.utils.codec;

import java.util.Base64;

public class MSBase64codec {

	/**
	 * Standard Base64 on one line. A null array throws NullPointerException.
	 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Standard Base64 broken into lines of lineLength characters, rounded down to a multiple of 4.
	 */
	public static String encode(byte[] data, int lineLength) {
		return Base64.getMimeEncoder(lineLength, new byte[] { '\n' }).encodeToString(data);
	}

	/**
	 * Line breaks and other white space are ignored.
	 */
	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}
}
