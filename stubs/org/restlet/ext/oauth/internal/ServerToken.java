/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth.internal;

/**
 * An access token as the authorization server stores it.
 */
public interface ServerToken extends Token {

	String getUsername();

	String getClientId();

	boolean isExpired();
}
