/*
 * Maps an operation to a row of the operations table through ORMLite and to JSON through Gson; the
 * setters fill target, action and status, which the table requires.
 */
package com.cydenex.datastore.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A long-running task on a resource, such as a CSV import, and its status: 1 started, 2 running,
 * 4 done, 8 failed.
 */
@DatabaseTable(tableName = "operations")
public class Operation extends Model<Operation, Long> {
	/**
	 * The database generates this on insert; until then it reads 0, since a long cannot be null.
	 */
	@DatabaseField(columnName = "operation_id", generatedId = true)
	@SerializedName("operation_id")
	@Expose
	private long operationId;

	@DatabaseField(columnName = "target", canBeNull = false)
	@SerializedName("target")
	@Expose
	private String target;

	@DatabaseField(columnName = "action", canBeNull = false)
	@SerializedName("action")
	@Expose
	private String action;

	/**
	 * As a primitive long, an unset status saves as 0, which is none of the codes 1, 2, 4 or 8.
	 */
	@DatabaseField(columnName = "status", canBeNull = false)
	@SerializedName("status")
	@Expose
	private long status;

	@DatabaseField(columnName = "createddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("createddate")
	@Expose
	private Date createdDate;

	/**
	 * Must be set before a save, since the column cannot be null; stored as text in the given
	 * pattern.
	 */
	@DatabaseField(columnName = "lastmoddate", canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("lastmoddate")
	@Expose
	private Date lastModifiedDate;

	public Operation() {
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setStatus(long status) {
		this.status = status;
	}
}
