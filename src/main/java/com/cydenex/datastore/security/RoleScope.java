/*
 * Maps the role_scopes join table. Each row links one Role to one Scope through the non-null
 * foreign columns role_id and scope_id, and has its own generated id.
 */
package com.cydenex.datastore.security;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

/**
 * This represents the role-scope model to be stored in sql database.
 * 
 */
@DatabaseTable(tableName = "role_scopes")
public class RoleScope extends Model<RoleScope, Long> implements Identity<Long>
{
    public static final String ID_FIELD_NAME = "role_scope_id";
    public static final String ROLE_FIELD_NAME = "role";
    public static final String SCOPE_FIELD_NAME = "scope";

    @DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, generatedId = true, indexName = "IDX_role_scope")
    @SerializedName(ID_FIELD_NAME)
    @Expose
    private long roleScopeId;
    
    /**
     * The column stores the role's id while JSON uses the name "role". By default ORMLite fills in
     * only the id of the referenced Role.
     */
    @DatabaseField(columnName = "role_id", canBeNull = false, foreign = true, indexName = "FK_role_scope_role")
    @SerializedName(ROLE_FIELD_NAME)
    @Expose
    private Role role;
    
    @DatabaseField(columnName = "scope_id", canBeNull = false, foreign = true, indexName = "FK_role_scope_scope")
    @SerializedName(SCOPE_FIELD_NAME)
    @Expose
    private Scope scope;
    
    /**
     * Package-private, so code outside this package cannot construct link rows with new.
     */
    RoleScope() { }

    public long getRoleScopeId() {
        return roleScopeId;
    }

    public void setRoleScopeId(long roleScopeId) {
        this.roleScopeId = roleScopeId;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

	/**
	 * Boxes the generated id, which stays 0 until the row is inserted.
	 */
	@Override
	public Long getIdentity() {
		return getRoleScopeId();
	}

	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}
}
