package com.cydenex.datastore.serialization;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.cydenex.datastore.messaging.Payload;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes a Payload as one flat JSON object. Fields the excluder keeps (alert, sound and
 * badge with an expose-only excluder) are bound by name, as gson's ReflectiveTypeAdapterFactory
 * does; that class is final in gson 2.6.2, so its field binding is repeated here. Every other key
 * is kept as a custom property of the payload. Other types are left to the other factories.
 */
public class PayloadTypeAdapterFactory implements TypeAdapterFactory
{
	private final ConstructorConstructor constructorConstructor;
	private final FieldNamingStrategy fieldNamingPolicy;
	private final Excluder excluder;

	public PayloadTypeAdapterFactory(ConstructorConstructor constructorConstructor,
			FieldNamingStrategy fieldNamingPolicy, Excluder excluder)
	{
		this.constructorConstructor = constructorConstructor;
		this.fieldNamingPolicy = fieldNamingPolicy;
		this.excluder = excluder;
	}

	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
	{
		if (!Payload.class.isAssignableFrom(type.getRawType()))
		{
			return null;
		}
		return new Adapter<T>(gson, constructorConstructor.get(type),
				getBoundFields(gson, type.getRawType()));
	}

	/**
	 * Binds the fields of the class and its superclasses that the excluder keeps, keyed by their
	 * SerializedName or else by the naming policy.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, BoundField> getBoundFields(Gson gson, Class<?> raw)
	{
		Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();

		while (raw != Object.class)
		{
			for (Field field : raw.getDeclaredFields())
			{
				// A field is bound when it survives the excluder for writing or for reading.
				boolean serialize = !excluder.excludeClass(field.getType(), true)
						&& !excluder.excludeField(field, true);
				boolean deserialize = !excluder.excludeClass(field.getType(), false)
						&& !excluder.excludeField(field, false);
				if (!serialize && !deserialize)
				{
					continue;
				}
				field.setAccessible(true);

				SerializedName serializedName = field.getAnnotation(SerializedName.class);
				String name = (serializedName == null ? fieldNamingPolicy.translateName(field)
						: serializedName.value());
				// The adapter is looked up once here, from the declared generic type, without
				// resolving it against the payload class.
				TypeAdapter<Object> adapter = (TypeAdapter<Object>) gson.getAdapter(
						TypeToken.get(field.getGenericType()));

				// Superclasses are visited later, so a superclass field with the same name
				// replaces the subclass binding.
				result.put(name, new BoundField(field, adapter, serialize, deserialize));
			}
			raw = raw.getSuperclass();
		}
		return result;
	}

	private static class BoundField
	{
		final Field field;
		final TypeAdapter<Object> adapter;
		final boolean serialized;
		final boolean deserialized;

		BoundField(Field field, TypeAdapter<Object> adapter, boolean serialized,
				boolean deserialized)
		{
			this.field = field;
			this.adapter = adapter;
			this.serialized = serialized;
			this.deserialized = deserialized;
		}
	}

	private static class Adapter<T> extends TypeAdapter<T>
	{
		private final Gson gson;
		private final ObjectConstructor<T> constructor;
		private final Map<String, BoundField> boundFields;

		Adapter(Gson gson, ObjectConstructor<T> constructor, Map<String, BoundField> boundFields)
		{
			this.gson = gson;
			this.constructor = constructor;
			this.boundFields = boundFields;
		}

		@Override
		public T read(JsonReader in) throws IOException
		{
			if (in.peek() == JsonToken.NULL)
			{
				in.nextNull();
				return null;
			}

			T instance = constructor.construct();

			try
			{
				in.beginObject();
				while (in.hasNext())
				{
					String name = in.nextName();
					BoundField field = boundFields.get(name);
					// Any key that is not a bound field becomes a custom property.
					if (field == null)
					{
						((Payload) instance).getProperties().put(name, readValue(in));
					}
					else if (!field.deserialized)
					{
						// A bound field excluded from reading is dropped and is not kept as a
						// property.
						in.skipValue();
					}
					else
					{
						// A JSON null leaves a primitive field at its default.
						Object value = field.adapter.read(in);
						if (value != null || !field.field.getType().isPrimitive())
						{
							field.field.set(instance, value);
						}
					}
				}
				in.endObject();
			}
			catch (IllegalStateException e)
			{
				throw new JsonSyntaxException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
			return instance;
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException
		{
			if (value == null)
			{
				out.nullValue();
				return;
			}

			out.beginObject();
			try
			{
				for (Map.Entry<String, BoundField> entry : boundFields.entrySet())
				{
					if (entry.getValue().serialized)
					{
						out.name(entry.getKey());
						entry.getValue().adapter.write(out, entry.getValue().field.get(value));
					}
				}
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}

			// Custom properties follow the bound fields. A property whose key is a bound name is
			// left out, so no key is written twice.
			TypeAdapter<Object> objectAdapter = gson.getAdapter(Object.class);
			for (Map.Entry<String, Object> entry : ((Payload) value).getProperties().entrySet())
			{
				if (!boundFields.containsKey(entry.getKey()))
				{
					out.name(entry.getKey());
					// Gson's Object adapter picks an adapter for each value's runtime class, so a
					// Long read in is written back as an integer.
					objectAdapter.write(out, entry.getValue());
				}
			}
			out.endObject();
		}

		/**
		 * Reads a custom property as gson's ObjectTypeAdapter does (maps, lists, strings,
		 * booleans, null), except that an integral number becomes a Long rather than a Double, so
		 * that 1 is not sent on as "1.0".
		 */
		private static Object readValue(JsonReader in) throws IOException
		{
			switch (in.peek())
			{
			case BEGIN_ARRAY:
				List<Object> list = new ArrayList<Object>();
				in.beginArray();
				while (in.hasNext())
				{
					list.add(readValue(in));
				}
				in.endArray();
				return list;
			case BEGIN_OBJECT:
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				in.beginObject();
				while (in.hasNext())
				{
					map.put(in.nextName(), readValue(in));
				}
				in.endObject();
				return map;
			case NUMBER:
				// nextString returns the number's literal text, so the integral check sees it
				// unchanged.
				String number = in.nextString();
				try
				{
					return Long.valueOf(number);
				}
				catch (NumberFormatException ex)
				{
					// Example: "42" becomes 42L, while "2.5", "1e3" and values beyond the long
					// range become Doubles.
					return Double.valueOf(number);
				}
			case BOOLEAN:
				return in.nextBoolean();
			case NULL:
				in.nextNull();
				return null;
			default:
				// String values are read here.
				return in.nextString();
			}
		}
	}
}
