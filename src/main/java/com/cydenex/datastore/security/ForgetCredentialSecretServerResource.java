package com.cydenex.datastore.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydenex.datastore.resource.SqlServerResource;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.servlet.BaseDatastoreApplication;
import com.cydenex.datastore.util.TokenGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

/**
 * A Restlet ServerResource which helps to reset and grant a temporary credential
 * secret. This resource is useful for the user who has forgotten their 
 * credential secrets.
 * <p>
 * JSON representation:
 * <pre>
 * <code>
 * {
 *   "temporary_password" : [temp_password]  // return the temporary password for the user.
 * }
 * </code>
 * </pre>
 * <p>
 * The {username} attribute of the request is the user's identity, for example,
 * username or email address.
 * 
 * @see SqlServerResource
 * 
 */
public class ForgetCredentialSecretServerResource extends SqlServerResource
{
    /**
     * Length passed to TokenGenerator for the temporary password.
     */
    final int MIN_PASSWORD_LENGTH = 10;
    
    /**
     * When password is forgotten and reset.
     * @param user The user who has reset password.
     * @param tempPassword The password in plain-text.
     */
    protected void onForgetPassword(User user, String tempPassword)
    {
        // subclasses can override this method to notify the user.
    }
    
    /**
     * On success the body is {"temporary_password": ...}. On failure it is the serialized
     * exception, with a status from the application's status service.
     */
    @Get("json")
    public Representation handleGet()
    {
        Representation result = null;
        // Used only on the error path. serializeNulls keeps null exception fields in the output.
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .serializeNulls().create();
        
        try
        {
            // The cast requires a BaseDatastoreApplication. A ClassCastException or lookup failure
            // ends in the catch block below, and no password is set.
            User user = find(getIdentity(), ((BaseDatastoreApplication)getApplication()).getUserRawType());
            String tempPassword = TokenGenerator.getInstance().generate(MIN_PASSWORD_LENGTH);
            
            // The temporary password is persisted before the hook runs, so a failed update skips
            // both the hook and the success response.
            user.setTemporaryPassword(tempPassword);
            user.update();
            
            onForgetPassword(user, tempPassword);
            
            JSONObject json = new JSONObject();
            json.put("temporary_password", tempPassword);
            setStatus(Status.SUCCESS_OK);
            result = new JsonRepresentation(json);
        }
        catch (Exception ex)
        {
            Logger.getLogger("storeLogger").error("Failed to reset credential secret.", ex);
            Status status = getApplication().getStatusService().toStatus(ex, this);
            
            setStatus(status);
            result = new JsonRepresentation(gson.toJson(ex));
        }
        
        return result;
    }
    
    /**
     * Retrieve the user ID pulled out from the resource URI.
     * @return the username.
     */
    protected String getIdentity()
    {
        // The "username" URI attribute is URL-decoded as UTF-8. Java always supports UTF-8, so the
        // raw-value fallback is not reached in practice.
        String userId = (String) getRequest().getAttributes().get("username");
        
        try
        {
            return URLDecoder.decode(userId, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            Logger.getLogger("storeLogger").error("Failed to decode " + userId, ex);
            return userId;
        }
    }
    
    @Override
    protected Map<Class<?>, BlobDeserializer<?>> getBlobDeserializers() {
        throw new RuntimeException("Method not implemented.");
    }
}
