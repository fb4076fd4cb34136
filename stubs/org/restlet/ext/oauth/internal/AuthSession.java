/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth.internal;

import java.io.Serializable;

/**
 * The state of an authorization request between its steps.
 */
public class AuthSession implements Serializable {

	private static final long serialVersionUID = 1L;
}
