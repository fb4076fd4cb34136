/*
 * Handles login and logout over GET and password reset over POST, and tracks the signed-in user
 * only through an "auth_user" cookie whose value is the username. GET picks its action from the
 * last path segment. Login looks the user up by username, checks the password with the encryptor
 * named on the user type's password column, and sets the cookie; logout removes it. POST reads
 * "new" and "old" password objects from JSON, and resetPassword checks them before storing the new
 * value. Errors are sent back as JSON, and lookup or credential failures become 401.
 */
package com.cydenex.datastore.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.exception.NotLoginException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.exception.TooManyResultsException;
import com.cydenex.datastore.resource.SqlServerResource;
import com.cydenex.datastore.schema.PasswordField;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.servlet.BaseDatastoreApplication;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jasypt.util.password.PasswordEncryptor;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

@Deprecated
public class AuthenticationServerResource extends SqlServerResource {

	private final String ACTION_LOGIN = "login";
	private final String ACTION_LOGOUT = "logout";

	private final String PARAM_USERNAME = "username";
	private final String PARAM_PASSWORD = "password";
	// Temporary used for payload tag
	private final String PARAM_NEW = "new";
	private final String PARAM_OLD = "old";

	private final String COOKIE_AUTH_USER = "auth_user";

	private final String ROLE_ADMINISTRATOR = "Administrators";
	private final String ROLE_MANAGER = "Managers";
	private final String[] ROLES_RESET_PASSWORD = {ROLE_ADMINISTRATOR, ROLE_MANAGER};

	private final String ERROR_ALREADY_LOGIN = "A user already logged in";
	private final String ERROR_NOT_LOGIN = "User was not logged in";
	private final String ERROR_NOT_AUTHORIZED = "The user was not authorized";



	@Get("json")
	public String handleGet() {
		Form queryParams = getRequest().getResourceRef().getQueryAsForm();
		String username = queryParams.getFirstValue(PARAM_USERNAME);
		String password = queryParams.getFirstValue(PARAM_PASSWORD);
		// Missing parameters become empty strings, so login and logout never get null; an absent
		// username then just fails the lookup or the logged-in comparison.
		username = (username == null) ? "" : username;
		password = (password == null) ? "" : password;

		try {
			// The decoded last path segment picks the action: a path ending in /login logs in, one
			// ending in /logout logs out, and any other path gets 501.
			if (getReference().getLastSegment(true).equals(ACTION_LOGIN)) {

				login(username, password);
				setStatus(Status.SUCCESS_NO_CONTENT);

			} else if (getReference().getLastSegment(true).equals(ACTION_LOGOUT)) {

				logout(username);
				setStatus(Status.SUCCESS_NO_CONTENT);

			} else {
				setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
			}
			return "";

		} catch (Exception ex) {
			Status status = Status.SERVER_ERROR_INTERNAL;
			// Only these three failures become 401. For example, the DatastoreException raised for
			// an existing cookie, or a NotLoginException from logout, stays 500.
			if (ex instanceof ResourceNotFoundException ||
				ex instanceof TooManyResultsException ||
				ex instanceof NotAuthorizedException) {

				status = Status.CLIENT_ERROR_UNAUTHORIZED;
			}

			GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer());
			Gson gson = gsonb.serializeNulls().create();

			setStatus(status);
			return gson.toJson(ex);
		}
	}

	/**
	 * Reset user's password
	 */
	@Post("json")
	public Representation handlePost(String json) {
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer());
		Gson gson = gsonb.serializeNulls().create();

		try {
			// The target username comes from the route's path attribute, not the body; the body
			// carries only the passwords.
			String username = (String)getRequest().getAttributes().get(PARAM_USERNAME);
			User user = find(username, ((BaseDatastoreApplication)getApplication()).getUserRawType());
			// Gson maps {"new":{"password":...},"old":{"password":...}} onto PasswordConfig. A
			// null result, as from an empty body, is rejected in resetPassword as
			// NotAuthorizedException.
			PasswordConfig config = gson.fromJson(json, PasswordConfig.class);
			resetPassword(user, config);

			setStatus(Status.SUCCESS_NO_CONTENT);
			return new EmptyRepresentation();

		} catch (Exception ex) {
			Status status = Status.SERVER_ERROR_INTERNAL;
			if (ex instanceof ResourceNotFoundException ||
				ex instanceof TooManyResultsException ||
				ex instanceof NotAuthorizedException) {

				status = Status.CLIENT_ERROR_UNAUTHORIZED;
			}

			setStatus(status);
			return new StringRepresentation(gson.toJson(ex));
		}
	}

	protected void login(String username, String password)
	throws SQLException, ClassNotFoundException, ResourceNotFoundException, TooManyResultsException, NotAuthorizedException {

		// Any auth_user cookie blocks a new login, whatever name it holds, and handleGet then
		// reports 500.
		if (getRequest().getCookies().getFirst(COOKIE_AUTH_USER) != null) {
			throw new DatastoreException(ERROR_ALREADY_LOGIN);
		}

		User user = getUser(username);
		if (!checkPassword(user, password)) {
			throw new NotAuthorizedException(ERROR_NOT_AUTHORIZED);
		}

		// A version 0 cookie holding the plain username, scoped to path "/" and the request's host
		// domain.
		CookieSetting cookie = new CookieSetting(0, COOKIE_AUTH_USER,
			user.getUsername(), "/", getRequest().getHostRef().getHostDomain());
		getResponse().getCookieSettings().add(cookie);
	}

	protected void logout(String username) throws NotLoginException {
		// The cookie value must equal the given username exactly. For example, cookie "alice" with
		// ?username=bob throws NotLoginException.
		if (!isUserLoggedIn(username)) {
			throw new NotLoginException(ERROR_NOT_LOGIN);
		}

		// Uses the same name, path and domain as the login cookie so that it replaces that cookie,
		// and max age 0 tells the client to drop it.
		CookieSetting cookieSetting = new CookieSetting(0, COOKIE_AUTH_USER,
			"", "/", getRequest().getHostRef().getHostDomain());
		cookieSetting.setMaxAge(0);
		getResponse().getCookieSettings().add(cookieSetting);
	}

	/**
	 * Finds the password column of the configured user type through Schema, creates the encryptor
	 * class named by its PasswordField annotation, and compares the plain text with the stored
	 * value. Any exception, such as a missing column or annotation or a failed instantiation,
	 * gives false, so a type set up this way rejects every password.
	 */
	protected boolean checkPassword(User user, String plainPassword) {
		try {
			Class userClass = ((BaseDatastoreApplication)getApplication()).getUserRawType();
			Field field = Schema.getAttributes(userClass).getColumns().get(PARAM_PASSWORD);
			PasswordField pwdField = field.getAnnotation(PasswordField.class);
			PasswordEncryptor encryptor = pwdField.encryptorClass().newInstance();
			return encryptor.checkPassword(plainPassword, (String)user.getFieldValue(field.getName()));

		} catch (Exception e) {
		}

		return false;
	}

	protected void resetPassword(User user, PasswordConfig config)
	throws NotAuthorizedException, SQLException {
		// A null config (no body) counts as not authorized rather than bad input, so the caller
		// gets 401.
		if (config == null) {
			throw new NotAuthorizedException(ERROR_NOT_AUTHORIZED);
		}
		resetPassword(user, config.oldPassword, config.newPassword);
	}

	protected void resetPassword(User user, Password oldPassword, Password newPassword)
	throws NotAuthorizedException, SQLException {
		if ((newPassword == null) || (oldPassword == null)) {
			throw new NotAuthorizedException(ERROR_NOT_AUTHORIZED);
		}
		resetPassword(user, oldPassword.value, newPassword.value);
	}

	protected void resetPassword(User user, String plainOldPassword, String plainNewPassword)
	throws NotAuthorizedException, SQLException {
		// If the cookie names the target user, "old" must be that user's current password.
		// Otherwise the cookie holder must be in Administrators or Managers, and "old" is checked
		// against the caller's own password, not the target's.
		if (isUserLoggedIn(user)) {
			if (!checkPassword(user, plainOldPassword)) {
				throw new NotAuthorizedException(ERROR_NOT_AUTHORIZED);
			}

		} else {
			try {
				User loggedInUser = getUser(getLoggedInUser());
				if (!isUserInRole(loggedInUser, ROLES_RESET_PASSWORD) ||
					!checkPassword(loggedInUser, plainOldPassword)) {
					throw new NotAuthorizedException(ERROR_NOT_AUTHORIZED);
				}
			} catch (Exception ex) {
				throw new NotAuthorizedException(ERROR_NOT_AUTHORIZED);
			}
		}

		// The new value is written by column name through setFieldValue, then update persists the
		// record.
		user.setFieldValue(PARAM_PASSWORD, plainNewPassword);
		user.update();
	}

	/**
	 * Refreshes the user's role from the store and compares its description with each name,
	 * ignoring case; for example, "managers" matches "Managers". No match, or any exception such
	 * as a missing role, gives false.
	 */
	protected <T> boolean isUserInRole(User user, String... roles) {
		boolean result = false;

		try {
			Role role = user.getRole();
			role.refresh();
			for (String r : roles) {
				// Case Insensitive check
				if (r.equalsIgnoreCase(role.getDescription())) {
					return true;
				}
			}
		} catch (Exception ex) {
			result = false;
		}

		return result;
	}

	protected boolean isUserLoggedIn(User user) {
		return isUserLoggedIn(user.getUsername());
	}

	/**
	 * Returns false when there is no cookie; otherwise it compares the cookie value with the
	 * username exactly, including case.
	 */
	protected boolean isUserLoggedIn(String username) {
		String loggedInUser = getLoggedInUser();
		return (loggedInUser == null) ? false : loggedInUser.equals(username);
	}

	protected String getLoggedInUser() {
		Cookie cookie = getRequest().getCookies().getFirst(COOKIE_AUTH_USER);
		return (cookie == null) ? null : cookie.getValue();
	}

	/**
	 * Exactly one match is required: no rows throws ResourceNotFoundException and two or more
	 * throws TooManyResultsException. Both handlers map these to 401.
	 */
	protected User getUser(String username)
	throws ResourceNotFoundException, TooManyResultsException, SQLException, ClassNotFoundException{

		Query query = new Query().
			fieldIsEqualTo(PARAM_USERNAME, username);

		List<User> users = find(query, ((BaseDatastoreApplication)getApplication()).getUserRawType());
		if (users.size() > 1) {
			throw new TooManyResultsException("Too many objects returned");

		} else if (users.size() == 0) {
			throw new ResourceNotFoundException("Object instance does not exist");
		}

		return users.get(0);
	}

	@Override
	protected Map<Class<?>, BlobDeserializer<?>> getBlobDeserializers() {
		throw new RuntimeException("This method is not implemented");
	}

	/**
	 * Holds one password as {"password": "..."}.
	 */
	private final class Password {

		@SerializedName(PARAM_PASSWORD)
		@Expose
		public String value;
	}

	/**
	 * The body of a reset request; either member may be missing, and resetPassword rejects that.
	 */
	private final class PasswordConfig {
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
}
