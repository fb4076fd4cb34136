package com.cydenex.datastore.exception;

/**
 * Base of the datastore's own errors; unchecked, so it passes through callbacks and resources.
 */
public class DatastoreException extends RuntimeException {

	/**
	 * Keep this value fixed so serialized instances of all subclasses stay compatible.
	 */
	private static final long serialVersionUID = 2467339512478624905L;

	public DatastoreException() {
		super();
	}

	public DatastoreException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level failure and keeps it as the cause.
	 */
	public DatastoreException(Throwable cause) {
		super(cause);
	}

	public DatastoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
