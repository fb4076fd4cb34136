package com.cydenex.datastore.serialization;

import com.cydenex.datastore.exception.DeserializationException;
import com.cydenex.datastore.schema.BlobDatabaseField;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.PasswordField;
import com.cydenex.datastore.schema.Schema;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jasypt.util.password.PasswordEncryptor;

/**
 * Binds {@link Model} subclasses to JSON. This is a copy of the logic of Gson's
 * ReflectiveTypeAdapterFactory (final in Gson 2.6.2) that applies a
 * {@link ModelSerializationStrategy} while writing and handles the columns of models:
 * <ul>
 * <li>a model is written as its bare id when the strategy asks for the id only, and a bare id is
 * read as a model with only its id set;</li>
 * <li>foreign fields and foreign collections are written with the strategy the current strategy
 * gives for the field, after a refresh of the foreign object when it is expanded;</li>
 * <li>foreign collections are read with the parent and the collection settings as context;</li>
 * <li>{@link BlobDatabaseField} strings are read through the {@link BlobDeserializer} registered
 * for the field type, and {@link PasswordField} values are encrypted as the annotation asks.</li>
 * </ul>
 * Only Model subclasses are claimed; other types are left to Gson.
 */
public class ModelTypeAdapterFactory implements TypeAdapterFactory
{
	private final ConstructorConstructor constructorConstructor;
	private final FieldNamingStrategy fieldNamingPolicy;
	private final Excluder excluder;
	/**
	 * Keyed by exact class; getSerializationStrategy walks up the superclass chain.
	 */
	private final Map<Class<?>, ModelSerializationStrategy> strategies = new HashMap<Class<?>, ModelSerializationStrategy>();
	private final Map<Class<?>, BlobDeserializer<?>> blobDeserializers = new HashMap<Class<?>, BlobDeserializer<?>>();

	public ModelTypeAdapterFactory(ConstructorConstructor constructorConstructor,
			FieldNamingStrategy fieldNamingPolicy, Excluder excluder)
	{
		this.constructorConstructor = constructorConstructor;
		this.fieldNamingPolicy = fieldNamingPolicy;
		this.excluder = excluder;
	}

	/**
	 * Sets the strategy used to write models of a class and of its subclasses, unless a subclass
	 * has its own. A strategy registered for Object applies to every model.
	 * @param type The model class
	 * @param strategy The serialization strategy
	 */
	public void registerSerializationAdapter(Class<?> type, ModelSerializationStrategy strategy)
	{
		this.strategies.put(type, strategy);
	}

	/**
	 * Sets the deserializer of blob fields of a Java type, e.g. String.
	 * @param fieldType The type of the blob fields
	 * @param deserializer The blob deserializer
	 */
	public void registerSerializationAdapter(Class<?> fieldType, BlobDeserializer<?> deserializer)
	{
		this.blobDeserializers.put(fieldType, deserializer);
	}

	/**
	 * Finds the strategy registered for a class or its nearest superclass; without one, models
	 * are written in full with the default policy.
	 */
	protected ModelSerializationStrategy getSerializationStrategy(Class<?> type)
	{
		// The nearest superclass wins, so a strategy for Object is reached last and acts as the
		// fallback.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			ModelSerializationStrategy strategy = this.strategies.get(c);
			if (strategy != null)
				return strategy;
		}
		// Unlike DEFAULT, this writes a top-level model in full rather than as its id.
		return ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization();
	}

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
	{
		Class<? super T> raw = type.getRawType();
		if (!Model.class.isAssignableFrom(raw))
			return null;

		// The strategy is looked up once here, so this adapter keeps the strategy it was made
		// with.
		ObjectConstructor<T> constructor = this.constructorConstructor.get(type);
		return new Adapter<T>(constructor, this.getBoundFields(gson, type, raw),
				this.getSerializationStrategy(raw));
	}

	private boolean excludeField(Field f, boolean serialize)
	{
		// Returns true when the field is kept in the given direction: neither its type nor the
		// field itself is excluded.
		return !this.excluder.excludeClass(f.getType(), serialize) && !this.excluder.excludeField(f, serialize);
	}

	private String getFieldName(Field f)
	{
		SerializedName serializedName = f.getAnnotation(SerializedName.class);
		return serializedName == null ? this.fieldNamingPolicy.translateName(f) : serializedName.value();
	}

	private Map<String, BoundField> getBoundFields(Gson gson, TypeToken<?> type, Class<?> raw)
	{
		Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
		Type declaredType = type.getType();
		// Walks from the class up to Object, so subclass fields come first in the map and
		// therefore first in the output.
		while (raw != Object.class) {
			ModelAttributes attributes = Schema.getAttributes(raw);
			for (Field field : raw.getDeclaredFields()) {
				boolean serialize = this.excludeField(field, true);
				boolean deserialize = this.excludeField(field, false);
				if (!serialize && !deserialize)
					continue;
				field.setAccessible(true);
				Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
				String name = this.getFieldName(field);
				// The foreign, collection and id flags apply only when the schema maps this name
				// to this very field; otherwise the field is bound as a plain value.
				String key = field.equals(attributes.getColumns().get(name)) ? name : null;
				BoundField boundField = new BoundField(gson, field, name, TypeToken.get(fieldType),
						serialize, deserialize,
						key != null && attributes.isForeignField(key),
						key != null && attributes.isForeignCollection(key),
						key != null && attributes.isIdColumn(key));
				// Reusing a name anywhere in the class chain is an error, not an override.
				BoundField previous = result.put(name, boundField);
				if (previous != null)
					throw new IllegalArgumentException(declaredType
							+ " declares multiple JSON fields named " + previous.name);
			}
			// Resolving the superclass against the current type gives superclass fields concrete
			// generic arguments.
			type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
			raw = type.getRawType();
		}
		return result;
	}

	/**
	 * Writes a value with an adapter, giving it the strategy for the time of the write when it is
	 * a {@link DaoTypeAdapter}.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void writeWithStrategy(TypeAdapter adapter, JsonWriter out, Object value, ModelSerializationStrategy strategy)
			throws IOException
	{
		if (adapter instanceof DaoTypeAdapter) {
			DaoTypeAdapter daoAdapter = (DaoTypeAdapter) adapter;
			// The previous strategy is restored in finally. The adapter is shared by every use of
			// its type, so a nested or failed write must not leave the field's strategy on it.
			ModelSerializationStrategy previous = daoAdapter.setSerializationStrategy(strategy);
			try {
				daoAdapter.write(out, value);
			} finally {
				daoAdapter.setSerializationStrategy(previous);
			}
		} else {
			adapter.write(out, value);
		}
	}

	/**
	 * A field of a model with its JSON name and adapter.
	 */
	private final class BoundField implements ForeignCollectionDeserializationContext
	{
		final Gson gson;
		final Field field;
		final String name;
		final TypeToken<?> fieldType;
		final boolean serialized;
		final boolean deserialized;
		final boolean foreign;
		final boolean foreignCollection;
		final boolean id;
		/**
		 * The model being read, for the context of a foreign collection field.
		 */
		private Object parent;

		BoundField(Gson gson, Field field, String name, TypeToken<?> fieldType, boolean serialized,
				boolean deserialized, boolean foreign, boolean foreignCollection, boolean id)
		{
			this.gson = gson;
			this.field = field;
			this.name = name;
			this.fieldType = fieldType;
			this.serialized = serialized;
			this.deserialized = deserialized;
			this.foreign = foreign;
			this.foreignCollection = foreignCollection;
			this.id = id;
		}

		/**
		 * Looks the adapter up when it is used, since during the creation of a recursive model
		 * Gson hands out a stand-in for the adapter being built.
		 */
		TypeAdapter<?> getAdapter()
		{
			return this.gson.getAdapter(this.fieldType);
		}

		boolean writeField(Object value, ModelSerializationStrategy strategy) throws IllegalAccessException
		{
			// Fields outside the selection, and blob fields the strategy turns off, get no name in
			// the output.
			if (!this.serialized || strategy.shouldSkipField(this.field))
				return false;
			if (this.field.getAnnotation(BlobDatabaseField.class) != null
					&& !strategy.shouldSerializeBlobField(this.field))
				return false;
			// avoid recursion for example for a model that refers to itself
			return this.field.get(value) != value;
		}

		void write(JsonWriter writer, Object value, ModelSerializationStrategy strategy)
				throws IOException, IllegalAccessException
		{
			Object fieldValue = this.field.get(value);
			// A foreign object is written with the field's own strategy, so it comes out as a bare
			// id unless the field is expanded.
			if (fieldValue != null && this.foreign) {
				// A refresh runs only for expanded fields, so foreign objects that are not
				// expanded cost no query.
				if (strategy.shouldExpandField(this.field) && strategy.shouldRefreshField(this.field))
					this.refresh(fieldValue);
				writeWithStrategy(this.gson.getAdapter(fieldValue.getClass()), writer, fieldValue,
						strategy.getFieldSerializationStrategy(this.field));
			} else if (fieldValue != null && this.foreignCollection) {
				writeWithStrategy(this.getAdapter(), writer, fieldValue, strategy.getFieldSerializationStrategy(this.field));
			} else {
				// Encryption on write happens only when the annotation asks for it.
				if (fieldValue != null && this.field.getAnnotation(PasswordField.class) != null
						&& this.field.getAnnotation(PasswordField.class).encryptSerialize())
					fieldValue = encrypt(this.field, fieldValue);
				writeWithStrategy(this.getAdapter(), writer, fieldValue, strategy);
			}
		}

		/**
		 * Reloads a foreign object read from the database, which holds only its id. Objects
		 * without a DAO, such as those read from JSON, are left as they are.
		 */
		private void refresh(Object fieldValue) throws IOException
		{
			if (fieldValue instanceof BaseDaoEnabled<?, ?> && ((BaseDaoEnabled<?, ?>) fieldValue).getDao() != null) {
				try {
					((BaseDaoEnabled<?, ?>) fieldValue).refresh();
				} catch (SQLException ex) {
					// Wrapped as an IOException because that is the only checked exception
					// TypeAdapter.write may throw.
					throw new IOException("Could not refresh the field " + this.name, ex);
				}
			}
		}

		void read(JsonReader reader, Object value, ModelSerializationStrategy strategy,
				Map<Class<?>, BlobDeserializer<?>> blobDeserializers) throws IOException, IllegalAccessException
		{
			TypeAdapter<?> adapter = this.getAdapter();
			// The context is set on the shared collection adapter just before the read that uses
			// it, and points at the model being filled.
			if (this.foreignCollection && adapter instanceof ForeignCollectionTypeAdapter<?>) {
				this.parent = value;
				((ForeignCollectionTypeAdapter<?>) adapter).setDeserializationContext(this);
			}
			Object fieldValue = adapter.read(reader);
			// Only string values of blob fields are converted; a field type with no registered
			// deserializer keeps the raw string.
			if (fieldValue instanceof String && this.field.getAnnotation(BlobDatabaseField.class) != null) {
				BlobDeserializer<?> deserializer = blobDeserializers.get(this.field.getType());
				if (deserializer != null) {
					try {
						fieldValue = deserializer.deserialize((String) fieldValue, this.field);
					} catch (DeserializationException ex) {
						// Rethrown as Gson's parse exception so callers see one failure type.
						throw new JsonParseException(ex.getMessage(), ex);
					}
				}
			}
			// Encryption runs before transformValue, so the strategy sees the encrypted value.
			if (fieldValue != null && this.field.getAnnotation(PasswordField.class) != null
					&& this.field.getAnnotation(PasswordField.class).encryptDeserialize())
				fieldValue = encrypt(this.field, fieldValue);
			fieldValue = strategy.transformValue(this.field, fieldValue);
			// A JSON null leaves a primitive field at its default instead of failing in set.
			if (fieldValue != null || !Primitives.isPrimitive(this.fieldType.getRawType()))
				this.field.set(value, fieldValue);
		}

		@Override
		public Object getParent()
		{
			return this.parent;
		}

		@Override
		public String getColumnName()
		{
			// An empty annotation value means unset and is returned as null; getOrderColumnName
			// does the same.
			String result = this.field.getAnnotation(ForeignCollectionField.class).columnName();
			return result.length() == 0 ? null : result;
		}

		@Override
		public boolean getOrderAscending()
		{
			return this.field.getAnnotation(ForeignCollectionField.class).orderAscending();
		}

		@Override
		public String getOrderColumnName()
		{
			String result = this.field.getAnnotation(ForeignCollectionField.class).orderColumnName();
			return result.length() == 0 ? null : result;
		}
	}

	/**
	 * Encrypts a password value with the encryptor of its {@link PasswordField} annotation.
	 */
	private static Object encrypt(Field field, Object value)
	{
		try {
			// A new encryptor is made for each value from the annotation's class, which needs an
			// accessible no-argument constructor.
			PasswordEncryptor encryptor = field.getAnnotation(PasswordField.class).encryptorClass().newInstance();
			return encryptor.encryptPassword(value.toString());
		} catch (InstantiationException ex) {
			throw new JsonParseException("The password encryptor could not be created", ex);
		} catch (IllegalAccessException ex) {
			throw new JsonParseException("The password encryptor could not be created", ex);
		}
	}

	/**
	 * The adapter of one model class.
	 */
	private final class Adapter<T> extends DaoTypeAdapter<T>
	{
		private final ObjectConstructor<T> constructor;
		private final Map<String, BoundField> boundFields;
		private BoundField idField;
		private ModelSerializationStrategy strategy;

		Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields,
				ModelSerializationStrategy strategy)
		{
			this.constructor = constructor;
			this.boundFields = boundFields;
			this.strategy = strategy;
			for (BoundField boundField : boundFields.values()) {
				// The first id field in map order is used, i.e. the one declared nearest the
				// concrete class.
				if (boundField.id) {
					this.idField = boundField;
					break;
				}
			}
		}

		@Override
		ModelSerializationStrategy setSerializationStrategy(ModelSerializationStrategy serializationStrategy)
		{
			ModelSerializationStrategy previous = this.strategy;
			this.strategy = serializationStrategy;
			return previous;
		}

		@Override
		public T read(JsonReader in) throws IOException
		{
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}

			// The instance is made before the token is checked, so a bare id fills a fresh model.
			T instance = this.constructor.construct();
			ModelSerializationStrategy strategy = this.strategy;
			try {
				// A bare id is accepted only for a model with an id column; otherwise beginObject
				// fails and the error becomes a JsonSyntaxException.
				if (in.peek() != JsonToken.BEGIN_OBJECT && this.idField != null) {
					// a bare id stands for the model with that id
					this.idField.read(in, instance, strategy, blobDeserializers);
					// Returns before endObject because no object was opened.
					return instance;
				}
				in.beginObject();
				while (in.hasNext()) {
					String name = in.nextName();
					BoundField field = this.boundFields.get(name);
					// Unknown keys and fields excluded from reading are skipped.
					if (field == null || !field.deserialized)
						in.skipValue();
					else
						field.read(in, instance, strategy, blobDeserializers);
				}
			} catch (IllegalStateException e) {
				throw new JsonSyntaxException(e);
			} catch (IllegalAccessException e) {
				// Cannot occur, since every bound field was made accessible.
				throw new AssertionError(e);
			}
			in.endObject();
			return instance;
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException
		{
			if (value == null) {
				out.nullValue();
				return;
			}

			ModelSerializationStrategy strategy = this.strategy;
			try {
				// A model without an id column is written in full even when the strategy asks for
				// the id only.
				if (strategy.shouldSerializeIdFieldOnly() && this.idField != null) {
					this.idField.write(out, value, strategy);
					return;
				}
				out.beginObject();
				for (BoundField boundField : this.boundFields.values()) {
					if (boundField.writeField(value, strategy)) {
						out.name(boundField.name);
						boundField.write(out, value, strategy);
					}
				}
				out.endObject();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
	}
}
