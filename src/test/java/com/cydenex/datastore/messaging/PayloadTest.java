/*
 * Checks that Payload parses flat JSON into its typed alert, sound and badge fields plus a map of
 * all remaining keys, and that it writes the JSON back unchanged. It also checks that a Gson built
 * with PayloadTypeAdapterFactory reads a Payload nested inside a Notification body. The first test
 * goes through Payload.fromJson and toJson, and the second through Gson.fromJson on
 * Notification.class.
 */
package com.cydenex.datastore.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.serialization.PayloadTypeAdapterFactory;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;

/**
 * A payload's flat JSON: alert, sound and badge as fields, every other key as a custom property.
 */
public class PayloadTest {

	/**
	 * Beyond alert, sound and badge, the keys cover an array, an integer and a nested object, so
	 * each JSON value kind must survive as a custom property.
	 */
	static final String JSON = "{\"alert\":\"hi\",\"sound\":\"default\",\"badge\":3,"
			+ "\"loc-args\":[\"a\",\"b\"],\"id\":42,\"extra\":{\"k\":true}}";

	@Test
	public void jsonRoundTripKeepsCustomProperties() {
		Payload payload = Payload.fromJson(JSON);

		assertEquals("hi", payload.getAlert());
		assertEquals("default", payload.getSound());
		assertEquals(3, payload.getBadge());
		// alert was read into its own field, so it must not also appear among the custom
		// properties.
		assertFalse(payload.hasProperty("alert"));
		assertEquals(Arrays.asList("a", "b"), payload.getProperty("loc-args"));
		// GCM sends custom values with toString(): an integer must not become "42.0".
		assertEquals("42", payload.getProperty("id").toString());
		// Comparing parsed trees rather than strings ignores key order and whitespace, yet still
		// needs every key and value back, with id kept as an integer.
		assertEquals(new JsonParser().parse(JSON), new JsonParser().parse(payload.toJson()));
	}

	@Test
	public void notificationBodyReadsPayloadThroughTheFactory() {
		// Built as NotificationServerResource.handlePost builds it.
		Gson gson = new GsonBuilder()
				.registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer())
				.registerTypeAdapter(Date.class, new DateTypeAdapter())
				.registerTypeAdapterFactory(new PayloadTypeAdapterFactory(
						new ConstructorConstructor(Collections.emptyMap()),
						FieldNamingPolicy.IDENTITY, Excluder.DEFAULT.excludeFieldsWithoutExposeAnnotation()))
				.serializeNulls().create();

		// The nested payload mixes typed fields (alert, badge) with one custom key, loc-key, which
		// the factory must place in the properties map.
		Notification notification = gson.fromJson("{\"devices\":[{\"token\":\"t1\",\"type\":\"ios\"}],"
				+ "\"payload\":{\"alert\":\"hi\",\"badge\":2,\"loc-key\":\"K\"}}", Notification.class);

		assertEquals("t1", notification.getDevices().get(0).getToken());
		assertEquals(2, notification.getPayload().getBadge());
		assertEquals("K", notification.getPayload().getProperty("loc-key"));
		// Without custom keys the map is empty, not null: the GCM path reads it unchecked.
		assertTrue(gson.fromJson("{\"payload\":{\"alert\":\"x\"}}", Notification.class)
				.getPayload().getProperties().isEmpty());
	}
}
