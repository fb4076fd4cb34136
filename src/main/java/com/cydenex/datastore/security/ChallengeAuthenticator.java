package com.cydenex.datastore.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.cydenex.datastore.oauth.OAuthChallengeScheme;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Form;
import org.restlet.data.Status;
import org.restlet.security.Authenticator;
import org.restlet.security.Verifier;

/**
 * Authenticator holding one verifier per challenge scheme. The verifier of the request's
 * scheme checks the credentials; when none succeeds, the client is challenged with every
 * registered scheme.
 */
public class ChallengeAuthenticator extends Authenticator {

	private final String realm;

	/**
	 * Concurrent, so verifiers can be registered while requests are checked; iteration order, and
	 * thus the order of the challenges sent, is not fixed.
	 */
	private final Map<ChallengeScheme, Verifier> verifiers = new ConcurrentHashMap<ChallengeScheme, Verifier>();

	public ChallengeAuthenticator(Context context, String realm) {
		super(context);
		this.realm = realm;
	}

	/**
	 * Registers the verifier of a scheme, replacing the previous one of that scheme.
	 */
	public void registerVerifier(ChallengeScheme scheme, Verifier verifier) {
		verifiers.put(scheme, verifier);
	}

	/**
	 * Schemes are compared by name ignoring case, so the "Bearer" and "Mac" headers match
	 * HTTP_Bearer and HTTP_MAC.
	 */
	@Override
	protected boolean authenticate(Request request, Response response) {
		ChallengeResponse challenge = request.getChallengeResponse();
		// A Bearer token may come as the access_token query parameter instead of the header; it is
		// taken out of the query, which the resource reads as conditions.
		if (challenge == null) {
			Form query = request.getResourceRef().getQueryAsForm();
			String accessToken = query.getFirstValue("access_token");
			if (accessToken != null) {
				// Every access_token parameter is removed, though only the first value is used.
				query.removeAll("access_token");
				request.getResourceRef().setQuery(query.getQueryString());
				challenge = new ChallengeResponse(OAuthChallengeScheme.HTTP_OAUTH_BEARER);
				challenge.setRawValue(accessToken);
				request.setChallengeResponse(challenge);
			}
		}
		if (challenge != null) {
			for (Map.Entry<ChallengeScheme, Verifier> entry : verifiers.entrySet()) {
				if (entry.getKey().equals(challenge.getScheme())) {
					if (entry.getValue().verify(request, response) == Verifier.RESULT_VALID) {
						return true;
					}
					// Only the verifier of the matching scheme is tried; its failure does not fall
					// through to the others.
					break;
				}
			}
		}

		// Reached with no credentials, an unregistered scheme or failed verification.
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		for (ChallengeScheme scheme : verifiers.keySet()) {
			ChallengeRequest challengeRequest = new ChallengeRequest(scheme, realm);
			// Restlet has no helper to write Bearer and Mac challenges; the raw value lets them out.
			if (realm != null) {
				// Without a realm, no raw value is set.
				challengeRequest.setRawValue("realm=\"" + realm + "\"");
			}
			response.getChallengeRequests().add(challengeRequest);
		}
		return false;
	}
}
