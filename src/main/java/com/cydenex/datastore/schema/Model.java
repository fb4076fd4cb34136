package com.cydenex.datastore.schema;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.VersionConflictException;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ForeignCollectionInstanceCreator;
import com.cydenex.datastore.serialization.ForeignCollectionTypeAdapterFactory;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jasypt.util.password.PasswordEncryptor;

/**
 * Base for persisted models. Fields are found through
 * Schema.getAttributes(getClass()).getColumns(), so only registered columns take part in lookup,
 * equality, JSON updates and cascades.
 */
public abstract class Model<T, ID> extends BaseDaoEnabled<T, ID> implements Cloneable {
	public static final String CREATED_DATE_FIELD_NAME = "createddate";
	public static final String LAST_MODIFIED_DATE_FIELD_NAME = "lastmoddate";
	private static final Class<?>[] NUMBER_TYPES = new Class<?>[] { int.class,
			long.class, short.class, float.class, double.class, byte.class,
			boolean.class, Integer.class, Long.class, Short.class,
			Float.class, Double.class, Byte.class, Boolean.class };
	/**
	 * Transient so it stays out of serialized output. It is true only after the last refresh()
	 * read at least one row.
	 */
	private transient boolean refreshed = false;

	/**
	 * Protected constructor since this class should not be instantiated. It is
	 * up to concrete classes to extend this base to provide simple access to
	 * the getDao() method.
	 */
	protected Model() {
	}

	@Override
	public Model clone() {
		try {
			// Shallow copy: the clone shares field values, foreign models and collections with the
			// original. The class implements Cloneable, so the catch cannot be reached.
			return (Model) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Get the value for a particular field in the model.
	 * 
	 * @param fieldName
	 *            The name of the field using path notation where "/" is used to
	 *            denote foreign collections and models. Note that for foreign
	 *            collections only an index may be supplied at this time. Unique
	 *            ids may not work properly if they don't correspond directly to
	 *            the index of the underlying collection.
	 * @return The value of the field requested
	 */
	public Object getFieldValue(String fieldName) {
		// "a/b[2]/c" becomes [a, b[2], c]. Any failure along the path, such as an unknown field, a
		// non-numeric index or an empty name, ends as null here rather than an exception.
		List<String> fieldComponents = Arrays.asList(fieldName.split("/"));
		try {
			return getFieldValue(fieldComponents);
		} catch (DatastoreException ex) {
			return null;
		}
	}

	/**
	 * Execute the getFieldValue(String fieldName) method recursively.
	 * 
	 * @param fieldComponents
	 *            The list of components of a field. For example for
	 *            foo/bar/id["idVal"]/this, the array would be {foo, bar,
	 *            id["idVal"], this}.
	 * @return The value of the field requested.
	 * @throws DatastoreException
	 *             Thrown when something goes wrong. The exception will indicate
	 *             when and where something went wrong.
	 */
	public Object getFieldValue(List<String> fieldComponents)
			throws DatastoreException {
		Object result = null;
		try {
			// As a preconcidition, we have the fieldName in the first element
			// of fieldComponents
			String fieldName = fieldComponents.get(0);
			// -1 means no index was given. A foreign collection reached without an index resolves
			// to null.
			int index = -1;
			
			// User may try to access foreign collections by 
			// 	  companyName[companyId]/serviceName/foo/bar
			// So we need to process a compound field name
			Pattern p = Pattern.compile("(.+?)\\[(.*?)\\]");
			Matcher m = p.matcher(fieldName);
			// "services[2]" gives fieldName "services" and index 2. A non-numeric index throws
			// NumberFormatException, which is rethrown as DatastoreException.
			if (m.find() && m.groupCount() == 2) {
				fieldName = m.group(1);
				index = Integer.valueOf(m.group(2));
			}
			
			// If we can locate the field, keep going
			Field field = Schema.getAttributes(this.getClass()).getColumns()
					.get(fieldName);
			// An unknown field name makes field null, and the NullPointerException becomes a
			// DatastoreException.
			field.setAccessible(true);
			Object object = field.get(this);

			// A path that continues through a field that is neither foreign nor a foreign
			// collection leaves result null.
			if (fieldComponents.size() == 1) {
				// We are pulling a simple value here. E.g. foo
				result = object;
			} else if (fieldComponents.size() > 1) {
				// We have a foreign collection or foreign model. E.g:
				// serviceName/foo/bar
				// so we continue...
				boolean isForeign = Schema.getAttributes(this.getClass())
						.isForeignField(fieldName);
				boolean isForeignCollection = Schema.getAttributes(this.getClass())
						.isForeignCollection(fieldName);
				boolean isLazy = false;

				if (isForeign || isForeignCollection) {
					// If we have a foreign collection here, we need an index
					// otherwise there is no way we are going to be able to
					// figure out what they are looking for. It may be better 
					// at this point to look for object by id, but that is a 
					// little bit more challenging if we need to expand lazily.
					if (isForeignCollection) {
						// Lazy collection elements may hold only ids, so the element is refreshed
						// before the rest of the path is read.
						isLazy = (object instanceof LazyForeignCollection);
						// Wrap object in collection so we gain access to some 
						// handful methods for finding methods.
						ForeignCollection<?> col = (ForeignCollection<?>) object;

						// Walks the iterator to the index'th element. For lazy collections this
						// reads rows from the database, so cost grows with the index.
						if (index > -1 && index < col.size()) {
							CloseableWrappedIterable<?> iterable = col
									.getWrappedIterable();
							Iterator<?> itr = iterable.iterator();
							int i = 0;
							while (itr.hasNext()) {
								Object obj = itr.next();
								if (i == index) {
									object = obj;
									break;
								}
								i++;
							}
							try {
								// Closing releases the database iterator a lazy collection holds
								// open, even when the loop stopped early.
								iterable.close();
							} catch (Exception ex) {
								// We may be unable to close the iterator
							}
						} else {
							// one of the conditions means that we are going to
							// FAIL!
							// 1. index not set
							// 2. someone is stupid (their index is out of range
							// of collection)
							object = null;
						}
					}
					
					// At this point, we should hopefully have a model. We
					// will recursively call our getFieldValue() method
					if (object instanceof Model<?,?>) {
						List<String> fieldPath = fieldComponents.subList(1,
								fieldComponents.size());
						// The remaining path becomes an expand map, so the element and the foreign
						// fields on that path are loaded before descending.
						if (isLazy) {
							((Model<?,?>) object).refresh(getFieldPathComponents(fieldPath));
						}
						result = ((Model<?,?>) object).getFieldValue(fieldPath);
					}
				}
			}
		} catch (Exception ex) {
			throw new DatastoreException(ex);
		}
		return result;
	}

	/**
	 * Set a particular field value.
	 * 
	 * @param fieldName
	 * @param value
	 */
	public void setFieldValue(String fieldName, Object value) {
		try {
			ModelAttributes attributes = Schema.getAttributes(this.getClass());
			Field field = attributes.getColumns().get(fieldName);
			// Password columns go through the encryptor; every other column is assigned directly.
			// Any failure, including an unknown field name, is silently dropped.
			if (attributes.isPasswordColumn(fieldName)) {
				setPasswordFieldValue(field, value);
			} else {
				field.setAccessible(true);
				field.set(this, value);
			}
		} catch (Exception ex) {
			// swallow the exception
		}
	}

	/**
	 * Use this method to set the value of a password field correctly.
	 * 
	 * @param f
	 *            The field we are going to set
	 * @param value
	 *            The value we are going to set
	 */
	protected void setPasswordFieldValue(Field f, Object value) {
		setPasswordFieldValue(f, value, true);
	}

	/**
	 * The encryptor comes from the field's PasswordField annotation and needs a public no-arg
	 * constructor. A null value is stored as null without encryption. Pass shouldEncrypt=false for
	 * a value that is already encrypted.
	 */
	protected void setPasswordFieldValue(Field f, Object value,
			boolean shouldEncrypt) {
		try {
			Object password = value;
			if (password != null && shouldEncrypt) {
				PasswordField pwdField = f.getAnnotation(PasswordField.class);
				PasswordEncryptor encryptor = pwdField
						.encryptorClass().newInstance();
				password = encryptor.encryptPassword(password.toString());
			}
			f.setAccessible(true);
			f.set(this, password);
		} catch (Exception ex) {
		}
	}

	/**
	 * Find the adapter to use from the type's annotation.
	 * 
	 * @param type
	 *            Type element model
	 * @return The type adapter factory for use.
	 */
	public static <T> ModelTypeAdapterFactory getTypeAdapterFactory(Class<T> type) {
		// A class may choose its factory with @SerializationTypeAdapterFactory. That class must
		// have a (ConstructorConstructor, FieldNamingStrategy, Excluder) constructor, or the base
		// factory is used.
		SerializationTypeAdapterFactory adapter = type == null ? null : type
				.getAnnotation(SerializationTypeAdapterFactory.class);
		Class<?> adapterClass = adapter == null ? ModelTypeAdapterFactory.class
				: adapter.value();

		ModelTypeAdapterFactory result = null;
		try {
			Constructor<?> constructor = adapterClass
					.getConstructor(new Class[] { ConstructorConstructor.class,
							FieldNamingStrategy.class, Excluder.class });
			// Each call builds a new factory. Adapters registered on it in toJson or fromJson
			// therefore affect only that one Gson instance. Only @Expose fields are handled, with
			// names kept unchanged.
			result = (ModelTypeAdapterFactory) constructor
					.newInstance(new ConstructorConstructor(
							Collections.<Type, InstanceCreator<?>> emptyMap()),
							FieldNamingPolicy.IDENTITY, Excluder.DEFAULT
									.excludeFieldsWithoutExposeAnnotation());
		} catch (Exception ex) {
			result = new ModelTypeAdapterFactory(new ConstructorConstructor(
					Collections.<Type, InstanceCreator<?>> emptyMap()),
					FieldNamingPolicy.IDENTITY,
					Excluder.DEFAULT.excludeFieldsWithoutExposeAnnotation());
		}

		return result;
	}

	/**
	 * A null path gives a null map, and expand treats that as nothing to expand.
	 */
	private Map<String, Map<String, ?>> getFieldPathComponents(
			String fieldPath) {
		// Turn the fieldPath String object into a series of path components
		List<String> fields = fieldPath == null ? null : Arrays.asList(fieldPath
				.split("/"));
		return getFieldPathComponents(fields);
	}
	
	

	/**
	 * Builds nested single-key maps, stripping any [index] suffix. "a/b[1]/c" gives {a: {b: {c:
	 * null}}}, and a null value marks the end of a branch.
	 */
	private Map<String, Map<String, ?>> getFieldPathComponents(
			List<String> pathComponents) {
		Map<String, Map<String, ?>> result = null;
		if (pathComponents != null) {
			result = new HashMap<String, Map<String, ?>>();

			Map<String, Map<String, ?>> child = null;
			if (pathComponents.size() > 1) {
				child = getFieldPathComponents(pathComponents.subList(1,
						pathComponents.size()));
			}

			String fieldName = pathComponents.get(0);
			Pattern p = Pattern.compile("(.+?)\\[(.*?)\\]");
			Matcher m = p.matcher(fieldName);
			if (m.find() && m.groupCount() == 2) {
				fieldName = m.group(1);
			}

			result.put(fieldName, child);
		}
		return result;

	}

	/**
	 * Traverse the list of fields provided and make sure that all the fields
	 * that are expandable are provided with their fully expanded objects.
	 * 
	 * @param path
	 * @throws SQLException
	 */
	public void expand(String path) throws SQLException {
		// Needs the dao to be set, because it supplies the connection source.
		expand(getFieldPathComponents(path));
	}

	public void expand(Map<String, ?> fields) throws SQLException {
		checkForDao();
		expand(dao.getConnectionSource(), fields);
	}

	@SuppressWarnings("unchecked")
	public void expand(ConnectionSource connectionSource,
			Map<String, ?> fields) throws SQLException {
		// A null map ends recursion at a leaf of the path tree.
		if (fields == null) {
			return;
		}

		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		Collection<String> fieldNames = attributes.getColumns().keySet();
		for (String fieldName : fieldNames) {

			Field field = attributes.getColumns().get(fieldName);
			boolean isForeign = attributes.isForeignField(fieldName)
					|| attributes.isForeignCollection(fieldName);

			// Only foreign fields named as keys at this level are expanded. Other keys are
			// ignored.
			if (isForeign && fields.containsKey(fieldName)) {

				field.setAccessible(true);
				Object val = null;
				try {
					val = field.get(this);
					if (val instanceof ForeignCollection) {
						ForeignCollection<?> collection = (ForeignCollection<?>) val;
						// Only eager collections have their elements expanded further. Lazy
						// collections are refreshed but not walked.
						collection.refreshCollection();
						if (collection.isEager()) {
							CloseableIterator<?> itr = collection
									.closeableIterator();
							try {
								while (itr.hasNext()) {
									Object element = itr.next();
									if (element instanceof Model<?,?>) {
										Model<?,?> model = (Model<?,?>) element;
										Map<String, ?> fieldsToExpand = (Map<String, ?>) fields
												.get(fieldName);
										model.expand(connectionSource,
												fieldsToExpand);
									}
								}
							} finally {
								try {
									// Close failures are ignored, so they cannot hide an exception
									// from the expansion.
									itr.close();
								} catch (SQLException ex) {
									// ignore this exception
								}
							}
						}
					} else if (val instanceof Model<?,?>) {
						Dao dao = ((Model<?,?>) val).getDao();
						// A foreign model loaded without a dao gets one from the connection source
						// before it is refreshed.
						dao = (dao == null) ? DaoManager.createDao(
								connectionSource, val.getClass()) : dao;
						dao.refresh(val);

						Model<?,?> model = (Model<?,?>) val;
						Map<String, ?> fieldsToExpand = (Map<String, ?>) fields
								.get(fieldName);
						model.expand(connectionSource, fieldsToExpand);
					} else {
						// In theory, we should never get here
						if (fields.get(fieldName) != null) {
							throw new Exception();
						}
					}
				} catch (Exception ex) {
					throw new SQLException(this.toString()
							+ " could not expand field named " + fieldName, ex);
				}

			}
		}
	}

	public int refresh(Map<String, ?> fields) throws SQLException {
		// Checked first because expand takes its connection source from this dao.
		checkForDao();
		int result = refresh();
		this.expand(getDao().getConnectionSource(), fields);
		return result;
	}

	public int refresh() throws SQLException {
		int result = super.refresh();
		// Zero rows means the id was not found, and the model is treated as not refreshed.
		this.refreshed = (result >= 1);
		return result;
	}

	public boolean refreshed() {
		return refreshed;
	}

	/**
	 * This will generate the Json model using the default serialization
	 * policy.
	 * 
	 * @return Gson object with JSON representation of model
	 */
	public JsonElement toJsonTree() {
		// Id-only serialization is turned off so the top-level model is written in full and not
		// reduced to its id.
		return toJsonTree(ModelSerializationPolicy.DEFAULT
				.disableIdFieldOnlySerialization());
	}

	/**
	 * This will generate the Json model
	 * 
	 * @param serializationStrategy
	 *            Strategy may be set to ignore complex classes (I.e. generate
	 *            objects that can be used to snapshot.
	 * @return Gson object with JSON representation of model
	 */
	public JsonElement toJsonTree(
			ModelSerializationStrategy serializationStrategy) {
		ModelTypeAdapterFactory modelTypeAdapterFactory = getTypeAdapterFactory(this
				.getClass());
		modelTypeAdapterFactory.registerSerializationAdapter(this.getClass(),
				serializationStrategy);

		ForeignCollectionTypeAdapterFactory foreignCollectionTypeAdapterFactory = new ForeignCollectionTypeAdapterFactory();

		// serializeNulls keeps null columns as explicit JSON nulls rather than dropping the keys.
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, new DateTypeAdapter())
				.registerTypeAdapterFactory(modelTypeAdapterFactory)
				.registerTypeAdapterFactory(foreignCollectionTypeAdapterFactory)
				.serializeNulls().create();
		return gson.toJsonTree(this);
	}

	/**
	 * This will generate the Json model.
	 * 
	 * @return Json representation of model
	 */
	public String toJson() {
		return toJson(ModelSerializationPolicy.DEFAULT
				.disableIdFieldOnlySerialization());
	}

	/**
	 * This will generate the Json model.
	 * 
	 * @param serializationStrategy
	 *            Strategy may be set to ignore complex classes (I.e. generate
	 *            objects that can be used to snapshot.
	 * @return Json representation of model
	 */
	public String toJson(ModelSerializationStrategy serializationStrategy) {
		ModelTypeAdapterFactory modelTypeAdapterFactory = getTypeAdapterFactory(this
				.getClass());
		modelTypeAdapterFactory.registerSerializationAdapter(this.getClass(),
				serializationStrategy);

		ForeignCollectionTypeAdapterFactory foreignCollectionTypeAdapterFactory = new ForeignCollectionTypeAdapterFactory();

		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, new DateTypeAdapter())
				.registerTypeAdapterFactory(modelTypeAdapterFactory)
				.registerTypeAdapterFactory(foreignCollectionTypeAdapterFactory)
				.serializeNulls().create();
		return gson.toJson(this);
	}

	/**
	 * Create model object from JsonObject.
	 * 
	 * @param json
	 *            The JSON
	 * @return A model object
	 * @throws JsonSyntaxException
	 */
	public static <T> T fromJson(JsonElement json,
			Map<Class<?>, BlobDeserializer<?>> blobFactories,
			ForeignCollectionInstanceCreator creator, Class<T> type)
			throws JsonSyntaxException {
		// Anything other than a JSON object, including null, is rejected here. The JsonObject
		// overload returns null on null instead.
		if (json == null || !json.isJsonObject()) {
			throw new JsonParseException("The Json was not a '"
					+ type.getSimpleName() + "' object");
		}
		return fromJson(json.getAsJsonObject(), blobFactories, creator, type);
	}
	
	/**
	 * Create model object from JsonObject.
	 * 
	 * @param json
	 *            The JSON
	 * @return A model object
	 * @throws JsonSyntaxException
	 */
	public static <T> T fromJson(JsonObject json,
			Map<Class<?>, BlobDeserializer<?>> blobFactories,
			ForeignCollectionInstanceCreator creator, Class<T> type)
			throws JsonSyntaxException {
		if (json == null) {
			return null;
		}
		return fromJson(new JsonTreeReader(json), blobFactories, creator, type);
	}

	/**
	 * Create model object from String.
	 * 
	 * @param json
	 *            The JSON
	 * @return A model object
	 * @throws JsonSyntaxException
	 */
	public static <T> T fromJson(String json,
			Map<Class<?>, BlobDeserializer<?>> blobFactories,
			ForeignCollectionInstanceCreator creator, Class<T> type)
			throws JsonSyntaxException {
		if (json == null) {
			return null;
		}
		StringReader reader = new StringReader(json);
		return fromJson(reader, blobFactories, creator, type);
	}

	/**
	 * Create model object from Reader.
	 * 
	 * @param json
	 *            The JSON
	 * @return A model object
	 * @throws JsonIOException
	 *             , JsonSyntaxException
	 */
	public static <T> T fromJson(Reader json,
			Map<Class<?>, BlobDeserializer<?>> blobFactories,
			ForeignCollectionInstanceCreator creator, Class<T> type)
			throws JsonIOException, JsonSyntaxException {
		JsonReader jsonReader = new JsonReader(json);
		return fromJson(jsonReader, blobFactories, creator, type);
	}

	/**
	 * Create model object from JsonReader.
	 * 
	 * @param json
	 *            The JSON
	 * @return A model object
	 * @throws JsonIOException
	 *             , JsonSyntaxException
	 */
	public static <T> T fromJson(JsonReader reader,
			Map<Class<?>, BlobDeserializer<?>> blobFactories,
			ForeignCollectionInstanceCreator creator, Class<T> type)
			throws JsonIOException, JsonSyntaxException {
		if (reader == null) {
			return null;
		}

		ModelTypeAdapterFactory modelTypeAdapterFactory = getTypeAdapterFactory(type);
		// Each blob factory is registered per class on this call's factory only.
		if (blobFactories != null && modelTypeAdapterFactory != null) {
			Set<Class<?>> keys = blobFactories.keySet();
			for (Class<?> clazz : keys) {
				modelTypeAdapterFactory.registerSerializationAdapter(clazz,
						blobFactories.get(clazz));
			}
		}

		GsonBuilder gsonb = new GsonBuilder();
		gsonb.registerTypeAdapter(Date.class, new DateTypeAdapter());
		if (modelTypeAdapterFactory != null) {
			gsonb.registerTypeAdapterFactory(modelTypeAdapterFactory);
		}
		gsonb.registerTypeAdapterFactory(new ForeignCollectionTypeAdapterFactory(
				creator));
		Gson gson = gsonb.serializeNulls().create();
		return gson.fromJson(reader, type);
	}

	/**
	 * Two models are equal when they have the same class and all of their
	 * column values are equal.
	 */
	public boolean equals(Object other) {
		// Requires the exact same runtime class, so a subclass never equals its parent. Foreign
		// model columns are compared through their own equals, which checks all their columns in
		// turn.
		if (other == null || other.getClass() != this.getClass()) {
			return false;
		}

		boolean result = true;
		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		Map<String, Field> columns = attributes.getColumns();
		for (Field field : columns.values()) {
			try {
				field.setAccessible(true);
				Object value = field.get(this);
				Object otherValue = field.get(other);
				// null equals only null.
				if (value == null || otherValue == null) {
					result = value == otherValue;
				} else {
					result = value.equals(otherValue);
				}
				if (!result) {
					break;
				}
			} catch (Exception ex) {
				// A column that cannot be read makes the models unequal.
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * sameAs is intended to be used to determine if two objects under
	 * consideration should be treated as the same object at the root. We demand
	 * that they have the same class and the same type. This is checked by
	 * comparing the valOfIDs (but actively checking for null values)
	 * 
	 * @param other
	 * @return
	 */
	public boolean sameAs(Object other) {
		// Compares only the id column. Two unsaved models with null ids count as the same. A model
		// with no id field never does.
		if (other == null || !other.getClass().equals(this.getClass())) {
			return false;
		}

		boolean result = false;
		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		String idField = attributes.getIdField();

		try {
			Field field = attributes.getColumns().get(idField);
			field.setAccessible(true);
			Object value = field.get(this);
			Object otherValue = field.get(other);
			if (value == null || otherValue == null) {
				result = value == otherValue;
			} else {
				result = value.equals(otherValue);
			}
		} catch (Exception ex) {
			// don't need to do anything here
		}
		return result;
	}

	/**
	 * Compare the identity of this model with the identity found in the given
	 * JSON.
	 * 
	 * @param json
	 * 
	 * @return
	 */
	public boolean equalsToJson(JsonElement json) {
		if (json == null) {
			return false;
		}

		String identityAttribute = "";
		Object identity = null;
		// Identity implementations choose their own attribute; other models fall back to the
		// schema id column.
		if (Identity.class.isAssignableFrom(this.getClass())) {
			identityAttribute = ((Identity<?>) this).getIdentityAttribute();
			identity = ((Identity<?>) this).getIdentity();
		} else {
			ModelAttributes attributes = Schema.getAttributes(this.getClass());
			String idField = attributes.getIdField();
			if (idField != null) {
				identityAttribute = idField;
				identity = getFieldValue(identityAttribute);
			}
		}

		JsonPrimitive jsonIdentity = null;
		// The JSON may be an object that carries the identity under identityAttribute, or a bare
		// primitive id. Nulls and arrays never match.
		if (json.isJsonObject()) {
			JsonObject object = (JsonObject) json;
			if (object.get(identityAttribute) != null
					&& object.get(identityAttribute).isJsonPrimitive()) {
				jsonIdentity = object.get(identityAttribute)
						.getAsJsonPrimitive();
			} else {
				return false;
			}
		} else if (json.isJsonNull() || json.isJsonArray()) {
			return false;
		} else {
			jsonIdentity = json.getAsJsonPrimitive();
		}

		JsonPrimitive primitiveIdentity = null;
		if (identity instanceof Character) {
			primitiveIdentity = new JsonPrimitive((Character) identity);
		} else if (identity instanceof String) {
			primitiveIdentity = new JsonPrimitive((String) identity);
		} else if (identity instanceof Boolean) {
			primitiveIdentity = new JsonPrimitive((Boolean) identity);
		} else if (identity != null) {
			// JsonPrimitive compares numbers by value, so a JSON 5 matches an Integer or a Long 5.
			// An identity of any other type leaves primitiveIdentity null and never matches.
			Class<?> classOfPrimitive = identity.getClass();
			for (Class<?> standardPrimitive : NUMBER_TYPES) {
				if (standardPrimitive.isAssignableFrom(classOfPrimitive)) {
					primitiveIdentity = new JsonPrimitive((Number) identity);
					return jsonIdentity.equals(primitiveIdentity);
				}
			}
			return jsonIdentity.equals(primitiveIdentity);
		}

		return jsonIdentity.equals(primitiveIdentity);
	}

	/**
	 * @return Indicates if the object exists in the database already. This done
	 *         by checking to see if there's an object in the database that is
	 *         bound to the same id as this object.
	 */
	public boolean exists() throws SQLException {
		boolean result = false;
		Dao<T, ID> dao = this.getDao();
		if (dao != null) {

			ID id = this.extractId();
			// A model without a dao, or with a null id, is reported as not existing without
			// querying.
			result = (id == null) ? false : dao.idExists(id);
		}
		return result;
	}

	/**
	 * The model is serialized with the given strategy, and that JSON decides which nested objects
	 * are cascaded. Nothing happens when no dao is set.
	 */
	public void createOrUpdate(Date updateIfUnmodifiedSince,
			ModelSerializationStrategy strategy, Callback callback) throws SQLException {
		Dao<T, ID> dao = getDao();
		if (dao != null) {
			this.createOrUpdate(dao.getConnectionSource(),
					updateIfUnmodifiedSince, this.toJsonTree(strategy)
							.getAsJsonObject(), new ArrayList<Object>(),
					callback);
		}
	}

	public void createOrUpdate(Date updateIfUnmodifiedSince, JsonObject jsonObject, Callback callback)
			throws SQLException {
		Dao<T, ID> dao = getDao();
		if (dao != null) {
			createOrUpdate(dao.getConnectionSource(), updateIfUnmodifiedSince,
					jsonObject, new ArrayList<Object>(), callback);
		}
	}

	/**
	 * stack holds the objects already written in this pass. It stops cycles and double writes, and
	 * contains() uses equals, so a column-equal copy counts as already written. Order matters:
	 * single foreign objects are written first so their ids exist, then this row, then collection
	 * members that refer back to it.
	 */
	@SuppressWarnings("unchecked")
	private int createOrUpdate(ConnectionSource connectionSource,
			Date updateIfUnmodifiedSince, JsonObject jsonObject,
			List<Object> stack, Callback callback) throws SQLException,
			VersionConflictException {
		setDao((Dao<T, ID>) DaoManager.createDao(connectionSource, (Class<T>) this.getClass()));
		Dao<T, ID> dao = getDao();
		ID id = this.extractId();
		Dao.CreateOrUpdateStatus currentObjectStatus = null;

		int numberOfLinesChanged = 0;

		// Whether the id existed before the write also decides which before-callback runs below.
		boolean isIdExists = dao.idExists(id);
		if (isIdExists) {

			T object = dao.queryForId(id);
			if (object instanceof Model<?,?> && updateIfUnmodifiedSince != null) {
				Object serverLastModDate = ((Model<?,?>) object)
						.getFieldValue(LAST_MODIFIED_DATE_FIELD_NAME);
				// If the stored row was modified after updateIfUnmodifiedSince, nothing is written
				// in this call. Foreign objects saved earlier in a cascade stay saved.
				if (serverLastModDate instanceof Date
						&& ((Date) serverLastModDate)
								.after(updateIfUnmodifiedSince)) {
					throw new VersionConflictException(
							"The resource requested has been modified after the time specified");
				}
			}
		} else if (this.getFieldValue(CREATED_DATE_FIELD_NAME) == null) {
			this.setFieldValue(CREATED_DATE_FIELD_NAME,
					Schema.getCurrentDate());
		}

		// First create all the foreign types that aren't foreign collections
		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		Collection<String> fieldNames = attributes.getColumns().keySet();
		for (String fieldName : fieldNames) {
			if (attributes.isForeignField(fieldName)) {
				Object value = this.getFieldValue(fieldName);
				JsonElement element = jsonObject == null ? null : jsonObject.get(fieldName);
				// A foreign object is written only when the JSON holds a nested object for that
				// key. A bare id or a missing key leaves it as a reference.
				if (!stack.contains(value) && element != null
						&& element.isJsonObject() && value != null) {
					if (value instanceof Model<?,?>) {
						numberOfLinesChanged += ((Model<?,?>) value)
								.createOrUpdate(connectionSource,
										updateIfUnmodifiedSince,
										element.getAsJsonObject(), stack,
										callback);
					} else {
						Dao daoObject = DaoManager.createDao(connectionSource,
								value.getClass());
						if (daoObject != null) {
							daoObject.createIfNotExists(value);
							stack.add(value);
						}
					}
				}
			}
		}

		if (!stack.contains(this)) {
			// lastmoddate is stamped before beforeCreate or beforeUpdate, so callbacks see the new
			// value.
			this.setFieldValue(LAST_MODIFIED_DATE_FIELD_NAME,
					Schema.getCurrentDate());
			if (callback != null) {
				if (isIdExists) {
					callback.beforeUpdate(this);
				} else {
					callback.beforeCreate(this);
				}

			}
			currentObjectStatus = dao.createOrUpdate((T) this);
			stack.add(this);
			numberOfLinesChanged += currentObjectStatus.getNumLinesChanged();
		}

		// Process the foreign collections. They should all be of type
		// PassiveForeignCollection
		for (String fieldName : fieldNames) {
			if (attributes.isForeignCollection(fieldName)) {
				Object value = this.getFieldValue(fieldName);
				if (value instanceof PassiveForeignCollection<?>) {
					ArrayList<String> idList = new ArrayList<String>();
					Class<?> dataType = null;
					Dao daoObject = null;
					Object[] data = ((PassiveForeignCollection<?>) value)
							.toArray();
					JsonElement element = (jsonObject == null) ? null : jsonObject
							.get(fieldName);
					JsonArray array = (element != null && element.isJsonArray()) ? element
							.getAsJsonArray() : null;

					// Collection members are written only when the JSON array has the same length,
					// so data[i] pairs with array element i. Primitive entries are treated as ids
					// of existing rows.
					if (array != null && array.size() == data.length) {
						for (int i = 0; i < data.length; i++) {
							if (data[i] instanceof Model<?,?>) {

								Model<?,?> model = (Model<?,?>) data[i];
								dataType = model.getClass();
								daoObject = DaoManager.createDao(connectionSource,
										dataType);
								if (!stack.contains(model) && array.get(i).isJsonObject()) {
									numberOfLinesChanged += model.createOrUpdate(
											connectionSource,
											updateIfUnmodifiedSince, array.get(i)
													.getAsJsonObject(), stack,
											callback);
									if (numberOfLinesChanged > 0) {
										Object idValue = model.extractId();
										idList.add(idValue.toString());
									}
								} else if (array.get(i).isJsonPrimitive()) {
									idList.add(array.get(i).getAsString());
								}
							} else {
								dataType = data[i].getClass();
								daoObject = DaoManager.createDao(connectionSource,
										dataType);
								if (daoObject != null && !stack.contains(data[i])
										&& array.get(i).isJsonObject()) {
									daoObject.createOrUpdate(data[i]);
									stack.add(data[i]);
									Object idValue = daoObject
											.extractId(data[i]);
									idList.add(idValue.toString());
								} else if (array.get(i).isJsonPrimitive()) {
									idList.add(array.get(i).getAsString());
								}
							}
						}
						((PassiveForeignCollection<?>) value).updateAll();
					}
				}
			}
		}

		// created or updated fires only for the row written at this level, after its collections.
		// It does not fire when this model was already on the stack.
		if (callback != null && currentObjectStatus != null) {
			if (currentObjectStatus.isCreated()) {
				callback.created(this);
			} else if (currentObjectStatus.isUpdated()) {
				callback.updated(this);
			}
		}

		return numberOfLinesChanged;
	}

	/**
	 * Unlike createOrUpdate this needs no JSON. Every non-null foreign object and every member of
	 * a PassiveForeignCollection is cascaded. Existing rows are never changed, only put on the
	 * stack.
	 */
	@SuppressWarnings("unchecked")
	private int createIfNotExists(ConnectionSource connectionSource,
			List<Object> stack, Callback callback) throws SQLException {
		boolean created = false;
		int numberOfLinesChanged = 0;

		setDao((Dao<T, ID>) DaoManager.createDao(connectionSource, (Class<T>) this.getClass()));
		Dao<T, ID> dao = getDao();

		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		Collection<String> fieldNames = attributes.getColumns().keySet();
		for (String fieldName : fieldNames) {
			if (attributes.isForeignField(fieldName)) {
				Object value = this.getFieldValue(fieldName);
				if (!stack.contains(value) && value != null) {
					if (value instanceof Model<?,?>) {
						numberOfLinesChanged += ((Model<?,?>) value)
								.createIfNotExists(connectionSource, stack,
										callback);
					} else {
						Dao daoObject = DaoManager.createDao(connectionSource,
								value.getClass());
						if (daoObject != null) {
							daoObject.createIfNotExists(value);
							stack.add(value);
							// Counted as one even when the row already existed, because the count
							// is not taken from createIfNotExists.
							numberOfLinesChanged++;
						}
					}
				}
			}
		}

		if (!stack.contains(this)) {
			// createddate is kept if it is already set. lastmoddate is stamped only when a new row
			// is inserted.
			if (!dao.idExists(dao.extractId((T) this))) {
				if (this.getFieldValue(CREATED_DATE_FIELD_NAME) == null) {
					this.setFieldValue(CREATED_DATE_FIELD_NAME,
							Schema.getCurrentDate());
				}
				this.setFieldValue(LAST_MODIFIED_DATE_FIELD_NAME,
						Schema.getCurrentDate());
				if (callback != null) {
					callback.beforeCreate(this);
				}
				dao.createIfNotExists((T) this);
				created = true;
				numberOfLinesChanged++;
			}
			stack.add(this);
		}

		// Process the foreign collections. They should all be of type
		// PassiveForeignCollection
		for (String fieldName : fieldNames) {
			if (attributes.isForeignCollection(fieldName)) {
				Object value = this.getFieldValue(fieldName);
				if (value instanceof PassiveForeignCollection<?>) {
					Object[] data = ((PassiveForeignCollection<?>) value)
							.toArray();
					for (int i = 0; i < data.length; i++) {
						if (!stack.contains(data[i])) {
							if (data[i] instanceof Model<?,?>) {
								numberOfLinesChanged += ((Model<?,?>) data[i])
										.createIfNotExists(connectionSource,
												stack, callback);
							} else {
								Dao daoObject = DaoManager.createDao(
										connectionSource, data[i].getClass());
								if (daoObject != null) {
									daoObject.createIfNotExists(data[i]);
									stack.add(data[i]);
									numberOfLinesChanged++;
								}
							}
						}
					}
				}
			}
		}

		// created fires only when this row was actually inserted.
		if (callback != null && created) {
			callback.created(this);
		}

		return numberOfLinesChanged;
	}

	public int createIfNotExists(ConnectionSource connectionSource)
			throws SQLException {
		return this.createIfNotExists(connectionSource, new ArrayList<Object>(), null);
	}
	
	public int createIfNotExists(ConnectionSource connectionSource, Callback callback)
			throws SQLException {
		return this.createIfNotExists(connectionSource, new ArrayList<Object>(), callback);
	}

	/**
	 * Add a model to the datastore using the given connection source. Returns
	 * the number of rows changed.
	 */
	@SuppressWarnings("unchecked")
	public int create(ConnectionSource connectionSource) throws SQLException {
		Dao<T, ID> daoObject = DaoManager.createDao(connectionSource, (Class<T>) this.getClass());
		this.setDao(daoObject);
		return create();
	}

	/**
	 * Add a model to the datastore, setting its creation and modification
	 * dates. Returns the number of rows changed.
	 */
	public int create() throws SQLException {
		// A preset createddate is kept; lastmoddate is always refreshed.
		if (getFieldValue(CREATED_DATE_FIELD_NAME) == null) {
			this.setFieldValue(CREATED_DATE_FIELD_NAME,
					Schema.getCurrentDate());
		}
		this.setFieldValue(LAST_MODIFIED_DATE_FIELD_NAME,
				Schema.getCurrentDate());
		return super.create();

	}

	/**
	 * A user overrideable write method. As a default case,
	 * <code>write</code> will just simply call <code>create</code>.
	 */
	public int write() throws SQLException {
		// Goes straight to the base create, so neither date column is set here.
		return super.create();
	}

	public static <T, ID> int delete(ConnectionSource connectionSource,
			Class<T> type, Query query) throws SQLException {
		Dao<T, ID> daoObject = DaoManager.createDao(connectionSource, type);
		// A null query is replaced by an empty Query before parsing.
		StatementBuilder<T, ?> statementBuilder = new QueryParser().parse(
				query == null ? new Query() : query, daoObject.deleteBuilder(),
				connectionSource, type);
		return daoObject.delete(((DeleteBuilder<T, ?>) statementBuilder)
				.prepare());
	}

	public int update() throws SQLException {
		return update(null);
	}

	/**
	 * This method sets the last modified field before calling the actual
	 * {@code update}, notifying the callback before and after.
	 * 
	 * @param callback
	 * @return
	 * @throws SQLException
	 */
	public int update(Callback callback) throws SQLException {
		int result;
		
		if (callback != null) {
			callback.beforeUpdate(this);
		}

		// Stamped after beforeUpdate, so a callback cannot change lastmoddate.
		setFieldValue(LAST_MODIFIED_DATE_FIELD_NAME, Schema.getCurrentDate());
		result = super.update();

		if (callback != null) {
			callback.updated(this);
		}

		return result;
	}

	/**
	 * Update the current object based on the JSON representation provided as
	 * long as the JSON representation is valid in the context of this object.
	 * 
	 * @param json
	 * @return
	 * @throws SQLException
	 */
	public int update(JsonObject json,
			Map<Class<?>, BlobDeserializer<?>> blobFactories,
			ForeignCollectionInstanceCreator creator, Callback callback)
			throws SQLException {
		int result = 0;
		if (json == null) {
			return result;
		}
		// The JSON is parsed into a fresh instance. Only keys present in the JSON are copied
		// across, skipping the id, foreign collections and read-only columns, so other columns
		// keep their current values.
		T model = Model.fromJson(json, blobFactories, creator,
				(Class<T>) this.getClass());
		if (model == null) {
			return result;
		}

		boolean shouldUpdate = false;
		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		Collection<String> fieldNames = attributes.getColumns().keySet();
		for (String fieldName : fieldNames) {
			Field field = attributes.getColumns().get(fieldName);
			if (json.has(fieldName) && !attributes.isIdColumn(fieldName)
					&& !attributes.isForeignCollection(fieldName)
					&& !attributes.isReadOnly(fieldName)) {
				field.setAccessible(true);
				Object value = null;
				try {
					value = field.get(model);
					field.set(this, value);
					shouldUpdate = true;
				} catch (Exception e) {
					throw new SQLException(fieldName + " could not be updated"
							+ " to " + value, e);
				}
			}
		}
		// Nothing is written and 0 is returned when no column was copied.
		if (shouldUpdate) {
			result = update(callback);
		}
		return result;
	}

	/**
	 * Update the current object based on the JSON representation provided as
	 * long as the JSON representation is valid in the context of this object.
	 * 
	 * @param json
	 * @return
	 * @throws SQLException
	 */
	public int update(JsonObject json,
			Map<Class<?>, BlobDeserializer<?>> blobFactories,
			ForeignCollectionInstanceCreator creator) throws SQLException {
		return update(json, blobFactories, creator, null);
	}

	public static <T, ID> T find(ConnectionSource connectionSource,
			Class<T> type, ID id) throws SQLException {
		Dao<T, ID> daoObject = DaoManager.createDao(connectionSource, type);
		return daoObject == null ? null : daoObject.queryForId(id);
	}

	@SuppressWarnings("unchecked")
	public static <T, ID> List<T> find(ConnectionSource connectionSource,
			Class<T> type, Query query) throws SQLException {
		Dao<T, ID> daoObject = DaoManager.createDao(connectionSource, type);
		if (daoObject == null) {
			return null;
		}
		StatementBuilder<T, ?> statementBuilder = new QueryParser().parse(
				query == null ? new Query() : query, daoObject.queryBuilder(),
				connectionSource, type);

		List<T> result = daoObject
				.query(((QueryBuilder<T, ?>) statementBuilder).prepare());

		Iterator<?> itr = result.iterator();
		while (itr.hasNext()) {
			T value = (T)itr.next();
			// Expansion runs only when a query was given, using its expanding fields for each
			// result.
			if (value instanceof Model<?, ?> && query != null) {
				((Model<?, ?>)value).expand(query.getExpandingFields());
			}
		}
		
		return result;
	}

	/**
	 * Fetch an enumerator for the items identified by the criteria. The calling
	 * code MUST be wrapped in a try/catch(ex){} block with a final statement
	 * calling iterator.close(). If you want the objects in a array, then use
	 * the find() method instead.
	 * 
	 * @param <T>
	 *            The type of results requested
	 * @param connectionSource
	 *            The source of the connection
	 * @param type
	 *            The class of the results requested
	 * @param query
	 *            The query to execute
	 * @return An iterator to read all the items
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public static <T, ID> CloseableWrappedIterable<T> fetch(
			ConnectionSource connectionSource, Class<T> type, Query query)
			throws SQLException {
		Dao<T, ID> dao = DaoManager.createDao(connectionSource, type);
		if (dao == null) {
			return null;
		}
		StatementBuilder<T, ?> statementBuilder = new QueryParser().parse(
				query == null ? new Query() : query, dao.queryBuilder(),
				connectionSource, type);
		// The caller owns the returned iterable and must close it to release the database cursor.
		return dao.getWrappedIterable(((QueryBuilder<T, ?>) statementBuilder)
				.prepare());
	}

	@SuppressWarnings("unchecked")
	public static <T> long countOf(ConnectionSource connectionSource,
			Class<T> type, Query query) throws SQLException {
		Dao<T, ?> daoObject = DaoManager.createDao(connectionSource, type);
		if (daoObject == null) {
			// -1 signals that no dao could be created, which a real count can never be.
			return -1;
		}
		StatementBuilder<T, ?> statementBuilder = new QueryParser().parse(
				query == null ? new Query() : query, true,
				daoObject.queryBuilder(), connectionSource, type);
		QueryBuilder<T, ?> qb = (QueryBuilder<T, ?>) statementBuilder;
		qb.setCountOf(true);
		return daoObject.countOf(qb.prepare());
	}

	public String toString() {
		// Serializes the whole model, including the message built by checkForDao.
		return toJson();
	}

	public int hashCode() {
		// Only the id is hashed. Models equal under equals share an id, so the hash contract
		// holds.
		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		String idField = attributes.getIdField();
		Object value = this.getFieldValue(idField);
		return value == null ? 0 : value.hashCode();
	}

	/**
	 * This method returns the values of the item in an array. It is useful when
	 * writing to a .csv file or something like that.
	 */
	public String[] toArray(Excluder excluder) {
		ArrayList<String> result = new ArrayList<String>();

		ModelAttributes attributes = Schema.getAttributes(this.getClass());
		Collection<String> fieldNames = attributes.getColumns().keySet();
		for (String fieldName : fieldNames) {
			Field f = attributes.getColumns().get(fieldName);
			if (excluder.excludeClass(f.getType(), true)
					|| excluder.excludeField(f, true)) {
				continue;
			}

			// If it's one of the foreign collections, we don't include it in
			// the array
			if (attributes.isForeignCollection(fieldName)) {
				continue;
			}

			try {
				f.setAccessible(true);
				Object value = f.get(this);

				// If we've got an object field, then try to use their idField
				if (attributes.isForeignField(fieldName)) {
					if (value instanceof Identity<?>) {
						Identity<?> id = (Identity<?>) value;
						value = id.getIdentity();
					} else {
						value = null;
					}
				}
				String str = value == null ? "null" : value.toString();
				result.add(str);
			} catch (Exception ex) {
				// A column that cannot be read still fills its slot, so later values keep their
				// positions.
				result.add("null");
			}
		}

		String[] returnValue = new String[result.size()];
		return result.toArray(returnValue);
	}

	protected void checkForDao() throws SQLException {
		if (this.getDao() == null) {
			throw new SQLException("Dao has not been set on "
					+ this.getClass() + " object: " + this);
		}
	}

	/**
	 * The before-hooks run just before the row is written and the after-hooks run after it. A
	 * DatastoreException from any hook stops the operation.
	 */
	public interface Callback {
		public void beforeCreate(Model<?, ?> model) throws DatastoreException;

		public void created(Model<?, ?> model) throws DatastoreException;

		public void beforeUpdate(Model<?, ?> model) throws DatastoreException;

		public void updated(Model<?, ?> model) throws DatastoreException;
	}
}
