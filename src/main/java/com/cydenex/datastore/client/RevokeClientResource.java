/*
 * Base for a client resource that revokes a token at a given endpoint; subclasses implement
 * revoke(). RestStoreClient.logout calls revoke() on its executor and reports any exception it
 * throws as a failure, and error statuses pass on to ClientResource's own handling.
 */
package com.cydenex.datastore.client;

import java.net.URI;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;

/**
 * Client resource for access token revocation (OAuth 2.0 Token Revocation).
 *
 */
public abstract class RevokeClientResource extends ClientResource {

	public RevokeClientResource(URI revokeUri) {
		super(revokeUri);
	}
	
	public RevokeClientResource(Reference revokeRef) {
		super(revokeRef);
	}
	
	/**
	 * Revoke token.
	 */
	public abstract void revoke();

	@Override
	public void doError(Status errorStatus) {
		Representation representation = getResponse().getEntity();
        if (representation != null && MediaType.APPLICATION_JSON
                .equals(representation.getMediaType())) {
        }
		
		super.doError(errorStatus);
	}

	
}
