/*
 * Type-level annotation, kept at runtime, that names a Gson TypeAdapterFactory class for a model;
 * ModelTypeAdapterFactory is used when no class is given.
 */
package com.cydenex.datastore.schema;

import com.google.gson.TypeAdapterFactory;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializationTypeAdapterFactory {
	Class<? extends TypeAdapterFactory> value() default ModelTypeAdapterFactory.class;
}
