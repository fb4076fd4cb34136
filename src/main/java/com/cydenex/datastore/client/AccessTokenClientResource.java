/*
 * Obtains OAuth 2.0 access tokens from a token endpoint by posting client-credentials, password or
 * refresh-token grants built as OAuthRequest objects. Every grant goes through post(OAuthRequest),
 * which attaches the client id and secret either as form parameters or as a challenge response,
 * asks for JSON and turns the reply body into a Token. Only POST reaches the server, because
 * handle rejects other methods. When the server answers with an error, doError reads the JSON
 * OAuth error body and swaps the status for one matching the error code. The nested classes hold
 * the Gson mappings for error bodies and token replies.
 */
package com.cydenex.datastore.client;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.restlet.Context;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

public class AccessTokenClientResource extends AuthClientResource {

    /**
     * Client ID.
     */
    private String clientId;

    /**
     * Client secret.
     */
    private String clientSecret;
    
    /**
     * Own copy of the scheme; because the getter and setter are overridden, base-class code that
     * asks for the scheme reads this field rather than the parent's.
     */
    private ChallengeScheme authenticationScheme;
    /**
     * Token type sent with password grants when the caller passes none.
     */
    private Token.Type defaultTokenType = Token.Type.BEARER;

    public AccessTokenClientResource(final Reference tokenURI) {
        super(tokenURI);
        // HTTP Basic by default, so the client credentials go in a challenge response until the
        // scheme is set to null.
        this.authenticationScheme = ChallengeScheme.HTTP_BASIC;
    }

    /**
     * post reads these fields at send time, so they must be set before any request is made.
     */
    public void setClientCredentials(final String id, final String secret) {
        this.clientId = id;
        this.clientSecret = secret;
    }

    @Override
    public void setAuthenticationScheme(ChallengeScheme scheme) {
        this.authenticationScheme = scheme;
    }

    @Override
    public ChallengeScheme getAuthenticationScheme() {
        return authenticationScheme;
    }

    public void setDefaultTokenType(Token.Type tokenType) {
        this.defaultTokenType = tokenType;
    }

    public Token.Type getDefaultTokenType() {
        return defaultTokenType;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected String getAudience(Reference aud) {
        // Builds the host identifier plus the path, dropping one trailing slash only when a query
        // follows; for host H, path "/items/" and query "q=1" the result is H + "/items?q=1",
        // while without the query it stays H + "/items/". A null reference gives null.
        String result = null;

        if (aud != null) {
            result = aud.getHostIdentifier();
            if (aud.getPath() != null) {
                result += aud.getPath();
            }
            if (aud.getQuery() != null) {
                if (result.endsWith("/")) {
                    result = result.substring(0, result.length() - 1);
                }
                result += '?' + aud.getQuery();
            }
        }

        return result;
    }

    /**
     * Client Credentials request.
     *
     * @param audience the audience
     * @return the access token
     */
    public Token request(final String audience) {
        // Client-credentials grant: no user is involved, only the audience plus the client
        // credentials that post adds.
        final OAuthRequest request = new OAuthRequest().grantType(
                OAuthRequest.GrantType.CLIENT_CREDENTIALS);
        request.audience(audience);
        return post(request);
    }

    /**
     * Client Credentials request.
     *
     * @param audience the audience
     * @return the access token
     */
    public Token request(final Reference audience) {
        return request(getAudience(audience));
    }

    /**
     * Password request.
     *
     * @param username the resource owner username
     * @param password the resource owner password
     * @param audience the audience
     * @return the access token
     */
    @Override
    public IdToken request(final String username, final String password,
            final String audience) {
        // Delegates with no scope and the default token type; any result that is not an IdToken,
        // null included, comes back as null so the inherited return type is met.
        Token token = request(username, password, null, audience);
        return (token instanceof IdToken) ? (IdToken) token : null;
    }

    /**
     * Password request.
     *
     * @param username the resource owner username
     * @param password the resource owner password
     * @param scope the scope that dictates API access control
     * @param audience the audience
     * @return the access token
     */
    public Token request(final String username, final String password,
            final String[] scope, final Reference audience) {
        return request(username, password, scope, getAudience(audience));
    }

    /**
     * Password request.
     *
     * @param username the resource owner username
     * @param password the resource owner password
     * @param scope the scope that dictates API access control
     * @param audience the audience
     * @return the access token
     */
    public Token request(final String username, final String password,
            final String[] scope, final String audience) {
        return request(username, password, scope, audience, this.getDefaultTokenType());
    }

    /**
     * Password request.
     * 
     * @param username the resource owner username
     * @param password the resource owner password
     * @param scope the scope that dictates API access control
     * @param audience the audience
     * @param tokenType the expected token type
     * @return the access token
     */
    public Token request(final String username, final String password,
            final String[] scope, final String audience, Token.Type tokenType) {
        // A null tokenType falls back to the configured default.
        Token.Type oAuthTokenType = tokenType == null ? getDefaultTokenType() : tokenType;
        // The chosen type travels as an extra token_type form parameter next to the password-grant
        // fields.
        final OAuthRequest request = new OAuthRequest().grantType(
                OAuthRequest.GrantType.PASSWORD).username(username).password(password).scope(scope)
                .audience(audience).addParameter("token_type", oAuthTokenType.toString());
        
        return post(request);
    }

    /**
     * Refresh the Access Token.
     *
     * @param token the token to be refreshed
     * @return the new access token
     */
    public Token refresh(final Token token) {
        // Only the refresh token of the old token is sent; a null token is refused with 400 before
        // any request goes out.
        if (token != null) {
            final OAuthRequest request = new OAuthRequest().grantType(
                    OAuthRequest.GrantType.REFRESH_TOKEN).refreshToken(token.getRefreshToken());

            return post(request);
        } else {
            throw new ResourceException(
                    Status.CLIENT_ERROR_BAD_REQUEST, "No token to refresh.");
        }
    }

    /**
     * Request posting.
     *
     * @param request the request parameters
     * @return the processed response
     */
    public Token post(final OAuthRequest request) {
        if (request == null) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST,
                    "No parameter is supplied.");
        } else { // add the client credentials
            // With no scheme the credentials travel in the body as client_id and client_secret;
            // otherwise they become the challenge response, for example an Authorization header
            // under HTTP Basic.
            if (getAuthenticationScheme() == null) {
                request.addParameter("client_id", clientId);
                request.addParameter("client_secret", clientSecret);
            } else {
                setChallengeResponse(getAuthenticationScheme(), clientId, clientSecret);
            }
        }

        // ensure to set the response format to JSON
        getClientInfo().getAcceptedMediaTypes().add(
                new Preference<MediaType>(MediaType.APPLICATION_JSON));
                
        // The request is encoded by OAuthRequest, posted through the JSON-accepting post below,
        // and the reply body is handed to MemoryToken for decoding.
        Representation input = request.toRepresentation();
        Representation output = post(input);

        return MemoryToken.deserialize(output);
    }

    @Override
    public Representation post(Representation entity) {
        // Posts the entity and asks for a JSON reply whatever the entity's own type.
        return handle(Method.POST, entity, MediaType.APPLICATION_JSON);
    }

    /**
     * Handles a request; only POST is allowed for token requests.
     */
    @Override
    protected <T> T handle(Method method, Object entity, Class<T> resultClass) {
        // Any method but POST fails with 501 before the base class sends anything.
        if (!Method.POST.equals(method)) {
            throw new ResourceException(Status.SERVER_ERROR_NOT_IMPLEMENTED,
                    "Token requests should be made using 'application/x-www-form-urlencoded'"
                    + " format.");
        }
        
        return super.handle(method, entity, resultClass);
    }

    @Override
    public void doError(Status errorStatus) {
        Status status = errorStatus;
        // Only the response entity can turn the generic status into an OAuth-specific one; a
        // missing or non-JSON body keeps errorStatus as given.
        Representation representation = getResponse().getEntity();

        // if this is a JSON representation, try to parse the OAuth 2.0 error information
        if (representation != null && MediaType.APPLICATION_JSON.equals(
                representation.getMediaType())) {
            // An unparsable body yields null, and a null result or a null error code leaves the
            // status unchanged.
            OAuthError error = OAuthError.fromRepresentation(representation);
            if (error != null && error.getError() != null) {
                // The server's error_description becomes the new status's reason phrase;
                // ACCESS_DENIED gives 403, UNAUTHORIZED_TOKEN and INVALID_TOKEN give 401, the two
                // UNSUPPORTED codes give 501, SERVER_ERROR gives 500 and any other code gives 400.
                switch (error.getError()) {
                    case ACCESS_DENIED:
                        status = new Status(Status.CLIENT_ERROR_FORBIDDEN, error.getDescription());
                        break;
                    case UNAUTHORIZED_TOKEN:
                    case INVALID_TOKEN:
                        status = new Status(Status.CLIENT_ERROR_UNAUTHORIZED, error.getDescription());
                        break;
                    case UNSUPPORTED_GRANT_TYPE:
                    case UNSUPPORTED_RESPONSE_TYPE:
                        status = new Status(Status.SERVER_ERROR_NOT_IMPLEMENTED, error.getDescription());
                        break;
                    case SERVER_ERROR:
                        status = new Status(Status.SERVER_ERROR_INTERNAL, error.getDescription());
                        break;
                    default:
                        status = new Status(Status.CLIENT_ERROR_BAD_REQUEST, error.getDescription());
                        break;
                }
            }
        }
        
        // The possibly replaced status is passed on, so callers see the mapped code and
        // description.
        super.doError(status);
    }

    /**
     * Gson mapping of the standard OAuth 2.0 error body fields error, error_description and
     * error_uri.
     */
    private static class OAuthError {

        @SerializedName("error")
        @Expose
        private String error;
        @SerializedName("error_description")
        @Expose
        private String description;
        @SerializedName("error_uri")
        @Expose
        private String errorUri;

        /**
         * The raw error string is converted through OAuthRequest.Error.fromString on each call.
         */
        public OAuthRequest.Error getError() {
            return OAuthRequest.Error.fromString(error);
        }

        public String getDescription() {
            return description;
        }

        public URI getErrorUri() {
            if (errorUri != null) {
                try {
                    return new URI(errorUri);
                } catch (URISyntaxException ex) {
                    // an invalid URI is treated as absent
                }
            }

            return null;
        }

        /**
         * Any failure while reading or parsing, a null representation included, is swallowed and
         * gives null, which doError treats as no OAuth error.
         */
        public static OAuthError fromRepresentation(Representation representation) {
            OAuthError result = null;
            try {
                JsonReader reader = new JsonReader(representation.getReader());
                result = new GsonBuilder().create().fromJson(reader, OAuthError.class);
            } catch (Exception ex) {
            }

            return result;
        }
    }

    /**
     * Gson mapping of a token endpoint reply that serves as both a MAC token and an ID token;
     * firstAccess and lastModifiedDate carry no SerializedName and hold local state.
     */
    private static class TokenResponse implements MacToken, IdToken {

        // milliseconds per second
        static final long MILLISECONDS = 1000;
        @SerializedName("access_token")
        @Expose
        private String accessToken;
        @SerializedName("refresh_token")
        @Expose
        private String refreshToken;
        @SerializedName("token_type")
        @Expose
        private String tokenType;
        /**
         * Lifetime in seconds; with serialize set to false it is read from the reply but left out
         * of serialize().
         */
        @SerializedName("expires_in")
        @Expose(serialize = false)
        private int maxAge;
        @SerializedName("mac_key")
        @Expose
        private String macKey;
        @SerializedName("mac_algorithm")
        @Expose
        private String macAlgorithm;
        /**
         * Space-separated scope list, likewise read from the reply but never written by
         * serialize().
         */
        @SerializedName("scope")
        @Expose(serialize = false)
        private String scope;
        @SerializedName("kid")
        @Expose
        private String kid;
        @SerializedName("id_token")
        @Expose
        private String idToken;
        private boolean firstAccess;
        private Date lastModifiedDate;

        public String getAccessToken() {
            return accessToken;
        }

        public String getTokenType() {
            return tokenType;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        @Override
        public boolean isExpired() {
            // Elapsed time is cut to whole seconds by integer division, so with expires_in 3 the
            // token counts as expired only from 4000 ms on: 3999 / 1000 = 3 is not above 3, while
            // 4000 / 1000 = 4 is.
            long elapsedTime = (System.currentTimeMillis() - lastModifiedDate.getTime());
            long timeout = maxAge;
            if (elapsedTime / MILLISECONDS > timeout) {
                return true;
            }
            return false;
        }

        public String[] getScope() {
            // Runs of spaces count as one separator, so "read  write" gives two entries, and a
            // null scope gives an empty array.
            return (scope != null) ? StringUtils.split(scope, ' ') : new String[0];
        }

        // methods of MacToken interface
        @Override
        public String getMacKey() {
            return this.macKey;
        }

        @Override
        public String getMacAlgorithm() {
            return this.macAlgorithm;
        }

        @Override
        public String getKeyId() {
            return this.kid;
        }

        // method of the IdToken interface
        @Override
        public String getIdToken() {
            return this.idToken;
        }

        @Override
        public String serialize() {
            // Only @Expose fields that allow serialization are written, so expires_in, scope,
            // firstAccess and the timestamp are dropped.
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
        }

        @Override
        public boolean isFirstAccess() {
            return firstAccess;
        }

        @Override
        public void setFirstAccess(boolean firstAccess) {
            this.firstAccess = firstAccess;
        }

        public static TokenResponse fromRepresentation(Representation representation) {
            TokenResponse result = null;
            try {
                JsonReader reader = new JsonReader(representation.getReader());
                // Parsing uses a plain Gson, so every mapped field, expires_in and scope included,
                // is filled from the reply.
                result = new GsonBuilder().create().fromJson(reader, TokenResponse.class);
                // we need to keep track of when a token is accessed or refreshed
                result.lastModifiedDate = new Date();
            } catch (Exception ex) {
                // On any failure the error is logged and null is returned.
                Context.getCurrentLogger().log(Level.SEVERE, "Unable to parse token response", ex);
            } finally {
                // The body is exhausted whether or not parsing worked; a failure to exhaust it is
                // only logged.
                if (representation != null) {
                    try {
                        representation.exhaust();
                    } catch (IOException ex) {
                        Context.getCurrentLogger().log(Level.WARNING,
                                "Cannot exhaust the token response", ex);
                    }
                }
            }

            return result;
        }
    }
}
