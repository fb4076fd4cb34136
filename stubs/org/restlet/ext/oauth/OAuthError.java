/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth;

/**
 * The OAuth 2.0 error codes; each name is its value on the wire.
 */
public enum OAuthError {
	access_denied, invalid_client, invalid_grant, invalid_request, invalid_scope, invalid_token,
	server_error, unauthorized_client, unsupported_grant_type, unsupported_response_type
}
