package com.cydenex.datastore.exception;

/**
 * Thrown when a resource, or an object of it with a given identifier, does not exist.
 */
public class ResourceNotFoundException extends DatastoreException {

	private static final long serialVersionUID = -3351405278013964237L;

	/**
	 * For example, ("categories", "7") gives "categories with identifier 7 is not found."
	 */
	private static final String MESSAGE = "%s with identifier %s is not found.";

	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(String resource, String id) {
		super(String.format(MESSAGE, resource, id));
	}
}
