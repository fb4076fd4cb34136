/*
 * Persists a named permission scope as a row in the "scopes" table through ORMLite, and Gson
 * serializes it under the same column names. The methods field is a bit mask that combines the
 * METHOD_ and STORE_ACTION_ flags. Each can* predicate tests exactly one bit of that mask. The
 * scope id also serves as the Identity value, which is the key other code uses to register and
 * look up scopes.
 */
package com.cydenex.datastore.security;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

import java.util.Date;

@DatabaseTable(tableName = "scopes")
public class Scope extends Model<Scope, String> implements Identity<String> {

	/**
	 * Each flag occupies its own bit, so several can be ORed into methods; for example
	 * GET|PUT|EXPORT is 1 + 4 + 16 = 21.
	 */
	public static final int METHOD_GET = (1 << 0); // 1
	public static final int METHOD_POST = (1 << 1); // 2 Or create method
	public static final int METHOD_PUT = (1 << 2); // 4
	public static final int METHOD_DELETE = (1 << 3); // 8
	public static final int STORE_ACTION_EXPORT = (1 << 4); // 16
	public static final int STORE_ACTION_PUBLISH = (1 << 5); // 32

	public static final String ID_FIELD_NAME = "scope_id";
	public static final String RESOURCE_FIELD_NAME = "resource";
	public static final String METHODS_FIELD_NAME = "methods";


	@DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, id = true,
			unique = true, uniqueIndex = true, uniqueIndexName = "UQX_scope")
	@SerializedName("scope_id")
	@Expose
	private String scopeId;
	
	@DatabaseField(columnName = RESOURCE_FIELD_NAME)
	@SerializedName("resource")
	@Expose
	private String resource;
	
	/**
	 * Bit mask of granted flags; 0 grants nothing, and bits above STORE_ACTION_PUBLISH are not
	 * examined by any can* check.
	 */
	@DatabaseField(columnName = METHODS_FIELD_NAME)
	@SerializedName("methods")
	@Expose
	private int methods;

	@DatabaseField(columnName = "createddate", canBeNull = true,
			dataType = DataType.DATE_STRING,
			format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("createddate")
	@Expose
	private Date createdDate;

	@DatabaseField(columnName = "lastmoddate", canBeNull = false,
			dataType = DataType.DATE_STRING,
			format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("lastmoddate")
	@Expose
	private Date lastModifiedDate; 
	
	Scope() {
		super();
	}
	

	public String getScopeId() {
		return scopeId;
	}

	public void setScopeId(String scopeId) {
		this.scopeId = scopeId;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public int getMethods() {
		return methods;
	}

	public void setMethods(int methods) {
		this.methods = methods;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public boolean canRead() {
		// Masks out every bit except GET. With methods = 21 (GET, PUT, EXPORT), 21 & 1 = 1, so
		// reading is allowed, while canCreate computes 21 & 2 = 0 and denies.
		return (methods & METHOD_GET) == METHOD_GET;
	}

	public boolean canUpdate() {
		return (methods & METHOD_PUT) == METHOD_PUT;
	}

	public boolean canCreate() {
		return (methods & METHOD_POST) == METHOD_POST;
	}

	public boolean canDelete() {
		return (methods & METHOD_DELETE) == METHOD_DELETE;
	}

	public boolean canExport() {
		return (methods & STORE_ACTION_EXPORT) == STORE_ACTION_EXPORT;
	}

	public boolean canPublish() {
		return (methods & STORE_ACTION_PUBLISH) == STORE_ACTION_PUBLISH;
	}


	/**
	 * Returns scopeId, the same value addAuthenticatedScope in ScopeAuthorizer uses as the
	 * registry key.
	 */
	@Override
	public String getIdentity() {
		return this.getScopeId();
	}


	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}

}
