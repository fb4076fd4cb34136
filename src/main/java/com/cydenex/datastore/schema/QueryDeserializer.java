/*
 * Base type that turns a raw query value into a T for a target Type, failing with
 * QueryParseException.
 */
package com.cydenex.datastore.schema;

import com.cydenex.datastore.exception.QueryParseException;

import java.lang.reflect.Type;

public abstract class QueryDeserializer<T> {
	public abstract T deserialize(Object parameterQueryValue, Type paramValueType) throws QueryParseException;
}
