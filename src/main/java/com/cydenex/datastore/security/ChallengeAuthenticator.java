package com.cydenex.datastore.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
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
		if (challenge != null) {
			for (Map.Entry<ChallengeScheme, Verifier> entry : verifiers.entrySet()) {
				if (entry.getKey().equals(challenge.getScheme())) {
					if (entry.getValue().verify(request, response) == Verifier.RESULT_VALID) {
						return true;
					}
					break;
				}
			}
		}

		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		for (ChallengeScheme scheme : verifiers.keySet()) {
			ChallengeRequest challengeRequest = new ChallengeRequest(scheme, realm);
			// Restlet has no helper to write Bearer and Mac challenges; the raw value lets them out.
			if (realm != null) {
				challengeRequest.setRawValue("realm=\"" + realm + "\"");
			}
			response.getChallengeRequests().add(challengeRequest);
		}
		return false;
	}
}
