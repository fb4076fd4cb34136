/*
 * Not-found exception whose message wraps the identifier, e.g. "key-1" gives "key-1 is not found."
 */
package com.cydenex.datastore.exception;

public class CredentialNotFoundException extends ResourceNotFoundException {
	private static final long serialVersionUID = -8901380406377609805L;

	private static final String MESSAGE = "%s is not found.";

	public CredentialNotFoundException(String identifier) {
		super(String.format(MESSAGE,identifier));
	}
}
