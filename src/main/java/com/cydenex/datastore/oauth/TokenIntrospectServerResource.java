package com.cydenex.datastore.oauth;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.restlet.data.Form;
import org.restlet.data.Protocol;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.ext.oauth.internal.Token;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * TokenIntrospectServerResource
 *
 */
public class TokenIntrospectServerResource extends BaseOAuthServerResource {
    public static final boolean PARAMETER_SUPPORT_GET = true;

    /**
     * Static, so one setting applies to every instance of this resource; it defaults to true.
     */
    private static boolean localAccessOnly = true;

    /**
     * Change the flag of local access.
     *
     * @param localAccessOnly True if this resource is able to accessed from a
     *                        local computing element.
     */
    public static final void setLocalAccessOnly(boolean localAccessOnly) {
        TokenIntrospectServerResource.localAccessOnly = localAccessOnly;
    }

    /**
     * Return True if this resource is able to accessed from a local computing
     * element. The default boolean is true.
     *
     * @return A boolean to indicate if this resource is able to accessed from a
     * local computing element.
     */
    public boolean isLocalAccessOnly() {
        return localAccessOnly;
    }

    /**
     * Verifies token which are provided by Resource Server.
     *
     * @param form Parameters required for token verification.
     * @return response JSON response
     * @throws Exception
     */

    public Representation verifyToken(Form form) throws Exception {
        if (isLocalAccessOnly()) {
            String scheme = getOriginalRef().getScheme();
            // Only internal RIAP calls pass while local-only; any other scheme gets
            // invalid_request.
            if (!Protocol.RIAP.getSchemeName().equals(scheme)) {
                throw new OAuthException(OAuthError.invalid_request,
                        "Introspection Endpoint only allows local access", null);
            }
        }
        Token accessToken = tokens.validateToken(form.getFirstValue(OAuthConstants.INTROSPECT_TOKEN));
        // Tokens that are not OAuthServerToken report active false, and the instanceof test also
        // covers null.
        boolean tokenValid = (accessToken != null && accessToken instanceof OAuthServerToken);
        JSONObject jsonResp = new JSONObject();
        // "active" is always present; the other fields are added only for a valid token.
        jsonResp.put(OAuthConstants.INTROSPECT_ACTIVE, tokenValid);
        if (tokenValid) {
            OAuthServerToken oToken = (OAuthServerToken) accessToken;
            // The token must be an OAuthToken here or the cast throws; last modified at
            // 1,700,000,000,000 ms with a period of 3600 gives exp 1,700,003,600.
            jsonResp.put(OAuthConstants.INTROSPECT_EXPIRE,
                    ((OAuthToken) oToken).getLastModifiedDate().getTime() / 1000 + oToken.getExpirePeriod());
            jsonResp.put(OAuthConstants.INTROSPECT_CLIENT_ID, oToken.getClientId());
            if (oToken.getUsername() != null) {
                jsonResp.put(OAuthConstants.INTROSPECT_OWNER, oToken.getUsername());
            }
            // Scopes are joined with single spaces, and a token with no scopes yields "".
            String scope = StringUtils.join(oToken.getScope(), ' ');
            jsonResp.put(OAuthConstants.INTROSPECT_SCOPE, scope);
            jsonResp.put(OAuthConstants.INTROSPECT_TOKEN_TYPE, oToken.getTokenType());
            if (oToken.getAudience() != null) {
                jsonResp.put(OAuthConstants.INTROSPECT_AUDIENCE, oToken.getAudience());
            }
        }
        return new JsonRepresentation(jsonResp);
    }

    /**
     * POST form bodies and GET query strings both go through the same check.
     */
    @Post("form:json")
    public Representation verifyToken(Representation entity) throws Exception {
        final Form form = new Form(entity);
        return verifyToken(form);
    }

    @Get("json")
    public Representation verifyToken() throws Exception {
        final Form query = getQuery();
        return verifyToken(query);
    }

}
