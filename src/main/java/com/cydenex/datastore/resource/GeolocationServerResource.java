/*
 * Reads a GeoIP country database path from the application configuration when the resource starts
 * and answers GET with the country of the caller's address as JSON. doInit resolves the path
 * either as a file URI or relative to the web application's root, and rejects the request with
 * NotSupportedException unless an existing file results. handleGet opens a lookup service on that
 * file for each request and serialises either the country or the exception into the same JSON
 * body.
 */
package com.cydenex.datastore.resource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydenex.datastore.exception.NotSupportedException;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.servlet.BaseDatastoreApplication;
import com.maxmind.geoip.LookupService;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

/**
 * Responsible for returning GeoIP resource
 *
 */
public class GeolocationServerResource extends ServerResource
{
    /**
     * Set only by doInit, which throws unless it is non-null and exists, so handleGet can use it
     * without checks.
     */
    private File dbFile;
    
    @Override
    protected void doInit() throws ResourceException
    {
        if (getApplication() instanceof BaseDatastoreApplication) {
            BaseDatastoreApplication app = (BaseDatastoreApplication) getApplication();
            String path = app.getConfiguration().getString("geolocation.path");
            if (path != null) {
                // The scheme check ignores case: "FILE:/data/geo.dat" is parsed as a URI, while
                // "WEB-INF/geo.dat" is taken relative to the servlet context's real root path.
                if (path.toLowerCase().startsWith(Protocol.FILE.getSchemeName() + ":")) {
                    try {
                        URI uri = new URI(path);
                        dbFile = new File(uri);
                    } catch (URISyntaxException ex) {
                        // A malformed URI leaves dbFile null, so the check below still rejects the
                        // request.
                        Logger.getLogger("storeLogger").error("Unable to locate GeoIP database file.", ex);
                    }
                } else {
                    ServletContext ctx = (ServletContext) getContext().getAttributes().get("org.restlet.ext.servlet.ServletContext");
                    dbFile = new File(ctx.getRealPath("/"), path);
                }
            }
        }
        
        // Also reached when the application is not a BaseDatastoreApplication or the configuration
        // key is unset.
        if (dbFile == null || !dbFile.exists()) {
            throw new NotSupportedException("Geolocation is not supported");
        }
    }
    
    @Get("json")
    public Representation handleGet() {
        // The upstream address is the client address as seen by the server, or the first
        // X-Forwarded-For address when the server connector honours that header.
        String address = getClientInfo().getUpstreamAddress();
        String returnValue = "";
        Object result = null;
        try {
            // A new lookup service is opened and closed on each request.
            LookupService lookupService = new LookupService(dbFile, LookupService.GEOIP_STANDARD);
            result = lookupService.getCountry(address);
            lookupService.close();
            setStatus(Status.SUCCESS_OK);
        } catch (Exception ex) {
            Status status = Status.SERVER_ERROR_INTERNAL;
            // NotSupportedException maps to 501; every other failure maps to 500.
            if (ex instanceof NotSupportedException) {
                status = Status.SERVER_ERROR_NOT_IMPLEMENTED;
            }
            setStatus(status);
            result = ex;
        } finally {
            // return json
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer());
            gsonb.registerTypeAdapter(Date.class, new DateTypeAdapter());
            Gson gson = gsonb.serializeNulls().create();
            // Null results are written as JSON null because serializeNulls is set.
            returnValue = gson.toJson(result);
        }
        return new JsonRepresentation(returnValue);
    }
}
