package com.cydenex.datastore.client;

import com.cydenex.datastore.oauth.MacChallengeResponse;
import com.cydenex.datastore.oauth.mac.HmacUtils;

import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

/**
 * Client Resource that authenticates using an OAuth 2.0 token.
 * 
 * This resource attaches the token to the outgoing request in the following manner:
 * 
 * Bearer tokens (token_type: "Bearer") can be added either to the form body or query string as "access_token"
 * param or to the Authorization header using the OAuth Bearer scheme. 
 *
 * MAC tokens (token_type: "mac") are added to the Authorization header using the OAuth MAC scheme.
 * 
 */
public class OAuthProtectedClientResource extends ClientResource {

    /**
     * The default nonce length
     */
    public static final int DEFAULT_NONCE_LENGTH = 10;

    /** The token for this request **/
    private volatile Token token;

    /** Flag which indicates if this is the first access with this token **/
    private volatile boolean firstTokenAccess;

    /** Determines if bearer tokens will be sent as a request parameter or in the header **/
    private volatile boolean useBodyMethod;

    /**
     * Constructors that accept an URI
     * 
     * @param uri The URI of the target resource
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(URI uri, Token token) {
        // Passing a null method leaves the method to the Request default.
        this(Context.getCurrent(), null, uri, token);
    }

    /**
     * Constructors that accept an URI
     * 
     * @param method The request method
     * @param uri The target URI
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Method method, URI uri, Token token) {
        this(Context.getCurrent(), method, uri, token);
    }

    /**
     * Constructors that accept a reference
     * 
     * @param method The request method
     * @param reference The target reference
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Method method, Reference reference, Token token) {
        this(Context.getCurrent(), method, reference, token);
    }

    /**
     * Constructors that accept an URI
     * 
     * @param context The context
     * @param method The request method
     * @param uri The target URI
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Context context, Method method, URI uri, Token token) {
        this(context, method, new Reference(uri), token);
    }

    /**
     * Constructors that accept a reference
     * 
     * @param context The context
     * @param method The request method
     * @param reference The target reference
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Context context, Method method, Reference reference, Token token) {
        // The Response starts with no request attached; the ClientResource sets up the exchange.
        this(context, new Request(method, reference), new Response(null), token);
    }

    /**
     * Constructor that accepts a Context, Request and Response
     * 
     * @param context The context to use.
     * @param request The request to use.
     * @param response The response to set.
     * @see org.restlet.resource.ClientResource#ClientResource(org.restlet.Context, org.restlet.Request, org.restlet.Response)
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Context context, Request request, Response response, Token token) {
        super(context, request, response);
        setToken(token);
    }

    /**
     * Constructs using a reference
     * 
     * @param ref The reference for this ClientResource.
     * @see org.restlet.resource.ClientResource#ClientResource(org.restlet.data.Reference)
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Reference ref, Token token) {
        super(ref);
        setToken(token);
    }

    /**
     * Constructs using a request
     * 
     * @param request The request to use.
     * @see org.restlet.resource.ClientResource#ClientResource(org.restlet.Request)
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Request request, Token token) {
        super(request);
        setToken(token);
    }

    /**
     * Construct using a uri
     * 
     * @param uri The uri of this resource
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(String uri, Token token) {
        this(Context.getCurrent(), Method.GET, uri, token);
    }

    /**
     * Construct using a method and uri
     * 
     * @param context the context
     * @param method The request method.
     * @param uri The uri of this resource
     * @param token The OAuth 2.0 Token
     */
    public OAuthProtectedClientResource(Context context, Method method, String uri, Token token) {
        this(context, method, new Reference(uri), token);
    }

    /**
     * Gets the token for this request.
     * 
     * @return the token for this request.
     */
    public Token getToken() {
        return token;
    }

    /**
     * Sets the token for this request.
     * 
     * @param token the token.
     */
    public void setToken(Token token) {
        // Flag of the first access with this resource; the MAC authorization header follows
        // the token's own first-access flag
        setFirstTokenAccess((this.token == null) ? true
                : (token != null && !this.token.getAccessToken().equals(token.getAccessToken())));
        this.token = token;
    }

    /**
     * Is the body method used for access token.
     * 
     * @return is the bodyMethod used for access token.
     */
    public boolean isUseBodyMethod() {
        return useBodyMethod;
    }

    /**
     * Set to use body method for access token when access token is of type Bearer.
     * 
     * @param useBodyMethod set true to use body method for access token when access token is of type Bearer.
     */
    public void setUseBodyMethod(boolean useBodyMethod) {
        this.useBodyMethod = useBodyMethod;
    }

    /**
     * Attaches the OAuth 2.0 token to the request before it is sent.
     */
    @Override
    public Response handleOutbound(Request request) {
        // Every outgoing request needs a token; without one it fails before anything is sent.
        if (getToken() == null) {
            throw new ResourceException(Status.CLIENT_ERROR_UNAUTHORIZED, "Token not found");
        }

        // Token type is matched case-insensitively, so "bearer" and "BEARER" also use this branch.
        if ("Bearer".equalsIgnoreCase(token.getTokenType())) {
          if (isUseBodyMethod()) {
              Representation entity = request.getEntity();
              // Append access token to the form body, or else to query parameter "access_token".
              if (entity != null && entity.getMediaType().equals(MediaType.APPLICATION_WWW_FORM)) {
                  // Rebuilds the form from the existing entity, so its parameters are kept and
                  // access_token is appended.
                  Form form = new Form(entity);
                  form.add("access_token", getToken().getAccessToken());
                  request.setEntity(form.getWebRepresentation());
              } else {
                  request.getResourceRef().addQueryParameter("access_token", getToken().getAccessToken());
              }
          } else {
              // Add access token to the Authorization request header using
              // the OAuth scheme
              ChallengeResponse cr = new ChallengeResponse(ChallengeScheme.HTTP_OAUTH_BEARER);
              cr.setRawValue(getToken().getAccessToken());
              request.setChallengeResponse(cr);
          }
        } else if ("mac".equalsIgnoreCase(token.getTokenType())) {
            // A token whose type is "mac" must also expose the MAC key, algorithm and key id.
            if (!(getToken() instanceof MacToken)) {
                throw new ResourceException(Status.CLIENT_ERROR_UNAUTHORIZED, "Invalid token type.");
            }

            // Add a MAC Authorization header to the request
            MacToken macToken = (MacToken)getToken();
            Date timestamp = new Date();
            MacChallengeResponse macChallenge = new MacChallengeResponse();
            macChallenge.setKeyId(macToken.getKeyId());
            macChallenge.setTimestamp(timestamp.getTime());
            // The header list sent in the challenge must equal the one signed in
            // getMacInputString, or the server computes a different MAC.
            macChallenge.setHeaders(getCanonicalizedHeaders(request));

            // Only add the access token the first time with this key; the flag is the token's,
            // since a client makes a new resource for every request
            if (macToken.isFirstAccess()) {
                macChallenge.setAccessToken(macToken.getAccessToken());
                macToken.setFirstAccess(false);
            }

            // The same timestamp is used in the header and in the signed input; taking a new time
            // here would break verification.
            macChallenge.setMac(getMessageDigest(request, macToken, timestamp.getTime()));

            // Add the header the the request
            ChallengeResponse cr = new ChallengeResponse(ChallengeScheme.HTTP_OAUTH_MAC);
            cr.setRawValue(macChallenge.getAuthenticator());
            request.setChallengeResponse(cr);

        } else {
            throw new ResourceException(Status.CLIENT_ERROR_UNAUTHORIZED, "Unsupported token type.");
        }

        // Later requests with this token no longer send the access token.
        setFirstTokenAccess(false);
        return super.handleOutbound(request);
    }

    /**
     * Returns if it is the first time the token is being used in this object instance.
     * 
     * @return the firstTokenAccess
     */
    protected boolean isFirstTokenAccess() {
        return firstTokenAccess;
    }

    /**
     * Sets if it is first time the token is being used.
     * 
     * @param firstAccess the firstTokenAccess to set
     */
    protected void setFirstTokenAccess(boolean firstAccess) {
        this.firstTokenAccess = firstAccess;
    }

    /**
     * Calculates the MAC Digest value.
     * 
     * Note: it does not support calculation of body hash or computation when there is attached body, the token must be used in
     * headers.
     * 
     * @param request The request sent or received.
     * @param macToken The token object.
     * @param timestamp The timestamp.
     * @return the mac digest.
     */
    protected String getMessageDigest(Request request, MacToken macToken, long timestamp) {
        // Checked before the MAC input is built.
        if (macToken == null) {
            throw new ResourceException(Status.CLIENT_ERROR_UNAUTHORIZED, "Invalid token.");
        }
        String macInputString = getMacInputString(request, timestamp);

        try {
            return HmacUtils.computeSignature(macToken.getMacAlgorithm(), macToken.getMacKey(), macInputString);
        } catch (OAuthException ex) {
            // Signing failures are reported as 401 and keep the OAuth error description.
            throw new ResourceException(Status.CLIENT_ERROR_UNAUTHORIZED, ex.getErrorDescription(), ex);
        }
    }

    /**
     * Returns the string to be used as input for the mac
     * 
     * @param request The request.
     * @param timestamp The timestamp.
     * @return The string that serves as input to MAC function.
     */
    protected String getMacInputString(Request request, long timestamp) {
        String result = null;

        String lineSeparator = "\n";
        String paramSeparator = " ";

        try {
            Reference ref = request.getResourceRef();

            // The fragment is appended only when a query is present; a path with only a fragment
            // is signed without it.
            String resource = ref.getPath();
            if (ref.getQuery() != null) {
                resource += "?" + ref.getQuery();
                if (ref.getFragment() != null) {
                    resource += "#" + ref.getFragment();
                }
            }

            String header = getCanonicalizedHeaders(request);
            // When no headers are listed, the host domain is signed in place of the placeholder
            // name "host".
            if ("host".equalsIgnoreCase(header)) {
                header = request.getResourceRef().getHostDomain();
            }

            // The layout is "METHOD resource protocol\ntimestamp\nheaders\n", for example "GET
            // /a?b=1 HTTP/1.1\n1700000000000\nhost.example\n".
            result = request.getMethod().getName() + paramSeparator + resource + paramSeparator
                    + ref.getSchemeProtocol().toString()
                    + lineSeparator + timestamp + lineSeparator + header + lineSeparator;

        } catch (Exception ex) {
            throw new ResourceException(ex);
        }
        return result;
    }

    /**
     * Returns a colon-separated list of the request header names, or "host" if there are none.
     * 
     * @param request The request.
     * @return The canonicalized headers.
     */
    protected String getCanonicalizedHeaders(Request request) {
        String result = "";

        if (request != null) {
            // Headers are read from the request attributes, so only headers already placed there
            // are listed.
            Object attrs = request.getAttributes().get("org.restlet.http.headers");
            if (attrs != null && Series.class.isAssignableFrom(attrs.getClass())) {
                @SuppressWarnings("unchecked")
                Series<Header> headers = (Series<Header>)attrs;
                if (headers.size() > 0) {
                    // Only names are joined, in series order, and duplicates stay: headers Host
                    // and Accept give "Host:Accept".
                    result = StringUtils.join(headers.getNames(), ':');
                }
            }
        }

        // Use host value as default
        if (result.isEmpty()) {
            result = "host";
        }
        return result;
    }
}
