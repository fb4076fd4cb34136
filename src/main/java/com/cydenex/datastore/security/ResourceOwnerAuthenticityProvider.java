/*
 * Checks a resource owner's username and password through the configured Verifier and turns the
 * resulting roles into OAuth scopes. The String overload builds a standalone Request carrying an
 * HTTP Basic challenge response, verifies it, and optionally enrols the client. It then parses the
 * client's roles into a scope array. The char[] overload converts that array to a scope string,
 * and after logging any failure it returns null.
 */
package com.cydenex.datastore.security;

import com.cydenex.datastore.exception.NotAuthorizedException;

import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.oauth.internal.ResourceOwnerManager;
import org.restlet.ext.oauth.internal.Scopes;
import org.restlet.security.Enroler;
import org.restlet.security.Verifier;

public class ResourceOwnerAuthenticityProvider extends CredentialAuthenticityProvider 
    implements ResourceOwnerManager
{
    protected final String ERROR_NOT_AUTHORIZED = "%s cannot be authenticated.";
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    public ResourceOwnerAuthenticityProvider(Verifier verifier) {
        super(verifier);
    }
    
    public ResourceOwnerAuthenticityProvider(Verifier verifier, Enroler enroler) {
        super(verifier, enroler);
    }

    public String authenticate(String username, char[] password)
    {
        String result = null;
        
        try
        {
            String[] scope = authenticate(username, (password == null) ? null : new String(password));
            result = Scopes.toString(scope);
        }
        catch (Exception ex)
        {
            logger.error(String.format(ERROR_NOT_AUTHORIZED, username), ex);
        }
        
        return result;
    }
    
    @Override
    public String[] authenticate(String username, String password) 
        throws NotAuthorizedException
    {
        try
        {
            ChallengeResponse cr = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
            Request request = new Request();
            request.setChallengeResponse(cr);
            
            // The response is passed as null, so the verifier must work without one.
            int result = getVerifier().verify(request, null);
            
            if (result != Verifier.RESULT_VALID)
                throw new NotAuthorizedException(String.format(ERROR_NOT_AUTHORIZED, username));
            
            // The enroler is optional; without it, only roles set during verification become
            // scopes.
            if (getEnroler() != null)
                getEnroler().enrole(request.getClientInfo());
            
            return Scopes.parseScope(request.getClientInfo().getRoles());
        }
        catch (Exception ex)
        {
            // Every failure leaves as a NotAuthorizedException wrapping the cause, including the
            // not-valid case thrown just above.
            throw new NotAuthorizedException(ex);
        }
    }
}
