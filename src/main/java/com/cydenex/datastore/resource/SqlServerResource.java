/*
 * Base Restlet resource that turns HTTP requests into ORMLite database work: it reads the
 * request's query string into a Query (distinct, ordering, paging, select and expand paths, and
 * per-field filters such as name[gt]=5) and turns JSON bodies into Model objects, which it
 * creates, finds, updates, deletes or counts. Writes run inside TransactionManager transactions,
 * and the resource passes itself as the Model callback so creates, updates and deletes can be
 * written as Log rows when the application turns logging on. The connection source is fetched from
 * the application on each call, so database methods need the application to be a
 * BaseDatastoreApplication. Table locks hold one connection for the thread from lockTables until
 * unlockTables, which must be called in that order. Subclasses supply the blob deserializers used
 * when parsing JSON.
 */
package com.cydenex.datastore.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.H2DatabaseType;
import com.j256.ormlite.db.SqliteDatabaseType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.QueryBuilderWrapper;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.cydenex.datastore.Datastore;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Log;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.schema.QueryParser;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.ForeignCollectionInstanceCreator;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.servlet.BaseDatastoreApplication;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.Response;
import org.restlet.data.CacheDirective;
import org.restlet.data.Form;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;

public abstract class SqlServerResource extends ServerResource implements Model.Callback {
	
		/**
		 * Messages carried by the exceptions thrown below; query parse errors all share the SQL
		 * syntax text, so a caller sees the same message whatever part of the query string was
		 * wrong.
		 */
		protected final String ERROR_SQL_SYNTAX = "You have an error in your SQL syntax";
		protected final String ERROR_OBJECT_NOT_FOUND = "Object instance does not exist";
		protected final String ERROR_TOO_MANY_RESULTS = "Too many objects returned";
		protected final String ERROR_IF_UNMODIFIED_SINCE_DATE_NOT_FOUND = "If-Unmodified-Since date is not specified";

		/**
		 * The text of each constant is appended after a table name when the lock statement is
		 * built in lockTables.
		 */
		public static enum LockType {
			
			READ("READ"),
			WRITE("WRITE");
			
			private String lockType;
			
			LockType(String lockType) {
				this.lockType = lockType;
			}
			
			@Override
			public String toString() {
				return this.lockType;
			}
		}
		
		/**
		 * The text of each constant is the suffix looked for in JSON keys by modify; for
		 * INCREMENT, a key such as "views[inc]" or "views[INC]" matches, but "views[Inc]" does
		 * not.
		 */
		public static enum AtomicOperation {
			
			INCREMENT("inc");
			
			private String operation;
			
			AtomicOperation(String operation) {
				this.operation = operation;
			}
			
			@Override
			public String toString() {
				return this.operation;
			}
		}

	    public void beforeCreate(Model<?, ?> object) throws DatastoreException { }
	    
	    /**
	     * Any exception raised while logging is dropped, so a failed Log insert never undoes or
	     * interrupts the create that already succeeded; the same holds for updated below.
	     */
	    public void created(Model<?, ?> object) throws DatastoreException {
	    	try {
	    		log(object.getClass(), Log.Action.CREATE, getIdentifier(object));
	    	}
	    	catch (Exception ex) {
	    	}
	    }
	    
	    public void beforeUpdate(Model<?, ?> object) throws DatastoreException { }
	    
	    public void updated(Model<?, ?> object) throws DatastoreException {
	    	try {
	    		log(object.getClass(), Log.Action.UPDATE, getIdentifier(object));
	    	}
	    	catch (Exception ex) {
	    	}
	    }
	    
	    /**
	     * Returns null when the application is of another type, and getConnectionSource then also
	     * yields null, which most database methods here do not guard against.
	     */
	    protected Datastore getDatastore() {
	    	if (this.getApplication() instanceof BaseDatastoreApplication) {
	    		return ((BaseDatastoreApplication)this.getApplication()).getDatastore();
	    	}
			return null;
	    }
	    
	    protected ConnectionSource getConnectionSource() throws SQLException {
	    	return this.getDatastore() == null ? null : this.getDatastore().getConnectionSource();
	    }
	    
	    @Override
	    protected void doRelease() {
	    	// Both caches are cleared at the end of each request, so DAOs and schema data built
	    	// during this request are not reused by later ones.
	    	DaoManager.clearCache();
	    	Schema.clearCache();
	    	super.doRelease();
	    }
	    
	    /**
	     * The match is by exact class, so the database type's class must be one of the listed
	     * classes for locking to be refused; any other type returns true.
	     */
	    protected boolean isTableLevelLockingSupported(Class<?> databaseType){
	    	Class<?>[] unsupportedDatabaseTypes = {SqliteDatabaseType.class, H2DatabaseType.class};
	    	List<Class<?>> unsupportedTypes = Arrays.asList(unsupportedDatabaseTypes);
	    	return unsupportedTypes.contains(databaseType) ? false : true;
	    }
	    
	    /**
	     * The caller needs a non-null connection source. The statement is closed and the read-write
	     * connection released here; a connection kept for the thread by lockTables stays kept.
	     */
	    protected int executeStatement(String sqlStatement) throws ClassNotFoundException, SQLException {
	    	// The connection obtained here is the one kept by saveSpecialConnection when a lock is
	    	// active, so the statement runs inside the locked session.
	    	ConnectionSource connectionSource = this.getConnectionSource();
	    	DatabaseConnection connection = connectionSource.getReadWriteConnection();
	    	CompiledStatement statement = connection.compileStatement(sqlStatement, StatementBuilder.StatementType.EXECUTE, null, -1);
	    	try {
	    		return statement.runExecute();
	    	} finally {
	    		statement.close();
	    		connectionSource.releaseConnection(connection);
	    	}
	    }
	    
	    protected void lockTable(String tableName, LockType lockType) throws ClassNotFoundException, SQLException {
	    	lockTables(new String[] { tableName}, lockType);
	    }
	    
	    /**
	     * Example: tableNames {"a","b"} with READ builds "LOCK TABLES a READ,b READ," and the
	     * trailing comma is then removed before execution. The special connection must be saved
	     * before the statement runs, so that later queries on this thread reuse the locked
	     * connection.
	     */
	    protected void lockTables(String[] tableNames, LockType lockType) throws ClassNotFoundException, SQLException{
	    	if (!this.isTableLevelLockingSupported(this.getConnectionSource().getDatabaseType().getClass())) {
	    		throw new SQLException("Table level locking was not supported with the given database type");
	    	}
	    	StringBuilder stringBuilder = new StringBuilder("LOCK TABLES ");
	    	for (String tableName : tableNames) {
	    		stringBuilder.append(tableName).append(" ").append(lockType.toString()).append(",");
	    	}
	    	// An empty array leaves no comma, so lastIndexOf returns -1 and deleteCharAt throws.
	    	// The connection is kept for this thread, so the queries up to unlock run on it.
	    	this.getConnectionSource().saveSpecialConnection(this.getConnectionSource().getReadWriteConnection());
	    	this.executeStatement(stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(",")).toString());
	    }
	    
	    protected void unlockTable() throws ClassNotFoundException, SQLException{
	    	this.unlockTables();
	    }
	    
	    /**
	     * Runs the unlock on the kept connection, then fetches that same connection again so it
	     * can be cleared as the special one and released, letting later calls draw ordinary
	     * connections.
	     */
	    protected void unlockTables() throws ClassNotFoundException, SQLException{
	    	if (!this.isTableLevelLockingSupported(this.getConnectionSource().getDatabaseType().getClass())) {
	    		throw new SQLException("Table level locking was not supported with the given database type");
	    	}
	    	this.executeStatement("UNLOCK TABLES");
	    	DatabaseConnection connection = this.getConnectionSource().getReadWriteConnection();
	    	this.getConnectionSource().clearSpecialConnection(connection);
	    	this.getConnectionSource().releaseConnection(connection);
	    }
	    
	    @SuppressWarnings("rawtypes")
		public void updateAtomicField(Model targetObject, String field, int increment) throws SQLException{
	    	Class<?>[] supportedDataTypes ={
	    			Short.class, Long.class, Integer.class, 
	    			Float.class, Double.class, BigInteger.class, 
	    			BigDecimal.class, short.class, long.class,
	    			int.class, float.class, double.class
	    	};
	    	List<Class<?>> supportedTypes = Arrays.asList(supportedDataTypes);
	    	try {
	    		// The field is looked up by its schema attribute name, while the update needs the
	    		// database column name, so both are read from the same schema attributes.
	    		Field objectField = Schema.getAttributes(targetObject.getClass()).getColumns().get(field);
	    		String columnName = Schema.getAttributes(targetObject.getClass()).getColumnName(field);
	    		if (objectField != null && supportedTypes.contains(objectField.getType())) {
	    			Dao dao = targetObject.getDao();
	    			// A model built outside a DAO has none attached, so one is created from the
	    			// current connection source.
	    			if (dao == null){
		    			dao = DaoManager.createDao(this.getConnectionSource(), targetObject.getClass());
	    			}
	    			UpdateBuilder<?, ?> updateBuilder = dao.updateBuilder();
	    			// Example: column "views" and increment 3 give SET views = <escaped views> +
	    			// 3; the increment may be negative to decrement.
	    			updateBuilder.updateColumnExpression(columnName, updateBuilder.escapeColumnName(columnName)+" + "+increment);
	    			updateBuilder.where().idEq(dao, targetObject);
	    			// No row updated means the row is gone or its id no longer matches.
		    		if (updateBuilder.update() == 0) {
		    			throw new ResourceNotFoundException(ERROR_OBJECT_NOT_FOUND);
		    		}
	    		}
	    	}
	    	catch (Exception ex) {
	    		throw new SQLException(ex);
	    	}
	    }
	    
	    protected abstract Map<Class<?>, BlobDeserializer<?>> getBlobDeserializers();
	    
	    protected boolean shouldCreateForeignObjects() {
	    	return true;
	    }
	    
	    /**
	     * The reader is always closed in the finally block, whether parsing or the create succeeds
	     * or throws.
	     */
	    protected <T, ID> T create(Representation json, Class<T> clazz, boolean autoRefresh) throws SQLException, JsonIOException, JsonSyntaxException, IOException {
	    	Reader reader = null;
	    	try {
	        	ForeignCollectionInstanceCreator creator = new ForeignCollectionInstanceCreator(this.getConnectionSource());
	    		reader = json == null ? null : json.getReader();
	    		final T model = Model.fromJson(reader, this.getBlobDeserializers(), creator, clazz);
	    		
	    		return this.create(model, autoRefresh);
	    	}
	            finally {
	            if (reader != null) reader.close();
	    	}
	    }
	    
	    protected <T extends Model<T, ID>, ID> T create(JsonElement json, Class<T> clazz, boolean autoRefresh) throws SQLException {
	    	ForeignCollectionInstanceCreator creator = new ForeignCollectionInstanceCreator(this.getConnectionSource());
	    	final T model = Model.fromJson(json, this.getBlobDeserializers(), creator, clazz);
	    	return this.create(model, autoRefresh);
	    }
	    
	    /**
	     * Model objects are created through the Model API so the callback hooks run; with
	     * shouldCreateForeignObjects true, createIfNotExists is given this resource as the
	     * callback, otherwise beforeCreate, create and created are called here in that order. Any
	     * other object is written with a plain DAO createIfNotExists. A null model still opens a
	     * transaction but writes nothing and returns null.
	     */
	    protected <T, ID> T create(final T model, boolean autoRefresh) throws SQLException{
	    	final Model.Callback self = this;
	    
	    	TransactionManager.callInTransaction(this.getConnectionSource(), 
    			new Callable<Void>(){
    				public Void call() throws Exception{
				   		if (model != null){
				   			if (Model.class.isAssignableFrom(model.getClass())){
				   				Model m  = (Model)model;
							    if (shouldCreateForeignObjects()) {
							       	m.createIfNotExists(getConnectionSource(), self);
							    }
					    		else {
							 		beforeCreate(m);
			    		  			m.create(getConnectionSource());
			    		  			created(m);
			    		  		}
				   			}
				   			else {
								Dao dao =DaoManager.createDao(getConnectionSource(), model.getClass());
								dao.createIfNotExists(model);
				   			}
		    				
				   		}
				   		return null;
				   	}
				}
		   	);
		   	// The refresh runs after the transaction has committed, so it reloads the stored row,
		   	// including values set by the database.
		   	if (autoRefresh && model != null && Model.class.isAssignableFrom(model.getClass())){
		   	((Model)model).refresh();
		    	}
		    	
		   	return model;
	    }
	    
	    @SuppressWarnings("unchecked")
		protected <T, ID> T find(ID id, Class<T> clazz) throws SQLException, ClassNotFoundException, ResourceNotFoundException {
	    	T model = Model.find(this.getConnectionSource(), clazz, id);
	    	if (model == null) {
	    		throw new ResourceNotFoundException(ERROR_OBJECT_NOT_FOUND);
	    	}
	    	return model;
	    }
	    
	    protected <T, ID> List<T> find(Query query, Class<T> clazz) throws SQLException, ClassNotFoundException { 
	    	
	    	return Model.find(this.getConnectionSource(), clazz, query);
	    }
	    
	    /**
	     * The returned iterable keeps database results open until the caller closes it.
	     */
	    protected <T, ID> CloseableWrappedIterable<T> fetch(Query query, Class<T> clazz) throws SQLException { 
	    	
	    	return Model.fetch(this.getConnectionSource(), clazz, query);
	    }
	    
	    
	    /**
	     * The delete and its DELETE log entry share one transaction, so a failure while logging
	     * rolls back the delete as well. A found object that is not a Model is returned without
	     * being deleted.
	     */
	    protected <T, ID> T remove(ID id, final Class<T> clazz) throws SQLException, ClassNotFoundException, ResourceNotFoundException {
	    	final T model = Model.find(this.getConnectionSource(), clazz, id);
	    	if (model != null) {
	    		TransactionManager.callInTransaction(this.getConnectionSource(), new Callable<Void>(){
	        	public Void call() throws Exception{
	        		if (Model.class.isAssignableFrom(model.getClass())){
	        			((Model)model).delete();
	        			log(clazz, Log.Action.DELETE, getIdentifier(model));
					}
		  			return null;
		  		}
		  	}
	    	);
	    	return model;
	    	}
	    	throw new ResourceNotFoundException(ERROR_OBJECT_NOT_FOUND);
	    }

	    
	    protected <T, ID> void remove(Query query, Class<T> clazz) throws SQLException, ClassNotFoundException { 
	    	Model.delete(this.getConnectionSource(), clazz, query);
	    }
	    
	    /**
	     * Returns null when model is null. A DAO is attached first because model.createOrUpdate
	     * and refresh work through the model's own DAO. The date is handed on to the model so it
	     * can decide whether to update based on when the row was last changed; the strategy is
	     * passed through unchanged.
	     */
	    protected <T, ID> T createOrUpdate(final Model model, final Date updateIfUnmodifiedSince, final ModelSerializationStrategy strategy, final boolean autoRefresh) throws SQLException {
	    	final Model.Callback self = this;
	    	T result = null;
	    	if (model != null){
	    		final ConnectionSource connectionSource = this.getConnectionSource();
	    		// Make sure the model has a dao to work with
	    		if (model.getDao() == null){
	    			Dao dao = DaoManager.createDao(connectionSource, model.getClass());
	    			model.setDao(dao);
	    		}
	    		result = TransactionManager.callInTransaction(connectionSource, 
	    	    		new Callable<T>(){
	    	    			public T call() throws Exception{
	    	    				model.createOrUpdate(updateIfUnmodifiedSince, strategy, self);
								if (autoRefresh){
									model.refresh();
								}
	    	    				return (T)model;
	    	    			}
	    	    		}
	    	    	);
	    	}
	    	return result;
	    }

	    /**
	     * Parses the body into a model and delegates to the overload above; the reader is closed
	     * whether or not parsing or saving fails.
	     */
	    protected <T extends Model, ID> T createOrUpdate(Representation json, Class<T> clazz, Date updateIfUnmodifiedSince, ModelSerializationStrategy strategy, final boolean autoRefresh) throws SQLException, JsonIOException, JsonSyntaxException, IOException {    	
	    	Reader reader = null;
	    	try {
	    		ForeignCollectionInstanceCreator creator = new ForeignCollectionInstanceCreator(this.getConnectionSource());
	    		reader = json == null ? null : json.getReader();
	    		T model = Model.fromJson(reader, this.getBlobDeserializers(), creator, clazz);
	    		
	    		return this.createOrUpdate(model, updateIfUnmodifiedSince, strategy, autoRefresh);
	    	}
	    	finally {
	    		if (reader != null) reader.close();
	    	}
	    }
	    
	    /**
	     * Loads the object first, so an unknown id ends with ResourceNotFoundException before the
	     * body is read. Keys ending in an atomic operation suffix are applied at once as separate
	     * column updates. If any such key is found, every other key in the body is ignored and the
	     * object is reloaded instead. Otherwise the whole JSON object is applied in one
	     * transaction through Model.update.
	     */
	    protected <T, ID> T modify(ID id, String json, final Class<T> clazz) throws SQLException, ClassNotFoundException, ResourceNotFoundException {
	    	final T model = this.find(id, clazz);
	    	if (json != null){
	    	    final JsonParser parser = new JsonParser();
	    	    JsonElement element = parser.parse(json);
	    	    final JsonObject object = element.isJsonObject() ? element.getAsJsonObject() : null;
	    	    boolean hasAtomicOperation = false;
	    	    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
	            	for (int i = 0; i < AtomicOperation.values().length; i++) {
	            		final String op = AtomicOperation.values()[i].toString();
		            	// Example: key "score[inc]" with value 5 matches, the suffix is stripped
		            	// to give "score", and updateAtomicField adds 5 to that column.
		            	if (Pattern.matches(".*\\[("+op.toLowerCase()+"|"+op.toUpperCase()+")\\]$", entry.getKey())){ 
		            		String fieldName = entry.getKey().replaceFirst("\\[("+op.toLowerCase()+"|"+op.toUpperCase()+")\\]$","");
		            		if (Model.class.isAssignableFrom(model.getClass())){
		            			this.updateAtomicField((Model) model, fieldName, entry.getValue().getAsInt());
		            		}
		            		hasAtomicOperation = true;
		            	}
	            	}
	    	    }
			    if (!hasAtomicOperation){
			    	final Model.Callback self = this;
			    	final ForeignCollectionInstanceCreator creator = new ForeignCollectionInstanceCreator(this.getConnectionSource());
			    	TransactionManager.callInTransaction(this.getConnectionSource(), 
			    		new Callable<Void>(){
			    			public Void call() throws Exception{
			    				if (Model.class.isAssignableFrom(model.getClass())){
			    					((Model) model).update(object, getBlobDeserializers(), creator, self);
			    				}
			    				return null;
			    			}
			    		}
			    	);
			    }
			    else {
			       	// The in-memory object still holds the old values after the SQL increments, so
			       	// it is refreshed to return the stored numbers.
			       	if (Model.class.isAssignableFrom(model.getClass())){
			       		((Model) model).refresh();
	    		    	}
	    		    	
			    }
	    	}
	    	return model;
	    }
	    
	    /**
	     * Writes nothing unless the application has logging enabled and both the class and
	     * identity are non-null; getIdentifier returning null therefore silently skips the entry.
	     * The Log row stores the class's table name, the action and the identity's string form.
	     */
	    protected <T, ID> void log(Class<T> clazz, Log.Action action, ID identity) throws SQLException, ClassNotFoundException {
	    	boolean loggingEnabled = false;
	    	if (this.getApplication() instanceof BaseDatastoreApplication){
	    		loggingEnabled = ((BaseDatastoreApplication)this.getApplication()).isLoggingEnabled();
	    	}
	    	if (loggingEnabled && identity != null && clazz != null){
		    	String tableName = DatabaseTableConfig.extractTableName(clazz);
		    	Log log = new Log(tableName, action, identity.toString());
		    	log.create(this.getConnectionSource());
	    	}
	    }
	    
	    /**
	     * Runs the query's filters through QueryParser and turns them into a COUNT over the same
	     * conditions.
	     */
	    protected <T, ID> long getResultCount(Query query, Class<T> clazz) throws SQLException, ClassNotFoundException {
	    	Dao<T, ID> daoObject = DaoManager.createDao(this.getConnectionSource(), clazz);
	    	QueryParser parser = new QueryParser();
	    	QueryBuilder<T, ?> statementBuilder = parser.parse(query, daoObject.queryBuilder(), this.getConnectionSource(), clazz);
	    	statementBuilder.setCountOf(true);
	    	return daoObject.countOf(statementBuilder.prepare());
	    }
	    
	    /**
	     * Returns -1 for a null builder, which distinguishes "no query" from a count of zero.
	     */
	    protected <T, ID> long getResultCount(QueryBuilder<T, ID> query) throws SQLException {
	    	long count = -1;
	    	if (query != null) {
	    		QueryBuilderWrapper<T, ID> wrapper = new QueryBuilderWrapper<T, ID>(query);
	    		wrapper.setCountOf(true);
	    		
	    		count = wrapper.countOf();
	    	}
	    	return count;
	    }
	    
	    @SuppressWarnings({ "hiding", "rawtypes" })
		protected <ID, T> ID getIdentifier(T object) {
	    	ID result = null;
	    	if (object instanceof Identity) {
	    		result = (ID)((Identity)object).getIdentity();
	    	}
	    	else {
	    		try {
	    			Dao<T, ID> daoObject = DaoManager.createDao(this.getConnectionSource(), (Class<T>) object.getClass());
			    	result = daoObject.extractId(object);
	    		}
	    		catch (Exception ex) {
	    			
	    		}
	    	}
	    	return result;
	    }
	    
	    /**
	     * Requires a public no-argument constructor; the new instance gets a DAO so it can be
	     * saved or refreshed directly.
	     */
	    protected <T extends Model<T, ID>, ID> T getInstance(Class<T> clazz) throws SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
	    	T model = clazz.newInstance();
	    	model.setDao(DaoManager.createDao(this.getConnectionSource(), clazz));
	    	return model;
	    }
	    
	    protected Query parseRequest() throws SQLException, MalformedURLException {
	    	return this.parseRequest(false);
	    }
	    
	    /**
	     * Distinct is read first; ordering and paging are skipped for count queries so the count
	     * covers all matching rows rather than one page. Select and expand are read next, and the
	     * remaining parameters become filters last.
	     */
	    protected Query parseRequest(boolean isCountQuery) throws SQLException, MalformedURLException {
	    	Form queryParams = this.getRequest().getResourceRef().getQueryAsForm();
	    	Query query = new Query();
	    	
	    	query = parseDistinctQueryOption(query, queryParams);
	    	
	    	if (!isCountQuery) {
		    	query = parseOrderbyQueryOption(query, queryParams);
		    	query = parseTopQueryOption(query, queryParams);
		    	query = parseSkipQueryOption(query, queryParams);
	    	}
	    	
	    	query = parseSelectQueryOption(query, queryParams);
	    	query = parseExpandQueryOption(query, queryParams);
	    	
	    	return parseQueryArguments(query, queryParams);
	    }
	    
	    
	    /**
	     * Each ordering value is "field" or "field direction", split on a single space. The
	     * direction is lowercased and must equal the ascending or descending text, otherwise
	     * MalformedURLException is thrown. Example: a lone "name" sorts ascending; a value with
	     * three or more words uses only the first word and sorts ascending. Values are matched by
	     * option name ignoring case, and every value adds one more sort key in the given order.
	     */
	    protected Query parseOrderbyQueryOption(Query query, Form queryParams) throws SQLException, MalformedURLException {
	    	if (query != null && queryParams != null) {
			    String[] orderByOptions = queryParams.getValuesArray(Query.Option.ORDERBY.toString(), true);
			    for (String orderBy : orderByOptions) {
			    	boolean ascending = true;
			    	String[] option = orderBy.split(" ");
			    	if (option.length == 2) {
			    		String sortDirection = option[1].toLowerCase();
			    		String[] directions = {Query.Ordering.ASCENDING.toString(), Query.Ordering.DESCENDING.toString()};
			    		ArrayList<String> d = new ArrayList<String>(Arrays.asList(directions));
			    		if (!d.contains(sortDirection)) {
			    			throw new MalformedURLException(ERROR_SQL_SYNTAX);
			    		}
			    		ascending = sortDirection.equals(d.get(0));
			    	}
			    	Query.Ordering direction = ascending ? Query.Ordering.ASCENDING : Query.Ordering.DESCENDING;
			    	query.fieldIsOrderedBy(option[0], direction);
			    }
			    
			    return query;
	    	}
	    	return query;
	    }
	    
	    protected Query parseDistinctQueryOption(Query query, Form queryParams) throws SQLException, MalformedURLException {
		    if (query != null && queryParams != null) {
		        String distinctOption = queryParams.getFirstValue(Query.Option.DISTINCT.toString(), true);
		        if (distinctOption != null) {
		        	try {
		        		// Boolean.valueOf does not throw, so any value other than "true" in any
		        		// case turns distinct off.
		        		boolean isDistinct = Boolean.valueOf(distinctOption);
			            query.resultIsDistinct(isDistinct);
		        	}
		        	catch (Exception ex) {
		        		throw new SQLException(ERROR_SQL_SYNTAX);
		        	}
		        }
			    return query;
		    }
		    return query;
	    }
	    
	    /**
	     * A negative limit throws MalformedURLException, while text that is not a number throws
	     * the SQL syntax exception.
	     */
	    protected Query parseTopQueryOption(Query query, Form queryParams) throws SQLException, MalformedURLException {
		    if (query != null && queryParams != null) {
		        String limitOption = queryParams.getFirstValue(Query.Option.TOP.toString(), true);
		        if (limitOption != null) {
		        	try {
			            long limit = Long.parseLong(limitOption);
			            if (limit < 0) {
			                throw new MalformedURLException("Malfored query URI");
			            }
			            query.limitResultsTo(limit);
		        	}
		        	catch (NumberFormatException ex) {
		        		throw new SQLException(ERROR_SQL_SYNTAX);
		        	}
		        }
			    return query;
		    }
		    return query;
	    }
	    
	    /**
	     * Same rules as the limit: negative offsets give MalformedURLException, non-numeric text
	     * gives the SQL syntax exception.
	     */
	    protected Query parseSkipQueryOption(Query query, Form queryParams) throws SQLException, MalformedURLException {
		    if (query != null && queryParams != null) {
		        String offsetOption = queryParams.getFirstValue(Query.Option.SKIP.toString(), true);
		        if (offsetOption != null) {
		        	try {
			            long offset = Long.parseLong(offsetOption);
			            if (offset < 0) {
			                throw new MalformedURLException("Malformed query URI");
			            }
			            query.offsetResultsBy(offset);
		        	}
		        	catch (NumberFormatException ex) {
		        		throw new SQLException(ERROR_SQL_SYNTAX);
		        	}
		        }
			    return query;
		    }
		    return query;
	    }
	    
	    @SuppressWarnings("unchecked")
		protected Query parseSelectQueryOption(Query query, Form queryParams) throws SQLException {
		    if (query != null && queryParams != null) {
		    	HashMap<String, HashMap<String, ?>> selectFields = null;
		        // All values of the option are joined with commas and then split again, so
		        // "$select=a,b" and two separate select parameters give the same list.
		        String select = queryParams.getValues(Query.Option.SELECT.toString(), ",", true);
		        if (select != null) {
		        	// Example: "a/b,c,a/d" builds {a: {b: null, d: null}, c: null}, since paths
		        	// sharing a first segment merge into the same nested map.
		        	String[] selects = select.split(",");
		        	selectFields = new HashMap<String, HashMap<String, ?>>();
		        	for (String fieldName : selects) {
		        		selectFields = (HashMap<String, HashMap<String, ?>>) parseFields(fieldName, selectFields);
		        	}
		    		query.selectFields(selectFields);
		        }
			    return query;
		    }
		    return query;
	    }

	    @SuppressWarnings("unchecked")
		protected Query parseExpandQueryOption(Query query, Form queryParams) throws SQLException {
		    if (query != null && queryParams != null) {
		    	HashMap<String, HashMap<String, ?>> fieldsToExpand = null;
		        // Uses the same path format and merging as select, producing the nested map of
		        // relations to expand.
		        String expand = queryParams.getValues(Query.Option.EXPAND.toString(), ",", true);
		        if (expand != null) {
		        	String[] expands = expand.split(",");
		        	fieldsToExpand = new HashMap<String, HashMap<String, ?>>();
		        	for (String fieldName : expands) {
		        		fieldsToExpand = (HashMap<String, HashMap<String, ?>>) parseFields(fieldName, fieldsToExpand);
		        	}
		    		query.expandFields(fieldsToExpand);
		        }
			    return query;
		    }
		    return query;
	    }
	    
	    // Turns a path like "a/b/c" into nested maps keyed by field name
	    @SuppressWarnings("unchecked")
	    private HashMap<String, ?> parseFields(String fields, HashMap<String, ?> fieldsToExpand) {
	    	if (fields == null) {
	    		return null;
	    	}
	    	int index = fields.indexOf("/");
	    	String field = fields;
	    	HashMap<String, ?> toExpands = null;
	    	if (index != -1 && index < fields.length()) {
	    		field = fields.substring(0, index);
		    	if (fieldsToExpand != null && fieldsToExpand.containsKey(field)) {
		    		toExpands = (HashMap<String, ?>) fieldsToExpand.get(field);
		    	}
		    	else {
		    		toExpands = new HashMap<String, HashMap<String, ?>>();
		    	}
	    		toExpands = parseFields(fields.substring(index + 1), toExpands);
	    	}
	    	HashMap<String, HashMap<String, ?>> map = (HashMap<String, HashMap<String, ?>>) fieldsToExpand;
	    	if (map == null) {
	    		map = new HashMap<String, HashMap<String, ?>>();
	    	}
	    	toExpands = toExpands == null ? map.get(field) : toExpands;
    		map.put(field, toExpands);
	    	return map;
	    }
	    
	    @SuppressWarnings({ "rawtypes", "unchecked" })
		protected Query parseQueryArguments(Query query, Form queryParams) throws SQLException {
		    if (query != null && queryParams != null) {
			    try {
			        for (String name : queryParams.getNames()) {
			            if (name.startsWith("$")) {
			                continue;
			            }
		            	Pattern p = Pattern.compile( "(.+?)\\[(.*?)\\]");
		            	Matcher m = p.matcher(name);
		            	if (m.find() && m.groupCount() == 2){
		            		String paramName = m.group(1);
                            String operator = m.group(2).toUpperCase(Locale.ROOT);
                            // The operator selects the method of the same name, e.g. "GT"
                            Method method = this.getMethod(this.getClass(), operator, Query.class, String.class, String.class);

                            String[] values = queryParams.getValuesArray(name, true);
                	        // Repeated parameters such as age[gt]=1&age[gt]=5 apply the operator
                	        // once per value, each call adding to the same query.
                	        for (String value : values) {
                                query = (Query)method.invoke(this, query, paramName, value);
                	        }
		            	}
		            	else {
                            String[] values = queryParams.getValuesArray(name, true);
	                        for (String value : values) {
			            		query = query.fieldIsEqualTo(name, value);
	                        }
		            	}
			        }
		            
		            return query;
			    }
			    catch (Exception ex) {
                    throw new SQLException(ERROR_SQL_SYNTAX);
			    }
		    }
		    return null;
	    }

	    
	    /**
	     * Walks up the class chain with getDeclaredMethod so private methods are found, returning
	     * null once no class in the chain declares the method.
	     */
	    private Method getMethod(Class<?> clazz, String methodName, 
	            Class<?>... parameterTypes) 
	            throws NullPointerException, SecurityException 
	        {
	            Method method = null;
	            try 
	            { 
	                method = clazz.getDeclaredMethod(methodName, parameterTypes);
	            }
	            catch (NoSuchMethodException ex) { 
	        			Class<?> superClass = clazz.getSuperclass();
	        			if (superClass != null) {
	        				method = this.getMethod(superClass, methodName, parameterTypes);
	        			}
	            }
	            return method;
	        }

	    @Deprecated
	    protected void setReponseCacheDirectives(){
			List<CacheDirective> cacheDirectives;
			CacheDirective noCacheDirective = CacheDirective.noCache();
			if ((cacheDirectives = this.getResponse().getCacheDirectives())!=null){
				cacheDirectives = new ArrayList<CacheDirective>(cacheDirectives);
				String noCacheDirectiveName = noCacheDirective.getName();
				for (CacheDirective cacheDirective : cacheDirectives){
					if (noCacheDirectiveName.equals(cacheDirective.getName())){
						cacheDirectives.remove(cacheDirective);
						break;
					}
				}
			}
			else {
				cacheDirectives = new ArrayList<CacheDirective>();
			}
			cacheDirectives.add(noCacheDirective);
		    this.getResponse().setCacheDirectives(cacheDirectives);
	    }

	    /**
	     * Appends to the response's own list in place; a new list is created and set only when the
	     * response has none.
	     */
	    protected void addCacheDirective(Response response, CacheDirective cacheDirective){
			List<CacheDirective> cacheDirectives;
			
			if ((cacheDirectives = response.getCacheDirectives())==null){
				cacheDirectives = new ArrayList<CacheDirective>();
				response.setCacheDirectives(cacheDirectives);
			}
			cacheDirectives.add(cacheDirective);
	    }

	    
	    // private methods
		
		private Query EQ(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsEqualTo(columnName, value);
		}
		
		private Query LT(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsLessThan(columnName, value);
		}
		
		private Query GT(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsGreaterThan(columnName, value);
		}

		private Query LTE(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsLessThanEqualTo(columnName, value);
		}

		private Query GTE(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsGreaterThanEqualTo(columnName, value);
		}
		
		private Query NE(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsNotEqualTo(columnName, value);
		}
		
		/**
		 * Example: value "a,b,c" filters the column to the three strings a, b and c; NIN below
		 * splits the same way for the negated test.
		 */
		private Query IN(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			String[] v = value.split(",");
			ArrayList<String> values = new ArrayList<String>(Arrays.asList(v)); 
			return query.fieldIsIn(columnName, values);
		}
		private Query NIN(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			String[] v = value.split(",");
			ArrayList<String> values = new ArrayList<String>(Arrays.asList(v)); 
			return query.fieldIsNotIn(columnName, values);
		}
		
		/**
		 * Only "true", in any case, gives an IS NULL test; every other value gives IS NOT NULL.
		 */
		private Query NULL(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			boolean isNull = Boolean.parseBoolean(value);
			if (isNull){
				query.fieldIsNull(columnName);
			}
			else {
				query.fieldIsNotNull(columnName);
			}
			return query;
		}
		
		/**
		 * Example: "1,10" gives a range from 1 to 10; "1,2,3" or a value with no comma throws the
		 * syntax exception.
		 */
		private Query BETWEEN(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			String[] v = value.split(",");
			if (v.length != 2) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsBetween(columnName, v[0], v[1]);
		}
		
		private Query LIKE(Query query, String columnName, String value) throws SQLException{
	    	if (query == null) throw new SQLException(ERROR_SQL_SYNTAX);
			return query.fieldIsLike(columnName, value);
		}
		/**
		 * Returns the query unchanged, with no null check, so "field[nop]" adds no filter.
		 */
		private Query NOP(Query query, String columnName, String value) throws SQLException{
			return query;
		}
		
}
