package com.cydenex.datastore.serialization;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;

import java.io.IOException;
import java.util.Map;

/**
 * Writes an ORMLite {@link CloseableWrappedIterable}, such as a query result, as a JSON array.
 * Each element is written by the adapter of its runtime class with the strategy of this factory,
 * and only the elements in the strategy's serialize range when it has one. The cursor opened for
 * the writing is closed at the end. Reading is not supported.
 */
public class CloseableWrappedIterableTypeAdapterFactory implements TypeAdapterFactory
{
	private final ModelSerializationStrategy strategy;

	/**
	 * Constructor
	 * @param strategy The serialization strategy of the elements
	 */
	public CloseableWrappedIterableTypeAdapterFactory(ModelSerializationStrategy strategy)
	{
		this.strategy = strategy;
	}

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type)
	{
		// Also matches subclasses and implementations of the interface.
		if (!CloseableWrappedIterable.class.isAssignableFrom(type.getRawType()))
			return null;

		@SuppressWarnings("unchecked")
		TypeAdapter<T> result = (TypeAdapter<T>) new TypeAdapter<CloseableWrappedIterable<?>>() {
			@Override
			public void write(JsonWriter out, CloseableWrappedIterable<?> value) throws IOException
			{
				if (value == null) {
					out.nullValue();
					return;
				}
				long offset = 0;
				long count = 0;
				Map<String, Long> range = strategy == null ? null : strategy.getSerializeRange();
				if (range != null) {
					// A missing key counts as 0; a count of 0 or less means no limit.
					offset = range.get("offset") == null ? 0 : range.get("offset");
					count = range.get("count") == null ? 0 : range.get("count");
				}
				out.beginArray();
				CloseableIterator<?> iterator = value.closeableIterator();
				try {
					long index = 0;
					// Stops reading once offset plus count elements have passed: offset 10 and
					// count 5 write elements 10 to 14 (from 0) and read no further.
					while (iterator.hasNext() && (count <= 0 || index < offset + count)) {
						Object element = iterator.next();
						if (index++ < offset)
							continue;
						// The runtime class gives subclass fields their own adapter; a null
						// element goes through the Object adapter.
						TypeAdapter<?> adapter = element == null ? gson.getAdapter(Object.class)
								: gson.getAdapter(element.getClass());
						ModelTypeAdapterFactory.writeWithStrategy(adapter, out, element, strategy);
					}
				} finally {
					// Closes the cursor even when writing fails; errors on closing are not thrown.
					iterator.closeQuietly();
				}
				// Skipped when writing throws, leaving the array open.
				out.endArray();
			}

			@Override
			public CloseableWrappedIterable<?> read(JsonReader in) throws IOException
			{
				throw new UnsupportedOperationException("A closeable iterable cannot be read from JSON");
			}
		};
		return result;
	}
}
