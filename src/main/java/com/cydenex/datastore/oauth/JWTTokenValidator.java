/*
 * Checks access tokens of the kind JWTProducer makes. The raw challenge value is read as an
 * RSA-encrypted JWT when a private key is set, or as a plain JWT when it is not. The claims are
 * then checked for issuer, for an audience matching a URI derived from the request, for expiry and
 * for not-before. Every failure becomes an OAuthException with invalid_token, so callers see one
 * kind of error.
 */
package com.cydenex.datastore.oauth;

import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.restlet.Request;
import org.restlet.data.ChallengeMessage;
import org.restlet.data.Reference;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;

public class JWTTokenValidator extends TokenValidator {

	private String issuer;
	private RSAPrivateKey decryptKey;
	
	public JWTTokenValidator(Reference issuer, RSAPrivateKey decryptKey) {
		// Uses the host domain, as JWTProducer does, so issuers built from the same Reference
		// compare equal.
		this(issuer == null ? null : issuer.getHostDomain(), decryptKey);
	}
	
	public JWTTokenValidator(String issuer, RSAPrivateKey decryptKey) {
		this.setIssuer(issuer);
		this.setDecryptionKey(decryptKey);
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public RSAPrivateKey getDecryptionKey() {
		return decryptKey;
	}

	public void setDecryptionKey(RSAPrivateKey decryptKey) {
		this.decryptKey = decryptKey;
	}

	@Override
	public void validate(ChallengeMessage challenge, Request request)
			throws OAuthException {
		// The base checks run before the token is decoded.
		super.validate(challenge, request);
		ReadOnlyJWTClaimsSet claimsSet = getJWTClaimsSet(challenge.getRawValue());
		
		validateJWTClaimsSet(request, claimsSet);
	}

	/**
	 * A null claims set (no raw token) or a missing issuer claim throws NullPointerException,
	 * which the catch turns into invalid_token.
	 */
	protected void validateJWTClaimsSet(Request request, ReadOnlyJWTClaimsSet jwtClaims) throws OAuthException {
		try {
			if (!jwtClaims.getIssuer().equals(getIssuer())) {
				throw new OAuthException(OAuthError.invalid_token,	"Unrecognized token issuer.", null);
			}
	
			// Audiences match case-insensitively, and one match between any allowed audience and
			// any claimed audience is enough. If either list is empty the token is rejected.
			boolean allowed = false;
			List<String> allowedAudiences = getAllowedAudiences(request);
			if(!allowedAudiences.isEmpty() && jwtClaims.getAudience() != null) {
				for(int i=0; i < allowedAudiences.size() && !allowed; i++) {
					String allowedAudience = allowedAudiences.get(i);
					for(String audience : jwtClaims.getAudience()) {
						if(audience.equalsIgnoreCase(allowedAudience)) {
							allowed = true;
							break;
						}
					}
				}
			}
	
			if (!allowed) {
				throw new OAuthException(OAuthError.invalid_token, 
						"The resource server is not the intended audience.", null);
			}
			// Times are compared in milliseconds, and a token is rejected at or after exp. A
			// missing exp skips this check.
			if (jwtClaims.getExpirationTime() != null && 
					System.currentTimeMillis() >= jwtClaims.getExpirationTime().getTime()) {
				throw new OAuthException(OAuthError.invalid_token, "The token expired.", null);
			}
			// Uses <=, so a token presented at exactly its nbf instant is still rejected.
			if (jwtClaims.getNotBeforeTime() != null && 
					System.currentTimeMillis() <= jwtClaims.getNotBeforeTime().getTime()) {
				throw new OAuthException(OAuthError.invalid_token, "The token cannot be accepted.", null);
			}
		} catch(NullPointerException ex) {
			throw new OAuthException(OAuthError.invalid_token, "Invalid JWT claims", null);
		}
	}
	
	protected List<String> getAllowedAudiences(Request request) {
		List<String> result = new ArrayList<String>();
		
		if(request != null) {
			Reference ref = request.getResourceRef();
			
			String uri = (ref == null) ? null : ref.getHostIdentifier();
			if(uri != null) {
				result.add(uri);
				
				// Adds the other slash form of the host identifier.
				if(!uri.endsWith("/"))
					result.add(uri + "/");
				else
					result.add(uri.substring(0, uri.length() - 1));
			}
			
			if(ref != null && ref.getPath() != null) {
				String[] paths = ref.getPath().split("/");
				for(String path : paths) {
					// Skips empty segments, such as the one before a leading slash or between
					// doubled slashes.
					if(path.length() > 0) {
						if(!uri.endsWith("/"))
							uri += "/";
						
						uri += path;
						result.add(uri);
						
						if(!uri.endsWith("/"))
							result.add(uri + "/");
						else
							result.add(uri.substring(0, uri.length() - 1));
					}
				}
				
				if(ref.getQuery() != null) {
					// Drops any trailing slash so the query attaches directly to the last segment.
					if(uri.endsWith("/"))
						uri = uri.substring(0, uri.length() - 1);
					uri += "?" + ref.getQuery();
					result.add(uri);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null for a null token. The parse mode depends only on whether a decryption key is
	 * set, so with a key a plain token fails to parse. Any parse or decryption error becomes
	 * invalid_token.
	 */
	protected ReadOnlyJWTClaimsSet getJWTClaimsSet(String accessToken) throws OAuthException {
		ReadOnlyJWTClaimsSet result = null;
		
		if(accessToken != null) {
			try {
				if(getDecryptionKey() == null) {
					PlainJWT jwt = PlainJWT.parse(accessToken);
					result = jwt.getJWTClaimsSet();
				} else {
					EncryptedJWT jwt = EncryptedJWT.parse(accessToken);
					RSADecrypter decrypter = new RSADecrypter(getDecryptionKey());
					jwt.decrypt(decrypter);
					result = jwt.getJWTClaimsSet();
				}
			} catch (Exception ex) {
				throw new OAuthException(OAuthError.invalid_token, 
						"The access token was not a valid encrypted JWT", null);
			}
		}
		
		return result;
	}
}
