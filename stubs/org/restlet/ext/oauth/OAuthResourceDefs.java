/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth;

/**
 * Names of the OAuth 2.0 protocol parameters.
 */
public interface OAuthResourceDefs {
	String ACCESS_TOKEN = "access_token";
	String CLIENT_ID = "client_id";
	String ERROR = "error";
	String ERROR_DESC = "error_description";
	String ERROR_URI = "error_uri";
	String EXPIRES_IN = "expires_in";
	String GRANT_TYPE = "grant_type";
	String PASSWORD = "password";
	String REFRESH_TOKEN = "refresh_token";
	String SCOPE = "scope";
	String TOKEN_TYPE = "token_type";
	String USERNAME = "username";
	String TOKEN_TYPE_BEARER = "Bearer";
	String TOKEN_TYPE_MAC = "mac";
}
