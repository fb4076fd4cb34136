/*
 * Stand-in for the Restlet OAuth 2.0 extension (org.restlet.ext.oauth), which no registry serves
 * for Restlet 2.5. Written from the calls this project makes; only those members are here.
 */
package org.restlet.ext.oauth;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.oauth.internal.Client;
import org.restlet.ext.oauth.internal.ClientManager;
import org.restlet.security.SecretVerifier;
import org.restlet.security.User;
import org.restlet.security.Verifier;

/**
 * Checks the client id and secret sent with HTTP Basic against the ClientManager of the context,
 * and makes the client the request's user.
 */
public class ClientVerifier implements Verifier {

	private final Context context;

	public ClientVerifier(Context context) {
		this.context = context;
	}

	public int verify(Request request, Response response) {
		ChallengeResponse challenge = request.getChallengeResponse();
		if (challenge == null) {
			return RESULT_MISSING;
		}
		if (!ChallengeScheme.HTTP_BASIC.equals(challenge.getScheme())) {
			return RESULT_UNSUPPORTED;
		}
		ClientManager clients = (ClientManager) context.getAttributes().get(ClientManager.class.getName());
		Client client = clients == null ? null : clients.findById(challenge.getIdentifier());
		if (client == null) {
			return RESULT_UNKNOWN;
		}
		if (!SecretVerifier.compare(client.getClientSecret(), challenge.getSecret())) {
			return RESULT_INVALID;
		}
		request.getClientInfo().setUser(new User(client.getClientId()));
		return RESULT_VALID;
	}
}
