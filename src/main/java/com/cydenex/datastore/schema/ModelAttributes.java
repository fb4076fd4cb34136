package com.cydenex.datastore.schema;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The persisted columns of a model class. Every column is keyed by its JSON name: the value of
 * {@link SerializedName}, or the Java field name when there is none. The same keys are used in
 * URLs for filters, orderings, selections and expansions.
 */
public class ModelAttributes {
	private final String tableName;
	private final Map<String, Field> columns;
	private String idField;

	/**
	 * Reads the {@link DatabaseField} and {@link ForeignCollectionField} fields of a class and of
	 * its superclasses, in the order ORMLite reads them (the class first, then its parents).
	 * 
	 * @param type
	 *            The model class
	 */
	public ModelAttributes(Class<?> type) {
		this.tableName = DatabaseTableConfig.extractTableName(type);
		Map<String, Field> map = new LinkedHashMap<String, Field>();
		// The walk goes from the most-derived class up and stops before Object. Together with the
		// check below, a subclass field shadows a parent field with the same JSON key.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Static fields and fields with neither annotation are not columns.
				if (Modifier.isStatic(field.getModifiers())
						|| (field.getAnnotation(DatabaseField.class) == null
						&& field.getAnnotation(ForeignCollectionField.class) == null)) {
					continue;
				}
				String key = getKey(field);
				// For a duplicate key, the first field seen is kept and later ones are dropped.
				if (!map.containsKey(key)) {
					map.put(key, field);
					// The id is the first id field found in the same order, so a subclass id wins
					// over a parent's.
					if (idField == null && isId(field)) {
						idField = key;
					}
				}
			}
		}
		this.columns = Collections.unmodifiableMap(map);
	}

	private static String getKey(Field field) {
		SerializedName name = field.getAnnotation(SerializedName.class);
		return name == null ? field.getName() : name.value();
	}

	private static boolean isId(Field field) {
		DatabaseField df = field.getAnnotation(DatabaseField.class);
		// A non-empty generatedIdSequence also marks an id.
		return df != null && (df.id() || df.generatedId() || df.generatedIdSequence().length() > 0);
	}

	private static boolean isForeign(Field field) {
		DatabaseField df = field.getAnnotation(DatabaseField.class);
		// foreignAutoRefresh alone, or a foreignColumnName alone, counts as foreign, even without
		// foreign = true.
		return df != null && (df.foreign() || df.foreignAutoRefresh() || df.foreignColumnName().length() > 0);
	}

	/**
	 * The DB column of a field, following ORMLite: the declared column name, else the field name,
	 * with "_id" (or "_" and the foreign column name) appended for a foreign field.
	 */
	private static String columnNameOf(Field field) {
		DatabaseField df = field.getAnnotation(DatabaseField.class);
		if (df == null) {
			ForeignCollectionField fcf = field.getAnnotation(ForeignCollectionField.class);
			return fcf != null && fcf.columnName().length() > 0 ? fcf.columnName() : field.getName();
		}
		if (df.columnName().length() > 0) {
			return df.columnName();
		}
		if (isForeign(field)) {
			// For example, a foreign field "owner" with no column name gives "owner_id", or
			// "owner_email" when its foreignColumnName is "email".
			return field.getName() + (df.foreignColumnName().length() > 0 ? "_" + df.foreignColumnName()
					: FieldType.FOREIGN_ID_FIELD_SUFFIX);
		}
		return field.getName();
	}

	/**
	 * Gets the columns keyed by their JSON name, in a stable order.
	 * 
	 * @return The unmodifiable column map
	 */
	public Map<String, Field> getColumns() {
		return columns;
	}

	/**
	 * Gets the DB column name of an attribute; for a foreign field this is its foreign key column.
	 * 
	 * @param key
	 *            The JSON name of the attribute
	 * @return The column name, or null for an unknown key
	 */
	public String getColumnName(String key) {
		Field field = columns.get(key);
		return field == null ? null : columnNameOf(field);
	}

	/**
	 * Gets the foreign key column that refers to a parent type; called on the attributes of the
	 * child class.
	 * 
	 * @param parentType
	 *            The class the foreign field refers to
	 * @return The foreign key column, or null if no foreign field refers to the type
	 */
	public String getColumnName(Class<?> parentType) {
		for (Field field : columns.values()) {
			// This matches a field whose type is the parent class or one of its supertypes. With
			// two such fields, the first in column order is returned.
			if (isForeign(field) && field.getType().isAssignableFrom(parentType)) {
				return columnNameOf(field);
			}
		}
		return null;
	}

	/**
	 * Gets the Java type of an attribute, which may be primitive.
	 */
	public Class<?> getColumnType(String key) {
		Field field = columns.get(key);
		return field == null ? null : field.getType();
	}

	/**
	 * Gets the generic type of an attribute; for a foreign collection, the type of its elements.
	 */
	public Type getColumnGenericType(String key) {
		Field field = columns.get(key);
		if (field == null) {
			return null;
		}
		Type result = field.getGenericType();
		// For example, ForeignCollection<Item> gives Item. A raw collection type is returned
		// unchanged.
		if (isForeignCollection(key) && result instanceof ParameterizedType) {
			result = ((ParameterizedType) result).getActualTypeArguments()[0];
		}
		return result;
	}

	/**
	 * Gets the key of the id field, or null if the class has none.
	 */
	public String getIdField() {
		return idField;
	}

	/**
	 * Gets the table name, the same as ORMLite's {@link DatabaseTableConfig#extractTableName}.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * An unknown key gives false here and in the other is* checks.
	 */
	public boolean isForeignField(String key) {
		Field field = columns.get(key);
		return field != null && isForeign(field);
	}

	public boolean isForeignCollection(String key) {
		Field field = columns.get(key);
		return field != null && field.getAnnotation(ForeignCollectionField.class) != null;
	}

	public boolean isIdColumn(String key) {
		Field field = columns.get(key);
		return field != null && isId(field);
	}

	public boolean isReadOnly(String key) {
		Field field = columns.get(key);
		// Only DatabaseField carries readOnly, so a foreign collection is never read-only.
		DatabaseField df = field == null ? null : field.getAnnotation(DatabaseField.class);
		return df != null && df.readOnly();
	}

	public boolean isPasswordColumn(String key) {
		Field field = columns.get(key);
		return field != null && field.getAnnotation(PasswordField.class) != null;
	}

	public boolean isTemporaryPasswordColumn(String key) {
		Field field = columns.get(key);
		PasswordField pf = field == null ? null : field.getAnnotation(PasswordField.class);
		return pf != null && pf.isTemporary();
	}

	/**
	 * Tells whether an attribute is marked {@code @Omit(true)}.
	 */
	public boolean shouldOmit(String key) {
		Field field = columns.get(key);
		Omit omit = field == null ? null : field.getAnnotation(Omit.class);
		return omit != null && omit.value();
	}
}
