/*
 * Encrypts and decrypts with AES in CBC mode under one key and one IV, both fixed when the
 * instance is built. A key comes from raw bytes or from a password run through PBKDF2 with a salt.
 * The returned wrapper keeps that salt so the key can be derived again. Each call builds a new
 * Cipher from the stored key and IV, so calls share no cipher state and may run in any order.
 */
package org.mirebex.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with 128-bit keys. Every call is a whole CBC run from the IV of the
 * instance, so each block of a transfer can be encrypted and decrypted alone.
 */
public class AESEncrypter implements MSCypher {

	static final String _ALG = "AES/CBC/PKCS5Padding";
	// the web admin console derives the same key in the browser
	static final int _ITERATIONS = 1024;
	static final int _KEY_BITS = 128;

	private final SecretKey key;
	private final byte[] iv;

	public AESEncrypter(SecretKey key) {
		// A new random IV of 16 bytes, the AES block size.
		this(key, SecureRndGenerator.fill(new byte[16]));
	}

	public AESEncrypter(SecretKey key, byte[] iv) {
		this.key = key;
		// Cloned, so a caller that later changes its own array cannot change the IV that every
		// later call uses.
		this.iv = iv.clone();
	}

	public static SecretKey generateSecretKey(byte[] raw) {
		return new SecretKeySpec(raw, "AES");
	}

	public static SecretKeyWrapper generateSecretKey(String password) throws GeneralSecurityException {
		return generateSecretKey(password, SecureRndGenerator.fill(new byte[16]));
	}

	public static SecretKeyWrapper generateSecretKey(String password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// The same password and salt always give the same 128-bit key, which is how decryptForMe
		// rebuilds a profile key from its stored salt.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, _ITERATIONS, _KEY_BITS);
		SecretKeyWrapper wrapper = new SecretKeyWrapper();
		wrapper.key = generateSecretKey(factory.generateSecret(spec).getEncoded());
		wrapper.salt = salt;
		return wrapper;
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(_ALG);
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}

	public byte[] encrypt(byte[] clear) throws GeneralSecurityException {
		return cipher(Cipher.ENCRYPT_MODE).doFinal(clear);
	}

	public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
		return cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
	}

	public int encrypt(byte[] in, int offset, int length, byte[] out) throws GeneralSecurityException {
		// PKCS5 padding makes the output up to one block longer than length: 100 bytes give 112
		// and 96 bytes give 112, so out needs room for that.
		return cipher(Cipher.ENCRYPT_MODE).doFinal(in, offset, length, out, 0);
	}

	public int decrypt(byte[] in, int length, byte[] out) throws GeneralSecurityException {
		return cipher(Cipher.DECRYPT_MODE).doFinal(in, 0, length, out, 0);
	}

	public byte[] getIV() {
		return iv.clone();
	}

	public int getBlockSize() {
		return 16;
	}
}
