package com.cydenex.datastore.oauth.mac;

/**
 * HMAC algorithms of MAC tokens. The constant name is the JCA name of the algorithm and
 * the OAuth name is its value in token responses and configuration.
 */
public enum HmacAlgorithm {

    /**
     * The constant name is passed to the JCA as is, so renaming a constant changes the algorithm
     * looked up. The string is the value configuration and token responses must carry.
     */
    HmacSHA1("hmac-sha-1"),
    HmacSHA256("hmac-sha-256");

    private final String oauthName;

    private HmacAlgorithm(String oauthName) {
        this.oauthName = oauthName;
    }

    /**
     * Returns the OAuth name of the algorithm, e.g. "hmac-sha-256".
     *
     * @return the OAuth name.
     */
    public String getOAuthName() {
        return oauthName;
    }

    /**
     * Finds the algorithm by its JCA name (e.g. "HmacSHA256") or its OAuth name
     * (e.g. "hmac-sha-256"), ignoring case.
     *
     * @param name the algorithm name.
     * @return the algorithm, or null for a null or unknown name.
     */
    public static HmacAlgorithm toHmacAlgorithm(String name) {
        if (name != null) {
            for (HmacAlgorithm algorithm : values()) {
                // Case is ignored, so "HMACSHA256" and "HMAC-SHA-256" both match.
                if (algorithm.name().equalsIgnoreCase(name) || algorithm.oauthName.equalsIgnoreCase(name)) {
                    return algorithm;
                }
            }
        }
        return null;
    }
}
