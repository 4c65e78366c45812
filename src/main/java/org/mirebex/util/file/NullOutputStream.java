/*
 * Discards every byte written to it. createNullStream wraps a new instance in a PrintStream so
 * print calls produce no output.
 */
package org.mirebex.util.file;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) throws IOException {
		// Do nothing
	}

	public static PrintStream createNullStream() {
		PrintStream nullOut = new PrintStream(new NullOutputStream());
        return nullOut;
	}
}
