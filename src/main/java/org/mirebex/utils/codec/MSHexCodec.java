/*
 * Formats bytes as uppercase hex with two digits per byte, e.g. {0x0A} gives "0A".
 */
package org.mirebex.utils.codec;

import java.math.BigInteger;

public class MSHexCodec {
	public static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
}
