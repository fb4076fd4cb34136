package com.cydenex.datastore.oauth;

import com.cydenex.datastore.util.TokenGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.data.Reference;

/**
 * TokenProducer
 *
 */
public class TokenProducer {
    protected final Logger logger = Logger.getLogger("storeLogger");

    /**
     * Default length passed to TokenGenerator.generate.
     */
    public static final int DEFAULT_TOKEN_LENGTH = 37;

    private int tokenSize;
    /**
     * Lifetime in seconds; it stays 0 unless set, which makes the expiration equal the issue time.
     */
    private long tokenLifetime;
    private String issuer;

    /**
     * @param issuer Reference whose host domain becomes the issuer
     */
    public TokenProducer(Reference issuer) {
        // A null reference gives a null issuer.
        this((issuer == null) ? null : issuer.getHostDomain());
    }

    public TokenProducer(String issuer) {
        this(DEFAULT_TOKEN_LENGTH, issuer);
    }

    public TokenProducer(int length, String issuer) {
        setIssuer(issuer);
        setTokenSize(length);
    }

    public String getIssuer() {
        return this.issuer;
    }

    /**
     * @param issuer Issuer of the token
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public int getTokenSize() {
        return this.tokenSize;
    }

    /**
     * Specify access token size.
     * <p>
     * This parameter make effects only for
     * self-generating random string. The default value is
     * {@link #DEFAULT_TOKEN_LENGTH}.
     *
     * @param size Access token size.
     */
    public void setTokenSize(int size) {
        this.tokenSize = size;
    }

    public long getTokenLifetime() {
        return this.tokenLifetime;
    }

    /**
     * Specify access token lifetime.
     *
     * @param seconds Access token lifetime
     */
    public void setTokenLifetime(long seconds) {
        this.tokenLifetime = seconds;
    }

    public String generateToken() {
        return (TokenGenerator.getInstance()).generate(getTokenSize());
    }

    public String generateAccessToken(String audience, String sessionKey, String keyId) throws Exception {
        return (TokenGenerator.getInstance()).generate(getTokenSize());
    }

    /**
     * Get a new JWT object as JWTClaimsSet
     */
    protected JWTClaimsSet getJWTClaimsSet(Map<String, Object> claims, String audience) {
        // One timestamp is used for issue, not-before and the expiry base, so with a lifetime of
        // 3600 the expiry is exactly one hour after issue.
        Date now = new Date();
        JWTClaimsSet result = new JWTClaimsSet();
        result.setIssuer(getIssuer());
        // A null audience leaves aud unset; otherwise aud is a one-element list.
        result.setAudience(
                (audience == null)
                        ? null
                        : Arrays.asList(audience));
        result.setExpirationTime(new Date(
                now.getTime() + getTokenLifetime() * 1000));
        result.setNotBeforeTime(now);
        result.setIssueTime(now);

        // A null or empty map adds no custom claims.
        if (claims != null && !claims.isEmpty()) {
            result.setCustomClaims(claims);
        }

        return result;
    }

    /**
     * Builds an unsigned JWT from the claims.
     */
    public String generateIdToken(Map<String, Object> claims, String audience) throws Exception {
        JWTClaimsSet claimSet = getJWTClaimsSet(claims, audience);
        PlainJWT id_token = new PlainJWT(claimSet);
        return id_token.serialize();
    }
}
