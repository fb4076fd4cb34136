/*
 * Accepts a JSON notification by POST, answers 202 Accepted at once and sends it later on the
 * application's task service. The background job picks the target devices and passes the payload
 * to NotificationService. Devices whose tokens fail are marked inactive. It then writes a
 * NotificationLog row and calls the onNotificationSent hook. getDevices and onNotificationSent are
 * empty hooks for subclasses. Only parse or submit errors reach the HTTP response, and failures
 * inside the job are only logged.
 */
package com.cydenex.datastore.messaging;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cydenex.datastore.resource.SqlServerResource;
import com.cydenex.datastore.schema.ModelAttributes;
import com.cydenex.datastore.schema.Schema;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.DateTypeAdapter;
import com.cydenex.datastore.serialization.ExceptionSerializer;
import com.cydenex.datastore.serialization.PayloadTypeAdapterFactory;
import com.cydenex.datastore.service.NotificationService;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

public class NotificationServerResource extends SqlServerResource
{
  protected final Logger logger = Logger.getLogger("storeLogger");

  @SuppressWarnings("unused")
  protected void onNotificationSent(Notification notification,
      List<Device> devices)
  {
  }

  /**
   * The default returns an empty list, so a notification that names users gets no extra devices
   * unless a subclass overrides this.
   */
  @SuppressWarnings("unused")
  protected List<Device> getDevices(List<?> users) throws SQLException,
      ClassNotFoundException
  {
    return Collections.emptyList();
  }

  @Post("json")
  public Representation handlePost(String json)
  {
    Object result = null;
    String returnValue = "";

    // The Excluder setting makes the payload factory include only fields annotated with Expose.
    TypeAdapterFactory factory = new PayloadTypeAdapterFactory(
        new ConstructorConstructor(Collections.emptyMap()),
        FieldNamingPolicy.IDENTITY, Excluder.DEFAULT
            .excludeFieldsWithoutExposeAnnotation());

    GsonBuilder gsonb = new GsonBuilder();

    gsonb.registerTypeHierarchyAdapter(Exception.class,
        new ExceptionSerializer());
    gsonb.registerTypeAdapter(Date.class, new DateTypeAdapter());
    gsonb.registerTypeAdapterFactory(factory);

    Gson gson = gsonb.serializeNulls().create();

    try
    {
      // Parsing runs on the request thread, so malformed JSON fails the request before any job is
      // submitted.
      final Notification notification =
          gson.fromJson(json, Notification.class);

      getApplication().getServices().get(org.restlet.service.TaskService.class).submit(new Runnable()
      {
        public void run()
        {
          List<Object> users = (notification == null ? null : notification.getUsers());
          List<Device> devices = (notification == null ? null : notification.getDevices());

          try
          {
            // Devices are chosen as follows: if users are named, they come from getDevices; if
            // neither users nor devices are given, every active device of any type is used; if
            // only devices are given, they are used as sent.
            if (users != null && users.size() > 0)
            {
              notification.addDevices(getDevices(users));
            }
            else if (((users == null || users.isEmpty()) &&
                (devices == null || devices.isEmpty())))
            {
              notification.addDevices(getRegisteredActiveDevices(null));
            }

            NotificationService ns = getApplication().
                getServices().get(NotificationService.class);

            // The callback gets the tokens the service could not deliver to, and the service
            // returns the devices it sent to.
            List<Device> sentDevices = ns.sendNotification(
                notification.getPayload(), notification.getDevices(),
                new NotificationService.Callback()
                {
                  public void onSendNotificationFailed(List<String> tokens)
                  {
                    if (tokens != null && !tokens.isEmpty())
                    {
                      try
                      {
                        ModelAttributes attrs = Schema.getAttributes(Device.class);
                        Dao<Device, String> dao = DaoManager.createDao(getConnectionSource(), Device.class);

                        UpdateBuilder<Device, String> ub = dao.updateBuilder();

                        // Every device whose token matches a failed one is set inactive, so
                        // getRegisteredActiveDevices skips it on later broadcasts; an error here
                        // is logged and does not stop the send.
                        ub.where().in(attrs.getColumnName("token"), tokens);
                        ub.updateColumnValue(attrs.getColumnName("active"), Boolean.FALSE);

                        ub.update();
                      }
                      catch (Exception ex)
                      {
                        logger.error("Cannot update unregistered Android devices", ex);
                      }
                    }
                  }
                });

            // The log row is written before the hook runs, and both use the devices the service
            // reported as sent.
            log(notification, sentDevices);
            onNotificationSent(notification, sentDevices);
          }
          catch (Exception ex)
          {
            logger.error("Failed to send notification", ex);
          }
        }
      });

      // The status is set before the job runs, so the caller learns nothing about the delivery
      // outcome.
      setStatus(Status.SUCCESS_ACCEPTED);
    }
    catch (Exception ex)
    {
      // The StatusService maps the exception to an HTTP status, and the finally block serializes
      // the exception through ExceptionSerializer as the body.
      Status status = getApplication().getStatusService().toStatus(ex, this);

      setStatus(status);

      result = ex;
    }
    finally
    {
      // A successful request returns an empty JSON body.
      returnValue = (result == null ? "" : gson.toJson(result));
    }

    return new JsonRepresentation(returnValue);
  }

  @SuppressWarnings("unchecked")
  private void log(Notification notification, List<Device> devices)
  {
    if (notification != null)
    {
      try
      {
        NotificationLog log = new NotificationLog();

        log.setPayload(notification.getPayload());
        // The recipient count is the number of devices sent to; an exception here is caught and
        // logged, so no row is created.
        log.setRecipients(devices.size());

        log.create(getConnectionSource());
      }
      catch (Exception ex)
      {
        logger.error("Failed to create log entry for " + notification, ex);
      }
    }
  }

  /**
   * A null type returns active devices of every type; otherwise the active flag and the type must
   * both match.
   */
  @SuppressWarnings("unchecked")
  protected List<Device> getRegisteredActiveDevices(String type) throws SQLException, ClassNotFoundException
  {
    ModelAttributes attrs = Schema.getAttributes(Device.class);
    Dao<Device, String> dao = DaoManager.createDao(getConnectionSource(), Device.class);
    QueryBuilder<Device, String> qb = dao.queryBuilder();
    Where<Device, String> where = qb.where().eq(attrs.getColumnName("active"), Boolean.TRUE);

    if (type != null)
    {
      where.and().eq(attrs.getColumnName("type"), type);
    }

    return qb.query();
  }

  protected Map<Class<?>, BlobDeserializer<?>> getBlobDeserializers()
  {
    throw new RuntimeException("Mehtod not implemented.");
  }
}
