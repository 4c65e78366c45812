package org.mirebex.security;

import javax.crypto.SecretKey;

/**
 * A key derived from a password, with the salt it was derived with.
 */
public class SecretKeyWrapper {
	public SecretKey key;
	public byte[] salt;
}
