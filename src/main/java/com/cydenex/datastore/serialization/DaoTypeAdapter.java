package com.cydenex.datastore.serialization;

import com.google.gson.TypeAdapter;

/**
 * A base class for type adapters that bind to objects that can access
 * a database table.
 * 
 * @param <T> The type of the entity associated with the DAO
 */
public abstract class DaoTypeAdapter<T> extends TypeAdapter<T>
{
	/**
	 * Sets the serialization strategy.
	 * @param serializationStrategy The serialization strategy to be used
	 * @return The serialization strategy (can be the same as the default) that was used
	 */
	abstract ModelSerializationStrategy setSerializationStrategy(
			ModelSerializationStrategy serializationStrategy);
}
