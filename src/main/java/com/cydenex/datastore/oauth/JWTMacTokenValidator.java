package com.cydenex.datastore.oauth;

import com.cydenex.datastore.oauth.mac.HmacAlgorithm;
import com.cydenex.datastore.oauth.mac.HmacUtils;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.ChallengeMessage;
import org.restlet.data.Reference;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;

/**
 * Token validator for MAC type authorization.
 */
public class JWTMacTokenValidator extends JWTTokenValidator implements TokenCallback {

    private final Logger logger = Logger.getLogger("storeLogger");
    
    /** Max allowed window milliseconds (default: 5 min) */
    public static final long MAX_ALLOWED_WINDOW = 300000;
    
    /**
     * Sessions are kept per key id and hold the MAC key and the client's last clock offset.
     */
    private SessionManager sessionKeys;

    private HmacAlgorithm algorithm;
    
    private long allowedWindow;

    /**
     * Constructor
     * 
     * @param issuer issuer (typically the domain name)
     * @param decryptKey private key to decrypt the token
     * @param sessionKeys session key manager
     */
    public JWTMacTokenValidator(Reference issuer, RSAPrivateKey decryptKey,
            SessionManager sessionKeys) {
        // A null Reference gives a null issuer.
        this(issuer==null? null:issuer.getHostDomain(), decryptKey, sessionKeys);
    }

    /**
     * Constructor
     * 
     * @param issuer issuer (typically the domain name)
     * @param decryptKey private key to decrypt the token
     * @param sessionKeys session key manager
     */
    public JWTMacTokenValidator(String issuer, RSAPrivateKey decryptKey,
            SessionManager sessionKeys) {
        // The defaults are HmacSHA256 and a 300000 ms (five minute) window.
        this(issuer, decryptKey, sessionKeys, HmacAlgorithm.HmacSHA256,
                MAX_ALLOWED_WINDOW);
    }
    
    /**
     * Constructor
     * 
     * @param issuer issuer (typically the domain name)
     * @param decryptKey private key to decrypt the token
     * @param sessionKeys session key manager
     * @param algorithm algorithm specification of {@link HmacAlgorithm}
     * @param allowedWindow max allowed time variance 
     */
    public JWTMacTokenValidator(Reference issuer, RSAPrivateKey decryptKey,
            SessionManager sessionKeys, HmacAlgorithm algorithm, long allowedWindow) {
        this(issuer==null? null:issuer.getHostDomain(), decryptKey, sessionKeys, algorithm, allowedWindow);
    }
    
    /**
     * Constructor
     * 
     * @param issuer issuer (typically the domain name)
     * @param decryptKey private key to decrypt the token
     * @param sessionKeys session key manager
     * @param algorithm algorithm specification of {@link HmacAlgorithm}
     * @param allowedWindow max allowed time variance 
     */
    public JWTMacTokenValidator(String issuer, RSAPrivateKey decryptKey,
            SessionManager sessionKeys, HmacAlgorithm algorithm, long allowedWindow) {
        super(issuer, decryptKey);
        
        // The setters ignore null, so a null session manager or algorithm leaves that field null.
        this.setSessionKeyManager(sessionKeys);
        this.setAlgorithm(algorithm);
        this.setMaxAllowedWindow(allowedWindow);
    }

    @Override
    public void validate(ChallengeMessage challenge, Request request)
            throws OAuthException {
        String sessionKey = null;

        MacChallengeResponse macChallenge = this
                .getMacChallengeResponse(challenge);
        
        // With an access token, the MAC key comes from the JWT's "mac_key" claim. Without one, it
        // comes from the session stored under the request's key id by an earlier request.
        if(macChallenge.getAccessToken() != null){
            ReadOnlyJWTClaimsSet claimsSet = this.getJWTClaimsSet(macChallenge.getAccessToken());
            Object claim = claimsSet.getClaim("kid");
            // A JWT whose kid already has a session is rejected. Its key can open a session only
            // once, and later requests must send the key id alone.
            if (claim != null && this.getSessionKeyManager().findSession(claim.toString()) != null) {
                // The MAC credentials must be singled use - terminate the session
                // if the associated access token was used in any protocol exchange
                throw new OAuthException(OAuthError.invalid_token, "Access token was used in previous protocol exchange.", null);
            }
            validateJWTClaimsSet(request, claimsSet);
            
            // The key is read only after the claims have validated.
            claim = claimsSet.getClaim("mac_key");
            sessionKey = claim == null? null : claim.toString();
        } else {
            SessionManager.Session session = sessionKeys.findSession(macChallenge.getKeyId());
            sessionKey = session==null? null : session.getKey();
        }
        
        if (sessionKey != null) {
            // The signature is checked first, so the session is created or updated only for a
            // request with a valid MAC.
            validateMacSignature(sessionKey, macChallenge, request);
            validateTimestamp(sessionKey, macChallenge);
        } else {
            throw new OAuthException(OAuthError.invalid_token, "Missing session key.", null);
        }
    }
    
    /**
     * Checks MAC signature.
     */
    protected void validateMacSignature(String macKey, MacChallengeResponse challenge, Request request) throws OAuthException{

        String macInputString = this.getMacInputString(challenge, request);
        byte[] serverMacData = HmacUtils.computeHmac(macKey, this.getAlgorithm(), macInputString);
        // The MIME decoder skips line breaks and other non-Base64 characters in the mac attribute.
        byte[] clientMacData = java.util.Base64.getMimeDecoder().decode(challenge.getMac());
        
        boolean validMac = MessageDigest.isEqual(serverMacData, clientMacData);
        if (!validMac) {
            throw new OAuthException(OAuthError.invalid_token, "The computed keyed message digest and " +
                    "the 'mac' attribute received are different.", null);
        }
    }
    
    protected void validateTimestamp(String sessionKey, MacChallengeResponse challenge) throws OAuthException {
        long serverClock = System.currentTimeMillis();
        SessionManager.Session session = this.getSessionKeyManager().findSession(challenge.getKeyId());

        boolean firstTimeRequest = false;
        if (session == null) {
            firstTimeRequest = true;
        }
        
        try {
            if (!firstTimeRequest) {
                // The client timestamp is shifted by the offset recorded on the previous request.
                // It is rejected when it is the window or more away from the server clock.
                // Example: offset 2000 and timestamp T pass at server time T+301999 and fail at
                // T+302000.
                long adjustedRequestTime = challenge.getTimestamp() + session.getRequestTimeDelta();
                long requestDelta = Math.abs(serverClock - adjustedRequestTime);
                if (requestDelta >= this.getMaxAllowedWindow()) {
                    throw new OAuthException(OAuthError.invalid_request, "Token replayed.", null);
                }
            }

            // Each accepted request records a new offset, so the next one is measured against this
            // one. A first request only records its offset.
            long requestTimeDelta = serverClock - challenge.getTimestamp();
            if (session == null) {
                session = new SessionManager.Session(sessionKey, requestTimeDelta);
            } else {
                session.setRequestTimeDelta(requestTimeDelta);
            }
            this.getSessionKeyManager().storeSession(challenge.getKeyId(), session);
        } catch (OAuthException ex){
            throw ex;
        } catch (Exception ex){
            throw new OAuthException(OAuthError.server_error, "Unable to verify timestamp.", null);
        }
    }
    
    /**
     * Convert from ChallengeMessage to MacChallengeResponse instance.
     * 
     * @param challenge
     * @return
     */
    protected MacChallengeResponse getMacChallengeResponse(ChallengeMessage challenge){
        if(challenge instanceof MacChallengeResponse){
            return (MacChallengeResponse)challenge;
        }
        return new MacChallengeResponse(challenge);
    }

    /**
     * Returns the session key manager
     *
     * @return
     */
    public SessionManager getSessionKeyManager(){
        return this.sessionKeys;
    }

    /**
     * Set session key manager
     * 
     * @param sessionKeys
     */
    public void setSessionKeyManager(SessionManager sessionKeys){
        if(sessionKeys != null){
            this.sessionKeys = sessionKeys;
        }
    }

    /**
     * Returns the algorithm used for HMAC
     *
     * @return
     */
    public HmacAlgorithm getAlgorithm(){
        return this.algorithm;
    }
    
    /**
     * Set the algorithm for HMAC.  Default to {@link HmacAlgorithm#HmacSHA256}
     * 
     * @param algorithm
     */
    public void setAlgorithm(HmacAlgorithm algorithm){
        if(algorithm != null){
            this.algorithm = algorithm;
        }
    }

    public long getMaxAllowedWindow(){
        return this.allowedWindow;
    }
    
    /**
     * Set max time duration the client request will be considered as valid (not replayed)
     * 
     * @param allowedWindow in milliseconds
     */
    public void setMaxAllowedWindow(long allowedWindow){
        this.allowedWindow = allowedWindow;
    }
    
    /**
     * Returns the raw string used to compute the MAC digest 
     * 
     * @param challenge
     * @param request
     * @return
     */
    protected String getMacInputString(MacChallengeResponse challenge, Request request){
        String result = null;
        
        final String lineSeparator = "\n";
        final char space = ' ';
        
        try {
            StringBuilder builder = new StringBuilder();

            Reference ref = request.getResourceRef();
            if(request.getMethod() != null){
                builder.append(request.getMethod().getName());
            }
            builder.append(space);
            String path = ref.getPath();
            if(ref.getQuery() != null) {
                path += "?" + ref.getQuery();
                if(ref.getFragment() != null) path += "#" + ref.getFragment();
            }
            builder.append(path);
            builder.append(space);
            builder.append(ref.getSchemeProtocol().toString());
            builder.append(lineSeparator);
            builder.append(challenge.getTimestamp());
            builder.append(lineSeparator);
            if(challenge.getHeaders() == null){
                builder.append(ref.getHostDomain());
            } else {
                String headers = StringUtils.join(challenge.getHeaders(), ':');
                // A header list of just "host" uses the request's host domain. Any other list is
                // joined with ':' and used literally.
                if("host".equalsIgnoreCase(headers)){
                    builder.append(ref.getHostDomain());
                } else {    // e.g. port ex(host:port)
                    builder.append(headers);
                }
            }
            builder.append(lineSeparator);
            result = builder.toString();
        } catch (Exception ex){
            // On failure the result is null.
            logger.error("Unable to create keyed message digest", ex);
        }
        return result;
    }

    @Override
    public void onTokenInvalidate(String accessToken) {
        try {
            ReadOnlyJWTClaimsSet claimsSet = this.getJWTClaimsSet(accessToken);
            // Deleting the session under the token's kid means later requests by key id find no
            // session key. Errors are only logged.
            this.getSessionKeyManager().deleteSession(claimsSet.getClaim("kid").toString());
        } catch (Exception ex) {
            logger.error("Failed to remove session information after " +
                    "the access token is invalidated.", ex);
        }
    }
}
