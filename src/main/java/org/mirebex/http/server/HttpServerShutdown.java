/*
 * Closes all logger handlers at JVM exit, as main's registered shutdown hook.
 */
package org.mirebex.http.server;

import org.mirebex.utils.logger.LoggerManager;

public class HttpServerShutdown extends Thread {

	public void run() {

		System.out.println("Shutting down...");
		
		LoggerManager.closeAllHandlers();
	}
}
