/*
 * Turns failures raised while handling a request into HTTP statuses and renders every status as a
 * JSON body. toStatus looks each exception in the cause chain up in a fixed class-to-status table
 * and falls back to the inherited mapping when nothing matches. toRepresentation serialises the
 * chosen status with Gson and a custom type adapter for Status.
 */
package com.cydenex.datastore.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.cydenex.datastore.exception.AlreadyRunningException;
import com.cydenex.datastore.exception.InvalidParameterException;
import com.cydenex.datastore.exception.NotAllowedException;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.exception.NotLoginException;
import com.cydenex.datastore.exception.NotSupportedException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.exception.TooManyResultsException;
import com.cydenex.datastore.exception.VersionConflictException;
import com.cydenex.datastore.serialization.StatusTypeAdapter;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;

public class JsonStatusService extends StatusService {

    /**
     * Keys are compared by exact runtime class, so a subclass of a listed exception does not match
     * its parent's entry and falls through to the default mapping. Several unrelated exceptions,
     * NullPointerException among them, share 400.
     */
    final Map<Class<?>, Status> STATUS = new HashMap<Class<?>, Status>() {

        {
            put(ResourceNotFoundException.class, Status.CLIENT_ERROR_NOT_FOUND);
            put(MalformedURLException.class, Status.CLIENT_ERROR_BAD_REQUEST);
            put(VersionConflictException.class, Status.CLIENT_ERROR_CONFLICT);
            put(NotAuthorizedException.class, Status.CLIENT_ERROR_UNAUTHORIZED);
            put(NotAllowedException.class, Status.CLIENT_ERROR_FORBIDDEN);
            put(NotSupportedException.class, Status.SERVER_ERROR_NOT_IMPLEMENTED);
            put(UnsupportedOperationException.class, Status.SERVER_ERROR_NOT_IMPLEMENTED);
            put(AlreadyRunningException.class, Status.CLIENT_ERROR_LOCKED);
            put(NotLoginException.class, Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY);
            put(TooManyResultsException.class, Status.CLIENT_ERROR_REQUEST_ENTITY_TOO_LARGE);
            put(JsonSyntaxException.class, Status.CLIENT_ERROR_BAD_REQUEST);
            put(InvalidParameterException.class, Status.CLIENT_ERROR_BAD_REQUEST);
            put(NullPointerException.class, Status.CLIENT_ERROR_BAD_REQUEST);
        }

        // Needed because the anonymous subclass inherits HashMap's Serializable contract.
        private static final long serialVersionUID = -6424340357080758897L;

    };

    @Override
    public Representation toRepresentation(Status status, Request request, Response response) {
        // A fresh Gson is built on each call; serializeNulls keeps null fields of the status in
        // the JSON instead of dropping them.
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.registerTypeAdapter(Status.class, new StatusTypeAdapter());
        Gson gson = gsonb.serializeNulls().create();
        return new JsonRepresentation(gson.toJson(status));
    }

    @Override
    public Status toStatus(Throwable throwable, Request request, Response response) {
        Status result = null;

        Throwable cause = throwable;
        // Walks from the thrown exception down its causes and stops at the first one with a table
        // entry. For example, a RuntimeException wrapping a ResourceNotFoundException yields 404:
        // the wrapper has no entry but its cause does.
        do {
            result = (cause == null ? null : STATUS.get(cause.getClass()));
            cause = cause.getCause();
        } while (result == null && cause != null);

        // The base service picks the status only when no exception in the chain is listed.
        if (result == null) {
            result = super.toStatus(throwable, request, response);
        }
        return result;
    }


}
