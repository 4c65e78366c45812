/*
 * Static helpers for files and streams: recursive deletion, copying through a byte buffer, a
 * FileChannel transfer or a direct buffer, reading whole streams into strings or byte arrays, and
 * writing strings or bytes through a FileChannel. The File- and String-based overloads create
 * missing parent folders and then delegate to the stream or channel variants. Several helpers
 * close the streams they are given, so callers must not reuse those streams afterwards.
 */
package org.mirebex.util.file;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

@SuppressWarnings("resource")
public class FileIO {
    
    /**
     * A missing directory yields !ifExist, so with ifExist true its absence counts as failure.
     * Results of nested deletes are ignored, and the result comes only from the final
     * dir.delete(), which fails if anything is left inside. A plain file returns false and is not
     * deleted.
     */
    public static boolean deleteDirectory(File dir, boolean ifExist) {
        if(!dir.exists()) return !ifExist;
        
        if(dir.isDirectory()){
            String[] files = dir.list();
            int len = files.length;
            
            for (int i = 0; i < len; i++) {
                File f = new File(dir, files[i]);
                if (f.isDirectory()) {
                    deleteDirectory(f, ifExist);
                }else
                    f.delete();
            }
            return dir.delete();
        }else
            return false;
    }
    
    /**
     * Public and mutable. It sets the block size in copyFileUsingStream and the fallback chunk
     * size in toString.
     */
    public static int DEF_BLOCK_SIZE = 1024; 
    
    /**
     * Copies in DEF_BLOCK_SIZE blocks until read stops returning bytes, then closes both streams
     * and returns the byte total.
     */
    public static long copyFileUsingStream(FileInputStream original, FileOutputStream copy) throws IOException{
        byte[] buffer = new byte[DEF_BLOCK_SIZE];
        long count = 0; 
        int length;
        while ((length = original.read(buffer)) > 0) {
            copy.write(buffer, 0, length);
            count += length;
        }
        original.close();
        copy.close();
        return count;
    }    
    
    public static long copyFile(String original, String copy) throws IOException {
        return copyFile( new File(original), new File(copy));
    }
    
    public static boolean createParentDir(String filename) {
    	return createParentDir(new File(filename));
    }
    
    /**
     * Returns true only when the parent had to be created and mkdirs succeeded. A bare name such
     * as "out.csv" has no parent and returns false.
     */
    public static boolean createParentDir(File file) {
    	if (file.getParentFile() != null && ! file.getParentFile().exists()) {
    	    return file.getParentFile().mkdirs();
    	}
    	
    	return false;
    }

    public static long copyFile(File original, File copy) throws IOException {
        if (copy.getParentFile() != null && ! copy.getParentFile().exists()) {
            copy.getParentFile().mkdirs();
        }
        
        // The delegate already closes both streams, and the second close by try-with-resources has
        // no further effect.
        try (FileInputStream in = new FileInputStream(original); FileOutputStream out = new FileOutputStream(copy)) {
            return copyFile(in, out);
        }
    }
    
    /**
     * The FileOutputStream opened here is closed by the delegate. The input stream is left open
     * for the caller.
     */
    public static long copyFile(InputStream original, File copy) throws IOException {
        if (copy.getParentFile() != null && ! copy.getParentFile().exists()) {
            copy.getParentFile().mkdirs();
        }
        
        return copyFile(original, new FileOutputStream(copy));
    }    
    
    /**
     * direct byte-byte copy file
     * @param original
     * @param copy
     * @throws IOException
     */
    public static long copyFile(FileInputStream original, FileOutputStream copy) throws IOException {
        FileChannel source = original.getChannel();
        WritableByteChannel target = copy.getChannel(); 
        long count = 0;
        // count serves both as the next read position and as the running total. transferTo may
        // move fewer bytes than asked, so the loop repeats. For example, with size 10 MB and 8 MB
        // moved first, the next call asks for 2 MB from position 8 MB.
        long size = source.size();

        while ((count += source.transferTo(count, size-count, target)) < size);
        
        // Closes both channels and the output stream, so neither stream can be used by the caller
        // afterwards.
        source.close();
        target.close();
        copy.close();
        target = null;
        copy = null;        
        return count;
    }

    /**
     * copy an input stream to a file output stream through a direct buffer
     * @param original
     * @param copy
     * @throws IOException
     */
    public static long copyFile(InputStream original, FileOutputStream copy) throws IOException {
        ReadableByteChannel src = Channels.newChannel(original);
        WritableByteChannel dest = copy.getChannel();
        // A 14 KB direct buffer is refilled from the wrapped stream.
        ByteBuffer buffer = ByteBuffer.allocateDirect(14*1024);
        long count = 0;
        
        // The loop runs while the source is not at end or the buffer still holds unwritten bytes.
        // flip exposes the filled bytes for writing, and compact moves any unwritten remainder to
        // the front before the next read.
        while(src.read(buffer) >= 0 || buffer.position() > 0) {
            buffer.flip();
            count += dest.write(buffer);
            buffer.compact();
        }
        
        buffer.flip();
        while(buffer.hasRemaining())
            count += dest.write(buffer);

        dest.close();
        copy.close();
        dest = null;
        copy = null;        
        return count;
    }

    /** read the whole file as UTF-8 text,
     *  using length as the read block size
     *  return String */
    public static String toString (File is, int length) throws IOException {
        // The FileInputStream opened here is closed by the InputStream overload.
        return toString(new FileInputStream(is), length);
    }

    /** read the whole InputStream as UTF-8 text,
     *  using length as the read block size
     *  return String */
    public static String toString (InputStream is, int length) throws IOException {
        // A zero or negative length falls back to DEF_BLOCK_SIZE, which is used both as the
        // builder's initial capacity and as the chunk size.
        if(length<=0) length = DEF_BLOCK_SIZE;
        
        StringBuilder buf = new StringBuilder(length);
        @SuppressWarnings("resource")
        BufferedReader br  = new BufferedReader( new InputStreamReader(is, "UTF-8" ));
        char[] cbuf = new char[length];
        int n;
        // Only a read result of -1 ends the loop; a zero-length read appends nothing and repeats.
        do {
            n = br.read(cbuf);
            if(n > 0)
                buf.append(cbuf, 0, n);
        }while(n >= 0);
        
        // Closes the underlying stream rather than the reader wrapping it.
        is.close();
        return buf.toString();
    }  
    
    public static int toFile(String content, FileOutputStream out) throws IOException {
    	return toFile(content.getBytes("UTF-8"), out);
    }
    
    /**
     * write string out
     * @param content
     * @param filename
     * @throws IOException
     */
    public static int toFile(String content, String filename) throws IOException {
    	return toFile(content.getBytes("UTF-8"), new File(filename));
    }    

    /**
     * Trying to copy input byte channel to the file directly
     * 
     * @param inBytes
     * @param filename
     * @return number of bytes written
     * @throws IOException
     */
    public static int toFileDirect(
    		ReadableByteChannel inBytes, 
    		String filename) throws IOException {

    	// Opening with append false truncates any existing file.
    	try (FileOutputStream fout = new FileOutputStream(filename, false)) {
	        FileChannel target = fout.getChannel(); 
	    	int count = 0;
	    	int wn = 0;
	
	    	// Each transfer starts at file offset count. The loop stops on the first call that
	    	// moves zero bytes, which includes reaching the end of the source channel.
	    	while ((wn = (int) target.transferFrom(inBytes, count, Long.MAX_VALUE)) > 0)
	    		count += wn;
	    	
	    	// Forces the written content, but not necessarily the file metadata, to the storage
	    	// device.
	    	target.force(false);
	
	    	return count;
    	}
    }
    
    /**
     * Overwrites the file and closes it after writing.
     */
    public static int toFile(byte[] content, File copy) throws IOException {
        if (copy.getParentFile() != null && ! copy.getParentFile().exists()) {
            copy.getParentFile().mkdirs();
        }
    	
        try (FileOutputStream out = new FileOutputStream(copy, false)) {
            return toFile(content, out);
        }
    }    
    
    /**
     * write bytes[] out with nio
     * @param content
     * @param out
     * @throws IOException
     */
    public static int toFile(byte[] content, FileOutputStream out) throws IOException {
    	int len = content.length;
        FileChannel target = out.getChannel(); 
        ByteBuffer buffer = ByteBuffer.wrap(content);
        int count = 0;

        while ((count += target.write(buffer, count)) < len);
        
        target.force(false);
        
        return count;
    }

    /**
     * @param is input stream object
     * @param length total number of bytes to read
     * @param readAll throw an IOException if the end of the stream is reached before reading length bytes
     * @return the bytes read from the stream
     * @throws IOException thrown when there is a problem reading from the stream
     */
    public static byte[] readFully (InputStream is, int length, boolean readAll) 
    throws IOException {
        byte[] output = {};
        // A length of -1 means read until end of stream. An explicit Integer.MAX_VALUE is treated
        // the same way by the EOF check.
        if (length == -1) {
                length = Integer.MAX_VALUE;
        }
        int pos = 0;
        while (pos < length) {
             int bytesToRead;
             // When full, the array grows by its current length plus 1024, capped at length,
             // giving sizes 1024, 3072, 7168, and so on. With length 10 it is allocated exactly 10
             // bytes at once.
             if (pos >= output.length) { // Only expand when there's no room
                     bytesToRead = Math.min(length - pos, output.length + 1024);
                     if (output.length < pos + bytesToRead) {
                             output = Arrays.copyOf(output, pos + bytesToRead);
                     }
             } else {
                     bytesToRead = output.length - pos;
             }
             int bytesRead = is.read(output, pos, bytesToRead);
             // At EOF a bounded readAll request throws. Otherwise the array is trimmed to the
             // bytes actually read.
             if (bytesRead < 0) {
                     if (readAll && length != Integer.MAX_VALUE) {
                             throw new IOException("Detect premature EOF");
                     } 
                     if (output.length != pos) {
                             output = Arrays.copyOf(output, pos);
                     }
                     break;
             }
             pos += bytesRead;
        }
        return output;
     } 
    
    public static byte[] toByteArray(File is, int streamLen) throws IOException { 
        try (FileInputStream in = new FileInputStream(is)) {
            return toByteArray(in, streamLen);
        }
    }
    
    /**
     * Allocates exactly streamLen bytes; a zero length returns an empty array without reading.
     * Reading stops when the array is full or the stream ends, and a short stream throws before
     * the stream is closed.
     */
    public static byte[] toByteArray(InputStream is, int streamLen) throws IOException { 
        byte[] bytes = new byte[streamLen];
        
        int offset = 0;    
        int numRead = 0;
        while (offset < streamLen && (numRead = is.read(bytes, offset, streamLen - offset)) >= 0) {   
            offset += numRead;    
        }   
        // Ensure all the bytes have been read in   
        if (offset < streamLen) {   
            throw new IOException("Could not completely read stream of length: " + streamLen);    
        }         
        is.close();    
        return bytes;
    } 
    
    public static byte[] toByteArray(InputStream is) throws IOException {
    	// available() is only an estimate, so it merely sizes the buffers, with a minimum of 512.
    	// Reading still continues until read returns -1.
    	int streamLength = is.available();
    	if(streamLength < 512) streamLength = 512;
    	
    	ByteArrayOutputStream byteOut = new ByteArrayOutputStream(streamLength);
    	int bytesRead = -1;
    	byte[] buffer = new byte[streamLength];
    	
    	while((bytesRead = is.read(buffer)) >= 0)
    		byteOut.write(buffer, 0, bytesRead);
    	
    	is.close();
    	return byteOut.toByteArray();
    }
    
    /**
     * Decodes with the platform default charset and returns null for an empty stream. Closing the
     * reader also closes the given stream.
     */
    public static String readStringLine(InputStream is) throws IOException {
		BufferedReader in =
		  new BufferedReader(new InputStreamReader(is));
		String inputLine = in.readLine();
		in.close();
    	return inputLine;        
    }
}
