package com.cydenex.datastore.schema;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The filters and options of a request on a collection, shared by the server (which turns it into
 * SQL through {@link QueryParser}) and the client (which turns it into URL parameters).
 * <p>
 * Field names are attribute keys (see {@link ModelAttributes}) and may be paths such as "a/b"
 * through foreign fields and collections. Conditions are stored as field, operator name and
 * value; a second condition with the same field and operator turns the value into a list, and
 * every element of such a list is applied, joined with AND.
 * </p>
 */
public class Query {
	/**
	 * The URL parameters of the query options.
	 */
	public enum Option {
		ORDERBY("$orderby"), DISTINCT("$distinct"), TOP("$top"), SKIP("$skip"),
		SELECT("$select"), EXPAND("$expand"), GROUPBY("$groupby");

		private final String name;

		private Option(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Sort directions; the text form is the one used in "$orderby=field asc".
	 */
	public enum Ordering {
		ASCENDING("asc"), DESCENDING("desc");

		private final String name;

		private Ordering(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Condition operators. The names are those of the operator methods of QueryParser and of the
	 * server resource, and appear in URLs as "field[op]=value".
	 */
	public enum Operator {
		/**
		 * fromString ignores case, so the lower-case names written by getOperatorForURL read back.
		 */
		EQ, NE, LT, GT, LTE, GTE, IN, NIN, NULL, BETWEEN, LIKE, NOP;

		/**
		 * Gets the operator of a name, ignoring case.
		 * 
		 * @return The operator, or null for an unknown name
		 */
		public static Operator fromString(String name) {
			for (Operator operator : values()) {
				if (operator.name().equalsIgnoreCase(name)) {
					return operator;
				}
			}
			return null;
		}

		/**
		 * Gets the suffix of a field name in a URL parameter, e.g. "[gt]".
		 */
		public String getOperatorForURL() {
			// GT gives "[gt]", as in "age[gt]=3".
			return "[" + name().toLowerCase() + "]";
		}
	}

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Field, then operator name, then value; insertion order is kept, so conditions come out in
	 * the order they were added.
	 */
	private final Map<String, Map<String, ?>> arguments = new LinkedHashMap<String, Map<String, ?>>();
	private final Map<String, String> orderings = new LinkedHashMap<String, String>();
	private final Map<String, Long> range = new LinkedHashMap<String, Long>();
	/**
	 * Starts empty, and selectFields never stores null; expandingFields starts null.
	 */
	private Map<String, ?> selectFields = new LinkedHashMap<String, Object>();
	private Map<String, ?> expandingFields;
	private String groupBy;
	private boolean distinct;

	public Query() {
	}

	/**
	 * The list that collects the values of a repeated condition, told apart from a list given as
	 * a value.
	 */
	private static class Values extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Stores a condition. A repeated field and operator collects the values into a list. The lists
	 * of IN and NIN are always stored inside such a list, since QueryParser applies each element of
	 * a list value as one condition.
	 */
	@SuppressWarnings("unchecked")
	private Query addArgument(String field, Operator operator, Object value) {
		Map<String, Object> operations = (Map<String, Object>) arguments.get(field);
		if (operations == null) {
			operations = new LinkedHashMap<String, Object>();
			arguments.put(field, operations);
		}
		String key = operator.name();
		Object current = operations.get(key);
		// fieldIsEqualTo("a", 1) then ("a", 2) stores EQ as [1, 2]; fieldIsIn("a", [1, 2]) stores
		// IN as [[1, 2]], and a second IN adds another inner list.
		if (current instanceof Values) {
			((Values) current).add(value);
		} else if (operations.containsKey(key) || operator == Operator.IN || operator == Operator.NIN) {
			Values values = new Values();
			if (operations.containsKey(key)) {
				values.add(current);
			}
			values.add(value);
			operations.put(key, values);
		} else {
			operations.put(key, value);
		}
		return this;
	}

	public Query fieldIsEqualTo(String field, Object value) {
		return addArgument(field, Operator.EQ, value);
	}

	public Query fieldIsNotEqualTo(String field, Object value) {
		return addArgument(field, Operator.NE, value);
	}

	public Query fieldIsLessThan(String field, Object value) {
		return addArgument(field, Operator.LT, value);
	}

	public Query fieldIsGreaterThan(String field, Object value) {
		return addArgument(field, Operator.GT, value);
	}

	public Query fieldIsLessThanEqualTo(String field, Object value) {
		return addArgument(field, Operator.LTE, value);
	}

	public Query fieldIsGreaterThanEqualTo(String field, Object value) {
		return addArgument(field, Operator.GTE, value);
	}

	public Query fieldIsLike(String field, Object value) {
		return addArgument(field, Operator.LIKE, value);
	}

	public Query fieldIsIn(String field, List<?> values) {
		return addArgument(field, Operator.IN, values);
	}

	public Query fieldIsNotIn(String field, List<?> values) {
		return addArgument(field, Operator.NIN, values);
	}

	public Query fieldIsNull(String field) {
		// NULL holds TRUE for "is null" and FALSE for "is not null"; both share the NULL key, so
		// calling both collects [true, false].
		return addArgument(field, Operator.NULL, Boolean.TRUE);
	}

	public Query fieldIsNotNull(String field) {
		return addArgument(field, Operator.NULL, Boolean.FALSE);
	}

	/**
	 * Adds a BETWEEN condition, stored as a map with the keys "low" and "high".
	 */
	public Query fieldIsBetween(String field, Object low, Object high) {
		Map<String, Object> bounds = new LinkedHashMap<String, Object>();
		bounds.put("low", low);
		bounds.put("high", high);
		return addArgument(field, Operator.BETWEEN, bounds);
	}

	/**
	 * Adds an ordering; orderings apply in the order they are added.
	 */
	public Query fieldIsOrderedBy(String field, Ordering ordering) {
		// Ordering a field again replaces its direction but keeps its first position.
		orderings.put(field, ordering.toString());
		return this;
	}

	public Query resultIsDistinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	public Query resultIsGroupBy(String field) {
		this.groupBy = field;
		return this;
	}

	/**
	 * Limits the number of results; stored as "high" in the range.
	 */
	public Query limitResultsTo(long limit) {
		// "high" is a count, not an end index: offset 20 and limit 10 select results 21 to 30.
		range.put("high", limit);
		return this;
	}

	/**
	 * Skips the first results; stored as "low" in the range.
	 */
	public Query offsetResultsBy(long offset) {
		range.put("low", offset);
		return this;
	}

	/**
	 * Sets the fields to return, as a tree of nested maps with null leaves, e.g. {a: null, b: {c:
	 * null}} for "a,b/c".
	 */
	public Query selectFields(Map<String, ?> fields) {
		// Null resets to an empty tree, which means all fields.
		this.selectFields = fields == null ? new LinkedHashMap<String, Object>() : fields;
		return this;
	}

	/**
	 * Sets the foreign fields to expand, as a tree of nested maps with null leaves.
	 */
	public Query expandFields(Map<String, ?> fields) {
		this.expandingFields = fields;
		return this;
	}

	/**
	 * Gets the conditions as field, then operator name, then value.
	 */
	public Map<String, Map<String, ?>> getArguments() {
		return arguments;
	}

	/**
	 * Gets the orderings as field and "asc" or "desc", in the order they were added.
	 */
	public Map<String, String> getOrderings() {
		return orderings;
	}

	/**
	 * Gets the range: "low" is the offset and "high" the number of results. Never null.
	 */
	public Map<String, Long> getRange() {
		return range;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public boolean isResultDistinct() {
		return distinct;
	}

	/**
	 * Gets the tree of fields to return; empty, never null, when all fields are returned.
	 */
	public Map<String, ?> getSelectFields() {
		return selectFields;
	}

	/**
	 * Gets the tree of fields to expand, or null when none is expanded.
	 */
	public Map<String, ?> getExpandingFields() {
		return expandingFields;
	}

	/**
	 * Gets the fields to expand as paths such as "a/b".
	 */
	public List<String> getExpandingFieldPaths() {
		return getPaths(expandingFields);
	}

	/**
	 * Gets the fields to return as paths such as "a/b".
	 */
	public List<String> getSelectFieldPaths() {
		return getPaths(selectFields);
	}

	@SuppressWarnings("unchecked")
	private static List<String> getPaths(Map<String, ?> tree) {
		List<String> result = new ArrayList<String>();
		if (tree != null) {
			for (Map.Entry<String, ?> entry : tree.entrySet()) {
				List<String> children = entry.getValue() instanceof Map<?, ?> ? getPaths((Map<String, ?>) entry
						.getValue()) : Collections.<String> emptyList();
				if (children.isEmpty()) {
					result.add(entry.getKey());
				} else {
					for (String child : children) {
						result.add(entry.getKey() + "/" + child);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the text of a condition value or path list as the server reads it from a URL: list
	 * elements joined with commas (IN, NIN, $select, $expand), BETWEEN bounds as "low,high",
	 * dates as "yyyy-MM-dd HH:mm:ss".
	 * 
	 * @param value
	 *            The value
	 * @return The text, or null for a null value
	 */
	public static String getArgumentValue(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof List<?>) {
			StringBuilder sb = new StringBuilder();
			for (Object element : (List<?>) value) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(getArgumentValue(element));
			}
			return sb.toString();
		} else if (value instanceof Map<?, ?>) {
			Map<?, ?> bounds = (Map<?, ?>) value;
			// A missing bound is written as "null", e.g. "null,5".
			return getArgumentValue(bounds.get("low")) + "," + getArgumentValue(bounds.get("high"));
		} else if (value instanceof Date) {
			// A new format per call, since SimpleDateFormat is not thread-safe; it uses the
			// default time zone.
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		} else {
			return value.toString();
		}
	}
}
