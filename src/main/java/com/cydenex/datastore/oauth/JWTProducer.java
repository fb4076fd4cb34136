/*
 * Builds OAuth access tokens and ID tokens as JWTs. If an RSA public key is set, the token is
 * encrypted to that key; otherwise it is serialized as a plain, unsigned JWT. Every constructor
 * leads to the five-argument one, which hands the issuer to TokenProducer and then sets the key,
 * lifetime, algorithm and encryption method. Constructors that take a Reference reduce it to its
 * host domain first. Both generate methods take their base claims from the inherited
 * getJWTClaimsSet, and the session key provider and refresh-token flag are only stored and exposed
 * here.
 */
package com.cydenex.datastore.oauth;

import com.cydenex.datastore.security.SessionAuthenticityTokenProvider;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Reference;

public class JWTProducer extends TokenProducer {

	/**
	 * Used as the lifetime by every constructor that is not given one explicitly.
	 */
	public static final long DEFAULT_TOKEN_LIFETIME = 3600;  // 1 hour, in seconds
	
	private JWEAlgorithm algorithm;
	private EncryptionMethod encryptionMethod;
	private SessionAuthenticityTokenProvider sessionKeyProvider;
	private RSAPublicKey publicKey;
	private boolean updateRefreshToken = true;
	
	public JWTProducer(Reference issuer, RSAPublicKey publicKey) {
		// A null Reference gives a null issuer instead of throwing.
		this(issuer == null ? null : issuer.getHostDomain(), publicKey);
	}

	public JWTProducer(String issuer, RSAPublicKey publicKey) {
		// Defaults to RSA-OAEP key wrapping with AES-128-GCM content encryption.
		this(issuer, publicKey, JWEAlgorithm.RSA_OAEP, EncryptionMethod.A128GCM, DEFAULT_TOKEN_LIFETIME);
	}


	public JWTProducer(Reference issuer, RSAPublicKey publicKey,  
			JWEAlgorithm algorithm, EncryptionMethod method) {

		this(issuer == null ? null : issuer.getHostDomain(), publicKey, algorithm, method);
	}
	

	public JWTProducer(String issuer, RSAPublicKey publicKey,  
			JWEAlgorithm algorithm, EncryptionMethod method) {

		this(issuer, publicKey, algorithm, method, DEFAULT_TOKEN_LIFETIME);
	}
	

	public JWTProducer(Reference issuer, RSAPublicKey publicKey, JWEAlgorithm algorithm, EncryptionMethod method, long tokenLifetime) {
		this(issuer == null ? null : issuer.getHostDomain(), publicKey, algorithm, method, tokenLifetime);
	}

	public JWTProducer(String issuer, RSAPublicKey publicKey, JWEAlgorithm algorithm, EncryptionMethod method, long tokenLifetime) {
		super(issuer);
		// A null key is allowed, and it makes both generate methods emit plain JWTs.
		setEncryptionKey(publicKey);
		setTokenLifetime(tokenLifetime);
		setAlgorithm(algorithm);
		setEncryptionMethod(method);
	}
		
	public RSAPublicKey getEncryptionKey() {
		return publicKey;
	}

	public void setEncryptionKey(RSAPublicKey encryptKey) {
		this.publicKey = encryptKey;
	}


	public JWEAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(JWEAlgorithm algorithm) {
		// A null argument is ignored, so the previously set algorithm stays in place.
		if(algorithm != null)
			this.algorithm = algorithm;
	}

	public EncryptionMethod getEncryptionMethod() {
		return encryptionMethod;
	}

	public void setEncryptionMethod(EncryptionMethod encryptionMethod) {
		// A null argument is ignored, as in setAlgorithm.
		if(encryptionMethod != null)
			this.encryptionMethod = encryptionMethod;
	}

	public SessionAuthenticityTokenProvider getSessionKeyProvider() {
		return sessionKeyProvider;
	}

	public void setSessionKeyProvider(SessionAuthenticityTokenProvider sessionKeyProvider) {
		this.sessionKeyProvider = sessionKeyProvider;
	}
	
	public void setUpdateRefreshToken(boolean updateRefreshToken) {
		this.updateRefreshToken = updateRefreshToken;
	}

	public boolean isUpdateRefreshToken() {
		return updateRefreshToken;
	}

	/**
	 * Adds the key id as "kid" and the session key as "mac_key" to the audience-based claims, and
	 * also puts the kid in the header so the receiver can tell which key applies.
	 */
	@Override
	public String generateAccessToken(String audience, String sessionKey, String kid) throws JOSEException {

		Map<String,Object> claims = new HashMap<String,Object>();
		claims.put("kid", kid);
		claims.put("mac_key", sessionKey);
		JWTClaimsSet jwtClaims = getJWTClaimsSet(claims, audience);
		// A random id, else plain tokens issued in the same second for the same audience are equal.
		jwtClaims.setJWTID(generateToken());

		JWEHeader header = new JWEHeader(getAlgorithm(), getEncryptionMethod());
		header.setKeyID(kid);

		// With no public key the claims, mac_key included, are written readable and unsigned as a
		// PlainJWT.
		if(getEncryptionKey() == null) {
			PlainJWT jwt = new PlainJWT(jwtClaims);
			return jwt.serialize();
		} else {
			EncryptedJWT jwt = new EncryptedJWT(header, jwtClaims);

			// Only the holder of the matching RSA private key, such as JWTTokenValidator's
			// decryption key, can read the result.
			RSAEncrypter encrypter = new RSAEncrypter(getEncryptionKey());
			jwt.encrypt(encrypter);

			return jwt.serialize();
		}
	}

	/**
	 * The caller supplies the claims here; unlike access tokens, no jti claim is added and the
	 * header carries no key id.
	 */
	@Override
	public String generateIdToken(Map<String,Object> claims, String audience) throws Exception {
		if(getEncryptionKey() == null) {
			PlainJWT jwt = new PlainJWT(getJWTClaimsSet(claims, audience));

			return jwt.serialize();
		} else {

			JWEHeader header = new JWEHeader(getAlgorithm(), getEncryptionMethod());
			// The claims set is built separately inside each branch, so exactly one is created per
			// call.
			EncryptedJWT jwt = new EncryptedJWT(header, getJWTClaimsSet(claims, audience));

			RSAEncrypter encrypter = new RSAEncrypter(getEncryptionKey());
			jwt.encrypt(encrypter);

			return jwt.serialize();
		}
	}

}
