/*
 * Serves Log rows read-only; the log_id route attribute is parsed as a long id.
 */
package com.cydenex.datastore.resource;

import com.cydenex.datastore.schema.Log;

/**
 * Log Server Resource
 *
 */
public class LogServerResource extends ReadonlyDataObjectServerResource<Log, Long>
{
    @Override
    protected Class<Log> getResourceType() {
        return Log.class;
    }

    @Override
    protected Long getId() {
        String id = (String) getRequest().getAttributes().get("log_id");
        // A missing attribute yields null, and a non-numeric one makes parseLong throw
        // NumberFormatException.
        return (id == null)? null : Long.valueOf(Long.parseLong(id));
    }
    
}
