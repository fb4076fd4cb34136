package com.cydenex.datastore.serialization;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.schema.PassiveForeignCollection;

import java.lang.reflect.Type;
import java.sql.SQLException;

/**
 * An instance creator for collections.
 */
public class ForeignCollectionInstanceCreator
{
    private final ConnectionSource connectionSource;
    
    /**
     * Constructor
     * @param connectionSource The connection source to the database
     */
    public ForeignCollectionInstanceCreator(ConnectionSource connectionSource)
    {
    	this.connectionSource = connectionSource;
    }

    /**
     * Creates an instance of a class.
     * @param type The class type
     * @param parent The parent object that has the collection
     * @param columnName The name of foreign collection column with the parent object 
     * @param orderColumnName The name of the foreign collection column to order the results by
     * @param orderAscending The order of the column
     * @return The new class instance, or null if the DAO could not be created
     */
    public ForeignCollection<?> createInstance(Type type,
    		Object parent,
    		String columnName,
    		String orderColumnName,
    		boolean orderAscending)
    {
    	try {
			// The type must be a Class, otherwise this cast throws ClassCastException, which is
			// not caught.
			Dao<?,?> dao = DaoManager.createDao(this.connectionSource, (Class<?>)type);
			// The column name argument is not used; the element's foreign field of the parent's
			// class decides the link to the parent.
			FieldType fieldType = parent == null ? null : dao.findForeignFieldType(parent.getClass());
			return new PassiveForeignCollection<>(
					dao,
					parent,
					null,
					fieldType,
					orderColumnName,
					orderAscending);
		} catch (SQLException ex) {
			// A DAO failure is reported as null rather than an exception, so callers must check
			// for null.
			return null;
		}
    }
}
