/*
 * Makes any data-object resource read-only by overriding the POST, PUT and DELETE handlers so each
 * throws a ResourceException with status 405 before touching data. GET handling stays with the
 * inherited class. Subclasses supply only the resource type and the id taken from the route.
 */
package com.cydenex.datastore.resource;

import com.cydenex.datastore.schema.Model;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ResourceException;

/**
 * Responsible for preventing undesired operation on readonly resource
 *
 */
public abstract class ReadonlyDataObjectServerResource<T extends Model<T, ID>, ID> extends DataObjectServerResource<T, ID>
{
    
    @Override
    @Post("json")
    public Representation handlePost(Representation representation) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    @Delete("json")
    public Representation handleDelete() {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    @Put("json")
    public Representation handlePut(Representation json) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

}
