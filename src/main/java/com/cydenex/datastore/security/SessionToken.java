package com.cydenex.datastore.security;

/** Contains information about an authenticated session */
public interface SessionToken {

	/**
	 * Identifies the session.
	 */
	public String getIdentifier();
	
	public String getAccessToken();

	/**
	 * Lifetime of the token, in milliseconds.
	 */
	public void setExpirePeriod(long milliseconds);
	
	public long getExpirePeriod();
	
	public String[] getScopes();
}
