/*
 * Handles a PUT with {"new":{"password":...},"old":{"password":...}} to change the password of the
 * credential named by the route's "username" attribute. The old value is accepted if it matches
 * the stored password or, while one is pending, the temporary password. On success the new
 * password is set, the temporary one is cleared and the record is updated. Errors are logged,
 * turned into a status by the application's StatusService, and returned as JSON.
 */
package com.cydenex.datastore.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.cydenex.datastore.exception.InvalidParameterException;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.resource.SqlServerResource;
import com.cydenex.datastore.schema.PasswordField;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.servlet.BaseDatastoreApplication;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jasypt.util.password.PasswordEncryptor;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Put;

public class CredentialSecretServerResource extends SqlServerResource {

	protected final String ERROR_NOT_AUTHORIZED = "%s is not authorized.";

	protected final String PARAM_PASSWORD = "password";
	// Temporary used for payload tag
	protected final String PARAM_NEW = "new";
	protected final String PARAM_OLD = "old";

	protected final class Password {

		@SerializedName(PARAM_PASSWORD)
		@Expose
		public String value;
	}

	protected final class PasswordConfig {
		@SerializedName(PARAM_NEW)
		@Expose
		private Password newPassword;
		@SerializedName(PARAM_OLD)
		@Expose
		private Password oldPassword;

		PasswordConfig(Password newPassword, Password oldPassword) {
			this.newPassword = newPassword;
			this.oldPassword = oldPassword;
		}
	}

	protected String getIdentity() {
		String userId = (String)getRequest().getAttributes().get(Credential.ID_FIELD_NAME);
		try {
			return URLDecoder.decode(userId, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger("storeLogger").error("Failed to decode " + userId, ex);
			return userId;
		}
	}

	@Put("json")
	public Representation handlePut(String json) {
		Representation result = null;
		Gson gson = new GsonBuilder()
			.registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer())
			.registerTypeAdapter(Date.class, new DateTypeAdapter())
			.serializeNulls().create();
		try {
			User user = find(getIdentity(), ((BaseDatastoreApplication)getApplication()).getUserRawType());
			PasswordConfig config = gson.fromJson(json, PasswordConfig.class);
			resetPassword(user, config);

			setStatus(Status.SUCCESS_NO_CONTENT);
			result = new EmptyRepresentation();

		} catch (Exception ex) {
			Logger.getLogger("storeLogger").error("Failed to reset credential secret.", ex);
			// The status comes from the application's StatusService, so the mapping from
			// exceptions follows its setup rather than fixed codes here.
			Status status = getApplication().getStatusService().toStatus(ex, this);
			setStatus(status);
			result = new JsonRepresentation(gson.toJson(ex));
		}
		return result;
	}

	/**
	 * With a temporary password pending, either the temporary or the current password is accepted;
	 * otherwise only the current one is. The error message includes the decoded identity.
	 */
	protected void onResetPassword(User user, String passwordToken)
	throws NotAuthorizedException {
		if (user.hasForgotPassword()) {
			if (!validatePassword(user, Credential.TEMPORARY_PASSWORD_FIELD_NAME, passwordToken) &&
				!validatePassword(user, Credential.PASSWORD_FIELD_NAME, passwordToken)) {
				throw new NotAuthorizedException(String.format(ERROR_NOT_AUTHORIZED, getIdentity()));
			}
		} else if (!validatePassword(user, Credential.PASSWORD_FIELD_NAME, passwordToken)) {
			throw new NotAuthorizedException(String.format(ERROR_NOT_AUTHORIZED, getIdentity()));
		}
	}

	protected void resetPassword(User user, PasswordConfig config)
	throws InvalidParameterException, SQLException {
		if (config == null) {
			throw new InvalidParameterException("config");
		}
		resetPassword(user, config.oldPassword, config.newPassword);
	}

	protected void resetPassword(User user, Password oldPassword, Password newPassword)
	throws InvalidParameterException, SQLException {
		// newPassword is checked first, so when both are missing the exception names
		// "newPassword".
		if (newPassword == null) {
			throw new InvalidParameterException("newPassword");
		}
		if (oldPassword == null) {
			throw new InvalidParameterException("oldPassword");
		}
		resetPassword(user, oldPassword.value, newPassword.value);
	}

	protected void resetPassword(User user, String plainOldPassword, String plainNewPassword)
	throws NotAuthorizedException, SQLException {
		// Verification runs before any change, so a failed check leaves the record untouched.
		onResetPassword(user, plainOldPassword);

		user.setPassword(plainNewPassword);
		// Clearing the temporary password ends the forgot-password state, and hasForgotPassword
		// returns false afterwards.
		user.setTemporaryPassword(null);
		user.update();
	}

	/**
	 * Finds the column on the user's runtime class, creates the encryptor named by its
	 * PasswordField annotation and checks the plain text against the stored value of that column.
	 * Any exception is logged and gives false.
	 */
	protected boolean validatePassword(User user, String fieldName, String password) {
		try {
			Field field = Schema.getAttributes(user.getClass()).getColumns().get(fieldName);
			PasswordField pwdField = field.getAnnotation(PasswordField.class);
			PasswordEncryptor encryptor = pwdField.encryptorClass().newInstance();
			return encryptor.checkPassword(password, (String)user.getFieldValue(fieldName));

		} catch (Exception e) {
			Logger.getLogger("storeLogger").error("Failed to verify credential secret.", e);
		}

		return false;
	}

	@Override
	protected Map<Class<?>, BlobDeserializer<?>> getBlobDeserializers() {
		throw new RuntimeException("Method not implemented.");
	}
}
