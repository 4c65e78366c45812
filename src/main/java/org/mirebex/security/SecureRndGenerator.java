/*
 * Fills a given array from one shared SecureRandom and returns that array.
 */
package org.mirebex.security;

import java.security.SecureRandom;

public class SecureRndGenerator {

	public static SecureRandom secRnd = new SecureRandom();

	public static byte[] fill(byte[] bytes) {
		secRnd.nextBytes(bytes);
		return bytes;
	}
}
