package com.cydenex.datastore.exception;

/**
 * Thrown when a query or one of its values cannot be parsed.
 */
public class QueryParseException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1185213362458049307L;

	public QueryParseException(String message) {
		super(message);
	}
}
