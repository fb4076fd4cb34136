/*
 * Gathers the parameter and claim names used by the OAuth code: MAC token fields, JWT claim names,
 * token introspection request and response fields, revocation parameters, and the ID token key.
 * The class also inherits the constants of Restlet's OAuthResourceDefs.
 */
package com.cydenex.datastore.oauth;

import org.restlet.ext.oauth.OAuthResourceDefs;

/**
 * Constants
 *
 */
public final class OAuthConstants implements OAuthResourceDefs {

    /**
     * Has the same string as MAC_TOKEN_AUDIENCE.
     */
    public static final String TOKEN_AUDIENCE = "audience";

    /**
     * Names of the MAC token parameters and of its two algorithm values.
     */
    public static final String MAC_TOKEN_KEY = "mac_key";
    public static final String MAC_TOKEN_ALGORITHM = "mac_algorithm";
    public static final String MAC_TOKEN_ALGO_HMAC_SHA_1 = "hmac-sha-1";
    public static final String MAC_TOKEN_ALGO_HMAC_SHA_256 = "hmac-sha-256";
    public static final String MAC_TOKEN_ID = "id";
    public static final String MAC_TOKEN_TIMESTAMP = "ts";
    public static final String MAC_TOKEN_EXTENSION = "ext";
    public static final String MAC_TOKEN_NONCE = "nonce";
    public static final String MAC_TOKEN_SIGNATURE = "mac";
    public static final String MAC_TOKEN_SEQUENCE_NUMBER = "seq-nr";
    public static final String MAC_TOKEN_ACCESS_TOKEN = "access_token";
    public static final String MAC_TOKEN_CHANNEL_BINDING = "cb";
    public static final String MAC_TOKEN_HEADERS = "h";
    public static final String MAC_TOKEN_AUDIENCE = "audience";

    /**
     * Standard JWT header and claim names.
     */
    public static final String JWT_KEY_ID = "kid";
    public static final String JWT_ISSUER = "iss";
    public static final String JWT_SUBJECT = "sub";
    public static final String JWT_AUDIENCE = "aud";
    public static final String JWT_EXPIRATION_TIME = "exp";
    public static final String JWT_NOT_BEFORE = "nbf";
    public static final String JWT_ISSUED_AT = "iat";
    public static final String JWT_ID = "jti";
    public static final String JWT_TYPE = "typ";

    /**
     * Several introspection keys reuse the JWT claim strings ("exp", "iat", "sub", "aud").
     */
    public static final String INTROSPECT_TOKEN = "token";
    public static final String INTROSPECT_RESOURCE_ID = "resource_id";
    public static final String INTROSPECT_TOKEN_TYPE_HINT = "token_type_hint";
    public static final String INTROSPECT_ACTIVE = "active";
    public static final String INTROSPECT_EXPIRE = "exp";
    public static final String INTROSPECT_ISSUED_AT = "iat";
    public static final String INTROSPECT_SCOPE = "scope";
    public static final String INTROSPECT_CLIENT_ID = "client_id";
    public static final String INTROSPECT_OWNER = "sub";
    public static final String INTROSPECT_AUDIENCE = "aud";
    public static final String INTROSPECT_TOKEN_TYPE = "token_type";

    /**
     * Both revocation keys have the same strings as the introspection request keys.
     */
    public static final String REVOKE_TOKEN = "token";
    public static final String REVOKE_TOKEN_TYPE_HINT = "token_type_hint";

    public static final String ID_TOKEN = "id_token";

    public static final String DEFAULT_HEADER = "host";

    /**
     * The private constructor stops instantiation; the class is only a holder for constants.
     */
    private OAuthConstants() {
    }
}
