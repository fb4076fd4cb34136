/*
 * Wraps a Gson JSON object as a data element; each toRepresentation call builds a new
 * GsonRepresentation around the object given to the constructor.
 */
package com.cydenex.datastore.json;

import com.google.gson.JsonObject;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.representation.GsonRepresentation;

import org.restlet.representation.Representation;

/**
 * A data element holding a JSON object.
 */
public class JsonObjectElement implements DataElement {

	private final JsonObject json;

	public JsonObjectElement(JsonObject json) {
		this.json = json;
	}

	@Override
	public Representation toRepresentation() {
		return new GsonRepresentation(json);
	}
}
