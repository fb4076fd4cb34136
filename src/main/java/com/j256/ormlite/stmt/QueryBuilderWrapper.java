package com.j256.ormlite.stmt;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.cydenex.datastore.reflect.Reflection;

import java.sql.SQLException;
import java.util.List;

/**
 * Wraps an existing QueryBuilder and forwards the builder calls to it. Private fields of the
 * wrapped builder are read by reflection using the field names below, so a rename in QueryBuilder
 * or Where breaks this class at runtime, not at compile time.
 */
public class QueryBuilderWrapper<T, ID> extends QueryBuilder<T, ID> {
	
	private static final String FIELD_DATABASE_TYPE = "databaseType";
	private static final String FIELD_TABLE_INFO = "tableInfo";
	private static final String FIELD_DAO = "dao";
	private final String FIELD_WHERE = "where";
	private final String FIELD_CLAUSE_STACK_LEVEL = "clauseStackLevel";

	QueryBuilder<T, ID> base;

	public QueryBuilderWrapper(QueryBuilder<T, ID> base) {
		// The superclass is built from the wrapped builder's own database type, table info and
		// DAO, so both builders describe the same table.
		super((DatabaseType) Reflection.getFieldValue(FIELD_DATABASE_TYPE, base),
				(TableInfo<T, ID>) Reflection.getFieldValue(FIELD_TABLE_INFO,
						base), (Dao<T, ID>) Reflection.getFieldValue(FIELD_DAO,
						base));
		this.base = base;
	}

	protected Dao<T, ID> getDao() {
		return (Dao<T, ID>) Reflection.getFieldValue(FIELD_DAO, base);
	}

	@Override
    public QueryBuilder<T, ID> selectColumns(String... columns) {
		// The builder method's return value replaces base, but the wrapper returns itself. Chained
		// calls therefore keep passing through the overrides here, such as where() and
		// appendWhereStatement().
		base = base.selectColumns(columns);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> selectColumns(Iterable<String> columns) {
		base = base.selectColumns(columns);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> selectRaw(String... columns) {
		base = base.selectRaw(columns);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> groupBy(String columnName) {
		base = base.groupBy(columnName);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> groupByRaw(String rawSql) {
		base = base.groupByRaw(rawSql);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> orderBy(String columnName, boolean ascending) {
		base = base.orderBy(columnName, ascending);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> orderByRaw(String rawSql) {
		base = base.orderByRaw(rawSql);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> orderByRaw(String rawSql,
			ArgumentHolder... args) {
		base = base.orderByRaw(rawSql, args);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> distinct() {
		base = base.distinct();
		return this;
	}

	@Override
    public QueryBuilder<T, ID> limit(Long maxRows) {
		base = base.limit(maxRows);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> offset(Long startRow) throws SQLException {
		base = base.offset(startRow);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> setCountOf(boolean countOf) {
		base = base.setCountOf(countOf);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> having(String having) {
		base = base.having(having);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> join(QueryBuilder<?, ?> joinedQueryBuilder)
			throws SQLException {
		base = base.join(joinedQueryBuilder);
		return this;
	}

	@Override
    public QueryBuilder<T, ID> leftJoin(QueryBuilder<?, ?> joinedQueryBuilder)
			throws SQLException {
		base = base.leftJoin(joinedQueryBuilder);
		return this;
	}

	/**
     * Run the prepared query through the DAO.
     * 
     * @return A list of all the rows returned from the query.
     */
	@Override
    public List<T> query() throws SQLException {
		// prepare() runs on this wrapper, so the WHERE handling in appendWhereStatement() below
		// takes part.
		return getDao().query(prepare());
	}

	/**
     * Run the statement string of this builder as a raw query.
     * 
     * @return {@link GenericRawResults} with each row as an array of strings.
     */
    public GenericRawResults<String[]> queryRaw() throws SQLException {
		return getDao().queryRaw(prepareStatementString());
	}

	/**
     * Run the prepared query through the DAO and return the first result.
     * 
     * @return The first object from the query or <code>null</code> if none matched the WHERE statements.
     */
	@Override
    public T queryForFirst() throws SQLException {
		return getDao().queryForFirst(prepare());
	}

	/**
     * Return the first row of the raw query.
     */
    public String[] queryRawFirst() throws SQLException {
		return getDao().queryRaw(prepareStatementString()).getFirstResult();
	}

	/**
     * Return an iterator that will iterate across the objects returned from this SQL query.
     */
	@Override
    public CloseableIterator<T> iterator() throws SQLException {
		// prepare() runs on this wrapper, as in query(), so an empty WHERE is dropped.
		return getDao().iterator(prepare());
	}

	/**
     * Return the number of rows that this query would return.
     * 
     * @return The number or rows in the table.
     */
    public long countOf() throws SQLException {
		// The count flag is cleared again afterwards, so later queries select rows.
		setCountOf(true);
		try {
			return getDao().countOf(prepare());
		} finally {
			setCountOf(false);
		}
	}

	/**
     * Clear out the internal state of the builder.
     */
	@Override
    public void clear() {
		base.clear();
	}

	/**
     * Resets the internal variables of the builder.
     */
	@Override
    public void reset() {
		base.reset();
	}

	/**
     * Create a new WHERE clause, set it on the underlying builder and return it.
     */
	@Override
    public Where<T, ID> where() {
		// The new clause is tied to the wrapped builder, not to this wrapper, and replaces any
		// WHERE set earlier.
		Where<T, ID> where = new WhereClause<T, ID>(
				(TableInfo<T, ID>) Reflection.getFieldValue(FIELD_TABLE_INFO, base),
				base, (DatabaseType) Reflection.getFieldValue(FIELD_DATABASE_TYPE,
						base));
		base.setWhere(where);
		return where;
	}

	/**
     * Set the WHERE for this builder.
     */
	@Override
    public void setWhere(Where<T, ID> where) {
		base.setWhere(where);
	}

    protected void appendStatementString(StringBuilder sb,
			List<ArgumentHolder> argList) throws SQLException {
		// The start and end of the statement come from the wrapped builder. Only the WHERE part
		// goes through this class's override.
		base.appendStatementStart(sb, argList);
		appendWhereStatement(sb, argList, WhereOperation.FIRST);
		base.appendStatementEnd(sb, argList);

		// save our type for later
		type = base.type;
	}

	@Override
    protected FieldType[] getResultFieldTypes() {
		return base.getResultFieldTypes();
	}

	@Override
    protected boolean appendWhereStatement(StringBuilder sb,
			List<ArgumentHolder> argList, WhereOperation operation)
			throws SQLException {
		Where<T, ID> where = (Where<T, ID>) Reflection.getFieldValue(FIELD_WHERE,
				base);
		// With no WHERE set, the level is treated as 0.
		int clauseStackLevel = where == null ? 0
				: (Integer) Reflection.getFieldValue(FIELD_CLAUSE_STACK_LEVEL,
						where);
		// an empty where clause is dropped so no bare WHERE is written
		if (where != null && clauseStackLevel == 0) {
			// The clear is done on the wrapped builder and lasts, so a later prepare has no WHERE
			// unless a new one is set.
			base.setWhere(null);
		}
		return base.appendWhereStatement(sb, argList, operation);
	}

}
