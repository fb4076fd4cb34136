package com.cydenex.datastore.serialization;

/**
 * A base class for type adapters that bind to objects that can access
 * a database table.
 * 
 * @param <T> The type of the object used in the foreign collection
 */

public abstract class ForeignCollectionTypeAdapter<T> extends DaoTypeAdapter<T>
{
	/**
	 * Sets the deserialization context.
	 * @param context The serialization context
	 */
	abstract void setDeserializationContext(
			ForeignCollectionDeserializationContext context);
}
