/*
 * Turns any exception into a two-property JSON object naming its runtime class and carrying its
 * message, for use as Gson's serializer for exceptions.
 */
package com.cydenex.datastore.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes an exception as {"error": simple class name, "message": message}.
 */
public class ExceptionSerializer implements JsonSerializer<Exception>
{
	@Override
	public JsonElement serialize(Exception src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonObject result = new JsonObject();
		result.addProperty("error", src.getClass().getSimpleName());
		// An exception without a message gives a JSON null for this property.
		result.addProperty("message", src.getMessage());
		return result;
	}
}
