package com.cydenex.datastore.security;

/**
 * These names must match the literals the resources compare against, such as the auth_user cookie
 * and the username parameter.
 */
public final class AuthConstants {

	// Parameter (i.e. username / password)
	public static final String RESOURCE_OWNER_NAME = "username";
	public static final String RESOURCE_OWNER_PASSWORD = "password";
	public static final String RESOURCE_OWNER_SCOPE = "scope";

	/**
	 * Cookie name for the persisted authenticated user.
	 */
	public static final String AUTH_USER = "auth_user";

	/**
	 * Defines if the resource can only be accessed locally
	 */
	public static final String LOCAL_ACCESS_ONLY = "localOnly";
}
