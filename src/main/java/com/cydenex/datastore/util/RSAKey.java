package com.cydenex.datastore.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Reads the RSA key pair that encrypts and decrypts tokens. Key files are DER encoded:
 * the public key as X.509 SubjectPublicKeyInfo, the private key as unencrypted PKCS#8.
 */
public final class RSAKey {

    /**
     * Holds only static readers and is never instantiated.
     */
    private RSAKey() {
    }

    /**
     * Reads a DER X.509 RSA public key.
     *
     * @param file the key file, or null.
     * @return the public key, or null for a null file (tokens are then not encrypted).
     * @throws IllegalArgumentException if the file cannot be read as an RSA public key.
     */
    public static RSAPublicKey getPublic(File file) {
        if (file == null) {
            return null;
        }
        try {
            // The whole file is taken as raw DER. A PEM text file is not decoded and fails in
            // generatePublic.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Files.readAllBytes(file.toPath()));
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalArgumentException("Cannot read RSA public key " + file, ex);
        }
    }

    /**
     * Reads a DER PKCS#8 RSA private key.
     *
     * @param file the key file, or null.
     * @return the private key, or null for a null file (tokens are then not encrypted).
     * @throws IllegalArgumentException if the file cannot be read as an RSA private key.
     */
    public static RSAPrivateKey getPrivate(File file) {
        if (file == null) {
            return null;
        }
        try {
            // Only unencrypted PKCS#8 is accepted here. A PKCS#1 or password-protected key file
            // fails in generatePrivate.
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath()));
            return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalArgumentException("Cannot read RSA private key " + file, ex);
        }
    }
}
