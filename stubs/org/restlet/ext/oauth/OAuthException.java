/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth;

import org.json.JSONObject;

/**
 * An OAuth 2.0 error with its code, description and URI.
 */
public class OAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	private final OAuthError error;
	private final String errorDescription;
	private final String errorURI;

	public OAuthException(OAuthError error, String description, String errorUri) {
		super(description);
		this.error = error;
		this.errorDescription = description;
		this.errorURI = errorUri;
	}

	/**
	 * The throwable itself or its cause when either is an OAuthException, else a server_error.
	 */
	public static OAuthException toOAuthException(Throwable t) {
		if (t instanceof OAuthException) {
			return (OAuthException) t;
		}
		if (t != null && t.getCause() instanceof OAuthException) {
			return (OAuthException) t.getCause();
		}
		return new OAuthException(OAuthError.server_error, t == null ? null : t.getMessage(), null);
	}

	public OAuthError getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getErrorURI() {
		return errorURI;
	}

	public JSONObject createErrorDocument() {
		JSONObject result = new JSONObject();
		result.put(OAuthResourceDefs.ERROR, error.name());
		if (errorDescription != null) {
			result.put(OAuthResourceDefs.ERROR_DESC, errorDescription);
		}
		if (errorURI != null) {
			result.put(OAuthResourceDefs.ERROR_URI, errorURI);
		}
		return result;
	}
}
