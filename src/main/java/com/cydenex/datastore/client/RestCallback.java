package com.cydenex.datastore.client;

import com.cydenex.datastore.exception.DatastoreException;

import org.restlet.representation.Representation;

/**
 * Represents callback upon a successful request or failure.
 *
 */
public interface RestCallback {

    /**
     * Handles upon the success of a request.
     * 
     * @param entity Contains the response.
     */
    void success(Representation entity);

    /**
     * Handles upon a failed request.
     * 
     * @param error Failure exception.
     */
    void failure(DatastoreException error);
}
