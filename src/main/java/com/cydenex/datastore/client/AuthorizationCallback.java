package com.cydenex.datastore.client;

import com.cydenex.datastore.exception.DatastoreException;

/**
 * Receives the outcome of an authorization attempt, either an id token or the server error wrapped
 * as a DatastoreException.
 */
public interface AuthorizationCallback {
    
    /**
     * Processes a successful ID token response.
     * 
     * @param idToken the IdToken to be processed.
     */
    public void success(IdToken idToken);
    
    /**
     * Processes an error response from the server.
     * 
     * @param exception the error response from the server when trying to access the protected resource.
     */
    public void failure(DatastoreException exception);
}
