/*
 * Checked exception for a bad request; the message goes to Exception, and public httpStatus holds
 * the HTTP status code.
 */
package org.mirebex.http.exception;

public class BadUserRequestException extends Exception {

	private static final long serialVersionUID = -621868043520181853L;
	private String message = null;
	public int httpStatus;

	public BadUserRequestException(String message, int httpStatus) {
		super(message);
		this.message = message;
		this.httpStatus = httpStatus;
	}

}
