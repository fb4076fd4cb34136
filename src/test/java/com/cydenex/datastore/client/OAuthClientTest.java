/*
 * Runs the OAuth client classes against a webapp whose database rows are inserted before every
 * test and removed after it. A fixture creates an OAuth client, a role with one scope, and a user
 * holding that role. The tests then cover password and client-credential logins, token refresh
 * after a 401, saving tokens through a serializer, logout revocation and a protected client
 * resource. Answer callbacks turn each asynchronous call into a blocking assertion.
 */
package com.cydenex.datastore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.cydenex.datastore.Webapp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.data.Cookie;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.util.Series;

/**
 * OAuthRestStoreClient and OAuthProtectedClientResource against the webapp with
 * client-oauth-datastore.xml. The user's role, like the default scope of client tokens, grants GET
 * on categories only.
 */
public class OAuthClientTest {

	private Connection sql;
	private Webapp webapp;

	@Before
	public void setUp() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		// Rows left by a run that stopped part way are removed first, so the inserts below do not
		// collide with existing keys.
		cleanUp();
		Statement st = sql.createStatement();
		String date = "'2024-01-01 00:00:00'";
		st.execute("INSERT INTO oauth_clients (oauth_client_id, client_secret, supported_flows, lastmoddate) VALUES"
				+ " ('client-app', 'app-secret', 14, " + date + "), ('client-rs', 'rs-secret', 0, " + date + ")");
		st.execute("INSERT INTO roles (role_id, description, lastmoddate) VALUES (990009, 'client-test', " + date + ")");
		st.execute("INSERT INTO scopes (scope_id, resource, methods, lastmoddate) VALUES ('client-test.categories',"
				+ " 'com.cydenex.datastore.example.CategoryServerResource', 1, " + date + ")");
		st.execute("INSERT INTO role_scopes (role_id, scope_id) VALUES (990009, 'client-test.categories')");
		// The password is stored as a jasypt StrongPasswordEncryptor digest of "pw", which the
		// login calls below send in plain text.
		st.execute("INSERT INTO accounts (username, password, role_id, lastmoddate) VALUES ('client-alice', '"
				+ new StrongPasswordEncryptor().encryptPassword("pw") + "', 990009, " + date + ")");
		// The webapp starts only after its rows exist, and each test gets its own webapp.
		webapp = new Webapp("client-oauth", "client-oauth-datastore.xml");
	}

	@After
	public void tearDown() throws Exception {
		webapp.stop();
		cleanUp();
		sql.close();
	}

	private void cleanUp() throws Exception {
		Statement st = sql.createStatement();
		// Tokens are deleted before their clients, and role links before the role and scope they
		// join.
		st.execute("DELETE FROM oauth_tokens WHERE client_id IN ('client-app', 'client-rs')");
		st.execute("DELETE FROM oauth_clients WHERE oauth_client_id IN ('client-app', 'client-rs')");
		st.execute("DELETE FROM accounts WHERE username = 'client-alice'");
		st.execute("DELETE FROM role_scopes WHERE role_id = 990009");
		st.execute("DELETE FROM scopes WHERE scope_id = 'client-test.categories'");
		st.execute("DELETE FROM roles WHERE role_id = 990009");
	}

	private OAuthRestStoreClient client(Token token) {
		// A null token makes the client obtain one itself, either through login or, with client
		// credentials set, on its first request.
		return new OAuthRestStoreClient(new Context(), webapp.url(""), webapp.url("token"), webapp.url("revoke"), token);
	}

	private OAuthRestStoreClient login(Token.Type type) throws Exception {
		OAuthRestStoreClient client = client(null);
		client.setClientCredentials("client-app", "app-secret");
		client.setTokenType(type);
		// get() blocks until the login finishes, so the returned client already holds the token.
		client.login("client-alice", "pw", new Answer()).get();
		return client;
	}

	private static Answer get(RestStoreClient client, List<Header> headers) {
		Answer answer = new Answer();
		client.get("categories", MediaType.APPLICATION_JSON, headers, answer);
		return answer;
	}

	@Test
	public void logsInForBearerAndMacTokensThatOpenTheResource() throws Exception {
		OAuthRestStoreClient bearer = login(Token.Type.BEARER);
		assertEquals("Bearer", bearer.getToken().getTokenType());
		get(bearer, null).body();

		OAuthRestStoreClient mac = login(Token.Type.MAC);
		assertEquals("mac", mac.getToken().getTokenType());
		get(mac, null).body();
		get(mac, null).body();

		// The token URL points at a path the webapp does not serve, so login fails, and the
		// failure carries the 404 from the token endpoint.
		OAuthRestStoreClient lost = new OAuthRestStoreClient(new Context(), webapp.url(""), webapp.url("none"), null);
		Answer missing = new Answer();
		lost.login("client-alice", "pw", missing);
		assertEquals(404, missing.status());
	}

	@Test
	public void requestsCarryTheirHeadersAndCookies() throws Exception {
		OAuthRestStoreClient client = login(Token.Type.BEARER);
		// The request differs from the one that succeeds in the first test only by this header, so
		// the 403 shows the header reached the server.
		assertEquals(403, get(client, Arrays.asList(new Header("X-Store-Action", "export"))).status());
		Series<Cookie> cookies = new Series<Cookie>(Cookie.class);
		cookies.add(new Cookie("auth_user", "client-alice"));
		Answer loggedIn = new Answer();
		// The session/logout route reads the auth_user cookie, so it succeeds only when the cookie
		// was sent along.
		client.get("session/logout?username=client-alice", null, MediaType.APPLICATION_JSON, null, cookies, loggedIn);
		loggedIn.body();
	}

	@Test
	public void getsAClientTokenAndRefreshesAfterA401() throws Exception {
		OAuthRestStoreClient client = client(null);
		client.setClientCredentials("client-app", "app-secret");
		get(client, null).body();
		Token token = client.getToken();
		// The token is rebuilt with an access token the server does not know but with the real
		// refresh token. The request then gets a 401, the client refreshes, retries and succeeds,
		// and afterwards it holds a different access token.
		Token expired = MemoryToken.deserialize(new JsonRepresentation("{\"access_token\":\"expired\",\"token_type\":\"Bearer\","
				+ "\"expires_in\":1,\"refresh_token\":\"" + token.getRefreshToken() + "\"}"));
		client.setToken(expired);
		get(client, null).body();
		assertNotEquals("expired", client.getToken().getAccessToken());
	}

	@Test
	public void serializerSavesTheLoginTokenForANewClientUntilLogout() throws Exception {
		final List<String> saved = new ArrayList<String>();
		OAuthRestStoreClient client = client(null);
		client.setTokenSerializer(new TokenSerializer() {

			@Override
			public void serialize(Token token) {
				// Each token change the client reports is recorded in order, with logout reported
				// as null.
				saved.add(token == null ? null : token.serialize());
			}
		});
		client.setClientCredentials("client-app", "app-secret");
		client.login("client-alice", "pw", new Answer()).get();
		// A second client built only from the first saved token can read categories, so the
		// serialized form round-trips.
		OAuthRestStoreClient restored = client(MemoryToken.deserialize(saved.get(0)));
		get(restored, null).body();

		Answer logout = new Answer();
		client.logout(logout);
		logout.ok();
		// The second serializer call came from logout and carried no token.
		assertNull(saved.get(1));
		// Logout revoked the token on the server, so the copy the restored client still holds now
		// gets a 401.
		assertEquals(401, get(restored, null).status());
	}

	@Test
	public void protectedResourceSendsBearerAsParameter() throws Exception {
		Token token = login(Token.Type.BEARER).getToken();
		OAuthProtectedClientResource resource = new OAuthProtectedClientResource(new Reference(webapp.url("categories")), token);
		// With the body method on, the resource sends its bearer token as a request parameter
		// rather than as a header, and the GET must still be authorized.
		resource.setUseBodyMethod(true);
		resource.get(MediaType.APPLICATION_JSON).exhaust();
	}
}
