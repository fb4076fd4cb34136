package com.cydenex.datastore.schema.internal;

import java.util.Iterator;

/**
 * Callers must call close when done, even if iteration stops before the last element.
 */
public interface CloseableIterator<T> extends Iterator<T> {

	/**
	 * Closes the underlying open connections to the database.
	 */
	public void close();
}
