/*
 * Maps the Store operations onto REST calls sent through a RestStoreClient, which runs each
 * request on its executor, so every method returns before the request finishes. Each operation
 * builds a path from the resource name, plus the id and action segments where they are given. The
 * response reaches the caller's StoreCallback through getCallback, which parses the JSON body with
 * Gson into the DataElement of the same kind and adds the resource name. Most methods send nothing
 * when the resource is null and report a ResourceNotFoundException instead. Login and logout are
 * passed straight to the client.
 */
package com.cydenex.datastore.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.NullElement;
import com.cydenex.datastore.Store;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.QueryParseException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.json.JsonArrayElement;
import com.cydenex.datastore.json.JsonObjectElement;
import com.cydenex.datastore.json.JsonPrimitiveElement;
import com.cydenex.datastore.representation.GsonRepresentation;
import com.cydenex.datastore.representation.ModelRepresentation;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;

/**
 * Holds one client for its whole life, and results come back only through callbacks on the
 * client's executor threads.
 */
public class RestStore implements Store {
	
	private final RestStoreClient client;
	
	/**
	 * The string is parsed as given, and no trailing slash is added here, unlike in
	 * RestStoreClient's string constructor.
	 */
	public RestStore(Context context, String uri) {
		this(context, new Reference(uri));
	}
	
	public RestStore(Context context, Reference storeRef) {
		this(context, storeRef, null);
	}
	
	/**
	 * Builds a new client, which then owns its own cached thread pool.
	 */
	public RestStore(Context context, Reference storeRef, Reference authRef) {
		this(new RestStoreClient(context, storeRef, authRef));
	}
	
	/**
	 * Rejecting null here lets every other method call getClient() without a check.
	 */
	public RestStore(RestStoreClient client) {
		if (client == null)
			throw new NullPointerException("REST client cannot be null");
		this.client = client;
	}
	
	public RestStoreClient getClient() {
		return client;
	}
	
	@Override
	public void createElement(DataElement element, String resource, StoreCallback callback) {
		if (resource != null) {
			// A null element is sent as a POST with no body.
			getClient().post(resource, element == null ? null : element.toRepresentation(), getCallback(resource, callback));
		}
		else if (callback != null) {
			// Nothing is sent, and the failure carries the null resource name.
			callback.failure(new ResourceNotFoundException(resource), resource);
		}
	}

	@Override
	public void readElement(Object id, String resource, StoreCallback callback) {
		if (resource != null) {
			Reference ref = new Reference(resource);
			// With an id the path becomes resource/id, so "users" and 42 give "users/42"; without
			// one the request goes to the bare resource path.
			ref = id == null ? ref : ref.addSegment(id.toString());
			getClient().get(ref.toString(), getCallback(resource, callback));
		}
		else if (callback != null) {
			callback.failure(new ResourceNotFoundException(resource), resource);
		}
	}

	@Override
	public void updateElement(Object id, DataElement element, String resource, StoreCallback callback) {
		// Both resource and id are required, and the failure names the id when one was given.
		if (resource != null && id != null) {
			Reference ref = new Reference(resource);
			ref = id == null ? ref : ref.addSegment(id.toString());
			getClient().put(ref.toString(), element == null ? null : element.toRepresentation(), getCallback(resource, callback));
		}
		else if (callback != null) {
			callback.failure(new ResourceNotFoundException(resource, id == null ? null : id.toString()), resource);
		}
	}

	@Override
	public void deleteElement(Object id, String resource, StoreCallback callback) {
		if (resource != null) {
			Reference ref = new Reference(resource);
			// Without an id the DELETE targets the bare resource path.
			ref = id == null ? ref : ref.addSegment(id.toString());
			getClient().delete(ref.toString(), getCallback(resource, callback));
		}
		else if (callback != null) {
			callback.failure(new ResourceNotFoundException(resource), resource);
		}
	}

	@Override
	public void deleteElements(Query query, String resource, StoreCallback callback) {
		// The query check runs first, so a call with neither a query nor a resource reports a
		// QueryParseException.
		if (query == null && callback != null) {
			callback.failure(new QueryParseException("No query to perform."), resource);
			return;
		}
		
		if (resource != null) {
			// The client attaches the query to the request reference, so a single DELETE carries
			// it.
			getClient().delete(resource, query, getCallback(resource, callback));
		}
		else if (callback != null) {
			callback.failure(new ResourceNotFoundException(resource), resource);
		}
	}

	@Override
	public void performQuery(Query query, String resource, StoreCallback callback) {
		// The resource is not checked here; it is handed to the client as is.
		getClient().get(resource, query, MediaType.APPLICATION_JSON, null, getCallback(resource, callback));
	}

	@Override
	public void count(Query query, final String resource, final StoreCallback callback) {
		// A limit of zero asks for no rows, so only the size of the response is used as the count.
		// The caller's limit is put back once the query is in the request reference.
		Long limit = query == null ? null : query.getRange().get("high");
		// A null query is replaced by a new one that is limited to zero rows.
		Query q = query == null ? new Query().limitResultsTo(0L) : query.limitResultsTo(0L);
		getClient().get(resource, q, MediaType.APPLICATION_JSON, null, 
				new RestCallback() {

					@Override
					public void success(Representation entity) {
						if (callback != null) {
							// A null response counts as 0, and the count is returned as a JSON
							// number primitive.
							long size = entity == null ? 0L : entity.getSize();
							JsonPrimitive primitive = new JsonPrimitive(size);
							callback.success(new JsonPrimitiveElement(primitive), resource);
						}
					}

					@Override
					public void failure(DatastoreException ex) {
						if (callback != null) {
							callback.failure(ex, resource);
						}
					}

				});
		if (query != null) {
			query.getRange().put("high", limit);
		}
	}

	@Override
	public void updateAtomicField(Object id, String resource, Datastore.AtomicOperation operation, StoreCallback callback) {
		// Wraps the single operation in a list, so both entry points share one request path.
		updateAtomicFields(id, resource, Arrays.asList(operation), callback);
	}

	@Override
	public void updateAtomicFields(Object id, String resource, List<Datastore.AtomicOperation> operations, StoreCallback callback) {
		if (id != null && resource != null && operations != null) {
			// Each operation becomes one field from operand to value, so operand "visits" with
			// value 1 gives {"visits":1}; a repeated operand replaces the earlier field.
			JsonObject body = new JsonObject();
			for (Datastore.AtomicOperation operation : operations) {
				body.add(operation.getOperand(), new JsonPrimitive(operation.getValue()));
			}
			// Sent as a PUT to resource/id, the same path updateElement uses.
			getClient().put(new Reference(resource).addSegment(id.toString()).toString(), body.toString(), getCallback(resource, callback));
		}
		else if (callback != null) {
			callback.failure(new ResourceNotFoundException(resource, id == null ? null : id.toString()), resource);
		}
	}

	@Override
	public void login(String username, String password, AuthorizationCallback callback) {
		getClient().login(username, password, callback);
	}

	@Override
	public void logout(AuthorizationCallback callback) {
		getClient().logout(callback);
	}
	
	@SuppressWarnings("deprecation")
	public void performAction(Method method, Object id, String resource, String action, Object entity, StoreCallback callback) {
		if (resource != null) {
			Reference ref = new Reference(resource);
			ref = id == null ? ref : ref.addSegment(id.toString());
			if (action != null) {
				// Empty pieces are skipped, so "/approve" adds only "approve" and "a//b/" adds "a"
				// and "b".
				String[] segments = action.split("/");
				for (String segment : segments) {
					if (!segment.isEmpty()) {
						// addSegment changes ref in place, so its return value does not need to be
						// kept.
						ref.addSegment(segment);
					}
				}
			}
			
			Representation body = null;
			// Checked in this order: JsonElement, Model and DataElement each get their own
			// representation, and any other non-null object is serialised by Gson using its
			// runtime class.
			if (entity instanceof JsonElement) {
				body = new GsonRepresentation((JsonElement)entity);
			}
			else if (entity instanceof Model) {
				body = new ModelRepresentation((Model)entity);
			}
			else if (entity instanceof DataElement) {
				body = ((DataElement)entity).toRepresentation();
			}
			else if (entity != null) {
				String json = new Gson().toJson(entity, entity.getClass());
				body = new JsonRepresentation(json);
			}
			// Resolves the path against the client's base reference here, because this request
			// does not go through the client's verb methods.
			getClient().request(new RestRequest(method, new Reference(getClient().getReference(), ref.toString()), 
					body, getCallback(resource, callback)));
		}
		else if (callback != null) {
			callback.failure(new ResourceNotFoundException(resource, id == null ? null : id.toString()), resource);
		}
	}
	
	/**
	 * On success the body is parsed before the StoreCallback sees it, and parse or read errors are
	 * turned into failures so they do not escape on the executor thread. A null callback makes
	 * both paths do nothing, but the request is still sent.
	 */
	protected RestCallback getCallback(final String resource, final StoreCallback callback) {
		return new RestCallback() {

			@Override
			public void success(Representation entity) {
				if (callback != null) {
					try {
						callback.success(RestStore.this.getDataElement(entity), resource);
					} catch (JsonParseException ex) {
						callback.failure(new DatastoreException(ex), resource);
					} catch (IOException e) {
						callback.failure(new DatastoreException(e), resource);
					}
				}
			}

			@Override
			public void failure(DatastoreException ex) {
				if (callback != null) {
					callback.failure(ex, resource);
				}
			}
		};
	}
	
	/**
	 * Reads the whole body as one JSON value and maps it to the matching element, so [1,2] gives a
	 * JsonArrayElement; a null or empty body returns null, not NullElement.
	 */
	private DataElement getDataElement(Representation representation) throws JsonParseException, IOException {
		DataElement result = null;
		if (representation != null && !representation.isEmpty()) {
			JsonReader reader = new JsonReader(representation.getReader());
			JsonElement element = new JsonParser().parse(reader);
			// Drains any bytes the parser left unread.
			representation.exhaust();
			if (element.isJsonArray()) {
				result = new JsonArrayElement(element.getAsJsonArray());
			}
			else if (element.isJsonObject()) {
				result = new JsonObjectElement(element.getAsJsonObject());
			}
			else if (element.isJsonNull()) {
				// A JSON null literal maps to the shared NullElement instance.
				result = NullElement.INSTANCE;
			}
			else if (element.isJsonPrimitive()) {
				result = new JsonPrimitiveElement(element.getAsJsonPrimitive());
			}
		}
		return result;
	}
}
