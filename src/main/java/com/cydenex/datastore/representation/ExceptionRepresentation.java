/*
 * Writes an exception as a UTF-8 JSON response body, using a Gson instance built on each write
 * with a date adapter and a serializer registered for Exception and all its subclasses. Equality,
 * hash and string form follow the wrapped exception.
 */
package com.cydenex.datastore.representation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

public class ExceptionRepresentation extends WriterRepresentation {

    private Exception ex;

    public ExceptionRepresentation(ExceptionRepresentation representation) {
        // Copies only the wrapped exception reference, and a null source yields an empty
        // representation.
        this(representation == null ? null : representation.ex);
    }

    public ExceptionRepresentation(Exception ex) {
        super(MediaType.APPLICATION_JSON);
        setCharacterSet(CharacterSet.UTF_8);
        this.ex = ex;
    }

    @Override
    public void write(Writer writer) throws IOException {
        // A null exception writes nothing, leaving the body empty rather than writing JSON null.
        if (ex != null) {
            Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer())
                .create();

            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.setLenient(true);
            gson.toJson(ex, ex.getClass(), jsonWriter);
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

        ExceptionRepresentation other = (ExceptionRepresentation) obj;
        if (ex == null) {
            return other.ex == null;
        } else {
            return ex.equals(other.ex);
        }
    }
    
    @Override
    public int hashCode() {
        // -1 stands for the null case, which matches equals, where two instances that both wrap
        // null are equal.
        return ex == null ? -1 : ex.hashCode();
    }
    
    @Override
    public String toString() {
        return ex == null ? "" : ex.toString();
    }
}
