/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth.internal;

/**
 * Finds and removes registered OAuth clients.
 */
public interface ClientManager {

	Client findById(String id);

	void deleteClient(String id);
}
