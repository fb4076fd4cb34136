/*
 * Converts a Restlet Status to and from a three-field JSON object with Gson's streaming API. write
 * emits code, reason and description in that fixed order. read accepts the fields in any order,
 * skips unknown names and null values, and builds a new Status from what it found.
 */
package com.cydenex.datastore.serialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.restlet.data.Status;

/**
 * Binds a Restlet {@link Status} to {"code": number, "reason": phrase, "description": text}.
 */
public class StatusTypeAdapter extends TypeAdapter<Status>
{
	@Override
	public void write(JsonWriter out, Status value) throws IOException
	{
		if (value == null) {
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name("code").value(value.getCode());
		out.name("reason").value(value.getReasonPhrase());
		out.name("description").value(value.getDescription());
		out.endObject();
	}

	@Override
	public Status read(JsonReader in) throws IOException
	{
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		// Absent or null fields keep these defaults, so an object with no code reads back as a
		// Status with code 0.
		int code = 0;
		String reason = null;
		String description = null;
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			// A null value is consumed before any name is checked, so a field such as "reason":
			// null keeps its default instead of failing in nextString.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
			} else if ("code".equals(name)) {
				code = in.nextInt();
			} else if ("reason".equals(name)) {
				reason = in.nextString();
			} else if ("description".equals(name)) {
				description = in.nextString();
			} else {
				in.skipValue();
			}
		}
		in.endObject();
		return new Status(code, reason, description);
	}
}
