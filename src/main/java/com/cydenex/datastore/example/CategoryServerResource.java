/*
 * Binds the generic data object resource to Category, taking the key from the request's
 * category_id attribute.
 */
package com.cydenex.datastore.example;

import com.cydenex.datastore.resource.DataObjectServerResource;

/**
 * Serves the example's categories.
 */
public class CategoryServerResource extends DataObjectServerResource<Category, Long>
{
    @Override
    protected Class<Category> getResourceType() {
        return Category.class;
    }

    @Override
    protected Long getId() {
        // A missing attribute gives a null id; a non-numeric one makes Long.valueOf throw
        // NumberFormatException.
        String id = (String) getRequest().getAttributes().get(Category.ID_FIELD_NAME);
        return id == null ? null : Long.valueOf(id);
    }
}
