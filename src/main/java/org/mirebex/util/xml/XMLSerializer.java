/*
 * Writes an object as XStream XML to a file and returns the path it wrote. The one-argument form
 * builds the name from the class and hash code, always appends a timestamp, and returns null on
 * I/O failure.
 */
package org.mirebex.util.xml;

import com.thoughtworks.xstream.XStream;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class XMLSerializer {
	public static String toFile(Object object) {
		try {
			return toFile(object,object.getClass().toString() + "_" + object.hashCode(),true);
		} catch (IOException e) {		
			return null;
		}		
	}

	public static String toFile(Object object, String filenamePath) throws IOException {
		return toFile(object,filenamePath,true);
	}

	public static String toFile(Object object, String filenamePath,boolean assureUniqueFilename) throws IOException {
		if (assureUniqueFilename){
			// Example: path "out" at time 1000 becomes "out.1000.xml".
			filenamePath +=  "." + Calendar.getInstance().getTimeInMillis() + (".xml");
		}
		FileWriter fw = new FileWriter(filenamePath);
		XStream xstream = new XStream();

		try {
			xstream.toXML(object, fw);
		} catch (Exception ex) {
			// The error text goes into the same file after any partial XML, so the caller still
			// gets the path back.
			if (fw!=null)	fw.write("[ERROR][XMLSerializer] toFile:" + ex.getMessage());			
		}

		if (fw!=null) fw.close();
		return filenamePath;
	}
}
