package com.cydenex.datastore.example;

import com.cydenex.datastore.resource.DataObjectServerResource;

/**
 * Serves the example's users; passwords are hashed when written and never read back.
 */
public class AccountServerResource extends DataObjectServerResource<Account, String>
{
    @Override
    protected Class<Account> getResourceType() {
        return Account.class;
    }

    @Override
    protected String getId() {
        // The id comes from the route attribute named like the id field; it is null when the route
        // has none.
        return (String) getRequest().getAttributes().get(Account.ID_FIELD_NAME);
    }
}
