package com.cydenex.datastore.oauth;

import org.restlet.ext.oauth.OAuthException;
import org.restlet.ext.oauth.internal.Client;
import org.restlet.ext.oauth.internal.Token;

/**
 * Produce tokens for the authenticated client, if the client is authorized by
 * resource owner's authorization.
 *
 */
public abstract class TokenProvider {

    /**
     * Gets a new access token.
     */
    public Token generateToken(Client client, String[] scopes, String audience) throws OAuthException {
        // No resource owner and token type "Bearer"; this goes to the five-argument abstract
        // method.
        return generateToken(client, null, scopes, "Bearer", audience);
    }

    /**
     * Gets a new access token and a refresh token.
     */
    public Token generateToken(Client client, String resourceOwnerId, String[] scopes,
                               String tokenType) throws OAuthException {
        // The audience is left null.
        return generateToken(client, resourceOwnerId, scopes, tokenType, null);
    }

    /**
     * Gets a new access token and a refresh token.
     */
    public abstract Token generateToken(Client client, String resourceOwnerId,
                                        String[] scopes, String tokenType, String audience) throws OAuthException;

    /**
     * Gets a new access token and a refresh token.
     */
    public Token generateToken(Client client, String resourceOwnerId, String[] scopes,
                               String tokenType, String macAlgorithm, String macKey) throws OAuthException {
        // MAC variant with a null audience; it goes to the seven-argument abstract method.
        return generateToken(client, resourceOwnerId, scopes, tokenType, macAlgorithm, macKey, null);
    }

    /**
     * Gets a new access token and a refresh token for mac token.
     */
    public abstract Token generateToken(Client client, String resourceOwnerId, String[] scopes,
                                        String tokenType, String macAlgorithm, String macKey, String audience) throws OAuthException;

    public abstract void revokeToken(String token, String tokenTypeHint);

    public abstract String getIdToken(String resourceOwnerId, String audience) throws Exception;
}
