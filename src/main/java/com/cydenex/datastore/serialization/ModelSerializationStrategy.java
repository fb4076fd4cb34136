package com.cydenex.datastore.serialization;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Defines the strategy used for serializing Model objects,
 * including how fields and foreign references are serialized
 * and deserialized.
 *
 */
public interface ModelSerializationStrategy
{
	/**
	 * Returns a flag indicating whether only the id field should be serialized.
	 * @return <code>true</code> if only the id field for the class should be serialized;
	 * <code>false</code> otherwise
	 */
	boolean shouldSerializeIdFieldOnly();

	
	/**
	 * Returns a flag indicating whether a field on a POJO object should be
	 * excluded from serialization and/or deserialization.
	 * 
	 * @param field The field object that is under test
	 * 
	 * @return true if the field should be ignored; otherwise false
	 */
	boolean shouldSkipField(Field field);
	
	
	/**
	 * Returns a flag indicating whether a field on a POJO object for an Model should
	 * be expanded.
	 * 
	 * @param field The field object that is under test
	 * 
	 * @return true if the Model field should be expanded; otherwise false
	 */
	boolean shouldExpandField(Field field);
	
	
	/**
	 * Returns a flag indicating whether a field on a POJO object for an Model should
	 * be refreshed before serialization.
	 * 
	 * @param field The field object that is under test
	 * 
	 * @return true if the Model field should be refreshed; otherwise false
	 */
	boolean shouldRefreshField(Field field);
	
	
	/**
	 * Returns a flag indicating whether a field on a POJO object that is a blob
	 * should be serialized.
	 * 
	 * @param field The field object that is under test
	 * 
	 * @return true if the blob field should be serialized; otherwise false
	 */
	boolean shouldSerializeBlobField(Field field);
	
	
	/**
	 * Transforms the value of a field before it is assigned
	 * to it.
	 * @param field The field to be transformed
	 * @param fieldValue The value of the field
	 * @return The transformed value
	 */
	Object transformValue(Field field, Object fieldValue);
	
	
	/**
	 * Gets the serialization strategy associated with a field.
	 * @param field The target field.
	 * @return The serialization strategy to use.
	 */
	ModelSerializationStrategy getFieldSerializationStrategy(Field field);
	
	
	/**
	 * Gets range of objects to serialize.
	 * 
	 * The map must have two keys: 'offset' and 'count'. Count defines the number of objects to serialize starting
	 * from offset. If count is zero, then this setting is ignored.
	 */
	Map<String,Long> getSerializeRange();
}
