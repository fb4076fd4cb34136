package com.cydenex.datastore.exception;

/**
 * Thrown when a value of a request body cannot be deserialized.
 */
public class DeserializationException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 6528047021894116893L;

	public DeserializationException(String message) {
		super(message);
	}
}
