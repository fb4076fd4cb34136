package com.cydenex.datastore.oauth;

import org.restlet.Request;
import org.restlet.data.ChallengeMessage;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;

/**
 * Local check of a token challenge, made by {@link TokenVerifier} after the token was found
 * active at the introspection endpoint. This base check only requires a token value; it is
 * the whole check of Bearer tokens.
 */
public class TokenValidator {

    /**
     * Checks the challenge of the request.
     *
     * @param challenge the challenge carrying the token.
     * @param request the request being authenticated.
     * @throws OAuthException invalid_token when the challenge carries no token.
     */
    public void validate(ChallengeMessage challenge, Request request) throws OAuthException {
        // A null challenge, a null raw value and an empty raw value are refused alike. A value
        // made only of spaces passes this check.
        if (challenge == null || challenge.getRawValue() == null || challenge.getRawValue().isEmpty()) {
            // TokenVerifier catches this exception and answers RESULT_INVALID.
            throw new OAuthException(OAuthError.invalid_token, "Missing access token.", null);
        }
    }
}
