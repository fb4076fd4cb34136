package com.cydenex.datastore.client;

import com.google.common.base.Objects;
import com.cydenex.datastore.exception.NotAuthorizedException;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Header;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;

/**
 * REST client for the Store Server that uses OAuth 2.0 authentication tokens
 *
 */
public class OAuthRestStoreClient extends RestStoreClient {

    /** Token to use **/
    private Token token;

    /** OAuth client base credentials **/
    private OAuthClient client;

    /* Allows the library to serialize this token in a persistent storage*/
    private TokenSerializer tokenSerializer;

    /**
     * Volatile, since token type may be read from executor threads while it is being set.
     */
    private volatile Token.Type tokenType;

    public OAuthRestStoreClient(Context context, String uri, String authEndpoint) {
        this(context, uri, authEndpoint, null);
    }

    public OAuthRestStoreClient(Context context, String uri, String authEndpoint, Token token) {
        this(context, uri, authEndpoint, null, token);
    }

    public OAuthRestStoreClient(Context context, String uri, String authEndpoint, String revokeEndpoint, Token token) {
        // As in RestStoreClient, only the base URI gets a trailing "/".
        this(context,
            new Reference((uri == null) ? uri : (uri.endsWith("/")) ? uri : uri + "/"),
            (authEndpoint == null) ? null : new Reference(authEndpoint),
            (revokeEndpoint == null) ? null : new Reference(revokeEndpoint), token);
    }

    public OAuthRestStoreClient(Context context, Reference ref, Reference authEndpoint) {
        this(context, ref, authEndpoint, (Reference)null);
    }

    public OAuthRestStoreClient(Context context, Reference ref, Reference authRef, Reference revokeRef) {
        this(context, ref, authRef, (Token) null);
        // The revoke endpoint is set after construction because the delegated constructor passes
        // null for it.
        setRevokeEndpointRef(revokeRef);
    }

    public OAuthRestStoreClient(Context context, Reference ref, Reference authEndpoint, Token token) {
        this(context, ref, authEndpoint, null, token);
    }

    public OAuthRestStoreClient(Context context, Reference ref, Reference authEndpoint, Reference revokeEndpoint,
                                Token token) {
        // Each client gets its own cached thread pool, unless a pool is passed in.
        this(context, ref, authEndpoint, revokeEndpoint, token, Executors.newCachedThreadPool());
    }

    public OAuthRestStoreClient(Context context, Reference ref, Reference authEndpoint, Reference revokeEndpoint,
            Token token, ExecutorService executor) {
        super(context, ref, authEndpoint, revokeEndpoint, executor);
        setToken(token);
    }

    /**
     * Allows set a serializer for the token if the library must store this value.
     * 
     * @param serializer
     */
    public void setTokenSerializer(TokenSerializer serializer) {
        tokenSerializer = serializer;
    }

    public TokenSerializer getTokenSerializer() {
        return tokenSerializer;
    }

    public void setToken(Token token) {
        // Every change of token is persisted, a null new token included.
        if (!Objects.equal(this.token, token) && getTokenSerializer() != null) {
            getTokenSerializer().serialize(token);
        }
        this.token = token;

        // Setting a null token keeps the previous token type.
        if (token != null) {
            setTokenType(Token.Type.typeOf(token.getTokenType()));
        }
    }

    public void setTokenType(Token.Type tokenType) {
        this.tokenType = tokenType;
    }

    protected Token.Type getTokenType() {
        return tokenType;
    }

    public Token getToken() {
        return token;
    }

    public void setClientCredentials(String clientId, String clientSecret) {
        client = new OAuthClient(clientId, clientSecret);
    }

    protected OAuthClient getClient() {
        return client;
    }

    @Override
    protected ClientResource getClientResource(RestRequest request) {
        // A new resource per request picks up the current token, including one just refreshed.
        // The reference is made absolute, as a MAC signs its host and path.
        ClientResource result =
            new OAuthProtectedClientResource((request == null ? null : request.getReference().getTargetRef()), getToken());
        if (request != null) {
            result.setCookies(request.getCookies());
        }
        return result;
    }

    @Override
    protected AuthClientResource getAuthClientResource() {
        AccessTokenClientResource result =
            new AccessTokenClientResource(getAuthEndpointRef());

        if (getClient() != null) {
            result.setClientCredentials(getClient().getId(), getClient().getSecret());
        }
        if (getTokenType() != null) {
            result.setDefaultTokenType(getTokenType());
        }

        return result;
    }

    @Override
    protected RevokeClientResource getRevokeClientResource() {
        TokenRevokeClientResource result = 
            new TokenRevokeClientResource(getRevokeEndpointRef(), getToken());
        if (getClient() != null) {
          result.setClientCredentials(getClient().getId(), getClient().getSecret());
        }
        return result;
    }

    @Override
    protected void onAuthorizationFailed(RestRequest request, NotAuthorizedException e) {
        OAuthRestRequest req = null;

        // Fail if a token refresh was already tried for this request
        if (request instanceof OAuthRestRequest) {
            req = (OAuthRestRequest)request;
            // A second authorization failure after a refresh is reported to the caller, which
            // prevents an endless retry loop.
            if (req.triedRefreshToken()) {
                this.fail(request, e);
                return;
            }
        }

        if (getAuthEndpointRef() == null || request == null) {
            this.fail(request, e);
            return;
        }

        // Without a token to refresh or client credentials, no new token can be obtained.
        if (getToken() == null && getClient() == null) {
            this.fail(request, e);
            return;
        }

        // Refresh the token, or request a new one with the client credentials
        try {
            AccessTokenClientResource tokenRes = (AccessTokenClientResource)getAuthClientResource();
            // An existing token is always refreshed, even if client credentials are also set.
            if (getToken() != null) {
                setToken(tokenRes.refresh(getToken()));
            } else if (getClient() != null) {
                setToken(tokenRes.request(request.getReference().getBaseRef()));
            }
        } catch (Exception ex) {
            // Refresh errors are dropped; the caller gets the original authorization failure.
            this.fail(request, e);
            return;
        }

        if (req == null) {
            // Plain requests are wrapped so the retry carries the tried-refresh flag.
            req = new OAuthRestRequest(request);
        }
        req.setTriedRefreshToken(true);

        request(req);
    }

    @Override
    protected void onLogin(IdToken idToken) {
        // Use the ID token as the current token
        if (idToken instanceof Token) {
            setToken((Token) idToken);
        }
    }

    @Override
    protected void onLogout() {
        // Goes through setToken, so the serializer is told of the null token.
        setToken(null);
    }

    /**
     * Returns a RestRequest that can be used by the subclass.
     *
     * @param method
     * @param ref 
     * @param entity
     * @param mediaType
     * @param headers
     * @param callback
     * @return The request.
     */
    @Override
    protected RestRequest getRequest(Method method, Reference ref, Representation entity, MediaType mediaType,
            List<Header> headers, RestCallback callback) {
        // Every request is created with the refresh flag, which onAuthorizationFailed checks.
        return new OAuthRestRequest(method, ref, entity, mediaType, headers, callback);
    }

    /**
     * Immutable representation of a OAuth2 client.
     * 
     */
    private final class OAuthClient {
        private final String clientId;
        private final String clientSecret;

        OAuthClient(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        String getId() {
            return clientId;
        }

        String getSecret() {
            return clientSecret;
        }
    }

    /**
     * Represents a request that remembers whether a token refresh was tried for it.
     *
     */
    private final class OAuthRestRequest extends RestRequest {
        private boolean triedRefreshToken = false;

        /**
         * Default constructor of a rest request.
         * 
         * @param method
         * @param ref
         * @param entity
         * @param mediaType
         * @param headers
         * @param callback
         */
        public OAuthRestRequest(Method method, Reference ref, Representation entity, MediaType mediaType,
                List<Header> headers, RestCallback callback) {
            super(method, ref, entity, mediaType, headers, callback);
        }

        /**
         * Constructs using an existing request
         * 
         * @param request
         */
        public OAuthRestRequest(RestRequest request) {
            // A null request gives a request whose fields are all null.
            super((request == null) ? null : request.getMethod(), 
                  (request == null) ? null : request.getReference(),
                  (request == null) ? null : request.getEntity(), 
                  (request == null) ? null : request.getMediaType(),
                  (request == null) ? null : request.getHeaders(), 
                  (request == null) ? null : request.getCookies(),
                  (request == null) ? null : request.getCallback());
        }

        public boolean triedRefreshToken() {
            return triedRefreshToken;
        }

        public void setTriedRefreshToken(boolean tried) {
            triedRefreshToken = tried;
        }
    }

}
