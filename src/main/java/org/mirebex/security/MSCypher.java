package org.mirebex.security;

/**
 * A block cipher of the transfers. Output starts at out[0], the result is the count of bytes
 * written, and in and out may be the same array.
 */
public interface MSCypher {

	int encrypt(byte[] in, int offset, int length, byte[] out) throws Exception;

	int decrypt(byte[] in, int length, byte[] out) throws Exception;

	int getBlockSize();
}
