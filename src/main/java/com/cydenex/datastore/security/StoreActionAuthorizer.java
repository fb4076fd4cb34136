/*
 * Allows a Restlet request only when the store action named in its X-Store-Action header is on the
 * authorized list and not on the forbidden list. Forbidding therefore overrides authorizing. Both
 * lists are copy-on-write, so authorization can read them while a setter replaces their contents.
 */
package com.cydenex.datastore.security;

import com.cydenex.datastore.header.StoreAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.engine.header.HeaderConstants;
import org.restlet.security.Authorizer;
import org.restlet.util.Series;

public class StoreActionAuthorizer extends Authorizer {
	
	private List<StoreAction> authorizedActions;
	private List<StoreAction> forbiddenActions;
	
	public StoreActionAuthorizer() {
		this(null);
	}

	public StoreActionAuthorizer(String identifier) {
		super(identifier);
		
		// Create thread safe collections
		this.authorizedActions = new CopyOnWriteArrayList<StoreAction>();
		this.forbiddenActions = new CopyOnWriteArrayList<StoreAction>();
	}

	@Override
	protected boolean authorize(Request request, Response response) {
		boolean authorized = false;
		boolean forbidden = false;
		
		@SuppressWarnings("unchecked")
		final Series<Header> headers = (Series<Header>) request
				.getAttributes().get(HeaderConstants.ATTRIBUTE_HEADERS);
		StoreAction requestedAction = StoreAction.valueOf(headers
				.getValues("X-Store-Action"));
		
		// With authorized [NOOP, EXPORT] and forbidden [EXPORT], an EXPORT request yields true &&
		// !true = false while NOOP passes; an empty authorized list denies every action.
		authorized = getAuthorizedActions().contains(requestedAction);
		forbidden = getForbiddenActions().contains(requestedAction);
		return authorized && !forbidden;
	}
	
	
	public List<StoreAction> getAuthorizedActions() {
		return authorizedActions;
	}
	
	public List<StoreAction> getForbiddenActions() {
		return forbiddenActions;
	}
	
	public void setAuthorizedActions(List<StoreAction> actions) {
		// Locks the live list so concurrent setters cannot interleave clear and addAll. Passing
		// the list itself is skipped, because clearing it would empty the source before the copy.
		synchronized (getAuthorizedActions()) {
			if (actions != getAuthorizedActions()) {
				getAuthorizedActions().clear();
				if (actions != null) {
					getAuthorizedActions().addAll(actions);
				}
			}
		}
	}

	public void setForbiddenActions(List<StoreAction> actions) {
		synchronized (getForbiddenActions()) {
			if (actions != getForbiddenActions()) {
				getForbiddenActions().clear();
				if (actions != null) {
					getForbiddenActions().addAll(actions);
				}
			}
		}
	}
}
