/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth;

/**
 * The grant types of the token endpoint; each name is its value on the wire.
 */
public enum GrantType {
	authorization_code, client_credentials, password, refresh_token
}
