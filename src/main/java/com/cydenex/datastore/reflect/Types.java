package com.cydenex.datastore.reflect;

import java.lang.reflect.Type;

import com.google.common.reflect.TypeToken;

/**
 * Resolves type parameters of generic types.
 */
public final class Types {

	private Types() {
	}

	/**
	 * Returns the element type of an Iterable type, e.g. Item for List&lt;Item&gt;.
	 */
	public static Type getIterableParameter(Type type) {
		// The type is resolved through supertypes, so a Set<Item> or a class implementing
		// Iterable<Item> also gives Item.
		return TypeToken.of(type).resolveType(Iterable.class.getTypeParameters()[0]).getType();
	}
}
