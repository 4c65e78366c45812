/*
 * Callbacks through which a transfer reports its byte range, progress, ending and text, and is
 * polled for cancellation or suspension.
 */
package org.mirebex.http.client.helper.callback;

public interface ITracker
	{

		void setSizes(long from, long to, int chkPointSizeByte);

		void progress(long level);

		void finish();

		boolean isCancelled();

		boolean isSuspended();

		void abort();

		void println(String txtLine);

		void printmore(String txtLine);

	}
