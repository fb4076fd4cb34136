/*
 * Sends REST requests to a remote store on an executor and reports each outcome through a
 * RestCallback. The verb helpers make a StoreReference from the base reference and a path, attach
 * any query, and wrap everything in a RestRequest through getRequest. They pass it to request,
 * which runs the HTTP call on a new ClientResource, merges extra headers, feeds the Content-Range
 * header to RangeReader, then calls the callback and drains the body. A 401 status or a
 * NotAuthorizedException goes to onAuthorizationFailed, and other errors go to fail. Login and
 * logout also run on the executor and call overridable hooks.
 */
package com.cydenex.datastore.client;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.header.RangeReader;
import com.cydenex.datastore.metadata.StoreReference;
import com.cydenex.datastore.schema.Query;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.restlet.Context;
import org.restlet.data.Cookie;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

/**
 * Abstract of REST client resource.
 *
 */
public class RestStoreClient {

	/**
	 * Every request, login and logout runs here, so callbacks are invoked on its threads and not
	 * on the caller's.
	 */
	private final ListeningExecutorService executor;
	private Context context;
	/**
	 * The base against which all request paths resolve. The string setter and constructor add a
	 * trailing slash, while the Reference forms keep it as given.
	 */
	private Reference ref;
	/**
	 * The token endpoint that getAuthClientResource hands to AuthClientResource at each login.
	 */
	private Reference authRef;
	private Reference revokeRef;
	
	public RestStoreClient(Context context, String uri, String authUri) {
		this(context, uri, authUri, null);
	}
	
	public RestStoreClient(Context context, String uri, String authUri, String revokeUri) {
		// The base URI gets a trailing "/" so relative paths resolve beneath it instead of replacing
		// the last segment; the endpoints are used as given.
		this(context, new Reference(uri == null ? uri : uri.endsWith("/") ? uri : uri + "/"), 
				authUri == null ? null : new Reference(authUri), 
				revokeUri == null ? null : new Reference(revokeUri),
				Executors.newCachedThreadPool());
	}
	
	/**
	 * Like the string constructor, this creates a cached thread pool of its own; use the
	 * five-argument constructor to share an executor.
	 */
	public RestStoreClient(Context context, Reference ref, Reference authRef) {
		this(context, ref, authRef, null, Executors.newCachedThreadPool());
	}
	
	public RestStoreClient(Context context, Reference ref, Reference authRef, Reference revokeRef, ExecutorService executor) {
		this.context = context;
		// The Guava decorator is applied only when it is needed, so submit always returns a
		// ListenableFuture.
		this.executor = executor instanceof ListeningExecutorService 
				? (ListeningExecutorService)executor : MoreExecutors.listeningDecorator(executor);
		this.setReference(ref);
		this.setAuthEndpointRef(authRef);
		this.setRevokeEndpointRef(revokeRef);
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setReference(Reference reference) {
		ref = reference;
	}
	
	public void setReference(String uri) {
		uri = uri == null ? uri : uri.endsWith("/") ? uri : uri + "/";
		ref = new Reference(uri);
	}
	
	public Reference getReference() {
		return ref;
	}
	
	public void setAuthEndpointRef(String uri) {
		setAuthEndpointRef(new Reference(uri));
	}
	
	public void setAuthEndpointRef(Reference reference) {
		this.authRef = reference;
	}
	
	public Reference getAuthEndpointRef() {
		return authRef;
	}
	
	public void setRevokeEndpointRef(String uri) {
		setRevokeEndpointRef(new Reference(uri));
	}
	
	public void setRevokeEndpointRef(Reference reference) {
		this.revokeRef = reference;
	}
	
	public Reference getRevokeEndpointRef() {
		return revokeRef;
	}
	
	protected ListeningExecutorService getExecutor() {
		return executor;
	}
	
	/**
	 * Creates a new ClientResource per request, so nothing is shared between calls; only the
	 * cookies are copied here, and headers are added later in request.
	 */
	protected ClientResource getClientResource(RestRequest request) {
		ClientResource client = new ClientResource(request == null ? null : request.getReference());
		if (request != null) {
			client.setCookies(request.getCookies());
		}
		return client;
	}
	
	/**
	 * Each login builds a new resource for the current auth endpoint.
	 */
	protected AuthClientResource getAuthClientResource() {
		return new AuthClientResource(getAuthEndpointRef());
	}
	
	/**
	 * Returns null, so logout reports that no revocation endpoint is defined unless a subclass
	 * supplies a resource.
	 */
	protected RevokeClientResource getRevokeClientResource() {
		return null;
	}
	
	/**
	 * By default a 401 is simply passed to the request's callback as a failure.
	 */
	protected void onAuthorizationFailed(RestRequest request, NotAuthorizedException e) {
		fail(request, e);
	}
	
	/**
	 * Hook that runs after a token is obtained and before callback.success; it does nothing by
	 * default.
	 */
	protected void onLogin(IdToken token) {
	}
	
	/**
	 * Hook that runs after revocation and before callback.success; it does nothing by default.
	 */
	protected void onLogout() {
	}
	
	/**
	 * Any exception from the token request, from onLogin or from callback.success itself is
	 * wrapped and sent to callback.failure, so a callback that fails in success also gets failure.
	 */
	public ListenableFuture<?> login(final String username, final String password, final AuthorizationCallback callback) {
		return getExecutor().submit(new Runnable() {
			
			@Override
			public void run() {
				AuthClientResource resource = getAuthClientResource();
				if (resource != null) {
					try {
						// The store's base reference is passed to the auth resource along with the
						// credentials.
						IdToken token = resource.request(username, password, getReference());
						onLogin(token);
						if (callback != null) {
							callback.success(token);
						}
					} catch (Exception ex) {
						if (callback != null) {
							callback.failure(new DatastoreException(ex));
						}
					}
				}
				else if (callback != null) {
					callback.failure(new NotAuthorizedException("Authorization endpoint is not defined."));
				}
			}
		});
	}
	
	/**
	 * Mirrors login, but success is called with null because revocation returns no token.
	 */
	public ListenableFuture<?> logout(final AuthorizationCallback callback) {
		return getExecutor().submit(new Runnable() {
			
			@Override
			public void run() {
				RevokeClientResource resource = getRevokeClientResource();
				if (resource != null) {
					try {
						resource.revoke();
						onLogout();
						if (callback != null) {
							callback.success(null);
						}
					} catch (Exception ex) {
						if (callback != null) {
							callback.failure(new DatastoreException(ex));
						}
					}
				}
				else if (callback != null) {
					callback.failure(new NotAuthorizedException("Token revocation endpoint is not defined."));
				}
			}
		});
	}
	
	public ListenableFuture<?> delete(String path, RestCallback callback) {
		return delete(path, null, callback);
	}
	
	public ListenableFuture<?> delete(String path, Query query, RestCallback callback) {
		return delete(path, query, null, callback);
	}
	
	/**
	 * Every delete overload ends here; the query goes into the reference and the response is asked
	 * for as JSON.
	 */
	public ListenableFuture<?> delete(String path, Query query, List<Header> headers, RestCallback callback) {
		StoreReference reference = new StoreReference(getReference(), path);
		reference.setQuery(query);
		return request(getRequest(Method.DELETE, reference, MediaType.APPLICATION_JSON, headers, callback));
	}
	
	public ListenableFuture<?> post(String path, String json, RestCallback callback) {
		return post(path, json, null, callback);
	}
	
	public ListenableFuture<?> post(String path, Representation entity, RestCallback callback) {
		return post(path, entity, null, callback);
	}
	
	/**
	 * Wraps raw JSON text in a JsonRepresentation, so callers can pass a string body.
	 */
	public ListenableFuture<?> post(String path, String json, List<Header> headers, RestCallback callback) {
		JsonRepresentation entity = new JsonRepresentation(json);
		return post(path, entity, headers, callback);
	}
	
	/**
	 * POST and PUT carry no query, and getRequest sets the media type to JSON.
	 */
	public ListenableFuture<?> post(String path, Representation entity, List<Header> headers, RestCallback callback) {
		StoreReference reference = new StoreReference(getReference(), path);
		return request(getRequest(Method.POST, reference, entity, headers, callback));
	}
	
	public ListenableFuture<?> put(String path, String json, RestCallback callback) {
		return put(path, json, null, callback);
	}
	
	public ListenableFuture<?> put(String path, Representation entity, RestCallback callback) {
		return put(path, entity, null, callback);
	}
	
	public ListenableFuture<?> put(String path, String json, List<Header> headers, RestCallback callback) {
		JsonRepresentation entity = new JsonRepresentation(json);
		return put(path, entity, headers, callback);
	}
	
	public ListenableFuture<?> put(String path, Representation entity, List<Header> headers, RestCallback callback) {
		StoreReference reference = new StoreReference(getReference(), path);
		return request(getRequest(Method.PUT, reference, entity, headers, callback));
	}
	
	/**
	 * Without a media type the response is asked for as JSON.
	 */
	public ListenableFuture<?> get(String path, RestCallback callback) {
		return get(path, MediaType.APPLICATION_JSON, callback);
	}
	
	public ListenableFuture<?> get(String path, MediaType mediaType, RestCallback callback) {
		return get(path, mediaType, null, callback);
	}
	
	public ListenableFuture<?> get(String path, MediaType mediaType, List<Header> headers, RestCallback callback) {
		return get(path, null, mediaType, headers, callback);
	}
	
	public ListenableFuture<?> get(String path, Query query, MediaType mediaType, List<Header> headers, RestCallback callback) {
		return get(path, query, mediaType, headers, null, callback);
	}
	
	/**
	 * This is the only path here that sets cookies, and getClientResource copies them onto the
	 * ClientResource.
	 */
	public ListenableFuture<?> get(String path, Query query, MediaType mediaType, List<Header> headers, Series<Cookie> cookies, RestCallback callback) {
		StoreReference reference = new StoreReference(getReference(), path);
		reference.setQuery(query);
		return request(getRequest(Method.GET, reference, null, mediaType, headers, cookies, callback));
	}
	
	/**
	 * These overloads fill in defaults, such as the JSON media type or a null entity, and all end
	 * in a RestRequest constructor; subclasses can override them.
	 */
	protected RestRequest getRequest(Method method, Reference reference, Representation entity, List<Header> headers, RestCallback callback) {
		return getRequest(method, reference, entity, MediaType.APPLICATION_JSON, headers, callback);
	}
	
	protected RestRequest getRequest(Method method, Reference reference, MediaType mediaType, List<Header> headers, RestCallback callback) {
		return getRequest(method, reference, null, mediaType, headers, callback);
	}
	
	protected RestRequest getRequest(Method method, Reference reference, Representation entity, MediaType mediaType, List<Header> headers, RestCallback callback) {
		return new RestRequest(method, reference, entity, mediaType, headers, callback);
	}
	
	protected RestRequest getRequest(Method method, Reference reference, Representation entity, MediaType mediaType, List<Header> headers, Series<Cookie> cookies, RestCallback callback) {
		return new RestRequest(method, reference, entity, mediaType, headers, cookies, callback);
	}
	
	/**
	 * With no request or no callback the error is dropped.
	 */
	protected void fail(RestRequest request, DatastoreException ex) {
		if (request != null && request.getCallback() != null) {
			request.getCallback().failure(ex);
		}
	}
	
	/**
	 * Returns the executor's future at once; a null request gives an already failed future and
	 * calls no callback.
	 */
	ListenableFuture<?> request(final RestRequest request) {
		if (request != null) {
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					ClientResource client = getClientResource(request);
					// Reached only if getClientResource is overridden to return null; the method
					// returns before the try, so there is nothing to release.
					if (client == null) {
						if (request.getCallback() != null) {
							request.getCallback().failure(new DatastoreException("Parameter 'client' is null."));
						}
						return;
					}
					
					try {
						// Extra headers are added to Restlet's header attribute, which is created
						// when absent, so any headers already set are kept.
						if (request.getHeaders() != null && !request.getHeaders().isEmpty()) {
							@SuppressWarnings("unchecked")
							Series<Header> requestHeaders = (Series<Header>) client.getRequestAttributes().get("org.restlet.http.headers");
							if (requestHeaders == null) {
								requestHeaders = new Series<Header>(Header.class);
								client.getRequestAttributes().put("org.restlet.http.headers", requestHeaders);
							}
							requestHeaders.addAll(request.getHeaders());
						}
						
						Representation result = null;
						// The media type is the accepted response type for GET and DELETE, while
						// POST and PUT send the entity.
						if (Method.GET.equals(request.getMethod())) {
							result = client.get(request.getMediaType());
						}
						else if (Method.POST.equals(request.getMethod())) {
							result = client.post(request.getEntity());
						}
						else if (Method.PUT.equals(request.getMethod())) {
							result = client.put(request.getEntity());
						}
						else if (Method.DELETE.equals(request.getMethod())) {
							result = client.delete(request.getMediaType());
						}
						
						Map<String, Object> attrs = client.getResponseAttributes();
						Series<Header> headers = (Series<Header>) attrs.get("org.restlet.http.headers");
						// Either the header or the result may be null when passed to RangeReader.
						Header header = headers == null ? null : headers.getFirst("Content-Range");
						RangeReader.update(header == null ? null : header.getValue(), result);
						
						// The callback runs before the body is drained, so it must read the entity
						// inside success; RestStore's getCallback parses it synchronously there.
						if (request.getCallback() != null) {
							request.getCallback().success(result);
						}
						if (result != null) {
							result.exhaust();
						}
					} catch (ResourceException ex) {
						// A 401 goes to the hook, which may get a token and retry.
						if (Status.CLIENT_ERROR_UNAUTHORIZED.equals(ex.getStatus())) {
							onAuthorizationFailed(request, new NotAuthorizedException(ex));
						} else {
							fail(request, new DatastoreException(ex));
						}
					} catch (IOException exp) {
						fail(request, new DatastoreException(exp));
					} catch (NotAuthorizedException e) {
						onAuthorizationFailed(request, e);
					} finally {
						// Runs on every path out of the try, including after the callback throws.
						client.release();
					}
				}
			};
			
			return getExecutor().submit(task);
		}
		return Futures.immediateFailedFuture(
				new DatastoreException("No request to submit to remote store"));
	}
}
