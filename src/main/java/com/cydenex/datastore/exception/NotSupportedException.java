package com.cydenex.datastore.exception;

/**
 * Thrown when a requested feature or resource is not available on this store.
 */
public class NotSupportedException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 5182069234417612731L;

	public NotSupportedException(String message) {
		super(message);
	}
}
