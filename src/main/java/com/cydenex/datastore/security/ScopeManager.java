/*
 * Supplies a Restlet Authorizer for a given server resource class, optionally with a fallback
 * authorizer.
 */
package com.cydenex.datastore.security;

import org.restlet.resource.ServerResource;
import org.restlet.security.Authorizer;

public interface ScopeManager {
	
	public Authorizer getAuthorizer(Class<? extends ServerResource> resource);
	
	public Authorizer getAuthorizer(Class<? extends ServerResource> resource, Authorizer defaultAuthorizer);

}
