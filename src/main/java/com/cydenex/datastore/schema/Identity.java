package com.cydenex.datastore.schema;

/**
 * Exposes the identity attribute name of a model together with its identity value of type T.
 */
public interface Identity<T> {
	/**
	 * Retrieves the identity attribute name of the model.
	 * @return The identity attribute name.
	 */
	String getIdentityAttribute();
	
	/**
	 * Retrieves the identity based on the model instance or the entity instance.
	 * @return The identity value.
	 */
	T getIdentity();
}
