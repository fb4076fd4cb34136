/*
 * Abstract persisted user account keyed by username, with a nullable foreign key into the roles
 * table and two password columns. Plain passwords are handed to the model's setFieldValue under
 * their @PasswordField column names. setEncryptedPassword instead stores an already-encoded value
 * directly. toClaimsSet builds a read-only map of the remaining columns, reducing foreign entities
 * to their identity. The username is both the identity attribute and the sole input to hashCode.
 */
package com.cydenex.datastore.security;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.Omit;
import com.cydenex.datastore.schema.PasswordField;
import com.cydenex.datastore.schema.Schema;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jasypt.util.password.StrongPasswordEncryptor;

public abstract class User extends Model<User, String> implements Identity<String> {
	
	public static final String ID_FIELD_NAME = "username";
	public static final String PASSWORD_FIELD_NAME = "password";
	public static final String TEMPORARY_PASSWORD_FIELD_NAME = "temporary_password";
	public static final String ROLE_FIELD_NAME = "role";
	
	@DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, id = true,
			unique = true, indexName = "username_idx")
	@SerializedName("username")
	@Expose
	private String username;

	/**
	 * Gson never serializes either password column (serialize = false), and toClaimsSet skips
	 * password columns.
	 */
	@DatabaseField(columnName = PASSWORD_FIELD_NAME, canBeNull = false)
	@PasswordField(encryptorClass = StrongPasswordEncryptor.class,
			encryptDeserialize = true)
	@SerializedName("password")
	@Expose(serialize = false)
	@Omit
	private String password;

	@DatabaseField(columnName = TEMPORARY_PASSWORD_FIELD_NAME)
	@PasswordField(encryptorClass = StrongPasswordEncryptor.class,
			isTemporary = true, encryptDeserialize = true)
	@SerializedName("temporary_password")
	@Expose(serialize = false)
	@Omit
	private String temporaryPassword;

	/**
	 * The column definition sets this reference to NULL when the referenced role row is deleted,
	 * rather than deleting the user.
	 */
	@DatabaseField(columnName = "role_id", foreign = true, canBeNull = true,
			indexName = "user_role_idx",
			columnDefinition = "BIGINT REFERENCES roles(role_id) ON DELETE SET NULL ON UPDATE NO ACTION")
	@SerializedName("role")
	@Expose
	@Omit
	private Role role;

	@DatabaseField(columnName = "createddate", canBeNull = true,
			dataType = DataType.DATE_STRING,
			format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("createddate")
	@Expose
	@Omit
	private Date createdDate;

	@DatabaseField(columnName = "lastmoddate", canBeNull = false,
			dataType = DataType.DATE_STRING,
			format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("lastmoddate")
	@Expose
	@Omit
	private Date lastModifiedDate;

	public User() {

	}

	protected User(String username, String plainPassword, Role role) {
		super();
		setUsername(username);
		setRole(role);
		setPassword(plainPassword);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Role getRole() {
		return role;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String plainPassword) {
		setFieldValue(PASSWORD_FIELD_NAME, plainPassword);
	}

	/**
	 * Stores the value exactly as given, without the setFieldValue path that setPassword uses.
	 */
	public void setEncryptedPassword(String encryptedPassword) {
		this.password = encryptedPassword;
	}

	public void setTemporaryPassword(String plainPassword) {
		setFieldValue(TEMPORARY_PASSWORD_FIELD_NAME, plainPassword);
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * True whenever any temporary password value is held, whatever its content.
	 */
	public boolean hasForgotPassword() {
		return temporaryPassword != null;
	}

	public Map<String, Object> toClaimsSet() {
		Map<String, Object> result = new HashMap<String, Object>();
		ModelAttributes attrs = Schema.getAttributes(this.getClass());
		Map<String, Field> columns = attrs.getColumns();
		Object obj = null;
		for (String fieldName: columns.keySet()) {
			if (!attrs.shouldOmit(fieldName) && !attrs.isPasswordColumn(fieldName)
					&& !attrs.isForeignCollection(fieldName)) {
				// Foreign fields contribute only their identity. A foreign value that is null or
				// not an Identity is left out of the map entirely.
				if (attrs.isForeignField(fieldName)) {
					obj = getFieldValue(fieldName);
					if (obj instanceof Identity) {
						result.put(fieldName, ((Identity<?>) obj).getIdentity());
					}
				} else {
					result.put(fieldName, getFieldValue(fieldName));
				}
			}
		}
		
		// Returned read-only, so claims cannot be changed after they are built; key order follows
		// the HashMap and is unspecified.
		return Collections.unmodifiableMap(result);
	}


	@Override
	public int hashCode() {
		// The hash depends only on username, so renaming a user already stored in a hash-based
		// collection changes its bucket.
		return username.hashCode();
	}
	
	@Override
	public String getIdentity() {
		return this.getUsername();
	}


	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}


}
