package org.mirebex.util.datastruct.impl;

import java.security.SecureRandom;
import java.util.Random;

import org.mirebex.util.datastruct.MSCacheLoader;

/**
 * Loader returning 32 random bytes, or the bytes of the supplied string if one is given
 */
public class CacheRandomLoader implements MSCacheLoader<String, byte[]> {

	private static final Random rnd = new SecureRandom();
	private byte[] rndbytes;

	@Override
	public byte[] load(String key, Object req) {

		// The key is ignored. req, when given, must be a String; otherwise 32 fresh random bytes
		// are returned.
		if (req == null) {
			rndbytes = new byte[32];
			rnd.nextBytes(rndbytes);
			return rndbytes;
		} else {
			return ((String) req).getBytes();
		}
	}
}
