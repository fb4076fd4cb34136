/*
 * Binds the generic data object resource to Item, taking the key from the request's item_id
 * attribute.
 */
package com.cydenex.datastore.example;

import com.cydenex.datastore.resource.DataObjectServerResource;

/**
 * Serves the example's items.
 */
public class ItemServerResource extends DataObjectServerResource<Item, Long>
{
    @Override
    protected Class<Item> getResourceType() {
        return Item.class;
    }

    @Override
    protected Long getId() {
        // A missing attribute gives null; non-numeric text throws NumberFormatException.
        String id = (String) getRequest().getAttributes().get(Item.ID_FIELD_NAME);
        return id == null ? null : Long.valueOf(id);
    }
}
