/*
 * Declares two scheduling hooks and a main entry point, each with an empty body.
 */
package org.mirebex.http.server.scheduler;

public class SchedulerManager {

	public void deleteInactiveRegistrationTries() {

	}

	public void deleteArchiveDocs() {

	}

	public static void main(String[] args) {

	}

}
