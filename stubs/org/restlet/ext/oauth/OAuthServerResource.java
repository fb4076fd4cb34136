/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth;

import java.util.ArrayList;

import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.ext.oauth.internal.ClientManager;
import org.restlet.ext.oauth.internal.TokenManager;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

/**
 * Base of the OAuth endpoints: takes the client and token managers from the context attributes
 * named after their interfaces.
 */
public abstract class OAuthServerResource extends ServerResource implements OAuthResourceDefs {

	public static final String PARAMETER_DEFAULT_SCOPE = "defaultScope";

	protected volatile ClientManager clients;
	protected volatile TokenManager tokens;

	@Override
	protected void doInit() throws ResourceException {
		clients = (ClientManager) getContext().getAttributes().get(ClientManager.class.getName());
		tokens = (TokenManager) getContext().getAttributes().get(TokenManager.class.getName());
	}

	public static Representation responseErrorRepresentation(OAuthException ex) {
		return new JsonRepresentation(ex.createErrorDocument());
	}

	public static void addCacheDirective(Response response, CacheDirective cacheDirective) {
		if (response.getCacheDirectives() == null) {
			response.setCacheDirectives(new ArrayList<CacheDirective>());
		}
		response.getCacheDirectives().add(cacheDirective);
	}
}
