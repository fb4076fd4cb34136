/*
 * Defines an ORMLite-mapped book row for the model tests, where each field is both a table column
 * and an exposed Gson JSON member. The shelf is stored as a foreign key, and the cover is stored
 * as a blob reference. The static helpers build and remove the schema the tests run against, so a
 * test class must call createTables before any Model call and dropTables after it is done.
 */
package com.cydenex.datastore.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * Test model: a book on a shelf, with a blob cover.
 */
@DatabaseTable(tableName = "test_books")
public class Book extends Model<Book, Long> {
	@DatabaseField(columnName = "book_id", generatedId = true)
	@SerializedName("book_id")
	@Expose
	long bookId;

	@DatabaseField
	@Expose
	String title;

	@DatabaseField
	@Expose
	int pages;

	/**
	 * Stored in the shelf_id column, which test_books declares; the JSON tests expect it to be
	 * written as the bare shelf id unless it is expanded.
	 */
	@DatabaseField(foreign = true)
	@Expose
	Shelf shelf;

	/**
	 * The column holds the cover's URL in VARCHAR(1024), and baseURI names the folder under which
	 * the blob deserializer saves the content.
	 */
	@DatabaseField
	@BlobDatabaseField(baseURI = "covers")
	@Expose
	String cover;

	@DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@Expose
	Date createddate;

	/**
	 * Both dates are kept as 19-character text in this pattern to match the VARCHAR(19) columns,
	 * and lastmoddate must be set on every insert.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@Expose
	Date lastmoddate;

	/**
	 * (Re)creates the empty tables of the test models and of Log.
	 */
	static void createTables(Connection sql) throws SQLException {
		Statement st = sql.createStatement();
		// Books are dropped first because test_books references test_shelves, and the database
		// refuses to drop a table that is still referenced.
		st.execute("DROP TABLE IF EXISTS test_books");
		st.execute("DROP TABLE IF EXISTS test_shelves");
		st.execute("CREATE TABLE test_shelves (shelf_id BIGINT AUTO_INCREMENT PRIMARY KEY, label VARCHAR(255),"
				+ " createddate VARCHAR(19), lastmoddate VARCHAR(19) NOT NULL)");
		st.execute("CREATE TABLE test_books (book_id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255),"
				+ " pages INT NOT NULL DEFAULT 0, shelf_id BIGINT REFERENCES test_shelves(shelf_id), cover VARCHAR(1024),"
				+ " createddate VARCHAR(19), lastmoddate VARCHAR(19) NOT NULL)");
		// logs is created only when missing and is never dropped here, so its rows outlive the
		// test tables; QueryParserTest deletes its own log rows.
		st.execute("CREATE TABLE IF NOT EXISTS logs (log_id BIGINT AUTO_INCREMENT PRIMARY KEY, target VARCHAR(255) NOT NULL,"
				+ " action INT NOT NULL, identifier VARCHAR(255) NOT NULL, createddate VARCHAR(19))");
		st.close();
	}

	static void dropTables(Connection sql) throws SQLException {
		Statement st = sql.createStatement();
		st.execute("DROP TABLE test_books");
		st.execute("DROP TABLE test_shelves");
		st.close();
	}
}
