/*
 * Serves Manifest records read-only, using the "name" route attribute unchanged as the string id,
 * or null when it is absent.
 */
package com.cydenex.datastore.resource;

import com.cydenex.datastore.schema.Manifest;

/**
 * Responsible for handling Manifest
 *
 */
public class ManifestServerResource extends ReadonlyDataObjectServerResource<Manifest, String>
{
    @Override
    protected Class<Manifest> getResourceType() {
        return Manifest.class;
    }

    @Override
    protected String getId() {
        return (String) getRequest().getAttributes().get("name");
    }

}
