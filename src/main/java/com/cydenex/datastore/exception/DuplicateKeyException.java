/*
 * Exception reporting that a session key is already defined, with the given key formatted into its
 * message.
 */
package com.cydenex.datastore.exception;

public class DuplicateKeyException extends SecurityException {

	private static final long serialVersionUID = 6731738309043831044L;

	private static final String MESSAGE = "A session key is already defined for %s.";

	public DuplicateKeyException(String key) {
		super(String.format(MESSAGE, key));
	}

}
