/*
 * Copies a Query's orderings, range, group-by, distinct flag, argument conditions and select
 * fields onto an ORMLite QueryBuilder, or only its argument conditions onto a DeleteBuilder.
 * Argument keys are attribute paths split on "/". A one-segment path adds a condition to a Where
 * shared by all arguments. A longer path through a foreign field or collection gets a nested query
 * map with its own builder, which is left-joined for queries and matched through an IN sub-query
 * for deletes. Operator names are resolved by reflection to the private methods EQ, LT, IN and so
 * on, which convert values with a per-type QueryDeserializer taken from a cache or from an ordered
 * factory list. Each parse call resets connectionSource and attributes before any helper reads
 * them.
 */
package com.cydenex.datastore.schema;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class QueryParser {
	
	/**
	 * Every failure while parsing arguments or operators is rethrown with this one message, and
	 * the cause is not attached.
	 */
	private final String ERROR_SQL_SYNTAX = "You have an error in your SQL syntax";
	private final String ERROR_NULL_POINTER = "At least one of the required parameter(s) is missing";
	/**
	 * A query map holds its builder under this key, its current Where under KEY_WHERE_CLAUSE, and
	 * a nested query map under the name of each foreign attribute used in a path.
	 */
	private final String KEY_STATEMENT = "__statement__";
	private final String KEY_WHERE_CLAUSE = "__where__";
	
	/**
	 * Set by each parse call; getQueryBuilder reads it to create DAOs for the nested builders of
	 * dotted paths.
	 */
	private ConnectionSource connectionSource;
	/**
	 * Read by parseOrderings and parseSelects; the argument-parsing methods look up attributes per
	 * type themselves, because recursion moves them to foreign types.
	 */
	private ModelAttributes attributes;
	
	/**
	 * Filled by getDeserializer on the first successful lookup of each type; the DEFAULT fallback
	 * is never stored here.
	 */
	private Map<TypeToken<?>, QueryDeserializer<?>> deserializers = new HashMap<TypeToken<?>, QueryDeserializer<?>>();
	/**
	 * Scanned in order, and the first factory that returns non-null wins, so this order decides
	 * which deserializer a type gets.
	 */
	private List<QueryDeserializerFactory> factories = new ArrayList<QueryDeserializerFactory>();
	
	public QueryParser() {
		factories.add(QueryDeserializers.STRING_FACTORY);
		factories.add(QueryDeserializers.BIG_DECIMAL_FACTORY);
		factories.add(QueryDeserializers.BIG_INTEGER_FACTORY);
		factories.add(QueryDeserializers.BOOLEAN_FACTORY);
		factories.add(QueryDeserializers.BYTE_FACTORY);
		factories.add(QueryDeserializers.DOULBE_FACTORY);
		factories.add(QueryDeserializers.FLOAT_FACTORY);
		factories.add(QueryDeserializers.INET_ADDRESS_FACTORY);
		factories.add(QueryDeserializers.INTEGER_FACTORY);
		factories.add(QueryDeserializers.LONG_FACTORY);
		factories.add(QueryDeserializers.NUMBER_FACTORY);
		factories.add(QueryDeserializers.SHORT_FACTORY);
		factories.add(QueryDeserializers.URI_FACTORY);
		factories.add(QueryDeserializers.URL_FACTORY);
		factories.add(QueryDeserializers.UUID_FACTORY);
		factories.add(QueryDeserializers.ENUM_FACTORY);
		// The three date types are bound to the same DATE deserializer through explicit factories.
		factories.add(QueryDeserializers
				.newFactory(Date.class, QueryDeserializers.DATE));
		factories.add(QueryDeserializers.newFactory(
				Timestamp.class, QueryDeserializers.DATE));
		factories.add(QueryDeserializers.newFactory(
				java.sql.Date.class, QueryDeserializers.DATE));
	}
	
	/**
	 * Same as the full overload with isCountQuery false, so orderings and range are applied.
	 */
	public <T> QueryBuilder<T, ?> parse(Query query, QueryBuilder<T, ?> statementBuilder, ConnectionSource connection, Class<T> type) throws SQLException {
		return parse(query, false, statementBuilder, connection, type);
	}
	
	/**
	 * A count query skips orderings and range, so the count covers every matching row instead of
	 * one ordered page; a null builder is tolerated because each helper returns early on it.
	 */
	@SuppressWarnings("unchecked")
	public <T> QueryBuilder<T, ?> parse(Query query, boolean isCountQuery, QueryBuilder<T, ?> statementBuilder, ConnectionSource connection, Class<T> type) throws SQLException {
		if (connection == null || query == null)
			throw new SQLException(ERROR_NULL_POINTER);
		
		this.connectionSource = connection;
		attributes = Schema.getAttributes(type);
		
		if (!isCountQuery) {
			parseOrderings(query.getOrderings(), statementBuilder);
			parseRange(query.getRange(), statementBuilder);
		}
		parseGroupBy(query.getGroupBy(), statementBuilder);
		parseDistinct(query.isResultDistinct(), statementBuilder);
		parseArguments(query.getArguments(), type, statementBuilder);
		parseSelects(query.getSelectFields(), statementBuilder);
		
		return statementBuilder;
	}
	
	/**
	 * Only the argument conditions apply to a delete; the null check covers the builder and the
	 * query, not the connection.
	 */
	@SuppressWarnings("unchecked")
	public <T> StatementBuilder<T, ?> parse(Query query, DeleteBuilder<T, ?> statementBuilder, ConnectionSource connection, Class<T> type) throws SQLException {
		if (statementBuilder == null || query == null)
			throw new SQLException(ERROR_NULL_POINTER);
		
		// The connection source builds the sub-queries of a dotted foreign path.
		this.connectionSource = connection;
		attributes = Schema.getAttributes(type);
		
		parseArguments(query.getArguments(), type, statementBuilder);
		
		return statementBuilder;
	}
	
	/**
	 * Orderings must be non-null; any direction other than the ASCENDING text gives a descending
	 * sort, and orderBy calls follow the map's iteration order.
	 */
	private <T> void parseOrderings(Map<String, String> orderings, QueryBuilder<T, ?> statementBuilder) {
		if (statementBuilder == null)
			return;
		
		Set<String> columns = orderings.keySet();
		
		for (String name : columns) {
			String sortDirection = orderings.get(name);
			boolean ascending = sortDirection.equals(Query.Ordering.ASCENDING.toString());
			statementBuilder.orderBy(attributes.getColumnName(name), ascending);
		}
	}
	
	/**
	 * A negative or missing value is ignored. "high" is passed to limit, so it counts rows:
	 * {low:20, high:10} gives offset 20, limit 10. {low:20} alone gives offset 20 with limit
	 * Long.MAX_VALUE, so the offset is applied with no row cap.
	 */
	private <T> void parseRange(Map<String, Long> range, QueryBuilder<T, ?> statementBuilder) throws SQLException {
		if (statementBuilder == null || range == null)
			return;
		
		// set skip value
		Long offset = range.get("low");
		if (offset != null && offset >= 0)
			statementBuilder.offset(offset);
		
		// set limit value
		Long limit = range.get("high");
		if (limit != null && limit >= 0)
			statementBuilder.limit(limit);
		else if (offset != null && offset >= 0) // unlimit
			statementBuilder.limit(Long.MAX_VALUE);
	}
	
	/**
	 * Only the keys are used. Keys map to column names, and duplicates, foreign fields and foreign
	 * collections are dropped. If nothing remains, no select list is set and all columns are
	 * returned.
	 */
	private <T> void parseSelects(Map<String, ?> selectFields, QueryBuilder<T, ?> statementBuilder) throws SQLException {
		// if the query doesn't contain select field(s), then do nothing
		if (statementBuilder == null || selectFields == null)
			return;
		
		if (!selectFields.isEmpty()) {
			List<String> columns = new ArrayList<String>();

			for (String key : selectFields.keySet()) {
				String columnName = attributes.getColumnName(key);
				if (!columns.contains(columnName) && !attributes.isForeignField(key) 
					&& !attributes.isForeignCollection(key))
					columns.add(columnName);
			}
			
			if (!columns.isEmpty())
				statementBuilder.selectColumns(columns);
		}
	}
	
	/**
	 * The group-by name is used as given and is not mapped through the model's column names.
	 */
	private <T> void parseGroupBy(String columnName, QueryBuilder<T, ?> statementBuilder) throws SQLException {
		if (statementBuilder != null && columnName != null)
			statementBuilder.groupBy(columnName);
	}
	
	private <T> void parseDistinct(boolean resultShouldBeDistinct, QueryBuilder<T, ?> statementBuilder) throws SQLException {
		if (statementBuilder == null)
			return;
		if (resultShouldBeDistinct)
			statementBuilder.distinct();
	}
	
	/**
	 * All arguments share one queries map, so their conditions are joined with AND and a nested
	 * map for a foreign attribute is reused. A key such as "owner / name" splits into [owner,
	 * name]. Any exception ends up as a single syntax SQLException.
	 */
	private <T> void parseArguments(Map<String, Map<String, ?>> args, Class<T> schemaType, StatementBuilder<T, ?> statementBuilder) throws SQLException {
		if (statementBuilder == null || args == null)
			return;
		
		try {
			Map<String, Object> queries = new HashMap<String, Object>();
			queries.put(KEY_STATEMENT, statementBuilder);
			
			Set<String> attributes = args.keySet();
			for (String attributeName : attributes) {
				Map<String, ?> operation = args.get(attributeName);
				if (operation != null) {
					Set<String> operators = operation.keySet();
					for (String operator : operators) {
						Object value = operation.get(operator);
						parseQueryArgument(operator, queries, schemaType, 
								Arrays.asList(attributeName.split("\\s*/\\s*")), value);
					}
				}
			}
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> void parseQueryArgument(String operator, Map<String, Object> queries, 
			Class<T> schemaType, List<String> attributeNames, Object value) 
			throws SQLException {
		
		// An empty or null path adds nothing.
		int attrNamesCount = (attributeNames == null ? 0 : attributeNames.size());
		if (attrNamesCount == 0)
			return;
		// A NOP or an empty list of values adds no condition, so no clause is opened for it.
		if ("NOP".equalsIgnoreCase(operator) || value instanceof List<?> && ((List<?>)value).isEmpty())
			return;
		
		// Attributes are looked up for schemaType, which is the foreign type in recursive calls,
		// not the type given to parse.
		String currentAttrName = attributeNames.get(0);
		ModelAttributes attributes = Schema.getAttributes(schemaType);
		
		// The first condition in this query map opens where(), and each later one chains with
		// and(), so all of them must hold.
		if (attrNamesCount == 1) {
			Where<T, ?> where = (Where<T, ?>)queries.get(KEY_WHERE_CLAUSE);
			if (where == null) {
			    StatementBuilder<T, ?> sb = (StatementBuilder<T, ?>)queries.get(KEY_STATEMENT);
				where = sb.where();
			} else {
				where = where.and();
			}
			
			try {
				// the operator name selects one of the private operator methods below
				Method method = this.getClass().getDeclaredMethod(operator.toUpperCase(Locale.ROOT), 
						Where.class, String.class, Object.class, QueryDeserializer.class, Type.class);
				String columnName = attributes.getColumnName(currentAttrName);
				Class<?> dataType = attributes.getColumnType(currentAttrName);
				QueryDeserializer<?> deserializer = getDeserializer(dataType);
				
				// Each list element becomes its own condition joined with AND, so {eq:[1,2]} gives
				// col = 1 AND col = 2. The element is what reaches the operator, so IN and NIN
				// need a list of lists, such as [[1,2,3]], with one IN per inner list.
				if (value instanceof List<?>) {
					int count = 0;
					for (Object val : (List<?>)value) {
						if (count > 0) {
							where = where.and();
						}
						where = (Where<T, ?>) method.invoke(this, where, 
								columnName, val, deserializer, dataType);
						count++;
					}
				} else {
					where = (Where<T, ?>) method.invoke(this, where, 
							columnName, value, deserializer, dataType);
				}
				// Stored so the next argument on this map chains with and() instead of opening a
				// new where().
				queries.put(KEY_WHERE_CLAUSE, where);
			} catch (Exception ex) {
				throw new SQLException(ERROR_SQL_SYNTAX);
			}				
		} else {
			// A path can only continue through a foreign field or a foreign collection; any other
			// middle segment is a syntax error.
			if (attributes.isForeignField(currentAttrName) || attributes.isForeignCollection(currentAttrName)) {
				Class<?> foreignType = (Class<?>)attributes.getColumnGenericType(currentAttrName);
				
				// The nested map and its builder are created once per attribute name, so two
				// conditions under "owner/..." share one join or sub-query.
				Map<String, Object> fieldQueries = (Map<String, Object>)queries.get(currentAttrName);
				if (fieldQueries == null) {
					fieldQueries = getFieldQueryMap(foreignType);
					queries.put(currentAttrName, fieldQueries);
					QueryBuilder<?, ?> fieldQb = (QueryBuilder<?, ?>)fieldQueries.get(KEY_STATEMENT);
					StatementBuilder<T, ?> currentSb = (StatementBuilder<T, ?>)queries.get(KEY_STATEMENT);
					// For a select, the foreign table is joined, and conditions on the nested
					// builder filter the joined rows.
					if (currentSb instanceof QueryBuilder<?, ?>) {
						((QueryBuilder<?, ?>)currentSb).leftJoin(fieldQb);
					} else {
						// A delete cannot join, so its rows are matched through a sub-query on the
						// column that links the two tables.
						ModelAttributes foreignAttributes = Schema.getAttributes(foreignType);
						// For a foreign field, the sub-query selects the foreign id and matches
						// this table's foreign column IN it. For a collection, it selects the
						// foreign column that points back at schemaType and matches this table's
						// id IN it.
						boolean isField = attributes.isForeignField(currentAttrName);
						fieldQb.selectColumns(isField ? foreignAttributes.getColumnName(foreignAttributes.getIdField())
								: foreignAttributes.getColumnName(schemaType));
						Where<T, ?> where = (Where<T, ?>)queries.get(KEY_WHERE_CLAUSE);
						where = where == null ? currentSb.where() : where.and();
						queries.put(KEY_WHERE_CLAUSE, where.in(attributes.getColumnName(
								isField ? currentAttrName : attributes.getIdField()), fieldQb));
					}
				}
				
				// When a collection is followed by a single final attribute, the parent-aware
				// overload is used, so several list values can each be checked against the same
				// parent. Every other case recurses with the foreign type as the new schema.
				List<String> attrNames = attributeNames.subList(1, attrNamesCount);
				if (attrNames.size() == 1 && attributes.isForeignCollection(currentAttrName)) {
					parseQueryArgument(operator, fieldQueries, schemaType,
							foreignType, attrNames.get(0), value);						
				} else {
					parseQueryArgument(operator, fieldQueries, foreignType, 
								attrNames, value);						
				}					
			} else {
				throw new SQLException(ERROR_SQL_SYNTAX);
			}				
		}
	}
	
	/**
	 * Adds a condition on a foreign collection's final attribute. With tags/name {eq:["a","b"]},
	 * "a" filters the joined rows directly. "b" becomes a sub-query selecting the parent column
	 * from rows where name = 'b', and the joined row's parent column must be IN it. The parent
	 * must therefore own both tags.
	 */
	@SuppressWarnings("unchecked")
	protected <P, T> void parseQueryArgument(String operator, Map<String, Object> queries, 
			Class<P> parentType, Class<T> schemaType, String attributeName, Object value) 
			throws SQLException {
		
		// schemaType here is the collection's element type; getColumnName(parentType) is that
		// element's column pointing at the parent.
		ModelAttributes attributes = Schema.getAttributes(schemaType);
		Where<T, ?> where = (Where<T, ?>)queries.get(KEY_WHERE_CLAUSE);
		if (where == null) {
			StatementBuilder<T, ?> sb = (StatementBuilder<T, ?>)queries.get(KEY_STATEMENT);
			where = sb.where();
		} else {
			where = where.and();
		}
		
		try {
			Method method = this.getClass().getDeclaredMethod(operator.toUpperCase(Locale.ROOT), 
					Where.class, String.class, Object.class, QueryDeserializer.class, Type.class);
			String columnName = attributes.getColumnName(attributeName);
			Class<?> dataType = attributes.getColumnType(attributeName);
			QueryDeserializer<?> deserializer = getDeserializer(dataType);
			
			if (value instanceof List<?>) {
				int count = 0;
				for (Object val : (List<?>)value) {
					if (count > 0) {
						// each further value is matched through its own sub-query on the parent column
						QueryBuilder<?, ?> subQb = getQueryBuilder(schemaType);
						subQb.selectColumns(attributes.getColumnName(parentType));
						method.invoke(this, subQb.where(), 
								columnName, val, deserializer, dataType);
						where.and().in(attributes.getColumnName(parentType), subQb);
					} else {
						where = (Where<T, ?>) method.invoke(this, where, 
								columnName, val, deserializer, dataType);
					}
					count++;
				}
			} else {
				where = (Where<T, ?>) method.invoke(this, where, 
						columnName, value, deserializer, dataType);
			}
			queries.put(KEY_WHERE_CLAUSE, where);
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	/**
	 * Uses connectionSource from the last parse call, so it only works once parse has run.
	 */
	private <T> QueryBuilder<T, ?> getQueryBuilder(Class<T> type) throws SQLException {
		Dao<T, ?> dao = DaoManager.createDao(connectionSource, type);
		return dao.queryBuilder();
	}
	
	/**
	 * A new nested map starts with only its builder; its Where is added when its first condition
	 * is parsed.
	 */
	private <T> Map<String, Object> getFieldQueryMap(Class<T> type) throws SQLException {
		QueryBuilder<T, ?> fieldQb = getQueryBuilder(type);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(KEY_STATEMENT, fieldQb);
		return result;
	}
	
	/**
	 * Looks in the cache first, then asks the factories in order. When none supports the type,
	 * DEFAULT is returned uncached, so that type rescans the factories on every call.
	 */
	@SuppressWarnings("unchecked")
	private <T> QueryDeserializer<T> getDeserializer(TypeToken<T> type) {
		QueryDeserializer<T> deserializer = (QueryDeserializer<T>) deserializers.get(type);
		if (deserializer != null)
			return deserializer;
		
		for (QueryDeserializerFactory factory : factories) {
			deserializer = (QueryDeserializer<T>) factory.create(type);
			if (deserializer != null) {
				deserializers.put(type, deserializer);
				return deserializer;
			}
		}
		
		return (QueryDeserializer<T>) QueryDeserializers.DEFAULT;
	}
	
	private <T> QueryDeserializer<T> getDeserializer(Class<T> type) {
		return getDeserializer(TypeToken.get(type));
	}    
    
	/**
	 * Each operator method converts the raw value to the column's type with the deserializer, adds
	 * one comparison to the given Where, and returns it so the caller can keep chaining.
	 */
	private <T> Where<T, ?> EQ(Where<T, ?> where, String columnName, 
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			return where.eq(columnName, deserializer.deserialize(val, type));
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	private <T> Where<T, ?> LT(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			return where.lt(columnName, deserializer.deserialize(val, type));
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	private <T> Where<T, ?> GT(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			return where.gt(columnName, deserializer.deserialize(val, type));
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}

	/**
	 * LTE maps to ORMLite's le, and GTE below maps to ge.
	 */
	private <T> Where<T, ?> LTE(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			return where.le(columnName, deserializer.deserialize(val, type));
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	private <T> Where<T, ?> GTE(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			return where.ge(columnName, deserializer.deserialize(val, type));
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	private <T> Where<T, ?> NE(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			return where.ne(columnName, deserializer.deserialize(val, type));
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	/**
	 * The value must be a List; each element is converted separately before being passed to in().
	 */
	private <T> Where<T, ?> IN(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			List<?> list = (List<?>)val;
			List<Object> values = new ArrayList<Object>(list.size());
			for (Object obj : list) {
				values.add(deserializer.deserialize(obj, type));
			}
			return where.in(columnName, values);
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}

	private <T> Where<T, ?> NIN(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			List<?> list = (List<?>)val;
			List<Object> values = new ArrayList<Object>(list.size());
			for (Object obj : list) {
				values.add(deserializer.deserialize(obj, type));
			}
			return where.notIn(columnName, values);
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	/**
	 * The value's text is parsed as a boolean: "true" in any case gives IS NULL, and anything
	 * else, such as "yes" or false, gives IS NOT NULL. A null value throws and becomes the syntax
	 * error.
	 */
	@SuppressWarnings("unused")
	private <T> Where<T, ?> NULL(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			boolean isNull = Boolean.parseBoolean(val.toString());
			if (isNull) {
				return where.isNull(columnName);
			} else {
				return where.isNotNull(columnName);
			}
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	/**
	 * The value must be a map with "low" and "high", for example {low:1, high:5}; both bounds are
	 * converted to the column type.
	 */
	@SuppressWarnings("unchecked")
	private <T> Where<T, ?> BETWEEN(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			Map<String, ?> range = (Map<String, ?>)val;
			return where.between(columnName, 
					deserializer.deserialize(range.get("low"), type), 
					deserializer.deserialize(range.get("high"), type));
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}

	/**
	 * The value is passed as the pattern after conversion, so any wildcard such as % must already
	 * be in the value.
	 */
	private <T> Where<T, ?> LIKE(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		try {
			Object value = deserializer.deserialize(val, type);
			if (String.class.isAssignableFrom(value.getClass()))
				value = value.toString();
			return where.like(columnName, value);
		} catch (Exception ex) {
			throw new SQLException(ERROR_SQL_SYNTAX);
		}
	}
	
	@SuppressWarnings("unused")
	private <T> Where<T, ?> NOP(Where<T, ?> where, String columnName,
			Object val, QueryDeserializer<?> deserializer, Type type) throws SQLException  {
		// Not reached from parseQueryArgument, which skips NOP before opening a clause.
		return where; // no operation
	}	
}
