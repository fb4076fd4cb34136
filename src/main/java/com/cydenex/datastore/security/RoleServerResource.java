/*
 * Serves Role records through the generic data-object resource, keyed by the role_id request
 * attribute.
 */
package com.cydenex.datastore.security;

import com.cydenex.datastore.resource.DataObjectServerResource;

public class RoleServerResource extends DataObjectServerResource<Role, Long>
{
    @Override
    protected Class<Role> getResourceType() {
        return Role.class;
    }

    @Override
    protected Long getId()
    {
		String id = (String) getRequest().getAttributes().get(Role.ID_FIELD_NAME);
		// A non-numeric id makes parseLong throw NumberFormatException.
		return id == null ? null : Long.valueOf(Long.parseLong(id));
    }
}
