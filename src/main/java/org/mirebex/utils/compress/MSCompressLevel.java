/*
 * Compression levels whose toString returns a readable label, not the constant name.
 */
package org.mirebex.utils.compress;

public enum MSCompressLevel {
	/**
	 * Constant order matters because MSBasicCompressor picks deflate levels by ordinal.
	 */
	MIN("Light and fast"),
	MAX("Best but slow"),
	NONE("Nothing"),
	AUTO("Automatic");
	String value;
	MSCompressLevel(String value) {this.value=value;}
	@Override public String toString() {return this.value;}
}
