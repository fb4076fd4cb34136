/*
 * An ORMLite-persisted, Gson-serialized login credential keyed by username. It holds a password,
 * an optional temporary password and created and last-modified dates stored as "yyyy-MM-dd
 * HH:mm:ss" strings. Both secret columns name StrongPasswordEncryptor in their PasswordField
 * annotation and are never written out by Gson. Password setters go through setFieldValue by
 * column name rather than assigning the fields.
 */
package com.cydenex.datastore.security;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Omit;
import com.cydenex.datastore.schema.PasswordField;

import java.util.Date;

import org.jasypt.util.password.StrongPasswordEncryptor;

/**
 * Credential represents a type of object which stores credential information
 */
public class Credential extends Model<Credential, String> implements Identity<String> {

	public static final String ID_FIELD_NAME = "username";
	public static final String PASSWORD_FIELD_NAME = "password";
	public static final String TEMPORARY_PASSWORD_FIELD_NAME = "temporary_password";
	public static final String OD_USER_FIELD_NAME = "od_user";

	/**
	 * The username is the primary key: non-null, unique and indexed as "username_idx".
	 */
	@DatabaseField(columnName = ID_FIELD_NAME,
		canBeNull = false,
		id = true,
		unique = true,
		indexName = ID_FIELD_NAME + "_idx")
	@SerializedName(ID_FIELD_NAME)
	@Expose
	private String username;

	@DatabaseField(columnName = PASSWORD_FIELD_NAME,
		canBeNull = false)
	@PasswordField(encryptorClass = StrongPasswordEncryptor.class, encryptDeserialize = true)
	@SerializedName(PASSWORD_FIELD_NAME)
	@Expose(serialize = false)
	@Omit
	private String password;

	/**
	 * Nullable. A non-null value marks a pending forgot-password reset for hasForgotPassword.
	 */
	@DatabaseField(columnName = TEMPORARY_PASSWORD_FIELD_NAME,
		unique = false)
	@PasswordField(encryptorClass = StrongPasswordEncryptor.class, isTemporary = true, encryptDeserialize = true)
	@SerializedName(TEMPORARY_PASSWORD_FIELD_NAME)
	@Expose(serialize = false)
	@Omit
	private String temporaryPassword;

	@DatabaseField(columnName = "createddate",
		canBeNull = true,
		dataType = DataType.DATE_STRING,
		format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("createddate")
	@Expose
	@Omit
	private Date createdDate;

	/**
	 * Declared non-null, unlike createddate, so every stored row needs a value.
	 */
	@DatabaseField(columnName = "lastmoddate",
		canBeNull = false,
		dataType = DataType.DATE_STRING,
		format = "yyyy-MM-dd HH:mm:ss")
	@SerializedName("lastmoddate")
	@Expose
	@Omit
	private Date lastModifiedDate;

	public Credential(){
	}

	/**
	 * Sends the password through setPassword, so it takes the same setFieldValue path as later
	 * changes.
	 */
	protected Credential(String username, String plainPassword){
		setUsername(username);
		setPassword(plainPassword);
	}

	public String getUsername(){
		return this.username;
	}

	public String getPassword(){
		return this.password;
	}

	public Date getCreatedDate(){
		return this.createdDate;
	}

	public Date getLastModifiedDate(){
		return this.lastModifiedDate;
	}

	public void setUsername(String username){
		this.username = username;
	}

	/**
	 * Writes by column name through setFieldValue instead of assigning the field, the same route
	 * the resource classes use for resets.
	 */
	public void setPassword(String plainPassword){
		this.setFieldValue(PASSWORD_FIELD_NAME, plainPassword);
	}

	public void setTemporaryPassword(String plainPassword) {
		this.setFieldValue(TEMPORARY_PASSWORD_FIELD_NAME, plainPassword);
	}

	/**
	 * True while a temporary password is stored. CredentialSecretServerResource clears it with
	 * setTemporaryPassword(null) after a successful reset.
	 */
	public boolean hasForgotPassword() {
		return temporaryPassword != null;
	}

	@Override
	public String getIdentity() {
		return getUsername();
	}

	/**
	 * Returns the column name "username", which matches the id column declared above.
	 */
	@Override
	public String getIdentityAttribute() {
		return ID_FIELD_NAME;
	}
}
