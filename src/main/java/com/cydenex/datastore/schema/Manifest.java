/*
 * Maps a manifest entry to a row of the manifests table through ORMLite and to JSON through Gson,
 * each field keeping its column name as its JSON name.
 */
package com.cydenex.datastore.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A named entry of the read-only metadata manifest, identified by its name.
 */
@DatabaseTable(tableName = "manifests")
public class Manifest extends Model<Manifest, String> {
	/**
	 * The primary key is given by the caller, not generated, which is why the model's id type is
	 * String.
	 */
	@DatabaseField(columnName = "name", id = true)
	@SerializedName("name")
	@Expose
	private String name;

	@DatabaseField(columnName = "createddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("createddate")
	@Expose
	private Date createdDate;

	/**
	 * The column cannot be null, so this date must be set before a save; dates are stored as text
	 * in the given pattern.
	 */
	@DatabaseField(columnName = "lastmoddate", canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("lastmoddate")
	@Expose
	private Date lastModifiedDate;

	public Manifest() {
	}
}
