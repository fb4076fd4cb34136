/*
 * One shared data element for empty or null results; its representation is JSON null, and the
 * private constructor leaves INSTANCE as the only instance.
 */
package com.cydenex.datastore;

import com.google.gson.JsonNull;
import com.cydenex.datastore.representation.GsonRepresentation;

import org.restlet.representation.Representation;

/**
 * The element of an empty or null result.
 */
public final class NullElement implements DataElement {

	public static final NullElement INSTANCE = new NullElement();

	private NullElement() {
	}

	@Override
	public Representation toRepresentation() {
		return new GsonRepresentation(JsonNull.INSTANCE);
	}
}
