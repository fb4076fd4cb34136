package com.cydenex.datastore.serialization;

import java.lang.reflect.Field;

/**
 * Interface to describe a method for transforming a value before it is 
 * updated to a row.
 */
public interface FieldTransformer
{
	/**
	 * Transforms the object value being sent to the database.
	 * @param field The field of the item
	 * @param value The value of the field
	 * @return The transformed value
	 */
    Object transform(Field field, Object value);
}
