package com.cydenex.datastore.exception;

/**
 * Thrown when the caller is not authenticated, or its credentials are refused.
 */
public class NotAuthorizedException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -6021467331940212394L;

	public NotAuthorizedException(String message) {
		super(message);
	}

	/**
	 * Wraps the refusing failure and keeps it as the cause.
	 */
	public NotAuthorizedException(Throwable cause) {
		super(cause);
	}
}
