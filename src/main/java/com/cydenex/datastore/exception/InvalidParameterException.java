/*
 * Datastore exception for a bad parameter. The string constructor formats the name into the
 * message and keeps it for getParameter, while the cause constructor leaves getParameter returning
 * null.
 */
package com.cydenex.datastore.exception;

public class InvalidParameterException extends DatastoreException {

	private static final long serialVersionUID = 9040133929709556262L;
	private static final String ERROR_MESSAGE = "Parameter %s is invalid.";
	private String parameterName;

	public InvalidParameterException(String parameter) {
		super(String.format(ERROR_MESSAGE, parameter));
		parameterName = parameter;
	}

	public InvalidParameterException(Throwable cause) {
		super(cause);
	}

	public String getParameter() {
		return parameterName;
	}

}
