/*
 * Restlet metadata for the X-Store-Action header, with three shared instances: NOOP (empty name),
 * EXPORT and PUBLISH. valueOf maps a name to one of these without regard to case, so null, empty
 * or unrecognised names all give NOOP; e.g. "Publish" gives PUBLISH.
 */
package com.cydenex.datastore.header;

import java.util.Locale;

import org.restlet.data.Metadata;

public class StoreAction extends Metadata {

	public static final String HEADER_X_STORE_ACTION = "X-Store-Action";

	public static StoreAction valueOf(String name) {
		StoreAction result = NOOP;
		if (name != null && !name.equals("")) {
			if (name.equalsIgnoreCase(EXPORT.getName())) {
				result = EXPORT;
			} else if (name.equalsIgnoreCase(PUBLISH.getName())) {
				result = PUBLISH;
			} else {
				result = NOOP;
			}
		}

		return result;
	}

	/**
	 * These are static fields, so they are initialised when the class loads, before valueOf can
	 * run.
	 */
	public final static StoreAction NOOP = new StoreAction("", "No-op");
	public final static StoreAction EXPORT = new StoreAction("export", "Export");
	public final static StoreAction PUBLISH = new StoreAction("publish",
			"Publish");

	public StoreAction(String name) {
		this(name, "Action to be performed on the datastore");
	}

	public StoreAction(String name, String description) {
		super(name, description);
	}

	/**
	 * Actions form no hierarchy: they have no parent, and includes never matches.
	 */
	@Override
	public Metadata getParent() {
		return null;
	}

	@Override
	public boolean includes(Metadata included) {
		return false;
	}

	@Override
	public boolean equals(Object object) {
		// Names compare without case, and hashCode uses the lower-case name to match.
		return (object instanceof StoreAction)
				&& getName().equalsIgnoreCase(
						((StoreAction) object).getName());
	}

	@Override
	public int hashCode() {
		return getName().toLowerCase(Locale.ENGLISH).hashCode();
	}
}
