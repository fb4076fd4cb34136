/*
 * Maps the roles table: a generated numeric id, an optional description, creation and
 * last-modified timestamps stored as formatted strings, and a lazily loaded collection of
 * RoleScope rows linking the role to its scopes. Column names double as JSON names through
 * SerializedName. getIdentity and getIdentityAttribute expose the id and its column name to the
 * generic model code.
 */
package com.cydenex.datastore.security;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

import java.util.Date;

/**
 * This represents the role model to be stored in sql database.
 * 
 */
@DatabaseTable(tableName = "roles")
public class Role extends Model<Role, Long> implements Identity<Long>
{
    public static final String ID_FIELD_NAME = "role_id";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String SCOPES_FIELD_NAME = "scopes";

    /**
     * The database generates this id on insert; an unsaved Role has id 0.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, generatedId = true, indexName = "role_idx")
    @SerializedName(ID_FIELD_NAME)
    @Expose
    private long roleId;
    
    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
    @SerializedName(DESCRIPTION_FIELD_NAME)
    @Expose
    private String description;
    
    /**
     * Not loaded with the role: ORMLite queries the RoleScope rows whose role_id references this
     * role when the collection is iterated.
     */
    @ForeignCollectionField(eager = false)
    @SerializedName(SCOPES_FIELD_NAME)
    @Expose
    private ForeignCollection<RoleScope> scopes;
    
    @DatabaseField(columnName = "createddate", canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("createddate")
    @Expose
    private Date createdDate;

    /**
     * Unlike createddate, this column cannot be null, so a Role needs a lastModifiedDate before it
     * is written. Only the constructor sets it.
     */
    @DatabaseField(columnName = "lastmoddate", canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    @SerializedName("lastmoddate")
    @Expose
    private Date lastModifiedDate;
    
    public Role() { }
    
    public Role(long roleId, String description, Date createdDate, Date lastModifiedDate) {
        this.roleId = roleId;
        this.description = description;
        this.createdDate = createdDate;
        this.lastModifiedDate = lastModifiedDate;
    }

    public long getRoleId() {
        return roleId;
    }

    public String getDescription() {
        return description;
    }

    public ForeignCollection<RoleScope> getScopes() {
        return scopes;
    }
    
    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }
    
    public void setRoleId(long roleId) {
        this.roleId = roleId;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    @Override
    public int hashCode() {
        // The long id is narrowed to int, so ids beyond the int range wrap. For example, id 5
        // hashes to 5, and every unsaved role hashes to 0.
        return (int) getRoleId();
    }
    
	@Override
	public Long getIdentity() {
		return getRoleId();
	}

	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}
}
