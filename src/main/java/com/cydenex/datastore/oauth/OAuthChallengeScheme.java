/*
 * Resolves challenge schemes by name, ignoring case, across Restlet's built-in schemes and the
 * Bearer and MAC schemes defined here. The lookup map is filled once in a static initializer and
 * then wrapped as unmodifiable. valueOf never returns null: a name it does not know yields a new
 * scheme object.
 */
package com.cydenex.datastore.oauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.restlet.data.ChallengeScheme;

public final class OAuthChallengeScheme {

	/**
	 * Its name is "HTTP_Bearer", and "Bearer" is the technical name used in the header.
	 */
	public static final ChallengeScheme HTTP_OAUTH_BEARER = new ChallengeScheme("HTTP_Bearer", "Bearer", "OAuth 2.0 bearer token authentication");
	  
	public static final ChallengeScheme HTTP_OAUTH_MAC = new ChallengeScheme("HTTP_MAC", "Mac", "OAuth 2.0 message authentication code authentication");

	/**
	 * Keys are scheme names in lower case.
	 */
	private static Map<String, ChallengeScheme> SCHEMES;
	
	static {
		Map<String, ChallengeScheme> schemes = new HashMap<String,ChallengeScheme>();
		schemes.put(ChallengeScheme.CUSTOM.getName().toLowerCase(), ChallengeScheme.CUSTOM);
		schemes.put(ChallengeScheme.FTP_PLAIN.getName().toLowerCase(), ChallengeScheme.FTP_PLAIN);
		schemes.put(ChallengeScheme.HTTP_AWS_S3.getName().toLowerCase(), ChallengeScheme.HTTP_AWS_S3);
		schemes.put(ChallengeScheme.HTTP_AZURE_SHAREDKEY.getName().toLowerCase(), ChallengeScheme.HTTP_AZURE_SHAREDKEY);
		schemes.put(ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE.getName().toLowerCase(), ChallengeScheme.HTTP_AZURE_SHAREDKEY_LITE);
		schemes.put(ChallengeScheme.HTTP_BASIC.getName().toLowerCase(), ChallengeScheme.HTTP_BASIC);
		schemes.put(ChallengeScheme.HTTP_COOKIE.getName().toLowerCase(), ChallengeScheme.HTTP_COOKIE);
		schemes.put(ChallengeScheme.HTTP_DIGEST.getName().toLowerCase(), ChallengeScheme.HTTP_DIGEST);
		schemes.put(ChallengeScheme.HTTP_NTLM.getName().toLowerCase(), ChallengeScheme.HTTP_NTLM);
		schemes.put(ChallengeScheme.HTTP_OAUTH.getName().toLowerCase(), ChallengeScheme.HTTP_OAUTH);
		schemes.put(ChallengeScheme.POP_BASIC.getName().toLowerCase(), ChallengeScheme.POP_BASIC);
		schemes.put(ChallengeScheme.POP_DIGEST.getName().toLowerCase(), ChallengeScheme.POP_DIGEST);
		schemes.put(ChallengeScheme.SDC.getName().toLowerCase(), ChallengeScheme.SDC);
		schemes.put(ChallengeScheme.SMTP_PLAIN.getName().toLowerCase(), ChallengeScheme.SMTP_PLAIN);

		// Keys become "http_bearer" and "http_mac", so valueOf("HTTP_MAC") finds the MAC scheme,
		// but valueOf("Mac") does not.
		schemes.put(HTTP_OAUTH_BEARER.getName().toLowerCase(), HTTP_OAUTH_BEARER);
		schemes.put(HTTP_OAUTH_MAC.getName().toLowerCase(), HTTP_OAUTH_MAC);

		SCHEMES = Collections.unmodifiableMap(schemes);
	}
	
	/**
	 * A null name throws IllegalArgumentException. An unknown name builds a fresh scheme with no
	 * technical name on every call, so valueOf("Foo") twice returns two distinct objects.
	 */
	public static ChallengeScheme valueOf(String name) {
		if(name == null)
			throw new IllegalArgumentException("ChallengeScheme.valueOf(name) name must not be null");
		ChallengeScheme result = SCHEMES.get(name.toLowerCase());
		
		if(result == null)
			result = new ChallengeScheme(name, null, null);
		
		return result;
	}
	
}
