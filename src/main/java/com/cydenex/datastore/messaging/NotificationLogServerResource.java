/*
 * Serves NotificationLog rows read-only, looking each one up by the request attribute named after
 * the id column.
 */
package com.cydenex.datastore.messaging;

import com.cydenex.datastore.resource.ReadonlyDataObjectServerResource;

public class NotificationLogServerResource extends
                                          ReadonlyDataObjectServerResource<NotificationLog, Long>
{
  protected Class<NotificationLog> getResourceType()
  {
    return NotificationLog.class;
  }

  protected Long getId()
  {
    String id = (String)getRequest().getAttributes()
                                    .get(NotificationLog.ID_FIELD_NAME);

    // A missing attribute gives null, while a non-numeric one makes Long.parseLong throw
    // NumberFormatException.
    return (id == null ? null : Long.parseLong(id));
  }
}
