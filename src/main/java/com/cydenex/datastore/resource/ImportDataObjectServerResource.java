/*
 * Accepts a multipart CSV upload and imports its rows in the background, returning at once the
 * Operation row that tracks the import. startOperation holds a write lock on the Operation table
 * while it checks for a running import on the same target and creates a new one with status 1. The
 * submitted task writes each uploaded file to a fresh temporary directory and passes every CSV row
 * past the skip offset to the subclass's processLine, all in one transaction. stopOperation then
 * records 4 on success or 8 on failure. Subclasses supply processLine and the resource type.
 */
package com.cydenex.datastore.resource;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.cydenex.datastore.exception.AlreadyRunningException;
import com.cydenex.datastore.schema.Model;
import com.cydenex.datastore.schema.Operation;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.cydenex.datastore.serialization.ModelTypeAdapterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Responsible for importing DataObjects from uploaded CSV files
 *
 */
public abstract class ImportDataObjectServerResource<T extends Model<T, ID>, ID> extends DataObjectServerResource<T, ID>
{
    /**
     * Filled with a random UUID, so each file gets its own directory under the web application
     * root, such as TMP-INF/import/<uuid>.
     */
    private final String TEMP_URI = "TMP-INF/import/%1$s";
    private final long MAX_RETRY_COUNT = 5;
    private final String OPERATION_ACTION_NAME = "IMPORT";
    private final long OPERATION_SLEEP_TIME = 4000L; // 4 seconds...
    /**
     * Shared across the recursive calls of stopOperation and reset to 0 only after a successful
     * update.
     */
    private long retryCount;
    
    protected abstract void processLine(String[] line) throws SQLException, ClassNotFoundException;
    
    private boolean isMultipartContent(Representation entity) {
        MediaType mediaType = entity.getMediaType().getParent();
        mediaType = (mediaType == null)? entity.getMediaType() : mediaType;
        return MediaType.MULTIPART_ALL.equals(mediaType) ||
               MediaType.MULTIPART_FORM_DATA.equals(mediaType) ||
                mediaType.toString().equals("multipart/mixed");
    }
    
    private List<FileItem> getUploadedFiles() throws Exception {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Uploaded items larger than 1000240 bytes are buffered on disk by the factory instead of
        // in memory.
        factory.setSizeThreshold(1000240);
        RestletFileUpload upload = new RestletFileUpload(factory);
        return upload.parseRequest(getRequest());
    }
    
    /**
     * Returns a newly created directory, not a file; the caller places the upload inside it.
     */
    private File getTemporaryFile() {
        Map<String, Object> attr = getContext().getAttributes();
        ServletContext context = (ServletContext) attr.get("org.restlet.ext.servlet.ServletContext");
        String filePath = new File(context.getRealPath("/"), String.format(TEMP_URI, UUID.randomUUID().toString())).getPath();
        
        File storeDirectory = new File(filePath);
        if (!storeDirectory.exists()) {
            storeDirectory.mkdirs();
        }
        
        return storeDirectory;
    }
    
    /**
     * Keeps only the last path element of the client-supplied name, so "../../a.csv" becomes
     * "a.csv". It then requires the canonical path to lie under the directory. The appended
     * separator stops a sibling such as "<uuid>x" from passing the prefix test.
     */
    private File resolveUploadedFile(File directory, String name) throws IOException {
        File file = new File(directory, new File(name).getName());
        String base = directory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }
    
    private Operation startOperation() throws Exception {
        // The lock spans both the lookup and the insert, so two concurrent imports cannot both
        // find no running operation. It is released on both exits.
        lockTable(DatabaseTableConfig.extractTableName(Operation.class), SqlServerResource.LockType.WRITE);
        // Operations with status 1 or 2 count as still running for the same target and action.
        final Integer[] status = new Integer[] { 1, 2 };
        List<Operation> operations = find(new Query().fieldIsIn("status", Arrays.asList(status))
                                                     .fieldIsEqualTo("target", getResourceType().getSimpleName())
                                                     .fieldIsEqualTo("action", OPERATION_ACTION_NAME), Operation.class);
        if (operations.size() > 0) {
            unlockTable();
            throw new AlreadyRunningException("Another operation on target: " + 
                    getResourceType().getSimpleName() + " is already running.");
        }
        Operation operation = getInstance(Operation.class);
        operation.setTarget(getResourceType().getSimpleName());
        operation.setAction(OPERATION_ACTION_NAME);
        operation.setStatus(1L);
        operation.create();
        // Reloads the row so that the object returned to the client reflects what the database
        // stored.
        operation.refresh();
        unlockTable();
        return operation;
    }
    
    /**
     * On failure it sleeps 4 seconds and then calls itself again while retryCount is below 5.
     * After six failures in a row, with 24 seconds of sleeping, it logs the error and gives up. It
     * does nothing when the operation has no DAO.
     */
    private void stopOperation(final Operation operation, final int status) {
        try {
            operation.setStatus(status);
            operation.update();
            retryCount = 0;
        } catch (Exception ex) {
            if (operation != null && operation.getDao() != null) {
                try {
                    Thread.sleep(OPERATION_SLEEP_TIME);
                } catch (InterruptedException e) {}
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    stopOperation(operation, status);
                } else {
                    Logger.getLogger("storeLogger").error("Failed to update the status of an import operation", ex);
                }
            }
        }
    }
    
    @Post
    public String handleImport(Representation entity) {
        Object result = null;
        
        Form queryParams = getRequest().getResourceRef().getQueryAsForm();
        final String offsetOption = queryParams.getFirstValue(Query.Option.SKIP.toString(), true);
        // A missing or non-numeric skip value, or a decimal such as "1.5", means no rows are skipped.
        final long offset = (!NumberUtils.isDigits(offsetOption))? 0 : Long.parseLong(offsetOption);
        // Any value other than "true", compared without case, leaves the table intact.
        String clear = queryParams.getFirstValue("clear", "false");
        final boolean clearResult = Boolean.parseBoolean(clear);
        
        if (entity != null && isMultipartContent(entity))
        {
            try
            {
                // The operation is recorded before the body is parsed, so a parse failure stops it
                // with status 8.
                final Operation operation = startOperation();
                final List<FileItem> items;
                try {
                    items = getUploadedFiles();
                } catch (Exception ex) {
                    stopOperation(operation, 8);
                    throw ex;
                }
                // Runs after this response has been returned; it uses the operation and parsed
                // items captured here.
                Runnable task = new Runnable() {
                    public void run() {
                        try {
                            // One transaction covers the clear and every file, so a failing row in
                            // any file rolls back the whole import and the operation ends with
                            // status 8.
                            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                                public Void call() throws Exception {
                                    
                                    // The clear runs only when the request carried at least one
                                    // item. The empty query removes every row of the resource
                                    // type.
                                    if (items.size() > 0 && clearResult) {
                                        // truncate table
                                        remove(new Query(), getResourceType());
                                    }
                                    for (FileItem fi : items) {
                                        // Plain form fields have no file name and are skipped.
                                        if (fi.getName() == null) {
                                            continue;
                                        }
                                        // store temporary
                                        File file = resolveUploadedFile(getTemporaryFile(), fi.getName());
                                        fi.write(file);

                                        CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                                        try {
                                            String[] nextLine;
                                            long count = 0;
                                            while ((nextLine = reader.readNext()) != null) {
                                                // The count restarts for each file, so the offset
                                                // applies per file. With skip=2 and a five-row file,
                                                // only rows 3 to 5 reach processLine.
                                                if (count >= offset) {
                                                    processLine(nextLine);
                                                }
                                                count++;
                                            }
                                        } finally {
                                            // The temporary file and its directory go once read.
                                            reader.close();
                                            file.delete();
                                            // Removes the per-upload UUID directory, which is
                                            // empty once the file is deleted.
                                            file.getParentFile().delete();
                                        }
                                    }
                                    // Status 4 is written from inside the transaction callable,
                                    // before the transaction commits.
                                    stopOperation(operation, 4);
                                    return null;
                                }
                            });
                        } catch(Exception ex) {
                            stopOperation(operation, 8);
                        }
                    }
                };
                // The request thread only submits the task, so result is the operation still in
                // status 1.
                getApplication().getServices().get(org.restlet.service.TaskService.class).submit(task);
                result = operation;
            }  catch (Exception ex) {
                // Covers AlreadyRunningException from startOperation and upload parse errors,
                // mapped through the application's status service.
                setStatus(getApplication().getStatusService().toStatus(ex, this));
                result = ex;
            }
        } else {
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            result = new Exception("Entity body cannot be empty");
        }
        
        ModelTypeAdapterFactory modelTypeAdapterFactory = new ModelTypeAdapterFactory(new ConstructorConstructor(Collections.emptyMap()), FieldNamingPolicy.IDENTITY, Excluder.DEFAULT.excludeFieldsWithoutExposeAnnotation());
        // Operation results are serialised with all their exposed fields rather than as their id
        // alone.
        modelTypeAdapterFactory.registerSerializationAdapter(Operation.class, ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization());
       
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter())
                                     .registerTypeHierarchyAdapter(Exception.class, new ExceptionSerializer())
                                     .registerTypeAdapterFactory(modelTypeAdapterFactory)
                                     .serializeNulls().create();
        
        return gson.toJson(result);
    }

}
