package com.cydenex.datastore.oauth.mac;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;

/**
 * Makes MAC keys and computes the keyed digests of MAC token requests. A MAC key is
 * used as text: its UTF-8 bytes are the HMAC key on both the client and the server.
 */
public final class HmacUtils {

    private HmacUtils() {
    }

    /**
     * Generates a random MAC key for the algorithm.
     *
     * @param algorithm the HMAC algorithm.
     * @return the Base64 text of a new key.
     * @throws GeneralSecurityException if the algorithm is not available.
     */
    public static String generateSecret(HmacAlgorithm algorithm) throws GeneralSecurityException {
        // The JCA name of the constant selects the generator. The key size is the provider's
        // default.
        KeyGenerator generator = KeyGenerator.getInstance(algorithm.name());
        // The Base64 text, not the decoded bytes, is the key that computeHmac later uses.
        return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
    }

    /**
     * Computes the HMAC of the input with the key.
     *
     * @param macKey the MAC key text.
     * @param algorithm the HMAC algorithm.
     * @param input the text to digest.
     * @return the digest bytes.
     * @throws OAuthException if the key, algorithm or input is missing or the digest fails.
     */
    public static byte[] computeHmac(String macKey, HmacAlgorithm algorithm, String input) throws OAuthException {
        // These are checked up front so that a missing part is reported as invalid_request, not as
        // a NullPointerException from the JCA.
        if (macKey == null || algorithm == null || input == null) {
            throw new OAuthException(OAuthError.invalid_request, "Missing MAC key, algorithm or input.", null);
        }
        try {
            Mac mac = Mac.getInstance(algorithm.name());
            // An empty key makes SecretKeySpec throw IllegalArgumentException, which the catch
            // below does not cover.
            mac.init(new SecretKeySpec(macKey.getBytes(StandardCharsets.UTF_8), algorithm.name()));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            throw new OAuthException(OAuthError.server_error, "Unable to compute the keyed message digest.", null);
        }
    }

    /**
     * Computes the "mac" value of a MAC authorization header.
     *
     * @param macAlgorithm the JCA or OAuth name of the algorithm, e.g. "hmac-sha-256".
     * @param macKey the MAC key text.
     * @param input the MAC input string.
     * @return the Base64 text of the digest.
     * @throws OAuthException for an unknown algorithm or a missing key or input.
     */
    public static String computeSignature(String macAlgorithm, String macKey, String input) throws OAuthException {
        HmacAlgorithm algorithm = HmacAlgorithm.toHmacAlgorithm(macAlgorithm);
        if (algorithm == null) {
            throw new OAuthException(OAuthError.invalid_request, "Unsupported MAC algorithm: " + macAlgorithm, null);
        }
        // The result is padded standard Base64. A 32-byte SHA-256 digest gives 44 characters, and
        // a 20-byte SHA-1 digest gives 28.
        return Base64.getEncoder().encodeToString(computeHmac(macKey, algorithm, input));
    }
}
