package com.cydenex.datastore.serialization;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;

/**
 * Gson type adapters for use outside a Gson instance.
 */
public final class GsonTypeAdpaters
{
	/**
	 * Reads and writes any {@link JsonElement}; Gson's own adapter.
	 */
	public static final TypeAdapter<JsonElement> JSON_ELEMENT = TypeAdapters.JSON_ELEMENT;

	/**
	 * Only a holder of constants; never instantiated.
	 */
	private GsonTypeAdpaters()
	{
	}
}
