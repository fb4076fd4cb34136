/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth.internal;

import java.util.Map;

import org.restlet.ext.oauth.GrantType;
import org.restlet.ext.oauth.ResponseType;

/**
 * An OAuth client as registered with the authorization server.
 */
public interface Client {

	enum ClientType {
		CONFIDENTIAL, PUBLIC
	}

	String getClientId();

	char[] getClientSecret();

	String[] getRedirectURIs();

	Map<String, Object> getProperties();

	boolean isResponseTypeAllowed(ResponseType responseType);

	boolean isGrantTypeAllowed(GrantType grantType);

	ClientType getClientType();
}
