/*
 * Wraps a Gson JSON array as a data element; each toRepresentation call builds a new
 * GsonRepresentation around the array given to the constructor.
 */
package com.cydenex.datastore.json;

import com.google.gson.JsonArray;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.representation.GsonRepresentation;

import org.restlet.representation.Representation;

/**
 * A data element holding a JSON array.
 */
public class JsonArrayElement implements DataElement {

	private final JsonArray json;

	public JsonArrayElement(JsonArray json) {
		this.json = json;
	}

	@Override
	public Representation toRepresentation() {
		return new GsonRepresentation(json);
	}
}
