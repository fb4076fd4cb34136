/*
 * Drives the REST client library end to end: builds an OAuth client on the base URL, logs in,
 * creates a category, queries and counts it by name, deletes it by the returned key and logs out.
 * Each call gets a fresh Answer, a CompletableFuture that also implements both callback types, and
 * get() blocks until the callback completes it. The steps therefore run strictly in order, and a
 * failed call surfaces as an ExecutionException from get().
 */
package com.cydenex.datastore.example;

import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.client.AuthorizationCallback;
import com.cydenex.datastore.client.IdToken;
import com.cydenex.datastore.client.RestStore;
import com.cydenex.datastore.client.OAuthRestStoreClient;
import com.cydenex.datastore.client.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.json.JsonObjectElement;
import com.cydenex.datastore.schema.Query;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.restlet.Context;
import org.restlet.data.Reference;

/**
 * The client library against the started example webapp: logs in for an OAuth token, then creates
 * a category, queries and counts it, deletes it, and logs out.
 * <p>
 * Arguments: the store URL (ending in "/"), an OAuth client id and secret, a username and its
 * password.
 */
public class ClientExample {

	/**
	 * The answer of one call, as JSON text or an ID token, waited for with get().
	 */
	private static class Answer extends CompletableFuture<String> implements StoreCallback, AuthorizationCallback {

		@Override
		public void success(DataElement element, String resource) {
			try {
				// A null element completes with null; otherwise the representation's text is used,
				// and an I/O error while reading it fails the future instead.
				complete(element == null ? null : element.toRepresentation().getText());
			} catch (IOException ex) {
				completeExceptionally(ex);
			}
		}

		@Override
		public void failure(DatastoreException ex, String resource) {
			completeExceptionally(ex);
		}

		@Override
		public void success(IdToken idToken) {
			// Completes with the ID token string, or with null when no token is given.
			complete(idToken == null ? null : idToken.getIdToken());
		}

		@Override
		public void failure(DatastoreException ex) {
			completeExceptionally(ex);
		}
	}

	public static void main(String[] args) throws Exception {
		ExecutorService executor = Executors.newCachedThreadPool();
		// The token and revoke endpoints are the base URL plus "token" and "revoke", so args[0]
		// must end with "/"; the executor is handed to the client and shut down in the finally
		// block.
		OAuthRestStoreClient client = new OAuthRestStoreClient(new Context(), new Reference(args[0]),
				new Reference(args[0] + "token"), new Reference(args[0] + "revoke"), null, executor);
		client.setClientCredentials(args[1], args[2]);
		RestStore store = new RestStore(client);
		try {
			Answer login = new Answer();
			store.login(args[3], args[4], login);
			System.out.println("Logged in, id_token " + login.get());

			JsonObject category = new JsonObject();
			category.addProperty("name", "example");
			Answer created = new Answer();
			store.createElement(new JsonObjectElement(category), "categories", created);
			System.out.println("Created " + created.get());
			// The key is read from the created JSON's category_id, e.g.
			// {"category_id":7,"name":"example"} gives 7, which the delete step uses later.
			Object id = new JsonParser().parse(created.get()).getAsJsonObject().get("category_id").getAsLong();

			// The query and the count share this query, so both match categories named "example".
			Query query = new Query().fieldIsEqualTo("name", "example");
			Answer found = new Answer();
			store.performQuery(query, "categories", found);
			System.out.println("Found " + found.get());
			Answer count = new Answer();
			store.count(query, "categories", count);
			System.out.println("Count " + count.get());

			Answer deleted = new Answer();
			store.deleteElement(id, "categories", deleted);
			// Waited for only so that a failure surfaces; the result text is ignored.
			deleted.get();
			System.out.println("Deleted category " + id);

			Answer logout = new Answer();
			store.logout(logout);
			logout.get();
			System.out.println("Logged out");
		} finally {
			// After shutdown the pool accepts no new tasks, and its threads end once running tasks
			// finish, so the JVM can exit.
			executor.shutdown();
		}
	}
}
