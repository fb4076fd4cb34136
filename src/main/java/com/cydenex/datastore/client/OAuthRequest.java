/*
 * Builds an OAuth 2.0 request as an ordered set of form parameters through chainable setters, each
 * returning this. Every setter goes through addParameter, which drops a pair whose name or value
 * is null, so optional values can be passed straight in. The collected form is sent either as a
 * form-encoded body via toRepresentation or as a query string via toString. The nested enums
 * supply the wire values for error codes, grant types and response types through their toString.
 */
package com.cydenex.datastore.client;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Form;
import org.restlet.representation.Representation;

/**
 * OAuth request builder
 */
public class OAuthRequest {
    /**
     * Maps wire error codes to constants; toString returns the wire value, not the constant name.
     */
    public enum Error {
        ACCESS_DENIED("access_denied"),
        UNAUTHORIZED_TOKEN("unauthorized_client"),
        UNSUPPORTED_GRANT_TYPE("unsupported_grant_type"),
        UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type"),
        INVALID_TOKEN("invalid_token"),
        INVALID_CLIENT("invalid_client"),
        INVALID_GRANT("invalid_grant"),
        INVALID_SCOPE("invalid_scope"),
        INVALID_REQUEST("invalid_request"),
        SERVER_ERROR("server_error");

        private String name;

        private Error(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Matches the wire value case-insensitively, so "INVALID_GRANT" and "invalid_grant" both
         * give INVALID_GRANT; null or an unknown code returns null.
         */
        public static Error fromString(String error) {
            Error result = null;

            if (error != null) {
                for (Error e : Error.values()) {
                    if (e.name.equalsIgnoreCase(error)) {
                        result = e;
                        break;
                    }
                }
            }

            return result;
        }
    }

    public enum GrantType {
        AUTHORIZATION_CODE("authorization_code"), PASSWORD("password"), CLIENT_CREDENTIALS("client_credentials"), REFRESH_TOKEN(
                "refresh_token");

        private String name;

        private GrantType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum ResponseType {
        CODE("code"), TOKEN("token");

        private String name;

        private ResponseType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Parameters accumulate in call order; calling a setter twice adds the name twice instead of
     * replacing the first value.
     */
    private Form form = new Form();

    public OAuthRequest responseType(ResponseType responseType) {
        if (null != responseType) {
            addParameter("response_type", responseType.toString());
        }
        return this;
    }

    public OAuthRequest grantType(GrantType grantType) {
        if (null != grantType) {
            addParameter("grant_type", grantType.toString());
        }
        return this;
    }

    public OAuthRequest username(String username) {
        addParameter("username", username);
        return this;
    }

    public OAuthRequest password(String password) {
        addParameter("password", password);
        return this;
    }

    public OAuthRequest audience(String audience) {
        addParameter("audience", audience);
        return this;
    }

    public OAuthRequest scope(String[] scope) {
        if (null != scope) {
            // Scopes are joined by single spaces, so {"read", "write"} becomes read write.
            addParameter("scope", StringUtils.join(scope, ' '));
        }
        return this;
    }

    public OAuthRequest refreshToken(String token) {
        addParameter("refresh_token", token);
        return this;
    }

    public OAuthRequest redirectUri(URI uri) {
        if (null != uri) {
            // Goes through the Object overload, which stores the URI's toString form.
            addParameter("redirect_uri", uri);
        }
        return this;
    }

    public OAuthRequest code(String code) {
        addParameter("code", code);
        return this;
    }

    public OAuthRequest state(String state) {
        addParameter("state", state);
        return this;
    }

    /* Revoke token **/
    public OAuthRequest revokeToken(String token) {
        addParameter("token", token);
        return this;
    }

    /* Token type hint for revocation **/
    public OAuthRequest tokenTypeHint(String tokenTypeHint) {
        addParameter("token_type_hint", tokenTypeHint);
        return this;
    }

    public OAuthRequest addParameter(String name, Object value) {
        // Converts a non-null value with toString and hands it to the String overload, which does
        // the null filtering.
        return addParameter(name, (value == null) ? null : value.toString());
    }

    public OAuthRequest addParameter(String name, String value) {
        if (name != null && value != null) {
            form.add(name, value);
        }
        return this;
    }

    public Representation toRepresentation() {
        return form.getWebRepresentation();
    }

    @Override
    public String toString() {
        // Renders the same parameters as an encoded query string rather than as a body.
        return form.getQueryString();
    }
}
