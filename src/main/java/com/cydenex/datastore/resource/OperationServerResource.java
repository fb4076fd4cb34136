/*
 * Serves Operation records, including those created by imports, read-only. The operation_id route
 * attribute is parsed as a long id, or is null when absent.
 */
package com.cydenex.datastore.resource;

import com.cydenex.datastore.schema.Operation;

/**
 * Operation Resource Server
 *
 */
public class OperationServerResource extends ReadonlyDataObjectServerResource<Operation, Long>
{
    @Override
    protected Class<Operation> getResourceType() {
        return Operation.class;
    }

    @Override
    protected Long getId() {
        String id = (String) getRequest().getAttributes().get("operation_id");
        return (id == null)? null : Long.valueOf(Long.parseLong(id));
    }
    
}
