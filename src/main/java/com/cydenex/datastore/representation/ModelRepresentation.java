package com.cydenex.datastore.representation;

import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;

import java.io.IOException;
import java.io.Writer;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

/**
 * JSON representation of a model, encoded as UTF-8.
 */
public class ModelRepresentation extends WriterRepresentation {

    private Model<?, ?> model;
    private ModelSerializationStrategy serializationStrategy;

    /**
     * Writes the model in full, with its foreign fields as ids.
     */
    public ModelRepresentation(Model<?, ?> model) {
        this(model, ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization());
    }

    /**
     * @param model The model; null writes an empty body
     * @param serializationStrategy The strategy; null is the same as the one-argument constructor
     */
    public ModelRepresentation(Model<?, ?> model, ModelSerializationStrategy serializationStrategy) {
        super(MediaType.APPLICATION_JSON);
        // WriterRepresentation encodes the written text with this character set.
        setCharacterSet(CharacterSet.UTF_8);
        this.model = model;
        this.serializationStrategy = serializationStrategy == null
            ? ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization() : serializationStrategy;
    }

    @Override
    public void write(Writer writer) throws IOException {
        // A null model gives an empty body, not the JSON literal null.
        if (model != null) {
            // The strategy is fixed at construction, since this class has no setter for it.
            writer.write(model.toJson(serializationStrategy));
        }
    }
}
