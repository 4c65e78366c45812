package org.mirebex.utils.compress;

public class MSCompressPack {// hack on CU. All impl classes for compressor
								// should know a bout when block size is to
								// increase

	public static int MIN_BLOCK_SIZE_KB = 1024; //1M by default
	public static int MAX_BLOCK_TIMES = 2;
	public static int MAX_TRIES = 3;

	public static float VERY_GOOD_RATE = 0.22F; // 22%
	public static float GOOD_RATE = 0.66F; // 66%
	public static float BAD_RATE = 0.9F; // 90%

	public int blockSizeToRead = 0;

	public byte[] clrtxt = new byte[0];
	public byte[] cmptxt = new byte[0];
	public byte[] ciptxt = new byte[0];

	public int padding = 16; // bytes

	public int lastSafeSize = 0; // size we can definitely process with no
									// overflow

	public int maxSizeOnNet = 0; // just in case not to exceed more then 2 block
									// sizes from compression
	public int clen = 0;

	public int tries = MAX_TRIES;
	public int hits = 0;

	/**
	 * Size falls back from blockSize to defaultSizeKb*1024, then MIN_BLOCK_SIZE_KB*1024, capped at
	 * maxBlockSize.
	 */
	public MSCompressPack(int blockSize, int defaultSizeKb, int maxBlockSize, int padd, MSCompressLevel level) {
		blockSizeToRead = blockSize;
		if (blockSizeToRead <= 0) blockSizeToRead = 1024 * defaultSizeKb;
		if (blockSizeToRead <= 0) blockSizeToRead = 1024 * MIN_BLOCK_SIZE_KB;
		if (blockSizeToRead > maxBlockSize) blockSizeToRead = maxBlockSize;
		this.padding = padd;
		lastSafeSize = blockSizeToRead;
		clrtxt = new byte[lastSafeSize + padding];
		// With NONE, cmptxt stays empty.
		if (level != MSCompressLevel.NONE) cmptxt = new byte[lastSafeSize + padding];
		// ciptxt shares clrtxt until compression replaces it.
		ciptxt = clrtxt;
		// For a 1048576 block this is 2097152.
		maxSizeOnNet = lastSafeSize * MAX_BLOCK_TIMES;
	}

	public MSCompressLevel adjust(MSCompressLevel compressLevel, float rate, int uncompLen){
		int newSize = 0;
		// Each bad rate uses up one try; when none are left, compression is switched off.
		if (rate > BAD_RATE) { //bad
			if (--tries <=0) { 
				clrtxt = null; clrtxt = cmptxt; blockSizeToRead = lastSafeSize;
				return MSCompressLevel.NONE; 
			}
			// else
			newSize = maxSizeOnNet;
		} else if (rate <= GOOD_RATE) {//good
			if (hits<0) return compressLevel;
			// Growth waits for the third good rate; hits = -1 then stops further growth.
			if (++hits< 3) return compressLevel;
			// or else
			if (rate <= VERY_GOOD_RATE) newSize = (int) (maxSizeOnNet / (rate + 0.15f));else newSize = (int) (maxSizeOnNet / GOOD_RATE);
			hits = -1;
		} else { // in-between -> extrapolate
			// This is 1.1 times maxSizeOnNet.
			newSize = (int) (maxSizeOnNet * (2f - BAD_RATE));
		}
		// Buffers only ever grow, and their old contents are dropped.
		if (newSize > blockSizeToRead) { // adjust only to bigger block
			blockSizeToRead = newSize;
			clrtxt = new byte[newSize + padding];
			cmptxt = new byte[newSize + padding];
		}
		return compressLevel;
	}
}
