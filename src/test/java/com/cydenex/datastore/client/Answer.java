package com.cydenex.datastore.client;

import static org.junit.Assert.assertTrue;

import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.exception.DatastoreException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

/**
 * The callback of one client call: records its body, ID token or error for a test to wait for.
 */
class Answer implements RestCallback, StoreCallback, AuthorizationCallback {

	/**
	 * Every callback counts down, so await returns after the first answer of the call.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	String body;
	IdToken idToken;
	DatastoreException error;

	@Override
	public void success(Representation entity) {
		try {
			// A null entity is a success with a null body.
			body = entity == null ? null : entity.getText();
		} catch (IOException ex) {
			// A body that cannot be read turns the success into an error, which ok() then reports.
			error = new DatastoreException(ex);
		}
		done.countDown();
	}

	@Override
	public void success(DataElement element, String resource) {
		// Store answers are reduced to the element's representation; the resource name is dropped.
		success(element == null ? null : element.toRepresentation());
	}

	@Override
	public void success(IdToken token) {
		idToken = token;
		done.countDown();
	}

	@Override
	public void failure(DatastoreException ex) {
		error = ex;
		done.countDown();
	}

	@Override
	public void failure(DatastoreException ex, String resource) {
		failure(ex);
	}

	/** Waits for the answer and returns it. */
	Answer await() throws InterruptedException {
		// Each wait is bounded, so a lost callback fails the test instead of hanging it.
		assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
		return this;
	}

	/** Waits for a success and returns it. */
	Answer ok() throws InterruptedException {
		await();
		if (error != null) {
			throw new AssertionError("failed", error);
		}
		return this;
	}

	/** Waits for a success and returns its body. */
	String body() throws InterruptedException {
		return ok().body;
	}

	/** Waits for a failure and returns the HTTP status it carries, or 0 for none. */
	int status() throws InterruptedException {
		await();
		assertTrue("succeeded: " + body, error != null);
		// Only a ResourceException cause carries an HTTP status. Any other failure gives 0.
		return error.getCause() instanceof ResourceException ? ((ResourceException) error.getCause()).getStatus().getCode() : 0;
	}
}
