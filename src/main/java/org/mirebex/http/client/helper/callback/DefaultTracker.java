/*
 * Prints transfer progress to the PrintStream given at construction. It writes a start line with
 * the byte range, then one dot per progress call, then a completion or abort marker. It never
 * reports cancellation or suspension. printmore output appears only when verbose was set.
 */
package org.mirebex.http.client.helper.callback;

import java.io.PrintStream;

public class DefaultTracker implements ITracker
	{
		private final PrintStream out;
		private final boolean printVerbose;

		public DefaultTracker(PrintStream out, boolean verbose)
			{
				this.out = out;
				printVerbose = verbose;
		}

		@Override
		public void setSizes(long from, long to, int chkPointSizeByte)
			{
				// The %,d specifier groups digits using the default locale, so under a US locale
				// 1234567 prints as 1,234,567.
				out.format( "Ready to work. From %,d to %,d bytes: ", from, to );

		}

		@Override
		public void progress(long level)
			{
				out.print(".");
		}

		@Override
		public void finish()
			{
				out.println("complete!");
		}

		@Override
		public boolean isCancelled()
			{
				return false;
		}

		@Override
		public boolean isSuspended()
			{
				return false;
		}

		@Override
		public void abort()
			{
				out.println("aborted!!");
		}

		@Override
		public void println(String txtLine)
			{
				out.println(txtLine);
		}

		@Override
		public void printmore(String txtLine)
			{
				if(printVerbose)
					out.println(txtLine);
			}
	}
