package org.mirebex.security;

/**
 * The OTP mode of the transfers: byte i of a block is XORed with key[(i + shift) % key.length].
 * Encrypting and decrypting are the same operation. The shift is taken from the first key the
 * instance gets, and later keys keep it, so that sender and receiver stay in step.
 */
public class XOREncrypter implements MSCypher {

	private byte[] key = null;
	private int shift = -1;

	public XOREncrypter() {
	}

	public XOREncrypter(int size) {
		setKey(SecureRndGenerator.fill(new byte[size]));
	}

	public XOREncrypter(byte[] src, int off, int len) {
		setKeyClone(src, off, len);
	}

	public void setKeyClone(byte[] src, int len) {
		setKeyClone(src, 0, len);
	}

	public void setKeyClone(byte[] src, int off, int len) {
		byte[] copy = new byte[len];
		System.arraycopy(src, off, copy, 0, len);
		setKey(copy);
	}

	private void setKey(byte[] newKey) {
		key = newKey;
		if (shift < 0)
			shift = (key[0] & 0xFF) % key.length;
	}

	public int encrypt(byte[] in, int offset, int length, byte[] out) {
		for (int i = 0; i < length; i++)
			out[i] = (byte) (in[offset + i] ^ key[(i + shift) % key.length]);
		return length;
	}

	public int decrypt(byte[] in, int length, byte[] out) {
		return encrypt(in, 0, length, out);
	}

	public byte[] getKey() {
		return key;
	}

	public int getShift() {
		return shift;
	}

	public void setShift(int shift) {
		this.shift = shift;
	}

	public int getBlockSize() {
		return key.length;
	}
}
