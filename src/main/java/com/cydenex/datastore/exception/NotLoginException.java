package com.cydenex.datastore.exception;

/**
 * Thrown when an operation needs a user who has not logged in.
 */
public class NotLoginException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 3790233716548023419L;

	public NotLoginException(String message) {
		super(message);
	}
}
