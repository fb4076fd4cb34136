/*
 * Keeps issued session tokens in memory, keyed by their randomly generated access token.
 * createSessionToken stores a MemorySessionToken that expires at the current time plus the
 * lifetime. updateSessionToken pushes that expiry forward, removeSessionToken drops the token, and
 * getSessionToken finds one by user identifier. When a TaskService is supplied, a background task
 * removes expired entries on a fixed delay; without one, entries leave only through
 * removeSessionToken. The encryption algorithm and secret key are only held and exposed here.
 */
package com.cydenex.datastore.security;

import com.cydenex.datastore.util.TokenGenerator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.restlet.service.TaskService;

public class MemorySessionAuthenticityTokenProvider implements SessionAuthenticityTokenProvider
{
    /**
     * With a TaskService, this default also sets the cleanup interval.
     */
    public static final long DEFAULT_TOKEN_LIFETIME = 600000L; // 600,000 milliseconds => 10 minutes.
    public static final int DEFAULT_TOKEN_LENGTH = 37;
    
    private final int tokenLength;
    /**
     * These fields are volatile so that values set through the setters are seen by other threads
     * without locking.
     */
    private volatile String encryptAlgorithm;
    private volatile long tokenLifetime;
    private volatile byte[] encryptSecretKey;
    
    /**
     * The task to clear expired session tokens.
     */
    private final Runnable clearExpiredSessionTokensTask = new Runnable()
    {
        @Override
        public void run()
        {
            long systemTime = System.currentTimeMillis();
            Iterator<SessionToken> iterator = tokens.values().iterator();

            while (iterator.hasNext())
            {
                SessionToken token = iterator.next();
                
                // Expiry is inclusive: a token with expirePeriod 1000 is removed by a run at time
                // 1000. Removing through the iterator works during iteration because the map is a
                // ConcurrentHashMap.
                if (systemTime >= token.getExpirePeriod())
                    iterator.remove();
            }
        }
    };
    
    /**
     * Store issued session tokens keyed by their access token.
     */
    private final Map<String, SessionToken> tokens;
    
    public MemorySessionAuthenticityTokenProvider(byte[] encryptSecretKey)
    {
        this(encryptSecretKey, null);
    }
    
    public MemorySessionAuthenticityTokenProvider(byte[] encryptSecretKey, TaskService taskService)
    {
        this(encryptSecretKey, taskService, DEFAULT_TOKEN_LENGTH);
    }
    
    public MemorySessionAuthenticityTokenProvider(byte[] encryptSecretKey, TaskService taskService, int tokenLength)
    {
        this(encryptSecretKey, taskService, tokenLength, DEFAULT_TOKEN_LIFETIME);
    }
    
    public MemorySessionAuthenticityTokenProvider(byte[] encryptSecretKey, TaskService taskService, int tokenLength, long tokenLifetime)
    {
        tokens = new ConcurrentHashMap<String, SessionToken>();
        this.tokenLength = tokenLength;
        this.tokenLifetime = tokenLifetime;
        
        // default algorithm, may be changed through setEncryptAlgorithm
        encryptAlgorithm = "AES";
        this.encryptSecretKey = encryptSecretKey;

        // Periodically clear the expired mapping
        if (taskService != null)
        {
            // Both the first run and the gap between runs use the lifetime passed here. Later
            // calls to setTokenLifetime change new expiries but not this schedule.
            taskService.scheduleWithFixedDelay(clearExpiredSessionTokensTask, 
                tokenLifetime, tokenLifetime, TimeUnit.MILLISECONDS);
        }
    }
    
    public void setEncryptAlgorithm(String secretAlgorithm) {
        this.encryptAlgorithm = secretAlgorithm;
    }
    
    public String getEncryptAlgorithm() {
        return encryptAlgorithm;
    }

    @Override
    public byte[] getEncryptSecretKey() {
        return encryptSecretKey;
    }
    
    public void setEncryptSecretKey(byte[] secretKey) {
        this.encryptSecretKey = secretKey;
    }
    
    public long getTokenLifetime() {
        return tokenLifetime;
    }
    
    public void setTokenLifetime(long value) {
        // Only tokens created or refreshed afterwards use the new value; existing expiries keep
        // theirs.
        this.tokenLifetime = value; 
    }
    
    @Override
    public SessionToken createSessionToken(String username, String[] scopes)
    {
        String accessToken;
        SessionToken result;
        
        // Generate a new access token
        accessToken = TokenGenerator.getInstance().generate(tokenLength);
        // Example: with the default lifetime of 600000 ms, a token created at time 5000 expires at
        // 605000. Earlier tokens for the same user stay in the map, so one user can hold several.
        result = new MemorySessionToken(username, accessToken, 
            System.currentTimeMillis() + tokenLifetime, scopes);
        tokens.put(accessToken, result);
        return result;
    }

    @Override
    public SessionToken getSessionToken(String username)
    {
        SessionToken result = null;
        
        // This is a linear scan over all tokens. If a user holds several, the one returned depends
        // on map iteration order, and expiry is not checked here.
        if (username != null)
        {
            Collection<SessionToken> values = tokens.values();
            Iterator<SessionToken> iterator = values.iterator();
            
            while (iterator.hasNext())
            {
                SessionToken token = iterator.next();
                
                if (username.equals(token.getIdentifier()))
                {
                    result = token;
                    break;
                }
            }
        }
        
        return result;
    }
    
    @Override
    public SessionToken removeSessionToken(String accessToken)
    {
        SessionToken token = null;
        
        // ConcurrentHashMap.remove rejects a null key, hence the guard. Null is returned for a
        // null or unknown token.
        if (accessToken != null)
            token = tokens.remove(accessToken);
        
        return token;
    }
    
    @Override
    public void updateSessionToken(String accessToken)
    {
        SessionToken token = accessToken == null ? null : tokens.get(accessToken);
        
        // Sliding expiry: each call sets the expiry to now plus the current lifetime. Null or
        // unknown access tokens are ignored.
        if (token != null)
            token.setExpirePeriod(System.currentTimeMillis() + tokenLifetime);
    }
}
