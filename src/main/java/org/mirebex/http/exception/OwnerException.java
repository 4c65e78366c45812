/*
 * Checked exception carrying only a message, with no added fields.
 */
package org.mirebex.http.exception;

public class OwnerException extends Exception {

	private static final long serialVersionUID = 12312L;

	public OwnerException(String message) {
		super(message);
	}
}
