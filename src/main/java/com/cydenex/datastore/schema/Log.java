package com.cydenex.datastore.schema;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A change to a row of a resource: the table, the kind of change and the id of the row. The
 * server writes one on each create, update and delete by id, and synchronization reads them back.
 */
@DatabaseTable(tableName = "logs")
public class Log extends Model<Log, Long> {
	/**
	 * The kind of change. It is stored as its ordinal, so the order of the constants is part of
	 * the stored format.
	 */
	public enum Action {
		/**
		 * The constants are stored as ordinals: CREATE 0, UPDATE 1, DELETE 2. New constants must
		 * go at the end, or stored rows will read back as other actions.
		 */
		CREATE, UPDATE, DELETE
	}

	@DatabaseField(columnName = "log_id", generatedId = true)
	@SerializedName("log_id")
	@Expose
	private long logId;

	@DatabaseField(columnName = "target", canBeNull = false)
	@SerializedName("target")
	@Expose
	private String target;

	@DatabaseField(columnName = "action", canBeNull = false, dataType = DataType.ENUM_INTEGER)
	@SerializedName("action")
	@Expose
	private Action action;

	@DatabaseField(columnName = "identifier", canBeNull = false)
	@SerializedName("identifier")
	@Expose
	private String identifier;

	/**
	 * The date is stored as text with second precision and no time zone. This fixed-width format
	 * sorts as text in time order.
	 */
	@DatabaseField(columnName = "createddate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("createddate")
	@Expose
	private Date createdDate;

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public Log() {
	}

	/**
	 * @param target
	 *            The table name of the resource
	 * @param action
	 *            The kind of change
	 * @param identifier
	 *            The id of the changed row, as text
	 */
	public Log(String target, Action action, String identifier) {
		// The id is stored as text, so one column can hold ids of any type.
		this.target = target;
		this.action = action;
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
