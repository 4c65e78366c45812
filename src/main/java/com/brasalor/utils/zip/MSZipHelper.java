/*
 * Decompresses gzip or zlib byte arrays, and returns the input array unchanged when its header
 * bytes do not match. Both methods share one output buffer and one scratch array, and each call
 * resets them before use.
 */
package com.brasalor.utils.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public class MSZipHelper {
	private Inflater iflr = new Inflater(false);
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	/**
	 * The default scratch size is 512*1024 = 524288 bytes, read when the no-argument constructor
	 * runs.
	 */
	public static int _blocksize = 512*1024;
	
	public MSZipHelper(int blocksize) {
		tmp = new byte[blocksize];
	}
	
	public MSZipHelper(){
		this(_blocksize);
	}
	private byte[] tmp;
	public byte[] gunzip(byte[] bytes,int bytesLen){
		// Only the first bytesLen bytes are used; data without the gzip header bytes is passed
		// through as is.
		if(!(bytesLen>=2 && bytes[0]==31 && bytes[1]==-117)) return bytes;
		try {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes, 0, bytesLen));
			baos.reset();
	        int len;
	        while ((len = gis.read(tmp)) != -1) {
	            baos.write(tmp, 0, len);
	        }
	        gis.close();
		}catch(Exception e){
			throw new IllegalArgumentException("corrupt gzip data", e);
		}finally {
			try{baos.close();}catch(Exception e){}
		}
        // ByteArrayOutputStream ignores close, so its bytes can still be copied out here.
        return baos.toByteArray();
	}
	
	public byte[] expand(byte[] bytes,int len){
		// Data without one of the three accepted zlib header byte pairs is returned as is.
		if(!(len>=3 && bytes[0]==120 && (bytes[1]==1||bytes[1]==-100||bytes[1]==-38))) return bytes;
		
		iflr.reset();		
		iflr.setInput(bytes, 0, len);
		baos.reset();
		
		int size = 1;
		try {
			// The loop also stops when inflate returns 0 because it needs more input, so truncated
			// data yields what was inflated so far.
			while (!iflr.finished() && size>0) {
				size = iflr.inflate(tmp);			
				baos.write(tmp, 0, size);
			}
		}catch(Exception ex){
			throw new IllegalArgumentException("corrupt zlib data", ex);
		}finally {
			try{baos.close();}catch(Exception e){}
		}		
		return baos.toByteArray();
	}
}
