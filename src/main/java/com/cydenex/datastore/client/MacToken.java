package com.cydenex.datastore.client;

/**
 * A token for the OAuth2 MAC profile. The MAC key, algorithm and key id come from the token
 * response and are used to sign later requests.
 */
public interface MacToken extends Token {

    public String getMacKey();

    public String getMacAlgorithm();

    public String getKeyId();

    public String getIdToken();
    
    /**
     * Determines whether a token corresponds to a first request to an
     * authorisation server. In the context of the OAuth2 MAC profile, a token
     * is normally exchanged for a tuple and reused in subsequent communication
     * with a protected resource to compute a MAC.
     *
     * @return true if first access, otherwise false
     */
    public boolean isFirstAccess();

    /**
     * Sets a token with knowledge that it has been exchanged with an
     * authorisation server;
     *
     * @param firstAccess true if this is the first access request to an
     * authorisation server, otherwise false
     */
    public void setFirstAccess(boolean firstAccess);
}
