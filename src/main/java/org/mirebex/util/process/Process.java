/*
 * Sleeps the current thread and returns false instead of throwing when it is interrupted.
 */
package org.mirebex.util.process;

public class Process {

	public static boolean sleep(long msecs){
		try {
			Thread.sleep(msecs);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}
	
	
	
}
