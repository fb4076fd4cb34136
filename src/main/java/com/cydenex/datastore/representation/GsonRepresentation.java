package com.cydenex.datastore.representation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.json.JsonArrayElement;
import com.cydenex.datastore.json.JsonObjectElement;
import com.cydenex.datastore.json.JsonPrimitiveElement;
import com.cydenex.datastore.serialization.GsonTypeAdpaters;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;

/**
 * Representation that wraps a GSON instance of JsonElement.
 *
 * @see JsonElement
 */
public class GsonRepresentation extends WriterRepresentation {

    private JsonElement json;

    /**
     * Constructor.
     *
     * @param representation The JSON representation to get.
     * @throws IOException If the representation cannot be read.
     */
    public GsonRepresentation(Representation representation) throws IOException {
        // Reads the whole body now; a null representation gives a null element.
        this(representation == null ? null : representation.getReader());
    }

    /**
     * Constructor from {@link Reader}.
     *
     * @param reader The JSON reader to get.
     */
    public GsonRepresentation(Reader reader) {
        // Parse errors in the input come up as Gson runtime exceptions, not IOException.
        this(reader == null ? null : new JsonParser().parse(reader));
    }

    /**
     * Copy constructor.
     *
     * @param gsonRepresentation The representation whose JSON element is wrapped.
     */
    public GsonRepresentation(GsonRepresentation gsonRepresentation) {
        // Shares the same JsonElement instance rather than copying it.
        this(gsonRepresentation == null ? null : gsonRepresentation.json);
    }

    /**
     * Constructor from {@link JsonElement}.
     *
     * @param json The JSON element to wrap.
     */
    public GsonRepresentation(JsonElement json) {
        super(MediaType.APPLICATION_JSON);
        setCharacterSet(CharacterSet.UTF_8);
        this.json = json;
    }

    /**
     * Returns the JSON element.
     *
     * @return The JSON element.
     */
    public JsonElement getJsonElement() {
        return json;
    }

    /**
     * Wraps the element by its JSON kind; a null element or JSON null gives NullElement.INSTANCE,
     * never null.
     */
    public DataElement getDataElement() {
        if (getJsonElement() != null) {
            if (getJsonElement().isJsonArray()) {
                return new JsonArrayElement(getJsonElement().getAsJsonArray());
            } else if (getJsonElement().isJsonObject()) {
                return new JsonObjectElement(getJsonElement().getAsJsonObject());
            } else if (getJsonElement().isJsonPrimitive()) {
                return new JsonPrimitiveElement(getJsonElement().getAsJsonPrimitive());
            }
        }

        return NullElement.INSTANCE;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        GsonRepresentation other = (GsonRepresentation) obj;
        if (json == null) {
            return other.json == null;
        } else {
            return json.equals(other.json);
        }
    }
    
    @Override
    public int hashCode() {
        // A null element hashes to -1, in line with equals treating two nulls as equal.
        return json == null ? -1 : json.hashCode();
    }
    
    @Override
    public String toString() {
        // A null element gives an empty string rather than "null".
        return json == null ? "" : json.toString();
    }

    @Override
    public void write(Writer writer) throws IOException {
        JsonWriter jsonWriter = new JsonWriter(writer);
        // Lenient mode lets any element be written, including a bare primitive at top level.
        jsonWriter.setLenient(true);
        GsonTypeAdpaters.JSON_ELEMENT.write(jsonWriter, getJsonElement());
    }
}
