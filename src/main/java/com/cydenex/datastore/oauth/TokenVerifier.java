package com.cydenex.datastore.oauth;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.resource.ClientResource;
import org.restlet.security.Role;
import org.restlet.security.User;
import org.restlet.security.Verifier;

/**
 * Verifies Bearer and MAC tokens by asking the introspection endpoint (over RIAP when it is
 * an application path) with the configured client credentials, then by the validator
 * registered for the returned token_type. A valid token makes its owner (or its client) the
 * request's user, with one role per granted scope.
 */
public class TokenVerifier implements Verifier {

    private final Logger logger = Logger.getLogger("storeLogger");

    private final Reference introspectionRef;

    private String clientId;

    private String clientSecret;

    /**
     * ConcurrentHashMap takes no null key or value, so registering a null token type or validator
     * throws NullPointerException.
     */
    private final Map<String, TokenValidator> validators = new ConcurrentHashMap<String, TokenValidator>();

    /**
     * Copy-on-write lets callbacks be registered while verify iterates. Each iteration sees the
     * list as it was when the iteration began.
     */
    private final List<TokenCallback> callbacks = new CopyOnWriteArrayList<TokenCallback>();

    /**
     * Constructor.
     *
     * @param introspectionRef the introspection endpoint, or null if none is configured
     *                         (every token is then refused).
     */
    public TokenVerifier(Reference introspectionRef) {
        this.introspectionRef = introspectionRef;
    }

    /**
     * Sets the client credentials sent with HTTP Basic to the introspection endpoint.
     */
    public void setClientCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Registers the validator of a token type ("Bearer" or "mac", as introspection returns it).
     */
    public void registerValidator(String tokenType, TokenValidator validator) {
        validators.put(tokenType, validator);
    }

    /**
     * Registers a callback told of every token the introspection endpoint refuses.
     */
    public void registerCallback(TokenCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public int verify(Request request, Response response) {
        ChallengeResponse challenge = request.getChallengeResponse();
        String token = getToken(challenge);
        // A request with no token at all is reported as missing rather than invalid, and the
        // endpoint is not called.
        if (token == null) {
            return RESULT_MISSING;
        }

        JSONObject introspection = introspect(token);
        // A failed or unreachable introspection also yields null, so the callbacks are told the
        // token was refused in that case too.
        if (introspection == null || !introspection.optBoolean(OAuthConstants.INTROSPECT_ACTIVE)) {
            for (TokenCallback callback : callbacks) {
                callback.onTokenInvalidate(token);
            }
            return RESULT_INVALID;
        }

        // optString gives "" when token_type is absent. The lookup is case-sensitive, so the type
        // must match a registered key exactly.
        TokenValidator validator = validators.get(introspection.optString(OAuthConstants.INTROSPECT_TOKEN_TYPE));
        if (validator == null) {
            return RESULT_INVALID;
        }
        try {
            validator.validate(challenge, request);
        } catch (OAuthException ex) {
            logger.debug("Token refused: " + ex.getErrorDescription());
            return RESULT_INVALID;
        }

        // The owner takes precedence. The client id is used for tokens issued to a client alone.
        String identifier = introspection.optString(OAuthConstants.INTROSPECT_OWNER, null);
        if (identifier == null) {
            identifier = introspection.optString(OAuthConstants.INTROSPECT_CLIENT_ID, null);
        }
        request.getClientInfo().setUser(new User(identifier));
        // A missing scope gives "", which splits to no roles. Adjacent spaces are treated as one
        // separator, so no empty role is added.
        for (String scope : StringUtils.split(introspection.optString(OAuthConstants.INTROSPECT_SCOPE), ' ')) {
            request.getClientInfo().getRoles().add(new Role(null, scope));
        }
        return RESULT_VALID;
    }

    /**
     * Returns the token to introspect: the raw value of a Bearer challenge; for a MAC
     * challenge its access_token on first use, else its kid.
     */
    protected String getToken(ChallengeResponse challenge) {
        String result = null;
        if (challenge != null) {
            if (OAuthChallengeScheme.HTTP_OAUTH_MAC.equals(challenge.getScheme())) {
                MacChallengeResponse mac = new MacChallengeResponse(challenge);
                // A MAC challenge carries access_token only on its first use. Later challenges are
                // introspected by their kid.
                result = (mac.getAccessToken() != null) ? mac.getAccessToken() : mac.getKeyId();
            } else {
                result = challenge.getRawValue();
            }
        }
        return result;
    }

    /**
     * Posts the token to the introspection endpoint.
     *
     * @return the introspection document, or null when the endpoint refuses the token or
     *         cannot be reached.
     */
    protected JSONObject introspect(String token) {
        if (introspectionRef == null) {
            logger.error("No introspection endpoint to verify tokens.");
            return null;
        }
        // The current context lets an application-internal (RIAP) reference be resolved.
        ClientResource resource = new ClientResource(Context.getCurrent(), introspectionRef);
        try {
            // Without a client id, the request goes out with no Basic challenge.
            if (clientId != null) {
                resource.setChallengeResponse(ChallengeScheme.HTTP_BASIC, clientId, clientSecret);
            }
            resource.accept(MediaType.APPLICATION_JSON);
            Form form = new Form();
            form.add(OAuthConstants.INTROSPECT_TOKEN, token);
            // An error status from post raises an exception, which is caught below and turned into
            // null.
            return new JsonRepresentation(resource.post(form.getWebRepresentation())).getJsonObject();
        } catch (Exception ex) {
            logger.debug("Token introspection failed: " + ex.getMessage());
            return null;
        } finally {
            // This runs on every path, returns included, so the response is always released.
            resource.release();
        }
    }
}
