/*
 * Holds one user's session: identifier, access token, granted scopes and an absolute expiry time
 * in milliseconds, which is the only field that can change after construction.
 */
package com.cydenex.datastore.security;


public class MemorySessionToken implements SessionToken
{
    private final String identifier;
    private final String accessToken;
    private long expirePeriod;
    private final String[] scopes;
    
    public MemorySessionToken(String identifier, String accessToken, long expirePeriod, String[] scopes)
    {
        this.identifier = identifier;
        this.accessToken = accessToken;
        this.expirePeriod = expirePeriod;
        this.scopes = scopes;
    }

    @Override
    public String getIdentifier()
    {
        return identifier;
    }
    
    @Override
    public String getAccessToken()
    {
        return accessToken;
    }
    
    @Override
    public void setExpirePeriod(long expirePeriod)
    {
        this.expirePeriod = expirePeriod;
    }
    
    @Override
    public long getExpirePeriod()
    {
        return expirePeriod;
    }
    
    @Override
    public String[] getScopes()
    {
        return scopes;
    }
    
    @Override
    public int hashCode()
    {
    	return toString().hashCode();
    }
    
    @Override
    public String toString()
    {
    	// Base64-encodes "identifier:accessToken" using the platform default charset. hashCode
    	// hashes this string, so tokens with the same identifier and access token hash alike.
    	String result = getIdentifier() + ":" + getAccessToken();
    	return java.util.Base64.getEncoder().encodeToString(result.getBytes());
    }
}
