package com.cydenex.datastore.serialization;

/**
 * An interface that allows access to information about a foreign collection's parent attributes.
 */
public interface ForeignCollectionDeserializationContext
{
	/**
	 * Gets the parent object with the foreign collection.
	 * @return The parent object
	 */
	Object getParent();
	
	/**
	 * Gets the name of the column associated with the the parent object.
	 * The name of the column is either the one specified by {@link DatabaseField#columnName()} or the field name transformed with
	 * the current {@link FieldNamingPolicy}.
	 * @return The column name
	 */
	String getColumnName();
	
	/**
	 * Gets the sort order for the database column.
	 * @return <code>true</code> if the column should be sorted in ascending order, <code>false</code> otherwise
	 */
	boolean getOrderAscending();
	
	/**
	 * Gets the name of the foreign collection column to order the results by.
	 * @return The name of the column
	 */
	String getOrderColumnName();
}
