/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth.internal;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.Role;

/**
 * Converts scopes between their list and text forms.
 */
public class Scopes {

	public static String toString(String[] scopes) {
		return String.join(" ", scopes);
	}

	public static String[] parseScope(List<Role> roles) {
		List<String> result = new ArrayList<String>();
		for (Role role : roles) {
			result.add(role.getName());
		}
		return result.toArray(new String[result.size()]);
	}
}
