/*
 * Checked exception that carries only a message, with no cause.
 */
package org.mirebex.util.file.exception;

public class FileExistException extends Exception {

	private static final long serialVersionUID = 23423L;

	public FileExistException(String message) {
		super(message);
	}

}
