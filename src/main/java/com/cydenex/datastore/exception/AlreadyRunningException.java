package com.cydenex.datastore.exception;

/**
 * Thrown when an operation of the same kind is already running on the target.
 */
public class AlreadyRunningException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 4317402861257108230L;

	public AlreadyRunningException(String message) {
		super(message);
	}
}
