/*
 * Maps a shelf row for the model tests. Its books are reachable through a lazy foreign collection
 * that ORMLite fills from the test_books rows whose shelf_id points back to it.
 */
package com.cydenex.datastore.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Test model: a shelf holding books. Its table is made by {@link Book#createTables}.
 */
@DatabaseTable(tableName = "test_shelves")
public class Shelf extends Model<Shelf, Long> {
	@DatabaseField(columnName = "shelf_id", generatedId = true)
	@SerializedName("shelf_id")
	@Expose
	long shelfId;

	@DatabaseField
	@Expose
	String label;

	/**
	 * This field has no column; with eager false the collection queries test_books when it is
	 * used, which books/title paths and size() depend on.
	 */
	@ForeignCollectionField(eager = false)
	@Expose
	ForeignCollection<Book> books;

	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@Expose
	Date createddate;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@Expose
	Date lastmoddate;
}
