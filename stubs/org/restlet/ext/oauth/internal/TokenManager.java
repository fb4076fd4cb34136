/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth.internal;

import org.restlet.ext.oauth.OAuthException;

/**
 * Issues, validates and revokes access tokens.
 */
public interface TokenManager {

	Token generateToken(Client client, String[] scope) throws OAuthException;

	Token generateToken(Client client, String username, String[] scope) throws OAuthException;

	Token refreshToken(Client client, String refreshToken, String[] scope) throws OAuthException;

	Token validateToken(String accessToken) throws OAuthException;

	void revokeToken(Client client, String username);
}
