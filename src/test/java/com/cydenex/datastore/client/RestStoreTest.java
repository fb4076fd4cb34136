/*
 * Runs the plain client and the RestStore wrapper against a webapp and a database connection that
 * all tests in the class share. Before each test, and again after the last one, rows named with
 * the client- prefix and the test account are deleted. Each call hands an Answer callback to the
 * client and then waits on it, so calls run one after another even though the client is
 * asynchronous.
 */
package com.cydenex.datastore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.Webapp;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.json.JsonObjectElement;
import com.cydenex.datastore.schema.Query;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.util.Series;

/**
 * RestStoreClient and RestStore against the webapp with client-basic-datastore.xml: the example's
 * categories and items, a Basic login endpoint and a route that reads the auth_user cookie.
 */
public class RestStoreTest {

	private static Webapp webapp;
	private static Connection sql;

	@BeforeClass
	public static void start() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		// One webapp serves the whole class, so tests rely only on the prefix cleanup for
		// isolation, not on a fresh server.
		webapp = new Webapp("client-basic", "client-basic-datastore.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		webapp.stop();
		// clean is an instance method because @Before needs one, so a throwaway instance runs it
		// from this static method.
		new RestStoreTest().clean();
		sql.close();
	}

	@Before
	public void clean() throws Exception {
		Statement st = sql.createStatement();
		// Items are deleted before categories, and the LIKE prefix limits the deletes to rows
		// these tests created.
		st.execute("DELETE FROM items WHERE name LIKE 'client-%'");
		st.execute("DELETE FROM categories WHERE name LIKE 'client-%'");
		st.execute("DELETE FROM accounts WHERE username = 'client-bob'");
	}

	private RestStoreClient client() {
		return new RestStoreClient(new Context(), webapp.url(""), webapp.url("login"));
	}

	@Test
	public void clientPostsGetsPutsAndDeletesWithQueriesAndCookies() throws Exception {
		RestStoreClient client = client();
		Answer created = new Answer();
		// A category is posted together with its nested items, and the answer carries the new
		// category_id.
		client.post("categories", "{\"name\":\"client-tools\",\"items\":[{\"name\":\"client-saw\",\"quantity\":5},"
				+ "{\"name\":\"client-nail\",\"quantity\":100}]}", created);
		assertNotNull(new JSONObject(created.body()).get("category_id"));

		Answer found = new Answer();
		// Sorting the two items by descending quantity puts client-nail (100) before client-saw
		// (5), so index 1 is the saw.
		client.get("items", new Query().fieldIsLike("name", "client-%").fieldIsOrderedBy("quantity", Query.Ordering.DESCENDING),
				MediaType.APPLICATION_JSON, null, found);
		JSONArray items = new JSONArray(found.body());
		assertEquals("client-nail", items.getJSONObject(0).getString("name"));
		long saw = items.getJSONObject(1).getLong("item_id");

		Answer put = new Answer();
		// PUT sends only the name, and the answer is the updated element carrying the new name.
		client.put("items/" + saw, "{\"name\":\"client-jigsaw\"}", put);
		assertEquals("client-jigsaw", new JSONObject(put.body()).getString("name"));
		Answer deleted = new Answer();
		client.delete("items", new Query().fieldIsEqualTo("name", "client-jigsaw"), deleted);
		deleted.body();
		Answer missing = new Answer();
		client.get("items/" + saw, missing);
		// The element deleted by the name query is gone, so reading it by id gives 404.
		assertEquals(404, missing.status());

		Series<Cookie> cookies = new Series<Cookie>(Cookie.class);
		cookies.add(new Cookie("auth_user", "client-bob"));
		Answer loggedIn = new Answer();
		client.get("session/logout?username=client-bob", null, MediaType.APPLICATION_JSON, null, cookies, loggedIn);
		loggedIn.body();
		Answer notLoggedIn = new Answer();
		client.get("session/logout?username=client-bob", null, MediaType.APPLICATION_JSON, null, null, notLoggedIn);
		// Without the auth_user cookie the same logout route fails, and the failure carries status
		// 500.
		assertEquals(500, notLoggedIn.status());
	}

	@Test
	public void storeCreatesReadsUpdatesQueriesCountsAndDeletes() throws Exception {
		RestStore store = new RestStore(client());
		Answer created = new Answer();
		store.createElement(element("{\"name\":\"client-tools\",\"items\":[{\"name\":\"client-saw\",\"quantity\":5},"
				+ "{\"name\":\"client-nail\",\"quantity\":100},{\"name\":\"client-axe\",\"quantity\":1}]}"), "categories", created);
		long category = new JSONObject(created.body()).getLong("category_id");
		Answer updated = new Answer();
		store.updateElement(category, element("{\"name\":\"client-gear\"}"), "categories", updated);
		updated.body();
		Answer read = new Answer();
		store.readElement(category, "categories", read);
		assertEquals("client-gear", new JSONObject(read.body()).getString("name"));

		// Ascending quantity with a limit of 2 selects client-axe (1) and client-saw (5), leaving
		// out client-nail (100).
		Query query = new Query().fieldIsLike("name", "client-%").fieldIsOrderedBy("quantity", Query.Ordering.ASCENDING).limitResultsTo(2);
		Answer count = new Answer();
		store.count(query, "items", count);
		// Counting with the same query gives 3, not 2, so the count ignores the query's limit.
		assertEquals("3", count.body());
		Answer found = new Answer();
		store.performQuery(query, "items", found);
		JSONArray items = new JSONArray(found.body());
		assertEquals(2, items.length());
		long axe = items.getJSONObject(0).getLong("item_id");
		long saw = items.getJSONObject(1).getLong("item_id");

		Answer increased = new Answer();
		// Incrementing the saw's quantity of 5 by 3 gives the 8 checked below.
		store.updateAtomicField(saw, "items", new Datastore.AtomicOperation("quantity", Datastore.AtomicOperation.Operator.INCREMENT, 3), increased);
		assertEquals(8, new JSONObject(increased.body()).getInt("quantity"));

		Answer deleted = new Answer();
		store.deleteElement(axe, "items", deleted);
		deleted.body();
		Answer deletedByQuery = new Answer();
		store.deleteElements(new Query().fieldIsEqualTo("name", "client-nail"), "items", deletedByQuery);
		deletedByQuery.body();
		Answer left = new Answer();
		store.performQuery(new Query().fieldIsLike("name", "client-%"), "items", left);
		// Of the three items, the axe was deleted by id and the nail by query, so only the saw is
		// left.
		assertEquals(1, new JSONArray(left.body()).length());
	}

	@Test
	public void loginWithBasicGetsAnIdTokenAndLogoutHasNothingToRevoke() throws Exception {
		Statement st = sql.createStatement();
		// The account is inserted with no role_id, and its password is stored as a jasypt digest
		// of "pw".
		st.execute("INSERT INTO accounts (username, password, lastmoddate) VALUES ('client-bob', '"
				+ new StrongPasswordEncryptor().encryptPassword("pw") + "', '2024-01-01 00:00:00')");
		RestStoreClient client = client();
		Answer login = new Answer();
		client.login("client-bob", "pw", login);
		// A Basic login answers with an ID token rather than an OAuth token.
		assertFalse(login.ok().idToken.getIdToken().isEmpty());
		Answer refused = new Answer();
		client.login("client-bob", "wrong", refused);
		// The wrong password is refused with 401.
		assertEquals(401, refused.status());
		Answer logout = new Answer();
		client.logout(logout);
		// After a Basic login there is no OAuth token to revoke, so logout fails with
		// NotAuthorizedException instead of succeeding.
		assertTrue(logout.await().error instanceof NotAuthorizedException);
	}

	private static JsonObjectElement element(String json) {
		// Parses the JSON text with Gson and wraps the resulting object as the element the store
		// methods take.
		return new JsonObjectElement((JsonObject) new JsonParser().parse(json));
	}
}
