package com.cydenex.datastore.resource;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.Excluder;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.misc.TransactionManager;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.exception.ResourceNotFoundException;
import com.cydenex.datastore.exception.VersionConflictException;
import com.cydenex.datastore.representation.BufferedRepresentation;
import com.cydenex.datastore.representation.CloseableWrappedIterableRepresentation;
import com.cydenex.datastore.representation.ExceptionRepresentation;
import com.cydenex.datastore.representation.ModelRepresentation;
import com.cydenex.datastore.schema.Log;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.serialization.ForeignCollectionInstanceCreator;
import com.cydenex.datastore.serialization.ForeignCollectionTypeAdapterFactory;
import com.cydenex.datastore.serialization.LocalhostStringTypeBlobDeserializer;
import com.cydenex.datastore.serialization.ModelFieldExclusionStrategy;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelSerializationStrategy;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;
import com.cydenex.datastore.serialization.SyncObjectRepresentation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.restlet.data.CacheDirective;
import org.restlet.data.MediaType;
import org.restlet.data.Range;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;

/**
 * All RESTful resource are represented in a model based nature. Resources are
 * retrieved from, modified into a underlying store in sole pattern. This
 * abstract class contains handlers for these specific requests, and should
 * direct to proper actions based on certain request, such methods are typically
 * {@code GET}, {@code POST}, {@code DELETE}, and {@code PUT}.
 * 
 * All subclasses must provide a non-null resource type in place of {@code T}
 * and a resource identifier type in place of {@code ID} in order to
 * differentiate resources.
 */
public abstract class DataObjectServerResource<T extends Model, ID> extends
		SqlServerResource {

	/**
	 * Path value that reroutes a PUT to synchronization, compared ignoring case.
	 */
	private final String SYNCHRONIZE = "synchronize";

	/**
	 * Body of a synchronize request, read from the JSON keys "delete" and "createOrUpdate".
	 * Either key may be absent and then stays null.
	 */
	private final class SyncObject {
		@Expose
		@SerializedName("delete")
		private List<ID> delete;

		@Expose
		@SerializedName("createOrUpdate")
		private List<T> createOrUpdate;
	}

	/**
	 * All the callbacks can be used for extension. Override these methods to
	 * provide you own processing before or after builtin controlling operation
	 * in this class.
	 * 
	 * @param object
	 *            the rows about to be written to the exported CSV file.
	 */
	protected void onExport(Object object) {
	}

	/**
	 * 
	 * @param object
	 *            the {@code Model} object about to be created.
	 */
	protected void onBeforeCreate(Object object) throws DatastoreException {

	}

	/**
	 * 
	 * @param object
	 *            the {@code Model} object that has been created.
	 * @throws DatastoreException
	 */
	protected void onCreate(Object object) throws DatastoreException {

	}

	/**
	 * 
	 * @param object
	 *            the representation built for a {@code GET} request.
	 */
	protected void onRetrieve(Object object) {
	}

	/**
	 * 
	 * @param object
	 *            the {@code Model} object about to be updated.
	 */
	protected void onBeforeModify(Object object) throws DatastoreException {

	}

	/**
	 * 
	 * @param object
	 *            the {@code Model} object that has been updated.
	 */
	protected void onModify(Object object) throws DatastoreException {

	}

	/**
	 * 
	 * @param object
	 *            the removed object, or {@code null} when removed by query.
	 */
	protected void onRemove(Object object) {

	}

	/**
	 * A sub-class of {@code ServerResource} must specify the raw type of the
	 * resource on which its subclass class method work. Since the type erasure
	 * of Java will wipe out all the generic type of {@code T}, it is mandatory
	 * to do so.
	 * 
	 * @return the raw type of resource which its annotation are resolved at
	 *         runtime.
	 */
	protected abstract Class<T> getResourceType();

	/**
	 * Get the raw resource type of current class.
	 * 
	 * @return the raw type of the resource
	 */
	public Class<T> getResourceRawType() {
		return getResourceType();
	}

	/**
	 * @return the identifier of the requested resource, or {@code null} when
	 *         the request addresses the whole collection.
	 */
	protected abstract ID getId();

	/**
	 * Tell if a new entity should be created when concrete subclass receive a
	 * POST request.
	 * 
	 * @param representation
	 *            body attachment of a POST request
	 * @return whether to create a new entity when receiving a POST.
	 */
	protected boolean shouldCreateNew(Representation representation)
			throws IOException {
		return getId() == null;
	}

	/**
	 * Invoked before the {@code Model} of certain type is created; forwards to
	 * {@link #onBeforeCreate(Object)}.
	 * 
	 * @param model
	 *            the {@code Model} persistence
	 * @throws DatastoreException
	 */
	@Override
	public void beforeCreate(Model<?, ?> model) throws DatastoreException {
		// The superclass step runs before the subclass hook, so a hook always sees the
		// superclass's processing. A DatastoreException from either aborts the create.
		super.beforeCreate(model);
		onBeforeCreate(model);
	}

	/**
	 * Invoked after the {@code Model} of certain type is created; forwards to
	 * {@link #onCreate(Object)}.
	 * 
	 * @param model
	 *            the {@code Model} persistence
	 * @throws DatastoreException
	 */
	@Override
	public void created(Model<?, ?> model) throws DatastoreException {
		super.created(model);
		onCreate(model);
	}

	/**
	 * Invoked before the {@code Model} of certain type is updated; forwards to
	 * {@link #onBeforeModify(Object)}.
	 * 
	 * @param model
	 *            the {@code Model} persistence
	 * @throws DatastoreException
	 */
	@Override
	public void beforeUpdate(Model<?, ?> model) throws DatastoreException {
		super.beforeUpdate(model);
		onBeforeModify(model);
	}

	/**
	 * Invoked after the {@code Model} of certain type is updated; forwards to
	 * {@link #onModify(Object)}.
	 * 
	 * @param model
	 *            the {@code Model} persistence
	 * @throws DatastoreException
	 */

	@Override
	public void updated(Model<?, ?> model) throws DatastoreException {
		super.updated(model);
		onModify(model);
	}

	/**
	 * Acquire blob deserializes for current {@code DataObjectServerResource}.
	 * By default, there are only a {@code LocalhostStringTypeBlobDeserializer}
	 * that supports {@code String} received from client end.
	 * 
	 * @return A mapping between a class and its respective
	 *         {@code BlobDeserializer}
	 */
	@Override
	protected Map<Class<?>, BlobDeserializer<?>> getBlobDeserializers() {
		// String blob values are resolved against this resource's root reference.
		Map<Class<?>, BlobDeserializer<?>> result = new HashMap<Class<?>, BlobDeserializer<?>>();
		result.put(String.class, new LocalhostStringTypeBlobDeserializer(
				getContext(), getRootRef()));
		return result;
	}

	/**
	 * This method builds a {@code ModelSerializationStrategy} according to the
	 * projection and expansion parameters. It also incorporates data range
	 * parameter where needed.
	 * 
	 * @param query
	 *            The query indicating the fields to select and expand.
	 * @return A {@code ModelSerializationStrategy} corresponding to the
	 *         projection, expansion and data range parameters specified in the
	 *         query.
	 */
	protected ModelSerializationStrategy getSerializationStrategy(Query query) {
		// Id-only serialization is disabled, so related models are written in full unless the
		// query narrows them.
		ModelSerializationPolicy strategy = ModelSerializationPolicy.DEFAULT
				.disableIdFieldOnlySerialization();

		if (query != null) {
			strategy = strategy.withExpansionTree(query.getExpandingFields())
					.withSelectingFields(query.getSelectFields());
		}

		// When the datastore cannot page natively, the range is applied during serialization
		// instead.
		if (getDatastore() != null
				&& !getDatastore().isPaginationNativelySupported()) {
			strategy = strategy.serializeRange(query.getRange());
		}

		return strategy;
	}

	/**
	 * Restlet's own precondition checks are turned off. If-Unmodified-Since is instead read
	 * directly by the POST and synchronize handlers.
	 */
	@Override
	protected void doInit() {
		// Avoid using conditional requests by default
		setConditional(false);
	}

	/**
	 * Adds a {@code Content-Range} header describing the returned items.
	 * 
	 * @param result
	 *            the single object or list of objects being returned
	 * @param range
	 *            the range provided by the query.
	 * @throws SQLException
	 */
	protected void setContentRange(Object result, Map<String, Long> range)
			throws MalformedURLException, SQLException, ClassNotFoundException {
		setContentRange(result, range, getResultCount(parseRequest(true),
				getResourceType()));

	}

	/**
	 * Writes "items low-high/total", with high inclusive, as the range of the result entity. high
	 * is the count of the page. Example: low=10, high=20, total=25 gives 10+20-1=29, clamped to
	 * 24, so "items 10-24/25". When high is absent, it becomes total and is then clamped to
	 * total-1.
	 */
	protected void setContentRange(Object result, Map<String, Long> range,
			long totalCount) throws MalformedURLException, SQLException,
			ClassNotFoundException {
		Class<T> type = getResourceType();
		int resultCount = 0;
		if (result != null) {
			// A single object of the resource type counts as one item, a List counts by its size,
			// and anything else counts as zero.
			if (type.isAssignableFrom(result.getClass())) {
				resultCount = 1;
			} else if (java.util.List.class.isAssignableFrom(result.getClass())) {
				resultCount = ((java.util.List) result).size();
			}
		}

		Long offset = range.get("low");
		offset = offset == null ? 0L : offset.longValue();
		Long limit = range.get("high");
		limit = limit == null ? totalCount
				: offset.longValue() + limit.longValue() - 1;

		// The header is written only when the counted items do not exceed the total.
		if (resultCount <= totalCount) {
			// clamp the upper bound to the last available item
			limit = (limit.longValue() >= totalCount ? totalCount - 1 : limit
					.longValue());
			// Restlet writes the Content-Range header from the entity's range.
			((Representation) result).setRange(new Range(offset, limit
					- offset + 1, totalCount, "items"));
		}

	}

	/**
	 * Only String identifiers are URL-decoded as UTF-8. Other identifier types pass through
	 * unchanged.
	 */
	private ID decodeId(ID id) throws UnsupportedEncodingException {
		if (id instanceof String) {
			return (ID) URLDecoder.decode((String) id, "UTF-8");
		}
		return id;
	}

	/**
	 * Second precision in the JVM default time zone. A null date prints as an empty string.
	 */
	private String getFormattedDate(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * Any failure while building the log line is caught and logged, so request logging never
	 * alters the response.
	 */
	private void logRequest(Date requestReceiveTime) {
		Logger logger = Logger.getRootLogger();

		try {
			Date requestDoneTime = new Date();
			long timeUsed = requestDoneTime.getTime()
					- requestReceiveTime.getTime();
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Request receive time: ");
			stringBuilder.append(getFormattedDate(requestReceiveTime));
			stringBuilder.append(" Response return time: ");
			stringBuilder.append(getFormattedDate(requestDoneTime));
			stringBuilder.append(" Time used: ");
			stringBuilder.append(timeUsed + "ms");
			if (getRequest().getResourceRef().hasQuery()) {
				stringBuilder.append(" Query option(s): ");
				stringBuilder.append(getRequest().getResourceRef().getQuery(
						true));
			}
			if (logger != null) {
				logger.debug(stringBuilder.toString());
			}
		} catch (Exception ex) {
			if (logger != null) {
				logger.error("Failed to log request: " + ex.getMessage());
			}
		}
	}

	/**
	 * 
	 * Export all data in csv format based on current query parameters.
	 */
	@Get("csv|xml")
	public Representation handleExport() {
		Date requestReceiveTime = new Date();
		List<String[]> result = new ArrayList<String[]>();
		Representation returnValue = null;
		Query query = null;
		Class<T> type = getResourceType();

		try {

			query = parseRequest();

			// Create Excluder
			List<String> fieldNames = new ArrayList<String>();
			// When fields are selected, every column not named is excluded. Only exported
			// columns that also carry @Expose appear in the CSV.
			Set<String> names = Schema.getAttributes(type).getColumns()
					.keySet();
			for (String fieldName : names) {

				if (!query.getSelectFields().isEmpty() && !query.getSelectFields().keySet().contains(fieldName)) {
					fieldNames.add(fieldName);
				}

			}
			Excluder excluder = Excluder.DEFAULT
					.excludeFieldsWithoutExposeAnnotation()
					.withExclusionStrategy(
							new ModelFieldExclusionStrategy(fieldNames), true,
							false);

			// With an id, one row is exported. Without one, every model matching the query is
			// exported.
			ID id = decodeId(getId());
			if (id != null) {
				// if this is a pojo that extends Model
				T model = find(id, type);

				if (Model.class.isAssignableFrom(model.getClass())) {
					result.add(model.toArray(excluder));
				}

			} else {
				List<T> models = find(query, type);
				for (T m : models) {
					if (Model.class.isAssignableFrom(m.getClass())) {
						result.add(m.toArray(excluder));
					}
				}
			}

			// The hook receives the row list before it is written and may change it.
			onExport(result);

			// Return the file as an attachment.
			Map<String, Object> attr = getContext().getAttributes();

			ServletContext ctx = (ServletContext) attr
					.get("org.restlet.ext.servlet.ServletContext");
			File tempDir = ctx == null ? null
					: (File) (ctx)
							.getAttribute("javax.servlet.context.tempdir");

			// A null temp directory makes createTempFile use the system default temp directory.
			// The file is deleted automatically once the representation is released.
			File file = File.createTempFile(UUID.randomUUID().toString(),
					".csv", tempDir);
			FileWriter fw = new FileWriter(file);
			CSVWriter writer = new CSVWriter(fw);
			writer.writeAll(result);
			writer.flush();
			writer.close();
			FileRepresentation fileRep = new FileRepresentation(file,
					MediaType.TEXT_CSV);
			fileRep.setAutoDeleting(true);
			// Marked as an attachment so clients save the CSV rather than display it.
			fileRep.getDisposition().setType("attachment");
			setStatus(Status.SUCCESS_OK);
			returnValue = fileRep;
		} catch (Exception ex) {
			Status status = getApplication().getStatusService().toStatus(ex,
					this);
			setStatus(status);
			// Failures return an empty body with the status mapped from the exception.
			returnValue = new EmptyRepresentation();

		}

		addCacheDirective(getResponse(), CacheDirective.noCache());
		logRequest(requestReceiveTime);
		return returnValue;
	}

	/**
	 * Get the latest state of the resource, regardless whether it is a
	 * Collection or an Object.
	 */
	@Get("json")
	public Representation handleGet() {
		Date requestReceiveTime = new Date();
		Representation result = null;
		Query query = null;
		Class<T> type = getResourceType();
		CloseableWrappedIterable<T> iterable = null;
		try {
			query = parseRequest();
			ID id = decodeId(getId());

			ModelSerializationStrategy serializationStrategy = getSerializationStrategy(query);

			// When a requested id does not exist, result stays null, so no body is sent.
			if (id != null) {
				T object = find(id, type);
				if (object != null) {
					result = new ModelRepresentation(object,
							serializationStrategy);
				}
			} else {
				iterable = fetch(query, type);
				result = new CloseableWrappedIterableRepresentation(iterable,
						serializationStrategy);
			}

			onRetrieve(result);
			setContentRange(result, query.getRange());
			setStatus(Status.SUCCESS_OK);

		} catch (Exception ex) {
			// enter exception mode
			Status status = getApplication().getStatusService().toStatus(ex,
					this);
			setStatus(status);
			result = new ExceptionRepresentation(ex);

		} finally {
			// The query iterator is closed on every path, including failures, to release its
			// database resources.
			if (iterable != null) {
				try {
					iterable.close();
				} catch (SQLException e) {
					Logger.getLogger("storeLogger").error(
							"Unable to close iterator after performing query.",
							e);
				}
			}
		}

		addCacheDirective(getResponse(), CacheDirective.noCache());
		logRequest(requestReceiveTime);
		return result;
	}

	/**
	 * Create a resource with attached representation:
	 * <p>
	 * If {@link #shouldCreateNew(Representation)} returns {@code true}: create
	 * a new resource (201 Created).
	 * </p>
	 * <p>
	 * Otherwise: create or update the resource according to the request entity
	 * (200 OK).
	 * </p>
	 */
	@Post("json")
	public Representation handlePost(Representation representation) {
		Date requestReceiveTime = new Date();
		Representation returnValue = null;
		Class<T> type = getResourceType();
		BufferedRepresentation buf = null;
		try {
			Query query = parseRequest();
			ModelSerializationStrategy serializationStrategy = getSerializationStrategy(query);

			// When the servlet temp directory is unavailable, the buffer is given a null
			// directory.
			ServletContext ctx = (ServletContext) getContext().getAttributes()
					.get("org.restlet.ext.servlet.ServletContext");
			File repo = ctx == null ? null
					: (File) (ctx)
							.getAttribute("javax.servlet.context.tempdir");

			buf = new BufferedRepresentation(representation, repo);
			// By default a request without an id creates a new entity (201). With an id, it
			// creates or updates (200) under the If-Unmodified-Since condition.
			if (shouldCreateNew(buf)) {
				returnValue = new ModelRepresentation(create(buf, type, true),
						serializationStrategy);
				setStatus(Status.SUCCESS_CREATED);
			} else {
				// createOrUpdate
				Date unmodifiedSince = getRequest().getConditions()
						.getUnmodifiedSince();
				returnValue = new ModelRepresentation(createOrUpdate(buf, type,
						unmodifiedSince, serializationStrategy, false),
						serializationStrategy);
				setStatus(Status.SUCCESS_OK);
			}
		} catch (Exception ex) {
			// enter exception mode
			Status status = getApplication().getStatusService().toStatus(ex,
					this);
			setStatus(status);
			returnValue = new ExceptionRepresentation(ex);

		} finally {
			// The buffered body is released on every path, success or failure.
			if (buf != null) {
				buf.release();
			}
		}

		logRequest(requestReceiveTime);
		return returnValue;
	}

	@Put("json")
	public Representation handlePut(Representation representation) {
		// intercept and pass to correct handler
		ModelAttributes attrs = Schema.getAttributes(getResourceType());
		String id = (String) getRequest().getAttributes().get(
				attrs.getIdField());
		// The path attribute named after the resource's id field is cast to String. A value of
		// "synchronize" in any case selects the bulk sync handler instead of a single update.
		if (SYNCHRONIZE.equalsIgnoreCase(id)) {
			return handleSynchronize(representation);
		} else {
			return handleUpdate(representation);
		}

	}

	/**
	 * Updates the resource identified by the request.
	 * <p>
	 * HTTP Codes:
	 * <ul>
	 * <li>200 Ok, the entity is modified.</li>
	 * <li>404 Not Found, the requested ID is not found in the collection</li>
	 * </ul>
	 * </p>
	 */
	@SuppressWarnings("unused")
	protected Representation handleUpdate(Representation representation) {

		Date requestReceiveTime = new Date();
		Representation returnValue = null;
		Class<T> type = getResourceType();
		BufferedRepresentation buf = null;

		try {
			ServletContext ctx = (ServletContext) getContext().getAttributes()
					.get("org.restlet.ext.servlet.ServletContext");
			File repo = ctx == null ? null
					: (File) (ctx)
							.getAttribute("javax.servlet.context.tempdir");

			buf = new BufferedRepresentation(representation, repo);
			ID id = decodeId(getId());

			// The whole body text is handed to modify for the decoded id.
			T result = modify(id, buf.getText(), type);
			returnValue = new ModelRepresentation(result);
			onModify(result);

			setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			// enter exception mode
			Status status = getApplication().getStatusService().toStatus(ex,
					this);
			setStatus(status);
			returnValue = new ExceptionRepresentation(ex);

		} finally {
			if (buf != null) {
				buf.release();
			}
		}
		logRequest(requestReceiveTime);
		return returnValue;
	}

	protected Representation handleSynchronize(Representation representation) {
		Date requestReceiveTime = new Date();
		BufferedRepresentation buf = null;
		Representation returnValue = null;

		try {
			ServletContext ctx = (ServletContext) getContext().getAttributes()
					.get("org.restlet.ext.servlet.ServletContext");
			File repo = ctx == null ? null
					: (File) (ctx)
							.getAttribute("javax.servlet.context.tempdir");
			buf = new BufferedRepresentation(representation, repo);

			Date unmodifiedSince = getRequest().getConditions()
					.getUnmodifiedSince();

			returnValue = doHandleSynchronize(unmodifiedSince, buf);

		} catch (Exception ex) {
			// enter exception mode
			Status status = getApplication().getStatusService().toStatus(ex,
					this);
			setStatus(status);
			returnValue = new ExceptionRepresentation(ex);
		} finally {
			if (buf != null) {
				buf.release();
			}
		}
		addCacheDirective(getResponse(), CacheDirective.noCache());
		logRequest(requestReceiveTime);
		return returnValue;
	}

	@SuppressWarnings("unchecked")
	protected Representation doHandleSynchronize(Date unmodifiedSince,
			Representation representation) throws SQLException,
			ClassNotFoundException, ResourceNotFoundException,
			VersionConflictException, IOException {
		// Synchronization requires the client's last sync time. Without it the request fails
		// before the body is read.
		if (unmodifiedSince == null) {
			throw new VersionConflictException(
					"If-Unmodified-Since date is not specified");
		}

		Query query = parseRequest();

		final Class<T> resourceType = getResourceType();

		ModelTypeAdapterFactory modelTypeAdapterFactory = Model
				.getTypeAdapterFactory(resourceType);

		ModelSerializationStrategy serializationStrategy = getSerializationStrategy(query);
		modelTypeAdapterFactory.registerSerializationAdapter(resourceType,
				serializationStrategy);

		ForeignCollectionInstanceCreator creator = new ForeignCollectionInstanceCreator(
				getConnectionSource());
		ForeignCollectionTypeAdapterFactory foreignCollectionTypeAdapterFactory = new ForeignCollectionTypeAdapterFactory(
				creator);
		Gson gson = new GsonBuilder()
				.registerTypeHierarchyAdapter(Exception.class,
						new ExceptionSerializer())
				.registerTypeAdapter(Date.class, new DateTypeAdapter())
				.registerTypeAdapterFactory(modelTypeAdapterFactory)
				.registerTypeAdapterFactory(
						foreignCollectionTypeAdapterFactory).serializeNulls()
				.create();
		Reader reader = representation.getReader();
		JsonReader jsonReader = new JsonReader(reader);
		// The generic lists cannot be read by Gson directly, so each element is read as the
		// resource's id type or model.
		JsonObject body = new JsonParser().parse(jsonReader).getAsJsonObject();
		SyncObject syncObject = new SyncObject();
		Class<?> idType = Schema.getAttributes(resourceType).getColumnType(
				Schema.getAttributes(resourceType).getIdField());
		if (body.has("delete")) {
			syncObject.delete = new ArrayList<ID>();
			for (JsonElement element : body.getAsJsonArray("delete")) {
				syncObject.delete.add((ID) gson.fromJson(element, idType));
			}
		}
		if (body.has("createOrUpdate")) {
			syncObject.createOrUpdate = new ArrayList<T>();
			for (JsonElement element : body.getAsJsonArray("createOrUpdate")) {
				syncObject.createOrUpdate.add(Model.fromJson(element,
						getBlobDeserializers(), creator, resourceType));
			}
		}
		reader.close();

		final List<ID> deleteList = new ArrayList<ID>();
		final List<T> createOrUpdateList = new ArrayList<T>();

		// Every later comparison uses this string against the createddate and lastmoddate columns.
		// It has second precision in the JVM default time zone.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(unmodifiedSince);

		String idFieldName = Schema.getAttributes(resourceType).getIdField();
		String tableName = Schema.getAttributes(resourceType).getTableName();

		List<ID> toCreateOrUpdateIdList = new ArrayList<ID>();
		if (syncObject != null && syncObject.createOrUpdate != null) {
			for (T createOrUpdate : syncObject.createOrUpdate) {
				toCreateOrUpdateIdList.add((ID) createOrUpdate
						.getFieldValue(idFieldName));
			}

		}

		// Conflict check for the client's creates and updates. Identifiers deleted on the server
		// since the sync time go to deleteList. Rows modified on the server since then go to
		// createOrUpdateList.
		if (toCreateOrUpdateIdList.size() > 0) {
			// Grouping by identifier makes several delete log entries for one row yield one entry.
			query = new Query().fieldIsGreaterThan("createddate", date)
					.fieldIsEqualTo("target", tableName)
					.fieldIsEqualTo("action", Log.Action.DELETE.ordinal())
					.fieldIsIn("identifier", toCreateOrUpdateIdList)
					.resultIsGroupBy("identifier");
			// Conflict detection
			List<Log> createOrUpdateConflictList = find(query,
					Log.class);

			if (createOrUpdateConflictList.size() > 0) {
				for (Log log : createOrUpdateConflictList) {

					ID id = (ID) log.getIdentifier();
					deleteList.add(id);
				}

			}

			query = new Query().fieldIsIn(idFieldName, toCreateOrUpdateIdList)
					.fieldIsGreaterThan("lastmoddate", date);

			List<T> updateConflicts = find(query, resourceType);

			if (updateConflicts != null)
				createOrUpdateList.addAll(updateConflicts);

		}

		List<ID> toDeleteIdList = new ArrayList<ID>();

		if (syncObject != null && syncObject.delete != null) {
			for (ID id : syncObject.delete) {
				toDeleteIdList.add(id);

			}
		}

		// A client delete conflicts when the row was modified on the server after the sync time.
		// The server copy is returned so the client can restore it.
		if (toDeleteIdList.size() > 0) {
			query = new Query().fieldIsIn(idFieldName, toDeleteIdList)
					.fieldIsGreaterThan("lastmoddate", date);
			List<T> deleteConflictList = find(query, resourceType);

			if (deleteConflictList != null)
				createOrUpdateList.addAll(deleteConflictList);

		}

		// Client changes are applied only when no conflict was found. Otherwise nothing is written
		// and the conflicts are answered with 409.
		if (!(deleteList.size() > 0 || createOrUpdateList.size() > 0)) {

			// The server-side changes since the sync time are gathered before the client's changes
			// are applied. The response therefore lists only what the client has not yet seen.
			query = new Query().fieldIsGreaterThan("createddate", date)
					.fieldIsEqualTo("target", tableName)
					.fieldIsEqualTo("action", Log.Action.DELETE.ordinal())
					.resultIsGroupBy("identifier");

			List<Log> logs = find(query, Log.class);

			for (Log log : logs) {

				ID id = (ID) log.getIdentifier();
				deleteList.add(id);
			}

			query = new Query().fieldIsGreaterThan("lastmoddate", date);
			List<T> models = find(query, resourceType);

			if (models != null)
				createOrUpdateList.addAll(models);

			// All client deletes, then all creates or updates, run in one transaction. A failure
			// on any item rolls back the whole batch.
			TransactionManager.callInTransaction(getConnectionSource(),
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {

							if (syncObject != null) {
								if (syncObject.delete != null) {
									for (ID id : syncObject.delete) {
										remove(id, resourceType);
									}
								}
								if (syncObject.createOrUpdate != null) {
									for (T model : syncObject.createOrUpdate) {
										createOrUpdate(model, unmodifiedSince,
												serializationStrategy, false);
									}
								}
							}

							return null;
						}

					});

			SyncObjectRepresentation.Data<T, ID> data = new SyncObjectRepresentation.Data<T, ID>(
					deleteList, createOrUpdateList, resourceType);

			return new SyncObjectRepresentation(data, serializationStrategy);

		} else {
			// The response body holds only the conflicting identifiers and rows, in the same shape
			// as a successful sync.
			setStatus(Status.CLIENT_ERROR_CONFLICT);

			SyncObjectRepresentation.Data<T, ID> data = new SyncObjectRepresentation.Data<T, ID>(
					deleteList, createOrUpdateList, resourceType);

			return new SyncObjectRepresentation(data, serializationStrategy);
		}

	}

	/**
	 * Remove a resource from the collection. The Id is used to specify which
	 * element need to be removed; without an Id, the elements matching the
	 * query are removed.
	 * <p>
	 * HTTP Codes:
	 * <ul>
	 * <li>204 No Content, meaning the element has been removed.</li>
	 * <li>404 Not Found, the requested ID is not found in the collection</li>
	 * </ul>
	 * </p>
	 */
	@Delete("json")
	public Representation handleDelete() {
		Date requestReceiveTime = new Date();
		Representation returnValue;
		Class<T> type = getResourceType();
		try {
			Query query = parseRequest();
			ID id = decodeId(getId());

			// With an id, one row is removed and passed to the hook. Without one, every row
			// matching the query is removed and the hook receives null.
			if (id != null) {
				T model = remove(id, type);
				onRemove(model);
			} else {
				// no id: remove the entities matching the query
				remove(query, type);
				onRemove(null);
			}

			// no data will be sent back as response payload
			setStatus(Status.SUCCESS_NO_CONTENT);
			returnValue = new EmptyRepresentation();
		} catch (Exception ex) {
			// enter exception mode
			Status status = getApplication().getStatusService().toStatus(ex,
					this);
			setStatus(status);
			returnValue = new ExceptionRepresentation(ex);
		}

		logRequest(requestReceiveTime);
		return returnValue;
	}

}
