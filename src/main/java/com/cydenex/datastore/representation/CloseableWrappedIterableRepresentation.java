/*
 * Streams a database result iterable to a REST response as UTF-8 JSON. Construction only stores
 * the iterable and a serialization strategy, falling back to the default policy with id-only
 * serialization disabled, and nothing is read until write runs. write builds a fresh Gson on each
 * call, registering a model adapter for the element class that applies the strategy, plus adapters
 * for foreign collections and nested iterables. It then serializes the iterable, or an empty array
 * when there is none. write does not close the iterable, so close is a separate step.
 */
package com.cydenex.datastore.representation;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.cydenex.datastore.reflect.Types;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.serialization.CloseableWrappedIterableTypeAdapterFactory;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ForeignCollectionTypeAdapterFactory;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Date;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

public class CloseableWrappedIterableRepresentation extends WriterRepresentation {

    private CloseableWrappedIterable iterable;
    private ModelSerializationStrategy serializationStrategy;

    public CloseableWrappedIterableRepresentation(CloseableWrappedIterableRepresentation itr) {
        // Shares the source's iterable but not its strategy, so the new instance uses the default
        // strategy.
        this(itr == null ? null : itr.iterable);
    }

    public CloseableWrappedIterableRepresentation(CloseableWrappedIterable itr) {
        this(itr, ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization());
    }

    public CloseableWrappedIterableRepresentation(CloseableWrappedIterable itr, ModelSerializationStrategy serializationStrategy) {
        super(MediaType.APPLICATION_JSON);
        setCharacterSet(CharacterSet.UTF_8);
        setSerializationStrategy(serializationStrategy);
        this.iterable = itr;
    }

    public void setSerializationStrategy(ModelSerializationStrategy serializationStrategy) {
        // A null strategy falls back to the same default the one-argument constructor uses, so
        // this field is never null.
        this.serializationStrategy = serializationStrategy == null ?
            ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization() : serializationStrategy;
    }

    /**
     * Each call opens a new iterator from the iterable, and the caller has to close it; the
     * wrapped iterable must not be null here.
     */
    public CloseableIterator iterator() {
        return iterable.closeableIterator();
    }


    public void close() {
        try {
            if (iterable != null) {
                // Failures while closing are swallowed, so close can be called during cleanup
                // without throwing.
                iterable.close();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public void write(Writer writer) throws IOException {
        GsonBuilder builder = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).serializeNulls();
        Class<?> clazz = null;
        if (iterable != null) {
            // The element type is resolved from the iterable's runtime class, and clazz keeps the
            // raw class so that toJson picks the adapter for that exact type.
            TypeToken typeToken = TypeToken.of(iterable.getClass());
            Type type = typeToken.getType();
            clazz = typeToken.getRawType();

            Type elementType = Types.getIterableParameter(type);


            TypeToken<?> elementTypeToken = TypeToken.of(elementType);
            Class<?> elementClass = elementTypeToken.getRawType();
            ModelTypeAdapterFactory modelTypeAdapterFactory = Model.getTypeAdapterFactory(elementClass);
            // Ties the serialization strategy to the element class on the model factory before the
            // factory is registered with the builder.
            modelTypeAdapterFactory.registerSerializationAdapter(elementClass, serializationStrategy);

            builder.registerTypeAdapterFactory(modelTypeAdapterFactory)
                .registerTypeAdapterFactory(new ForeignCollectionTypeAdapterFactory())
                .registerTypeAdapterFactory(new CloseableWrappedIterableTypeAdapterFactory(serializationStrategy));
        }

        Gson gson = builder.create();

        JsonWriter jsonWriter = new JsonWriter(writer);
        jsonWriter.setLenient(true);
        if (iterable != null) {
            gson.toJson(iterable, clazz, jsonWriter);
        } else {
            // With no iterable, the body is an empty JSON array, [].
            gson.toJson(new JsonArray(), jsonWriter);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        CloseableWrappedIterableRepresentation other = (CloseableWrappedIterableRepresentation) obj;
        if (iterable == null) {
            return other.iterable == null;
        } else {
            return iterable.equals(other.iterable);
        }
    }
    
    @Override
    public int hashCode() {
        return iterable == null ? -1 : iterable.hashCode();
    }
    
    @Override
    public String toString() {
        return iterable == null ? "" : iterable.toString();
    }
}
