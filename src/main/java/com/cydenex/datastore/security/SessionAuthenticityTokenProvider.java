/*
 * Declares how session tokens are created, looked up, removed and refreshed by subject, and how
 * the encryption secret key is exposed.
 */
package com.cydenex.datastore.security;

/** Contains operations for manipulating session tokens. */
public interface SessionAuthenticityTokenProvider {

	public byte[] getEncryptSecretKey();
	
	public SessionToken createSessionToken(String subject, String[] scopes);
	
	public SessionToken getSessionToken(String subject);

	public SessionToken removeSessionToken(String subject);

	public void updateSessionToken(String subject);
}
