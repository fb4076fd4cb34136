package com.cydenex.datastore.exception;

/**
 * Thrown when the caller may not perform the requested operation.
 */
public class NotAllowedException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 8451377290116432651L;

	public NotAllowedException(String message) {
		super(message);
	}
}
