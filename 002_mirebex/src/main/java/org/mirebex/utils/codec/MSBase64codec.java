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
	 * Standard Base64 broken into lines of lineLength characters.
	 */
	public static String encode(byte[] data, int lineLength) {
		String text = encode(data);
		StringBuilder sb = new StringBuilder(text.length() + text.length() / lineLength + 1);
		for (int i = 0; i < text.length(); i += lineLength) {
			if (i > 0)
				sb.append('\n');
			sb.append(text, i, Math.min(text.length(), i + lineLength));
		}
		return sb.toString();
	}

	/**
	 * Line breaks and other white space are ignored.
	 */
	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}
}
