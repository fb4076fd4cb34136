package com.cydenex.datastore;

import org.restlet.representation.Representation;

/**
 * An element of data exchanged with a {@link Store}.
 */
public interface DataElement {

	/**
	 * @return the element as a representation to send
	 */
	Representation toRepresentation();
}
