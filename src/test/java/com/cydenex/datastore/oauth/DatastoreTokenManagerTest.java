/*
 * Exercises DatastoreTokenManager against a live database reached over JDBC. Before each test two
 * OAuth clients are inserted and a Datastore is opened; after each test their tokens and the
 * clients are deleted. The main test issues a Bearer token and a MAC token for one client. For
 * each token it checks lookup, refusal of a refresh by the other client, rotation of the refresh
 * token and revocation. A second test checks OAuthClient's flow bookkeeping without touching the
 * database.
 */
package com.cydenex.datastore.oauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.example.Account;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.restlet.ext.oauth.GrantType;
import org.restlet.ext.oauth.OAuthError;
import org.restlet.ext.oauth.OAuthException;
import org.restlet.ext.oauth.ResponseType;
import org.restlet.ext.oauth.internal.Client;
import org.restlet.ext.oauth.internal.Token;

/**
 * DatastoreTokenManager on the oauth_tokens table of MariaDB, for two clients of oauth_clients.
 */
public class DatastoreTokenManagerTest {

	private static final String URL = "jdbc:mysql://localhost:3306/datastore";

	private Connection sql;
	private Datastore datastore;

	@Before
	public void setUp() throws Exception {
		// A raw JDBC connection, separate from the Datastore, is used only to insert and remove
		// the fixture rows.
		sql = DriverManager.getConnection(URL, "datastore", "datastore");
		sql.createStatement().execute("INSERT INTO oauth_clients (oauth_client_id, client_secret, supported_flows, lastmoddate)"
				+ " VALUES ('token-test', 's', 14, '2024-01-01 00:00:00'), ('token-other', 's', 14, '2024-01-01 00:00:00')");
		datastore = new Datastore(URL, "datastore", "datastore");
	}

	@After
	public void tearDown() throws Exception {
		// The Datastore is closed before any row is deleted, and tokens are removed before the
		// clients they were issued to.
		datastore.closeConnection();
		sql.createStatement().execute("DELETE FROM oauth_tokens WHERE client_id IN ('token-test', 'token-other')");
		sql.createStatement().execute("DELETE FROM oauth_clients WHERE oauth_client_id IN ('token-test', 'token-other')");
		sql.close();
	}

	@Test
	public void issuesRefreshesValidatesAndRevokesBearerAndMacTokens() throws Exception {
		DatastoreClientManager clients = new DatastoreClientManager(datastore);
		Client client = clients.findById("token-test");
		// Tokens are produced by a JWTProducer with issuer example.org and a null key.
		DatastoreTokenManager manager = new DatastoreTokenManager(datastore, new JWTProducer("example.org", null), Account.class);
		String[] scopes = { "items", "categories" };
		Token bearer = manager.generateToken(client, "alice", scopes, "Bearer", "http://localhost/store");
		// This overload also takes the MAC algorithm name and a null argument before the audience.
		// The cast to MacToken exposes the key and key id.
		MacToken mac = (MacToken) manager.generateToken(client, "alice", scopes, "mac", "hmac-sha-256", null, "http://localhost/store");
		assertNotNull(mac.getMacKey());
		// A MAC token can be looked up by its key id as well as by its access token, and both
		// lookups must give the same access token.
		assertEquals(mac.getAccessToken(), manager.validateToken(mac.getKeyId()).getAccessToken());

		for (Token token : new Token[] { bearer, mac }) {
			// The cast to OAuthServerToken exposes the username and scope that the manager stored
			// with the token.
			OAuthServerToken found = (OAuthServerToken) manager.validateToken(token.getAccessToken());
			assertEquals("alice", found.getUsername());
			assertEquals(token.getTokenType(), found.getTokenType());
			assertArrayEquals(scopes, found.getScope());
			try {
				// token-other never received this refresh token, so the manager must refuse it
				// with invalid_grant, not with invalid_token.
				manager.refreshToken(clients.findById("token-other"), token.getRefreshToken(), null);
				fail("another client's refresh token should be refused");
			} catch (OAuthException expected) {
				assertEquals(OAuthError.invalid_grant, expected.getError());
			}

			// Refreshing narrows the scope to items alone. The result must carry a new refresh
			// token, and the old refresh token must stop validating.
			Token refreshed = manager.refreshToken(client, token.getRefreshToken(), new String[] { "items" });
			assertNotEquals(token.getRefreshToken(), refreshed.getRefreshToken());
			invalid(manager, token.getRefreshToken());
			manager.validateToken(refreshed.getAccessToken());
			// revokeToken gets a null second argument. Afterwards the refreshed access token must
			// fail validation.
			manager.revokeToken(refreshed.getAccessToken(), null);
			invalid(manager, refreshed.getAccessToken());
		}
	}

	@Test
	public void clientAllowsOnlyTheFlowsItWasGiven() {
		OAuthClient client = new OAuthClient("flows");
		client.addSupportedFlow(ResponseType.code);
		client.addSupportedFlow(GrantType.password);
		// password is added twice, and the checks below must still hold with the duplicate.
		client.addSupportedFlow(GrantType.password);
		assertTrue(client.isResponseTypeAllowed(ResponseType.code));
		assertTrue(client.isGrantTypeAllowed(GrantType.password));
		assertFalse(client.isGrantTypeAllowed(GrantType.client_credentials));
		assertFalse(client.isResponseTypeAllowed(ResponseType.token));
		// With no redirect URI added, the getter gives an empty array, not null.
		assertEquals(0, client.getRedirectURIs().length);
	}

	/**
	 * Passes only when validateToken throws an OAuthException whose error is invalid_token. A
	 * token that still validates fails the test.
	 */
	private static void invalid(DatastoreTokenManager manager, String token) {
		try {
			manager.validateToken(token);
			fail("the token should be invalid");
		} catch (OAuthException expected) {
			assertEquals(OAuthError.invalid_token, expected.getError());
		}
	}
}
