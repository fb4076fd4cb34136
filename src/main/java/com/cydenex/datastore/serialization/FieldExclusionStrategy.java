package com.cydenex.datastore.serialization;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Class to conditionally filter fields based on the field name.
 */
public abstract class FieldExclusionStrategy implements ExclusionStrategy
{
	public FieldExclusionStrategy()
	{
	}

	/**
	 * Checks if the given field name should be excluded during serialization and/or deserialization.
	 * @param name The field name
	 * @return True if the field should be ignored otherwise false.
	 */
	public abstract boolean shouldSkipField(String name);

	/**
	 * Checks if the given class should be excluded during serialization and/or deserialization.
	 * @return True if the class should be ignored otherwise false.
	 */
	public boolean shouldSkipClass(Class<?> clazz)
	{
		// No class is ever skipped; subclasses filter by field name alone.
		return false;
	}

	/**
	 * Checks if the given field should be excluded during serialization and/or deserialization.
	 * @param f The field attributes
	 * @return True if the field should be ignored otherwise false.
	 */
	public boolean shouldSkipField(FieldAttributes f)
	{
		// Gson calls this for each field; only the field name is passed on to the subclass check.
		return shouldSkipField(f.getName());
	}
}
