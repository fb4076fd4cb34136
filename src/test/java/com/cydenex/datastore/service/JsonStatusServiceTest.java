/*
 * Drives JsonStatusService through a table of throwables. For each row, the status from toStatus
 * must have the expected code, and the JSON body rendered for that status must carry the same
 * number in its code field. The rows cover the project's own exceptions, standard Java and Gson
 * exceptions, and three cases about causes and class matching.
 */
package com.cydenex.datastore.service;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.MalformedURLException;

import org.junit.Test;
import org.restlet.data.Status;

import com.cydenex.datastore.exception.AlreadyRunningException;
import com.cydenex.datastore.exception.CredentialNotFoundException;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.InvalidParameterException;
import com.cydenex.datastore.exception.NotAllowedException;
import com.cydenex.datastore.exception.NotAuthorizedException;
import com.cydenex.datastore.exception.NotLoginException;
import com.cydenex.datastore.exception.NotSupportedException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.exception.TooManyResultsException;
import com.cydenex.datastore.exception.VersionConflictException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Status and JSON error body that JsonStatusService gives each exception.
 */
public class JsonStatusServiceTest {

	@Test
	public void mapsExceptionsAndCausesToStatusAndJsonBody() throws IOException {
		// Each row pairs a throwable with its expected code as an Integer. assertEquals compares
		// it as an Object with getCode()'s int, which is autoboxed to Integer, so the two are
		// equal when the numbers match.
		Object[][] table = {
				{ new ResourceNotFoundException("r"), 404 },
				{ new MalformedURLException("m"), 400 },
				{ new VersionConflictException("v"), 409 },
				{ new NotAuthorizedException("a"), 401 },
				{ new NotAllowedException("a"), 403 },
				{ new NotSupportedException("s"), 501 },
				{ new UnsupportedOperationException("u"), 501 },
				{ new AlreadyRunningException("r"), 423 },
				{ new NotLoginException("l"), 422 },
				{ new TooManyResultsException("t"), 413 },
				{ new JsonSyntaxException("j"), 400 },
				{ new InvalidParameterException("p"), 400 },
				{ new NullPointerException(), 400 },
				// an unmapped wrapper takes the status of its cause
				{ new DatastoreException(new VersionConflictException("v")), 409 },
				// the outermost mapped exception wins over its cause
				{ new UnsupportedOperationException("u", new NullPointerException()), 501 },
				// lookup is by exact class: a subclass falls back to the default
				{ new CredentialNotFoundException("c"), 500 } };

		JsonStatusService service = new JsonStatusService();
		for (Object[] row : table) {
			Throwable throwable = (Throwable) row[0];
			// The request and response are null, so the status comes from the throwable alone.
			Status status = service.toStatus(throwable, null, null);
			// The body is built from the status only. Its code field must therefore match whatever
			// toStatus chose.
			String body = service.toRepresentation(status, null, null).getText();

			// The throwable's toString is the failure message, naming the row that broke.
			assertEquals(throwable.toString(), row[1], status.getCode());
			// getAsJsonObject throws if the body is not a JSON object, so a malformed body errors
			// instead of failing this assertion.
			assertEquals(body, row[1], new JsonParser().parse(body).getAsJsonObject().get("code").getAsInt());
		}
	}
}
