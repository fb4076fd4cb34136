/*
 * Holds everything needed to send one HTTP call: method, target reference, body entity, media
 * type, optional headers and cookies, and the callback for its outcome. Each field is set once in
 * the full constructor, which the shorter constructors delegate to with defaults.
 */
package com.cydenex.datastore.client;

import java.util.List;

import org.restlet.data.Cookie;
import org.restlet.data.Header;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.restlet.util.Series;

/**
 * A request for a {@link RestStoreClient} to make, and the callback of its result.
 */
public class RestRequest {

	private final Method method;
	private final Reference reference;
	private final Representation entity;
	private final MediaType mediaType;
	private final List<Header> headers;
	private final Series<Cookie> cookies;
	private final RestCallback callback;

	/**
	 * Defaults the media type to JSON and leaves headers and cookies null, so code reading them
	 * must accept null.
	 */
	public RestRequest(Method method, Reference reference, Representation entity, RestCallback callback) {
		this(method, reference, entity, MediaType.APPLICATION_JSON, null, null, callback);
	}

	/**
	 * Same as the full constructor, with cookies left null.
	 */
	public RestRequest(Method method, Reference reference, Representation entity, MediaType mediaType,
			List<Header> headers, RestCallback callback) {
		this(method, reference, entity, mediaType, headers, null, callback);
	}

	public RestRequest(Method method, Reference reference, Representation entity, MediaType mediaType,
			List<Header> headers, Series<Cookie> cookies, RestCallback callback) {
		this.method = method;
		this.reference = reference;
		this.entity = entity;
		this.mediaType = mediaType;
		this.headers = headers;
		this.cookies = cookies;
		this.callback = callback;
	}

	public Method getMethod() {
		return method;
	}

	public Reference getReference() {
		return reference;
	}

	public Representation getEntity() {
		return entity;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public Series<Cookie> getCookies() {
		return cookies;
	}

	public RestCallback getCallback() {
		return callback;
	}
}
