package com.cydenex.datastore.exception;

/**
 * Thrown when a stored object was modified after the version the caller holds.
 */
public class VersionConflictException extends DatastoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 7269117043302615442L;

	public VersionConflictException(String message) {
		super(message);
	}
}
