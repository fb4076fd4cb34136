/*
 * Answers OAuth token requests. It checks the authenticated client and whether its grant is
 * allowed, reads the optional audience and scope, then branches on the grant type so the
 * TokenProvider issues or refreshes a token, and writes the JSON answer. For the password grant,
 * the scopes returned by the context's CredentialAuthenticityProvider cap the requested ones; for
 * client_credentials, the context's default scope caps them instead. Only the password grant
 * attempts an ID token, and a failure there is logged without failing the request.
 */
package com.cydenex.datastore.oauth;

import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.security.CredentialAuthenticityProvider;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.restlet.data.CacheDirective;
import org.restlet.data.Form;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.oauth.GrantType;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.ext.oauth.internal.Client;
import org.restlet.ext.oauth.internal.Token;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Token endpoint. The calling client has been authenticated with HTTP Basic before this
 * resource. Grants password (a Bearer token, or a MAC token with token_type=mac, and an
 * id_token), client_credentials and refresh_token; nothing issues authorization codes.
 * Errors are answered as OAuth JSON by {@link BaseOAuthServerResource#doCatch(Throwable)}.
 */
public class TokenServerResource extends BaseOAuthServerResource {

    private final Logger logger = Logger.getLogger("storeLogger");

    @Post("form:json")
    public Representation requestToken(Representation input) throws OAuthException {
        Form params = new Form(input);
        // Null when no client authentication succeeded before this resource, and answered as
        // invalid_client.
        Client client = getAuthenticatedClient();
        if (client == null) {
            throw new OAuthException(OAuthError.invalid_client, "Client not found", null);
        }
        GrantType grantType = getGrantType(params);
        // Checked before the client's allowed grants, so even a client allowed the
        // authorization_code grant gets unsupported_grant_type.
        if (grantType == GrantType.authorization_code) {
            throw new OAuthException(OAuthError.unsupported_grant_type, "Unsupported flow", null);
        }
        if (!client.isGrantTypeAllowed(grantType)) {
            throw new OAuthException(OAuthError.unauthorized_client,
                    "The client is not allowed the " + grantType + " grant.", null);
        }

        String audience = getOAuthParameter(params, OAuthConstants.TOKEN_AUDIENCE, false);
        // Scope is space-separated, e.g. "read write" gives [read, write]; an absent scope gives
        // null, which grantScope treats as asking for everything held.
        String[] requested = parseScope(getOAuthParameter(params, SCOPE, false));
        TokenProvider provider = (TokenProvider) tokens;
        Token token;
        String idToken = null;

        if (grantType == GrantType.password) {
            String username = getOAuthParameter(params, USERNAME);
            // Authentication runs before the scope check, so bad credentials give invalid_grant
            // even when the requested scope is also too wide.
            String[] scopes = grantScope(requested, authenticate(username, getOAuthParameter(params, PASSWORD)));
            String tokenType = getOAuthParameter(params, TOKEN_TYPE, false);
            // A missing token_type defaults to Bearer, and the comparison ignores case, so
            // "bearer" also matches.
            if (tokenType == null || TOKEN_TYPE_BEARER.equalsIgnoreCase(tokenType)) {
                token = provider.generateToken(client, username, scopes, TOKEN_TYPE_BEARER, audience);
            } else if (TOKEN_TYPE_MAC.equalsIgnoreCase(tokenType)) {
                // The MAC algorithm comes from the context attributes and is null when that
                // attribute is not set.
                String algorithm = (String) getContext().getAttributes().get(OAuthConstants.MAC_TOKEN_ALGORITHM);
                token = provider.generateToken(client, username, scopes, TOKEN_TYPE_MAC, algorithm, null, audience);
            } else {
                throw new OAuthException(OAuthError.invalid_request, "Unsupported token type: " + tokenType, null);
            }
            try {
                // A failure here is logged, and the token is still returned, without an id_token.
                idToken = provider.getIdToken(username, audience);
            } catch (Exception ex) {
                logger.error("Failed to generate ID token for " + username, ex);
            }
        } else if (grantType == GrantType.client_credentials) {
            // A client holds the default scopes; it may ask for fewer.
            String[] defaultScope = parseScope((String) getContext().getAttributes().get(PARAMETER_DEFAULT_SCOPE));
            String[] scopes = grantScope(requested, defaultScope);
            // Fails when nothing can be granted, e.g. with no default scope and no request, or
            // with a request of "" that splits to an empty array.
            if (scopes == null || scopes.length == 0) {
                throw new OAuthException(OAuthError.invalid_scope, "No scope to grant.", null);
            }
            token = provider.generateToken(client, scopes, audience);
        } else {
            // Every other grant that reaches this point goes down the refresh path, with the
            // requested scopes passed on to the provider.
            token = tokens.refreshToken(client, getOAuthParameter(params, REFRESH_TOKEN), requested);
        }

        return responseTokenRepresentation(token, idToken);
    }

    /**
     * Authenticates the resource owner with the CredentialAuthenticityProvider of the context.
     *
     * @return the owner's scopes.
     */
    protected String[] authenticate(String username, String password) throws OAuthException {
        CredentialAuthenticityProvider provider = (CredentialAuthenticityProvider) getContext().getAttributes()
                .get(CredentialAuthenticityProvider.class.getName());
        // Only NotAuthorizedException becomes invalid_grant; other runtime errors propagate to
        // doCatch.
        try {
            return provider.authenticate(username, password);
        } catch (NotAuthorizedException ex) {
            throw new OAuthException(OAuthError.invalid_grant, "Invalid resource owner credentials.", null);
        }
    }

    /**
     * Returns the requested scopes when they are all held, the held scopes when none is
     * requested.
     */
    private String[] grantScope(String[] requested, String[] held) throws OAuthException {
        // Requested [read] with held [read, write] gives [read]; requested [admin] throws
        // invalid_scope; requested null returns the held scopes unchanged, which may be null.
        if (requested == null) {
            return held;
        }
        if (held == null || !Arrays.asList(held).containsAll(Arrays.asList(requested))) {
            throw new OAuthException(OAuthError.invalid_scope, "The requested scope exceeds the granted scope.", null);
        }
        return requested;
    }

    private static String[] parseScope(String scope) {
        // StringUtils.split drops empty tokens, so "a  b" gives [a, b] and "" gives an empty
        // array.
        return (scope == null) ? null : StringUtils.split(scope, ' ');
    }

    /**
     * Writes the token response; MAC tokens add mac_key, mac_algorithm and kid.
     */
    protected Representation responseTokenRepresentation(Token token, String idToken) {
        JSONObject result = new JSONObject();
        result.put(TOKEN_TYPE, token.getTokenType());
        result.put(ACCESS_TOKEN, token.getAccessToken());
        result.put(EXPIRES_IN, token.getExpirePeriod());
        // A refresh token is written only when the provider issued one.
        if (token.getRefreshToken() != null) {
            result.put(REFRESH_TOKEN, token.getRefreshToken());
        }
        // Scope is written back space-joined, and only when it is not empty.
        if (token.getScope() != null && token.getScope().length > 0) {
            result.put(SCOPE, StringUtils.join(token.getScope(), ' '));
        }
        // The MAC fields are added only for a MacToken that carries a key, so a Bearer answer
        // never has them.
        if (token instanceof MacToken && ((MacToken) token).getMacKey() != null) {
            MacToken macToken = (MacToken) token;
            result.put(OAuthConstants.MAC_TOKEN_KEY, macToken.getMacKey());
            result.put(OAuthConstants.MAC_TOKEN_ALGORITHM, macToken.getMacAlgorithm());
            result.put(OAuthConstants.JWT_KEY_ID, macToken.getKeyId());
        }
        if (idToken != null) {
            result.put(OAuthConstants.ID_TOKEN, idToken);
        }
        // no-store keeps the token answer, which carries credentials, out of caches.
        addCacheDirective(getResponse(), CacheDirective.noStore());
        return new JsonRepresentation(result);
    }
}
