/*
 * Compresses a pack's clear buffer and expands compressed bytes, each limited to dataLength.
 */
package org.mirebex.utils.compress;

public interface MSICompressor {
	public byte[] compress(MSCompressPack pack, int dataLength);
	public byte[] expand(byte[] compressedData, int dataLength);
}
