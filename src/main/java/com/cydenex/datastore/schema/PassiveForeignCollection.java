package com.cydenex.datastore.schema;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.EagerForeignCollection;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collection;

/**
 * The foreign collection set on a model read from JSON. Unlike ORMLite's collections, adding an
 * element does not write it to the database: Model writes the elements itself when the parent
 * is saved, and then calls {@link #updateAll()} to link them to the parent.
 * 
 * @param <T>
 *            The type of the elements
 */
public class PassiveForeignCollection<T> extends EagerForeignCollection<T, Object> {
	private static final long serialVersionUID = 2920813398561712473L;

	private transient final Dao<T, Object> elementDao;
	private transient final Object parent;
	private transient final FieldType foreignFieldType;

	/**
	 * Builds an empty collection. The DAO is kept here rather than given to the base class, so
	 * that the base class writes nothing on add and remove.
	 * 
	 * @param dao
	 *            The DAO of the elements
	 * @param parent
	 *            The model holding the collection
	 * @param parentId
	 *            Unused; the collection always starts empty
	 * @param foreignFieldType
	 *            The field of the element class that refers to the parent, or null
	 * @param orderColumn
	 *            The column to order by
	 * @param orderAscending
	 *            The order direction
	 */
	@SuppressWarnings("unchecked")
	public PassiveForeignCollection(Dao<?, ?> dao, Object parent, Object parentId, FieldType foreignFieldType,
			String orderColumn, boolean orderAscending) throws SQLException {
		// A null DAO goes to the base class, which therefore only changes the in-memory list; the
		// element DAO is kept here for updateAll alone.
		super(null, parent, null, foreignFieldType, orderColumn, orderAscending);
		this.elementDao = (Dao<T, Object>) dao;
		this.parent = parent;
		this.foreignFieldType = foreignFieldType;
	}

	/**
	 * Points an element's foreign field at the parent, unless it already refers to one.
	 */
	private void assignParent(T data) {
		try {
			// A null element, or a collection built without a parent or foreign field, is added
			// unchanged.
			if (parent != null && foreignFieldType != null && data != null
					&& foreignFieldType.getFieldValueIfNotDefault(data) == null) {
				foreignFieldType.assignField(data, parent, true, null);
			}
		} catch (SQLException ex) {
			// Wrapped unchecked because add and addAll cannot declare SQLException.
			throw new IllegalStateException("Could not assign the parent of a collection element", ex);
		}
	}

	/**
	 * Adds an element in memory only.
	 */
	@Override
	public boolean add(T data) {
		assignParent(data);
		super.add(data);
		// Reports a change whatever the base class returns, as a list that takes every element.
		return true;
	}

	/**
	 * Adds elements in memory only.
	 */
	@Override
	public boolean addAll(Collection<? extends T> collection) {
		for (T data : collection) {
			assignParent(data);
		}
		super.addAll(collection);
		// True exactly when something was given; an empty collection changes nothing.
		return !collection.isEmpty();
	}

	/**
	 * Links every element to the parent by setting the foreign key column of its row; the other
	 * columns of the rows are left as they are, so elements given as bare ids keep their data.
	 * 
	 * @return The number of rows changed
	 */
	@Override
	public int updateAll() throws SQLException {
		int result = 0;
		// With no DAO, parent or foreign field there is nothing to link, and 0 is returned without
		// touching the database.
		if (elementDao == null || parent == null || foreignFieldType == null) {
			return result;
		}
		for (Object data : toArray()) {
			@SuppressWarnings("unchecked")
			Object id = elementDao.extractId((T) data);
			// An element whose id is null has no row to update, so it is skipped.
			if (id != null) {
				UpdateBuilder<T, Object> ub = elementDao.updateBuilder();
				ub.updateColumnValue(foreignFieldType.getColumnName(), parent);
				ub.where().idEq(id);
				// update() counts the rows it changed, so an id with no row adds 0.
				result += ub.update();
			}
		}
		return result;
	}
}
