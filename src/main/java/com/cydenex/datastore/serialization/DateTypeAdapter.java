/*
 * Dates go out through one fixed pattern, and reading tries several forms in turn: JSON null, a
 * number, the stored pattern, then ISO-8601.
 */
package com.cydenex.datastore.serialization;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes dates as "yyyy-MM-dd HH:mm:ss" in the default time zone, the format of the stored dates
 * and of synchronization. Reads that format, ISO-8601 text and epoch milliseconds.
 */
public class DateTypeAdapter extends TypeAdapter<Date>
{
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Override
	public void write(JsonWriter out, Date value) throws IOException
	{
		if (value == null)
			out.nullValue();
		else
			out.value(new SimpleDateFormat(DATE_FORMAT).format(value));
	}

	@Override
	public Date read(JsonReader in) throws IOException
	{
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		} else if (in.peek() == JsonToken.NUMBER) {
			return new Date(in.nextLong());
		}
		String text = in.nextString();
		// A new formatter is built per call, since SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date result = format.parse(text, position);
		// Requiring the whole text to be consumed sends values with anything after the seconds,
		// such as a zone offset, on to the ISO-8601 parser instead of dropping that part.
		if (result != null && position.getIndex() == text.length())
			return result;
		try {
			// Used only for text that is not in the stored pattern.
			return ISO8601Utils.parse(text, new ParsePosition(0));
		} catch (ParseException ex) {
			throw new JsonSyntaxException("'" + text + "' is not a valid date", ex);
		}
	}
}
