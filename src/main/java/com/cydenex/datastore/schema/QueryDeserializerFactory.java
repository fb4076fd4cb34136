/*
 * Builds a QueryDeserializer for a Gson type token, or returns null when the type is unsupported.
 */
package com.cydenex.datastore.schema;

import com.google.gson.reflect.TypeToken;

public interface QueryDeserializerFactory {
	<T> QueryDeserializer<T> create(TypeToken<T> type);
}
