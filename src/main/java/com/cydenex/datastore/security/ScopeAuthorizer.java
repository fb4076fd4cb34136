/*
 * Grants a Restlet request only when one of the client's roles names a registered scope whose
 * flags allow both the HTTP method and the store action in the X-Store-Action header. Scopes are
 * registered through addAuthenticatedScope and held in a concurrent map keyed by scope id. A role
 * matches when its own name, or the name of any role nested under it, is such a key.
 * authorize(Request, Response) collects the matching scope ids and tries each in turn until the
 * per-scope check passes. Two lookup tables map HTTP methods and store actions to predicates over
 * a scope.
 */
package com.cydenex.datastore.security;

import com.google.common.base.Function;
import com.cydenex.datastore.header.StoreAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Header;
import org.restlet.engine.header.HeaderConstants;
import org.restlet.security.Authorizer;
import org.restlet.util.Series;

public class ScopeAuthorizer extends Authorizer {
	
	/**
	 * Maps scope id to scope; a role grants a scope only if its name equals the scope id exactly.
	 */
	private Map<String, Scope> authenticatedScopes;
	
	/**
	 * Only GET, POST, PUT and DELETE have entries; any other method finds no predicate, so
	 * canExecute stays false and the request is refused.
	 */
	private final Map<org.restlet.data.Method, Function<Scope, Boolean>> methodAuthorizers = 
			new ConcurrentHashMap<org.restlet.data.Method, Function<Scope,Boolean>>() {

				private static final long serialVersionUID = 1903249445166221324L;

				{
			
				// GET Authorizer
				this.put(Method.GET, new Function<Scope, Boolean>() {

					@Override
					public Boolean apply(Scope scope) {
						// A null scope is denied rather than dereferenced.
						return scope == null ? false : scope.canRead();
					}

				});
				
				// POST Authorizer
				this.put(Method.POST, new Function<Scope, Boolean>() {

					@Override
					public Boolean apply(Scope scope) {
						return scope == null ? false : scope.canCreate();
					}

				});
				
				// PUT Authorizer
				this.put(Method.PUT, new Function<Scope, Boolean>() {

					@Override
					public Boolean apply(Scope scope) {
						return scope == null ? false : scope.canUpdate();
					}

				});
				
				// DELETE Authorizer
				this.put(Method.DELETE, new Function<Scope, Boolean>() {

					@Override
					public Boolean apply(Scope scope) {
						return scope == null ? false : scope.canDelete();
					}

				});
			}
	};

	/**
	 * NOOP passes without checking any flag, so a NOOP request needs only the method bit; an
	 * action with no entry here is denied.
	 */
	private final Map<StoreAction, Function<Scope, Boolean>> actionAuthorizers = 
			new ConcurrentHashMap<StoreAction, Function<Scope,Boolean>>() {

				private static final long serialVersionUID = -2703316664552420029L;

				{
			
				// NOOP Authorizer
				this.put(StoreAction.NOOP, new Function<Scope, Boolean>() {

					@Override
					public Boolean apply(Scope input) {
						return true;
					}
				});
				
				// EXPORT Authorizer
				this.put(StoreAction.EXPORT, new Function<Scope, Boolean>() {

					@Override
					public Boolean apply(Scope scope) {
						return scope == null ? false : scope.canExport();
					}
				});
				
				// PUBLISH Authorizer
				this.put(StoreAction.PUBLISH, new Function<Scope, Boolean>() {

					@Override
					public Boolean apply(Scope scope) {
						return scope == null ? false : scope.canPublish();
					}
				});
			}
	};

	public ScopeAuthorizer() {
		this(null);
	}
	
	public ScopeAuthorizer(String identifier) {
		super(identifier);
		this.authenticatedScopes = new ConcurrentHashMap<String, Scope>();
	}

	@Override
	protected boolean authorize(Request request, Response response) {
		boolean authorized = false;
		ClientInfo client = request.getClientInfo();
		if (client != null) {
			// If no role name matches a registered scope, this returns null, the loop is skipped
			// and the request stays denied.
			List<String> authorizedScopes = getAuthenticatedScopes(client.getRoles());
			if (authorizedScopes != null && !authorizedScopes.isEmpty()) {
				String scope = null;
				Iterator<String> iterator = authorizedScopes.iterator();
				// Stops at the first scope that passes both checks. For example, with scopes
				// reader (methods 1) and writer (methods 6), a PUT with NOOP fails on reader (1 &
				// 4 = 0) and passes on writer (6 & 4 = 4).
				while (iterator.hasNext() && !authorized) {
					scope = iterator.next();
					authorized = authorize(request, authenticatedScopes.get(scope)); 
				}
			}
		}
		
		return authorized;
	}

	/**
	 * Merges the scope ids found for each role, dropping duplicates while keeping first-seen
	 * order; returns null, not an empty list, when no role contributes any.
	 */
	private List<String> getAuthenticatedScopes(List<org.restlet.security.Role> roles) {
		List<String> result = null;
		if (roles != null && !roles.isEmpty()) {
			List<String> authorizedScopes = null;
			for (org.restlet.security.Role role: roles) {
				authorizedScopes = getAuthenticatedScopes(role);
				if (authorizedScopes != null) {
					if (result == null) {
						result = new ArrayList<String>();
					}
					for (String scope : authorizedScopes) {
						if (!result.contains(scope)) {
							result.add(scope);
						}
					}
				}
			}
		}
		return result;
	}

	private List<String> getAuthenticatedScopes(org.restlet.security.Role role) {
		List<String> result = null;
		if (role != null) {
			// Recurses into child roles first, so a parent's own scope id is appended after those
			// of its descendants.
			result = getAuthenticatedScopes(role.getChildRoles());
			if (authenticatedScopes.containsKey(role.getName())) {
				if (result == null) {
					result = new ArrayList<String>();
				}
				if (!result.contains(role.getName())) {
					result.add(role.getName());
				}
			}
		}
		return result;
	}

	/**
	 * Both checks must pass: the method predicate sets canExecute and the action predicate sets
	 * canPerform, and a missing predicate leaves its flag false. The headers are read from the
	 * request attribute where Restlet keeps the raw header series.
	 */
	@SuppressWarnings("unchecked")
	private boolean authorize(Request request, Scope scope) {

		boolean canExecute = false;
		boolean canPerform = false;

		if (request != null) {

			// Authorize HTTP method
			if (methodAuthorizers.get(request.getMethod()) != null) {
				canExecute = methodAuthorizers.get(request.getMethod()).apply(scope);
			}

			// Authorize STORE ACTION
			final Series<Header> headers = (Series<Header>) request
					.getAttributes().get(HeaderConstants.ATTRIBUTE_HEADERS);
			// The X-Store-Action value from the header series is passed to StoreAction.valueOf to
			// select the action predicate.
			StoreAction requestedAction = StoreAction.valueOf(headers
					.getValues("X-Store-Action"));
			if (actionAuthorizers.get(requestedAction) != null) {
				canPerform = actionAuthorizers.get(requestedAction).apply(scope);
			}
		}
		return (canExecute && canPerform);
	}
	

	/** Returns actual authenticated scope list */
	public List<Scope> getAuthenticatedScopes() {
		Collection<Scope> scopes = authenticatedScopes.values();
		// Copies the current values into a read-only list, so scopes added later do not appear in
		// a list already returned.
		List<Scope> result = Collections.unmodifiableList(new ArrayList<Scope>(scopes));
		return result;
	}

	/** Adds a new authenticated scope */
	public void addAuthenticatedScope(Scope scope) {
		if (scope != null) {
			scope.setDao(null);
			// A scope whose id is already registered replaces the earlier entry.
			authenticatedScopes.put(scope.getScopeId(), scope);
		}
	}
	
	public void addAuthenticatedScopes(List<Scope> scopes) {
		// Null or empty lists are ignored, and addAuthenticatedScope skips any null entries inside
		// a list.
		if (scopes != null && !scopes.isEmpty()) {
			for (Scope scope : scopes) {
				addAuthenticatedScope(scope);
			}
		}
	}
	
}
