package com.cydenex.datastore.client;

import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * This {@code TokenRevokeClientResource} implements and encapsulates logic about 
 * OAuth 2.0 Token Revocation.
 *
 */
public class TokenRevokeClientResource extends RevokeClientResource {

	private String clientId;
	private String clientSecret;
	private Token token;
	
	public TokenRevokeClientResource(Reference revokeRef) {
		super(revokeRef);
	}
	
	public TokenRevokeClientResource(Reference revokeRef, Token token) {
		super(revokeRef);
		setToken(token);
	}

	/**
	 * Set the token that will be revoked.
	 * 
	 * @param token {@link Token} Token to be revoked
	 */
	public void setToken(Token token) {
		this.token = token;
	}
	
	/**
	 * Get the token that will be revoked.
	 * 
	 * @return {@link Token}
	 */
	public Token getToken() {
		return token;
	}
	
	public void setClientCredentials(String client, String secret) {
		clientId = client;
		clientSecret = secret;
	}
	
	@Override
	public void revoke() {
		revoke(getToken());
	}
	
	/**
	 * Revoke authorization.
	 * 
	 * @param token The token that will be revoked
	 */
	public void revoke(Token token) {
		if (token != null) {
			// A null token does nothing; otherwise only the access token string is sent for
			// revocation.
			OAuthRequest request = new OAuthRequest().revokeToken(token.getAccessToken());
			post(request);
		}
	}
	
	/**
	 * Revoke authorization.
	 * 
	 * @param token {@link String} The access token string that will be revoked
	 */
	public void revoke(String token) {
		revoke(token, null);
	}
	
	/**
	 * Revoke authorization.
	 * 
	 * @param token {@link String} The access token string that will be revoked
	 * @param tokenTypeHint {@link String} The type of token that will be revoked
	 */
	public void revoke(String token, String tokenTypeHint) {
		// A null token string is ignored; a null hint is passed through to the request builder.
		if (token != null) {
			OAuthRequest request = new OAuthRequest().revokeToken(token).
					tokenTypeHint(tokenTypeHint);
			post(request);
		}
	}
	
	/**
	 * Complete the POST request specified by the entity.
	 * 
	 * @param request {@link OAuthRequest}
	 * 
	 * @throws ResourceException
	 */
	public void post(OAuthRequest request) throws ResourceException {
		// Refuses a missing request with a 400 status before any credentials are set.
		if (request == null) {
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No parameter is supplied.");
		}
		
		// Client credentials go in HTTP Basic authentication; they stay null unless
		// setClientCredentials was called first.
		this.setChallengeResponse(ChallengeScheme.HTTP_BASIC, clientId, clientSecret);
		// JSON is added to the accepted media types on every call, so repeated posts add repeated
		// preferences.
		getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(MediaType.APPLICATION_JSON));
		Representation input = request.toRepresentation();
		post(input);
	}
}
