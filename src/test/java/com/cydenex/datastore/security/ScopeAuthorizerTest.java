/*
 * Checks the scopes that ScopeAuthorizer grants by. With one scope added as authenticated, a
 * request should pass only when its role names that scope's id and the scope's bits cover its
 * method and any X-Store-Action.
 */
package com.cydenex.datastore.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.engine.header.HeaderConstants;
import org.restlet.util.Series;

/**
 * ScopeAuthorizer grants by the scopes named by the client's roles, per method and X-Store-Action.
 */
public class ScopeAuthorizerTest {

	@Test
	public void allowsAndRefusesByMethodAndStoreAction() {
		Scope scope = new Scope();
		scope.setScopeId("items");
		// The methods value is a bit mask that ORs GET with the export store action. POST and the
		// publish action are therefore outside it.
		scope.setMethods(Scope.METHOD_GET | Scope.STORE_ACTION_EXPORT);
		ScopeAuthorizer authorizer = new ScopeAuthorizer();
		authorizer.addAuthenticatedScope(scope);

		assertTrue(authorize(authorizer, Method.GET, null, "items"));
		assertTrue(authorize(authorizer, Method.GET, "export", "items"));
		assertFalse(authorize(authorizer, Method.GET, "publish", "items"));
		assertFalse(authorize(authorizer, Method.POST, null, "items"));
		assertFalse(authorize(authorizer, Method.GET, null, "other"));
	}

	/**
	 * Builds a fresh request on each call with the given role as its only client role. The header
	 * is added only for a non-null action, so a null action tests a bare GET.
	 */
	private static boolean authorize(ScopeAuthorizer authorizer, Method method, String action, String role) {
		Request request = new Request(method, "http://localhost/items");
		Series<Header> headers = new Series<Header>(Header.class);
		if (action != null) {
			headers.add("X-Store-Action", action);
		}
		// Restlet keeps a request's raw headers in this attribute key, and the series is placed
		// there.
		request.getAttributes().put(HeaderConstants.ATTRIBUTE_HEADERS, headers);
		request.getClientInfo().getRoles().add(new org.restlet.security.Role(null, role));
		return authorizer.authorize(request, new Response(request));
	}
}
