/*
 * Receives the outcome of a store call, either the parsed element or the error, together with the
 * resource it was made for.
 */
package com.cydenex.datastore.client;

import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.exception.DatastoreException;

public interface StoreCallback {
	
	void success(DataElement element, String resource);
	
	void failure(DatastoreException ex, String resource);

}
