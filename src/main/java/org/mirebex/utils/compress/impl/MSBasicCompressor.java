package org.mirebex.utils.compress.impl;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.mirebex.utils.compress.MSCompressLevel;
import org.mirebex.utils.compress.MSCompressPack;
import org.mirebex.utils.compress.MSICompressor;

/**
 * Shares one Deflater, one Inflater and its buffers across all calls on an instance.
 */
public class MSBasicCompressor implements MSICompressor {
	
	// deflate level per MSCompressLevel ordinal: MIN, MAX, NONE, AUTO
	static int[] levMap = new int[] { Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION, Deflater.NO_COMPRESSION, 8 };
	private final Deflater dfl; 
	private final Inflater iflr = new Inflater(false);
	public static int blocksize = 1024*512;
	public MSBasicCompressor(MSCompressLevel level){
		if (level==null) level = MSCompressLevel.AUTO;
		// AUTO maps to level 8; nowrap false means zlib framing.
		dfl = new Deflater(levMap[level.ordinal()], false);
		iflr.reset();
	}
	
	@Override
	public byte[] compress(MSCompressPack pack, int len){
		// Reset lets one Deflater serve every block.
		dfl.reset();		
		dfl.setInput(pack.clrtxt, 0, len);
		dfl.finish();
		pack.clen = 0;
		try{
			while(!dfl.finished()){
				// Output is appended at clen, at most blockSizeToRead bytes per call.
				pack.clen += dfl.deflate(pack.cmptxt, pack.clen, pack.blockSizeToRead);
			}
			pack.ciptxt = pack.cmptxt;
		}catch(ArrayIndexOutOfBoundsException ex){
			// in case one stalls and does not even feet into lastSafeSize with compression's ccb
			pack.clen = len;
			// When cmptxt overflows, the clear bytes are sent instead, with clen = len.
			pack.ciptxt = pack.clrtxt;
		}			
		return pack.ciptxt;
	}
	
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private byte[] tmp = new byte[MSBasicCompressor.blocksize];
	@Override
	public byte[] expand(byte[] compressed, int len){		
		iflr.reset();
		iflr.setInput(compressed, 0, len);		
		baos.reset();
		int disz = 1;		
		try{
			// Stops at the stream end or when inflate returns nothing, e.g. on truncated input.
			while((!iflr.finished()) && disz>0){
				disz = iflr.inflate(tmp);
				baos.write(tmp, 0, disz);				
			}
		}catch(Exception ex){
			// corrupt data fails the block instead of passing on what was inflated before it
			throw new IllegalArgumentException("corrupt compressed data", ex);
		}finally{
			try{baos.close();}catch(Exception ex){}
		}
		return baos.toByteArray();
	}
}
