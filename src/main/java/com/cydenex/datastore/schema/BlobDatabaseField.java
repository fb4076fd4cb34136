package com.cydenex.datastore.schema;

import com.cydenex.datastore.serialization.BlobDeserializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is stored as a blob; both members are read reflectively at runtime, so
 * retention must stay RUNTIME.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BlobDatabaseField {
	/**
	 * The target base URI for the blob.
	 * @return The target base URI.
	 */
	String baseURI() default "";
	
	/**
	 * The target de-serializer class for the blob.
	 * @return The target de-serializer class.
	 */
	Class<? extends BlobDeserializer<?>> deserializerClass() default VoidTypeBlobDeserializer.class;  
}
