/*
 * Holds an OAuth 2.0 token's fields as a JWT claim set and reads each one back by name. Instances
 * come only from the two static deserialize methods. One parses an unsigned JWT string such as
 * serialize produces. The other turns a JSON token response into claims and stamps issue,
 * not-before and expiry times. The first-access flag is kept as a claim, so it survives a
 * serialize and deserialize round trip.
 */
package com.cydenex.datastore.client;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;

/**
 * OAuth 2.0 token held in memory. Its values are kept as JWT claims and
 * it is serialized as an unsigned (plain) JWT.
 *
 */
@SuppressWarnings("deprecation")
public final class MemoryToken implements MacToken, IdToken {

    /**
     * Claim key for the first-access flag; because it is a claim, serialize writes it out along
     * with the token values.
     */
    private static final String FIRST_ACCESS_CLAIM = "fac";
    /**
     * Turns the response's expires_in seconds into milliseconds for the expiry date.
     */
    private static final long UNIT_MULTIPLIER = 1000L;

    /**
     * Every token value lives here, and it is assigned only inside the deserialize methods; while
     * it is null the accessors fall back to null, false, an empty array or expired.
     */
    private JWTClaimsSet claims;

    /**
     * Default constructor
     */
    private MemoryToken() {
        // NOP, use deserialize instead.
    }

    private String getClaimAsString(String name) {
        String result = null;

        if (claims != null) {
            Object obj = claims.getClaim(name);
            result = (obj == null) ? null : obj.toString();
        }

        return result;
    }

    private boolean getClaimAsBoolean(String name) {
        boolean result = false;

        if (claims != null) {
            Object obj = claims.getClaim(name);
            // Only the text true, in any letter case, yields true; a missing claim or any other
            // value gives false.
            result = (obj == null) ? false : Boolean.parseBoolean(obj.toString());
        }

        return result;
    }

    @Override
    public String getAccessToken() {
        return getClaimAsString("access_token");
    }

    @Override
    public String getTokenType() {
        return getClaimAsString("token_type");
    }

    @Override
    public String getRefreshToken() {
        return getClaimAsString("refresh_token");
    }

    @Override
    public boolean isExpired() {
        boolean result = true;
        if (claims != null) {
            Date expiration = claims.getExpirationTime();
            // A token with no expiry claim counts as expired, and the boundary is inclusive: at
            // exactly the expiry millisecond it is already expired.
            result = expiration == null ? true : System.currentTimeMillis() >= expiration.getTime();
        }
        return result;
    }

    @Override
    public String[] getScope() {
        String scope = getClaimAsString("scope");

        if (scope != null) {
            // Splits on spaces with runs collapsed, so "read  write" gives the two entries read
            // and write.
            return StringUtils.split(scope, ' ');
        } else {
            return new String[] {};
        }
    }

    @Override
    public String getMacKey() {
        return getClaimAsString("mac_key");
    }

    @Override
    public String getMacAlgorithm() {
        return getClaimAsString("mac_algorithm");
    }

    @Override
    public String getKeyId() {
        return getClaimAsString("kid");
    }

    @Override
    public String getIdToken() {
        return getClaimAsString("id_token");
    }

    @Override
    public boolean isFirstAccess() {
        return getClaimAsBoolean(FIRST_ACCESS_CLAIM);
    }

    @Override
    public void setFirstAccess(boolean firstAccess) {
        if (claims != null) {
            // Without claims the flag has nowhere to be stored, so the call does nothing.
            claims.setClaim(FIRST_ACCESS_CLAIM, firstAccess);
        }
    }

    /**
     * Serializes the token to a JWT string
     *
     * @return JWT serialized string.
     */
    @Override
    public String serialize() {
        PlainJWT jwt = new PlainJWT(claims);
        return jwt.serialize();
    }

    /**
     * Deserialize a JWT string to an OAuth 2.0 token object
     *
     * @param serialized Token in JWT format.
     * @return An instance of a token or null.
     */
    public static Token deserialize(String serialized) {
        Token result = null;
        try {
            MemoryToken token = new MemoryToken();
            // Any parse or copy failure is caught below, and null is returned instead of a token.
            PlainJWT jwt = PlainJWT.parse(serialized);
            token.claims = new JWTClaimsSet(jwt.getJWTClaimsSet());
            result = token;
        } catch (Exception ex) {
            return result;
        }
        return result;
    }

    /**
     * Deserializes a representation to an OAuth 2.0 token object.
     *
     * @param representation a representation object.
     * @return An instance of a Token object or null.
     */
    public static MemoryToken deserialize(Representation representation) {
        MemoryToken result = null;
        try {
            JsonRepresentation json = new JsonRepresentation(representation);
            JSONObject object = json.getJsonObject();
            JSONArray array = object.names();

            MemoryToken token = new MemoryToken();
            token.claims = new JWTClaimsSet();

            for (int i = 0; i < array.length(); i++) {
                // Each top-level JSON field becomes a custom claim under its own name, so
                // access_token, token_type and the rest feed the getters directly.
                token.claims.setCustomClaim(array.getString(i), object.get(array.getString(i)));
            }

            // A freshly issued token starts with the first-access flag set.
            token.claims.setCustomClaim(MemoryToken.FIRST_ACCESS_CLAIM, true);
            token.claims.setIssueTime(new Date());
            token.claims.setNotBeforeTime(new Date());
            // Expiry counts from now: with expires_in 3600 it is the current time plus 3,600,000
            // ms. A missing expires_in makes getLong throw, so the catch logs it and null is
            // returned.
            token.claims.setExpirationTime(new Date(new Date().getTime()
                    + object.getLong("expires_in") * MemoryToken.UNIT_MULTIPLIER));

            result = token;

        } catch (Exception ex) {
            Context.getCurrentLogger()
                .log(Level.SEVERE, "Failed to deserialize a Representation to a token.", ex);
        } finally {
            // Consume the stream, reducing the number of dangling connections
            // on the server
            if (representation != null) {
                try {
                    // Runs on success and failure alike; exhaust reads the rest of the entity so
                    // the connection can be released.
                    representation.exhaust();
                } catch (IOException ex) {
                    Context.getCurrentLogger().log(Level.WARNING, "Cannot exhaust a representation", ex);
                }
            }
        }
        return result;
    }
}
