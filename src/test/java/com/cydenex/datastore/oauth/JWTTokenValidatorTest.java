/*
 * Checks that access tokens from JWTProducer are accepted or refused by JWTTokenValidator for
 * Bearer challenges and by JWTMacTokenValidator for MAC challenges. The helpers build a GET
 * request to the audience URL, wrap a raw token in a Bearer challenge, or sign the request line,
 * timestamp and host with the MAC key. refused passes only when validation throws an
 * OAuthException. Each test varies one thing at a time: the RSA key, the issuer, the timestamp,
 * the signing key or the audience.
 */
package com.cydenex.datastore.oauth;

import static org.junit.Assert.fail;

import com.cydenex.datastore.oauth.mac.HmacAlgorithm;
import com.cydenex.datastore.oauth.mac.HmacUtils;
import com.cydenex.datastore.util.RSAKey;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Request;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.ext.oauth.OAuthException;

/**
 * Tokens of JWTProducer checked by JWTTokenValidator (Bearer) and JWTMacTokenValidator (MAC).
 */
public class JWTTokenValidatorTest {

	/**
	 * Serves both as the audience claim given to the producer and as the base of every test
	 * request, so the two match unless a test changes the audience.
	 */
	private static final String AUDIENCE = "http://localhost:8080/store";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void roundTripWithAndWithoutRsaKeyFiles() throws Exception {
		// A fresh 2048-bit RSA pair is written as raw DER encodings into temporary files, which
		// RSAKey reads back. The folder rule deletes the files after the test.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		File publicKey = folder.newFile("public.der");
		File privateKey = folder.newFile("private.der");
		Files.write(publicKey.toPath(), pair.getPublic().getEncoded());
		Files.write(privateKey.toPath(), pair.getPrivate().getEncoded());

		// The producer gets the public key and the validator the private key. The second pair
		// passes null file arguments to RSAKey instead.
		String encrypted = new JWTProducer("example.org", RSAKey.getPublic(publicKey)).generateAccessToken(AUDIENCE, null, null);
		new JWTTokenValidator("example.org", RSAKey.getPrivate(privateKey)).validate(bearer(encrypted), request());
		String plain = new JWTProducer("example.org", RSAKey.getPublic(null)).generateAccessToken(AUDIENCE, null, null);
		new JWTTokenValidator("example.org", RSAKey.getPrivate(null)).validate(bearer(plain), request());

		// A validator with no key must refuse the token made with the public key. A validator
		// expecting issuer other.org must refuse a token issued by example.org.
		refused(new JWTTokenValidator("example.org", null), bearer(encrypted));
		refused(new JWTTokenValidator("other.org", null), bearer(plain));
	}

	@Test
	public void macValidatorAcceptsSignedRequestThenRefusesStaleTimestamp() throws Exception {
		// The same validator and MemorySessionManager are used for all three calls below, so the
		// later calls follow the first one.
		JWTMacTokenValidator validator = new JWTMacTokenValidator("example.org", null, new MemorySessionManager());
		String kid = UUID.randomUUID().toString();
		String key = HmacUtils.generateSecret(HmacAlgorithm.HmacSHA256);
		String token = new JWTProducer("example.org", null).generateAccessToken(AUDIENCE, key, kid);
		long now = System.currentTimeMillis();

		validator.validate(mac(kid, now, token, key), request());
		// One second later, with a null access token and only the key id, the request is still
		// accepted.
		validator.validate(mac(kid, now + 1000, null, key), request());
		// A timestamp 600000 ms (ten minutes) in the past must be refused.
		refused(validator, mac(kid, now - 600000, null, key));
	}

	@Test
	public void macValidatorRefusesWrongSignatureAndWrongAudience() throws Exception {
		JWTMacTokenValidator validator = new JWTMacTokenValidator("example.org", null, new MemorySessionManager());
		String kid = UUID.randomUUID().toString();
		String key = HmacUtils.generateSecret(HmacAlgorithm.HmacSHA256);
		long now = System.currentTimeMillis();

		String token = new JWTProducer("example.org", null).generateAccessToken(AUDIENCE, key, kid);
		// The request is signed with a newly generated key, not the one embedded in the token.
		refused(validator, mac(kid, now, token, HmacUtils.generateSecret(HmacAlgorithm.HmacSHA256)));
		// The token's audience no longer matches the base of the request URL.
		token = new JWTProducer("example.org", null).generateAccessToken("http://elsewhere/store", key, kid);
		refused(validator, mac(kid, now, token, key));
	}

	private static Request request() {
		return new Request(Method.GET, AUDIENCE + "/items");
	}

	private static ChallengeResponse bearer(String token) {
		ChallengeResponse result = new ChallengeResponse(ChallengeScheme.HTTP_OAUTH_BEARER);
		result.setRawValue(token);
		return result;
	}

	/** A MAC header as the client makes it for GET /store/items on localhost. */
	private static ChallengeResponse mac(String kid, long ts, String accessToken, String key) throws Exception {
		// The signed text is the request line, the timestamp and the host, each ending in a
		// newline. It must describe the same GET of /store/items that request() builds.
		MacChallengeResponse mac = new MacChallengeResponse();
		mac.setKeyId(kid);
		mac.setTimestamp(ts);
		mac.setAccessToken(accessToken);
		mac.setMac(HmacUtils.computeSignature("hmac-sha-256", key, "GET /store/items HTTP/1.1\n" + ts + "\nlocalhost\n"));
		ChallengeResponse result = new ChallengeResponse(ChallengeScheme.HTTP_OAUTH_MAC);
		// getAuthenticator renders the fields as the raw header value that the validator parses.
		result.setRawValue(mac.getAuthenticator());
		return result;
	}

	/**
	 * Any OAuthException counts as a refusal, whatever its error code.
	 */
	private static void refused(TokenValidator validator, ChallengeResponse challenge) {
		try {
			validator.validate(challenge, request());
			fail("the token should be refused");
		} catch (OAuthException expected) {
		}
	}
}
