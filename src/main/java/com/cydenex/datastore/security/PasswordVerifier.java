package com.cydenex.datastore.security;

import com.cydenex.datastore.exception.CredentialNotFoundException;

import java.util.List;

import org.jasypt.util.password.PasswordEncryptor;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ClientInfo;
import org.restlet.security.Enroler;
import org.restlet.security.LocalVerifier;
import org.restlet.security.SecretVerifier;

/**
 * Abstract secret verifier class that does the password hash and 
 * verification stuff.
 * 
 * @see SecretVerifier
 */
public abstract class PasswordVerifier extends LocalVerifier implements Enroler
{
	/**
	 * Retrieve the PasswordEncryptor instance for password verification
	 * and hashing. If return null, then will use plain-text for password
	 * verification.
	 * @return the PasswordEncryptor instance, or null.
	 */
    protected abstract <E extends PasswordEncryptor> E getPasswordEncryptor();
	
	/**
	 * Called after successful verification and from enrole. From enrole, request and response are
	 * null.
	 */
	protected abstract List<org.restlet.security.Role> getRoles(String identifier, Request request, Response response);
	
	/**
	 * Returns the stored secret for the given user identifier.
	 * @param identifier The user identifier.
	 * @return the stored secret.
	 */
	public abstract String getSecret(String identifier) throws CredentialNotFoundException;
	
	/**
	 * CredentialNotFoundException is unchecked and propagates from here to the caller.
	 */
	public char[] getLocalSecret(String identifier)
    {
        String result = getSecret(identifier);
        return result == null ? null : result.toCharArray();
    }
    
	/**
	 * Verifies the credential of the specific request.
	 */
    @Override
    public int verify(Request request, Response response)
    {
    	// The roles are set only when the identifier and secret taken from the request verify as
    	// valid.
    	int result = super.verify(request, response);
    	
    	if (result == RESULT_VALID)
    	{
    		String identifier = getIdentifier(request, response);
            request.getClientInfo().setAuthenticated(true);
            request.getClientInfo().setRoles(getRoles(identifier, request, response));
    	}
    	
        return result;
    }
    
    /**
     * Sets the roles of a user authenticated with this verifier's secrets only (HTTP Digest).
     */
    @Override
    public void enrole(ClientInfo clientInfo)
    {
        // The client info must carry a user, or this throws a NullPointerException.
        clientInfo.setRoles(getRoles(clientInfo.getUser().getIdentifier(), null, null));
    }
    
    /**
     * Returns MISSING for a null identifier or secret and UNKNOWN when no user is stored.
     * Otherwise it returns VALID or INVALID.
     */
    public int verify(String identifier, char[] secret)
	{
        if (identifier == null || secret == null)
		{
            return RESULT_MISSING;
        }
		
		int result;
        PasswordEncryptor encryptor = getPasswordEncryptor();

        try
        {
			boolean match = false;
			
			// Without an encryptor, the stored secret is compared to the input as plain text.
			if (encryptor == null)
			{
				String userSecret = getSecret(identifier);
				match = SecretVerifier.compare(secret, userSecret == null ? null : 
					userSecret.toCharArray());
			}
			else
			{
				String userSecret = secret == null ? null : new String(secret);
				// The encryptor checks the plain input against the stored encrypted value.
				match = encryptor.checkPassword(userSecret, getSecret(identifier));
			}

            result =  match ? RESULT_VALID : RESULT_INVALID;
        }
        catch (CredentialNotFoundException ex)
		{
            result = RESULT_UNKNOWN;
        }
		
		return result;
	}
}
