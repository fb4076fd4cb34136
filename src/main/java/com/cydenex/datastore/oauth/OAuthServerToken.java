package com.cydenex.datastore.oauth;

import org.restlet.ext.oauth.internal.ServerToken;

/**
 * Internal token representation
 */
public interface OAuthServerToken extends ServerToken {

    /**
     * Returns audience of the token.
     *
     * @return audience of the token.
     */
    public String getAudience();

}
