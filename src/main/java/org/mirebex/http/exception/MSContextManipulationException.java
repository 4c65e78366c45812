/*
 * Checked exception carrying only a message; adds nothing beyond Exception.
 */
package org.mirebex.http.exception;

public class MSContextManipulationException extends Exception {

	private static final long serialVersionUID = 324234L;

	public MSContextManipulationException(String message) {
		super(message);
	}
}
