/*
 * BlobDatabaseField's default deserializer class: both getDeserializedValue overloads return null,
 * and isDeserialized reports true for any value, so it yields no blob content.
 */
package com.cydenex.datastore.schema;

import com.cydenex.datastore.exception.DeserializationException;
import com.cydenex.datastore.serialization.BlobDeserializer;

import org.restlet.data.Reference;

public class VoidTypeBlobDeserializer extends BlobDeserializer<Void> {
	@Override
	protected Void getDeserializedValue(byte[] content, Reference path,
			String filename) throws DeserializationException {
		return null;
	}

	@Override
	protected Void getDeserializedValue(String value)
			throws DeserializationException {
		return null;
	}

	@Override
	protected boolean isDeserialized(String value) {
		return true;
	}
}
