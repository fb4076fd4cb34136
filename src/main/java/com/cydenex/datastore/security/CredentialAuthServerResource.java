/*
 * Issues an ID token to a client that Restlet has already authenticated. doInit rejects
 * unauthenticated requests before any other setup. POST reads form parameters from the body, and
 * GET reads the query string, but only when PARAMETER_SUPPORT_GET is true. Both paths pass the
 * optional "aud" parameter and the authenticated user's identifier to the context's TokenManager,
 * used as a TokenProvider. The reply is {"id_token": ...} with caching turned off.
 */
package com.cydenex.datastore.security;

import com.google.gson.JsonObject;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.exception.NotSupportedException;
import com.cydenex.datastore.oauth.TokenProvider;
import com.cydenex.datastore.resource.SqlServerResource;
import com.cydenex.datastore.serialization.BlobDeserializer;

import java.util.Map;
import java.util.logging.Level;

import org.restlet.data.CacheDirective;
import org.restlet.data.Form;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.oauth.internal.TokenManager;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;

public class CredentialAuthServerResource extends SqlServerResource {

	/**
	 * A static, mutable flag shared by all instances. While it is false, GET throws
	 * NotSupportedException.
	 */
	public static boolean PARAMETER_SUPPORT_GET = false;

	protected final String ERROR_NOT_AUTHENTICATED = "Credentials not authenticated.";

	@Override
	protected void doInit() throws ResourceException {
		// Checked before super.doInit, so an unauthenticated caller triggers no initialization
		// work.
		if(!getRequest().getClientInfo().isAuthenticated()){
			throw new NotAuthorizedException(ERROR_NOT_AUTHENTICATED);
		}

		super.doInit();
	}

	@Post("form:json")
	public Representation handlePost(Representation input) {
		return generateToken(new Form(input));
	}

	@Get("json")
	public Representation handleGet() {
		if(!PARAMETER_SUPPORT_GET){
			throw new NotSupportedException("Authorization endpoint does not support HTTP GET requests.");
		}
		return generateToken(getQuery());
	}

	protected Representation generateToken(Form params){
		String idToken = null;
		// The TokenManager is stored in the context attributes under its class name and must also
		// implement TokenProvider. If it does not, the cast fails and that failure is logged and
		// rethrown as ResourceException.
		TokenManager tokens = (TokenManager) getContext().getAttributes().get(TokenManager.class.getName());
		String identifier = getRequest().getClientInfo().getUser().getIdentifier();
		try {
			TokenProvider provider = (TokenProvider)tokens;
			// getFirstValue("aud", true) ignores case in the name; a missing aud passes null.
			idToken = provider.getIdToken(identifier, params.getFirstValue("aud", true));
		} catch (Exception ex) {
			getLogger().log(Level.SEVERE,
				"Failed to generate ID token for the authenticated credentials.", ex);
			throw new ResourceException(ex);
		}

		return doResponse(idToken);
	}

	protected Representation doResponse(String idToken) {
		JsonObject json = new JsonObject();
		// A null token becomes "", so the id_token property is always present.
		json.addProperty("id_token", (idToken == null) ? "" : idToken);
		addCacheDirective(getResponse(), CacheDirective.noCache());

		return new JsonRepresentation(json.toString());
	}

	@Override
	protected Map<Class<?>, BlobDeserializer<?>> getBlobDeserializers() {
		throw new RuntimeException("Mehtod not implemented.");
	}
}
