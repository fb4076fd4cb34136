/*
 * Wraps a Gson JSON primitive as a data element; each toRepresentation call builds a new
 * GsonRepresentation around the primitive given to the constructor.
 */
package com.cydenex.datastore.json;

import com.google.gson.JsonPrimitive;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.representation.GsonRepresentation;

import org.restlet.representation.Representation;

/**
 * A data element holding a JSON primitive.
 */
public class JsonPrimitiveElement implements DataElement {

	private final JsonPrimitive json;

	public JsonPrimitiveElement(JsonPrimitive json) {
		this.json = json;
	}

	@Override
	public Representation toRepresentation() {
		return new GsonRepresentation(json);
	}
}
