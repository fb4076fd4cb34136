package com.cydenex.datastore.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;


/**
 * Generator used to create random tokens
 */
public class TokenGenerator {
    
    private final long MAX_RESEED=1000;
    private static TokenGenerator instance;
    
    private SecureRandom random;
    private volatile long count=0;
    
    private TokenGenerator() {
        try {
            random = SecureRandom.getInstance("SHA1PRNG"); 
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    protected byte[] generateBytes(int len) {

        // Every 1000 or so calls, fresh seed bytes are mixed into the generator; count is not
        // updated atomically.
        if (count++ > MAX_RESEED) {
            count=0;
            random.setSeed(random.generateSeed(20));   // re-seed
        }        

        byte[] token = new byte[len];
        random.nextBytes(token);

        return token; 
    }
    
    /**
     * Lazy creation without locking; concurrent first calls can each build a separate instance.
     */
    public static final TokenGenerator getInstance() {
        if (instance == null) {
            instance = new TokenGenerator();
        } 
        return instance;
    }
    
    /**
     * Creates a random token of specified length
     * 
     * @param length the number of bytes that the token contains
     * @return a Base64 encoded String representation of the token
     */
    public String generate(int length) {
        byte[] bytes = generateBytes(length);
        // Base64 of length bytes gives about 4/3 as many characters, e.g. 24 bytes gives 32
        // characters, with no line breaks.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
    
}
