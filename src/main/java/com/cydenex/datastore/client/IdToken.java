package com.cydenex.datastore.client;

/**
 * A token that carries an encoded ID token.
 */
public interface IdToken {

    /**
     * Gets the encoded ID token.
     *
     * @return the encoded ID token
     */
    public String getIdToken();
}
