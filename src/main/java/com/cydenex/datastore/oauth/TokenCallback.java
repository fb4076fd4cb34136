package com.cydenex.datastore.oauth;

/**
 * Implementations get the raw token string with no sign of whether it was an access or a refresh
 * token.
 */
public interface TokenCallback {

    /**
     * Called when an Access token or Refresh token is invalidated.
     *
     * @param token Access token or Refresh token
     */
    public void onTokenInvalidate(String token);

}
