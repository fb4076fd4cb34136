package com.cydenex.datastore.oauth;

import org.restlet.data.Form;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Revocation endpoint. The calling client has been authenticated with HTTP Basic before this
 * resource; the form's token (with an optional token_type_hint) is revoked through the
 * TokenProvider. Success has no body.
 */
public class TokenRevokeServerResource extends BaseOAuthServerResource {

    @Post("form:json")
    public void revokeToken(Representation input) throws OAuthException {
        Form params = new Form(input);
        // The token parameter is required, so a form without it raises OAuthException.
        String token = getOAuthParameter(params, OAuthConstants.REVOKE_TOKEN);
        // The hint is optional and is null when absent.
        String hint = getOAuthParameter(params, OAuthConstants.REVOKE_TOKEN_TYPE_HINT, false);
        ((TokenProvider) tokens).revokeToken(token, hint);
    }
}
