/*
 * Lets Gson read and write ORMLite foreign collections as JSON arrays. Writing walks the
 * collection through a closeable iterator and hands each element to its own adapter, along with
 * the strategy the enclosing model adapter has set. Reading consumes the array and fills a
 * collection made by the creator, using the parent and column settings that the model adapter
 * supplies through setDeserializationContext. Each adapter keeps its strategy and context as
 * mutable fields, so the context must be set before read for the new collection to know its
 * parent.
 */
package com.cydenex.datastore.serialization;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Binds ORMLite {@link ForeignCollection} fields to JSON arrays. Elements are written with the
 * strategy given to the adapter for the field. Reading needs a
 * {@link ForeignCollectionInstanceCreator}, which makes the collection from the context the model
 * adapter sets: the parent and the settings of the collection field.
 * <p>
 * Register it before {@link CloseableWrappedIterableTypeAdapterFactory}, since an eager foreign
 * collection is also a closeable iterable.
 * </p>
 */
public class ForeignCollectionTypeAdapterFactory implements TypeAdapterFactory
{
	/**
	 * May be null; then read still consumes the array but returns null.
	 */
	private final ForeignCollectionInstanceCreator creator;

	/**
	 * Constructor for writing only.
	 */
	public ForeignCollectionTypeAdapterFactory()
	{
		this(null);
	}

	/**
	 * Constructor
	 * @param creator The creator of the collections read
	 */
	public ForeignCollectionTypeAdapterFactory(ForeignCollectionInstanceCreator creator)
	{
		this.creator = creator;
	}

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
	{
		Class<? super T> raw = type.getRawType();
		if (!ForeignCollection.class.isAssignableFrom(raw))
			return null;

		// Takes the element type from the generic parameter, e.g. ForeignCollection<Order> gives
		// Order; a raw ForeignCollection gives Object.
		Type elementType = $Gson$Types.getCollectionElementType(type.getType(), raw);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		TypeAdapter<T> result = (TypeAdapter<T>) new Adapter(gson, elementType);
		return result;
	}

	private final class Adapter<E> extends ForeignCollectionTypeAdapter<ForeignCollection<E>>
	{
		private final Gson gson;
		private final Type elementType;
		/**
		 * Starts at the id-only default, so unless a strategy is set, model elements with an id
		 * are written as bare ids.
		 */
		private ModelSerializationStrategy strategy = ModelSerializationPolicy.DEFAULT;
		private ForeignCollectionDeserializationContext context;

		Adapter(Gson gson, Type elementType)
		{
			this.gson = gson;
			this.elementType = elementType;
		}

		@Override
		ModelSerializationStrategy setSerializationStrategy(ModelSerializationStrategy serializationStrategy)
		{
			// The old strategy is returned so writeWithStrategy can restore it after the write.
			ModelSerializationStrategy previous = this.strategy;
			this.strategy = serializationStrategy;
			return previous;
		}

		@Override
		void setDeserializationContext(ForeignCollectionDeserializationContext context)
		{
			this.context = context;
		}

		@Override
		public void write(JsonWriter out, ForeignCollection<E> value) throws IOException
		{
			if (value == null) {
				out.nullValue();
				return;
			}
			// Read once into a local so every element of this array gets the same strategy.
			ModelSerializationStrategy strategy = this.strategy;
			out.beginArray();
			CloseableIterator<E> iterator = value.closeableIterator();
			try {
				while (iterator.hasNext()) {
					E element = iterator.next();
					// The adapter is chosen by runtime class, so subclass elements get their own
					// adapter; a null element goes to the Object adapter.
					TypeAdapter<?> adapter = element == null ? this.gson.getAdapter(Object.class)
							: this.gson.getAdapter(element.getClass());
					ModelTypeAdapterFactory.writeWithStrategy(adapter, out, element, strategy);
				}
			} finally {
				// Runs even when a write fails, releasing the iterator's database resources;
				// closeQuietly does not throw on close errors.
				iterator.closeQuietly();
			}
			out.endArray();
		}

		@Override
		@SuppressWarnings("unchecked")
		public ForeignCollection<E> read(JsonReader in) throws IOException
		{
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			// Without a context, parent and column names are null and the order defaults to
			// ascending.
			ForeignCollectionDeserializationContext context = this.context;
			ForeignCollection<E> result = creator == null ? null : (ForeignCollection<E>) creator.createInstance(
					this.elementType,
					context == null ? null : context.getParent(),
					context == null ? null : context.getColumnName(),
					context == null ? null : context.getOrderColumnName(),
					context == null || context.getOrderAscending());
			// Elements are read with the declared element type, not a runtime class.
			TypeAdapter<E> elementAdapter = (TypeAdapter<E>) this.gson.getAdapter(TypeToken.get(this.elementType));
			in.beginArray();
			while (in.hasNext()) {
				E element = elementAdapter.read(in);
				// Without a creator, elements are still read so the reader stays in step with the
				// array.
				if (result != null)
					result.add(element);
			}
			in.endArray();
			return result;
		}
	}
}
