package com.cydenex.datastore.exception;

/**
 * Thrown when a query matches more results than the operation accepts.
 */
public class TooManyResultsException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1602377125084532879L;

	public TooManyResultsException(String message) {
		super(message);
	}
}
