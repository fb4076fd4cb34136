package com.cydenex.datastore.schema;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point to the column attributes of model classes. Attributes are built once per class and
 * kept in a cache until {@link #clearCache()} is called.
 */
public final class Schema {
	private static final Map<Class<?>, ModelAttributes> cache = new ConcurrentHashMap<Class<?>, ModelAttributes>();

	private Schema() {
	}

	/**
	 * Gets the attributes of a model class, including the columns declared by its superclasses.
	 * 
	 * @param type
	 *            The model class
	 * @return The cached attributes of the class
	 */
	public static ModelAttributes getAttributes(Class<?> type) {
		// Two first lookups at once may each build the attributes; the later put wins, so callers
		// can briefly hold different instances for one class.
		ModelAttributes result = cache.get(type);
		if (result == null) {
			result = new ModelAttributes(type);
			cache.put(type, result);
		}
		return result;
	}

	/**
	 * Drops every cached attribute set, so the next lookup reads the class again.
	 */
	public static void clearCache() {
		cache.clear();
	}

	/**
	 * The current time truncated to whole seconds, the precision of the stored date columns, so
	 * a date set in memory equals the one read back.
	 * 
	 * @return The current date without milliseconds
	 */
	public static Date getCurrentDate() {
		// 1234567 ms becomes 1234000 ms.
		return new Date(System.currentTimeMillis() / 1000L * 1000L);
	}
}
