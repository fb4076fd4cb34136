/*
 * Persists one record per sent notification through ORMLite: a database-generated id, the payload
 * kept as a JSON string, a recipient count and a creation date stored as formatted text. Gson
 * includes only the fields marked with Expose, and each uses the same name as its column. The
 * payload is converted to and from a Payload object only in the accessors, so the stored column
 * holds plain text.
 */
package com.cydenex.datastore.messaging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

import java.util.Date;

@DatabaseTable(tableName = "notification_logs")
public class NotificationLog extends Model<NotificationLog, Long>
    implements Identity<Long>
{
  public final static String ID_FIELD_NAME = "notification_log_id";
  public final static String RECIPIENTS_FIELD_NAME = "recipients";
  public final static String PAYLOAD_FIELD_NAME = "payload";

  /**
   * generatedId makes the database assign the id on insert, so a new, unsaved log keeps the
   * default 0.
   */
  @DatabaseField(columnName = "notification_log_id", canBeNull = false, generatedId = true, indexName = "PK_notification_log")
  @SerializedName(ID_FIELD_NAME)
  @Expose
  private long notificationLogId;

  @DatabaseField(columnName = PAYLOAD_FIELD_NAME)
  @SerializedName(PAYLOAD_FIELD_NAME)
  @Expose
  private String payload;

  @DatabaseField(columnName = RECIPIENTS_FIELD_NAME)
  @SerializedName(RECIPIENTS_FIELD_NAME)
  @Expose
  private long recipients;

  /**
   * No setter is present, so this value is only filled from a loaded row; it is written and read
   * as text in the pattern yyyy-MM-dd HH:mm:ss.
   */
  @DatabaseField(columnName = "createddate", canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
  @SerializedName("createddate")
  @Expose
  private Date createdDate;

  public NotificationLog()
  {
  }

  public long getNotificationId()
  {
    return notificationLogId;
  }

  public void setNotificationId(long notificationId)
  {
    this.notificationLogId = notificationId;
  }

  public Payload getPayload()
  {
    Payload result = null;

    // Any exception from parsing is swallowed, so a malformed stored payload yields null instead
    // of an error.
    try
    {
      result = Payload.fromJson(payload);
    }
    catch (Exception ex)
    {
    }

    return result;
  }

  public void setPayload(Payload payload)
  {
    // A null argument leaves the previously stored payload in place instead of clearing it.
    if (payload != null)
    {
      this.payload = payload.toJson();
    }
  }

  public long getRecipients()
  {
    return recipients;
  }

  public void setRecipients(long recipients)
  {
    this.recipients = recipients;
  }

  public Date getCreatedDate()
  {
    return createdDate;
  }

  @Override
  public int hashCode()
  {
    // The cast keeps only the low 32 bits of the id, so ids 1 and 4294967297 give the same hash.
    return (int)this.notificationLogId;
  }
  
  public Long getIdentity()
  {
    return getNotificationId();
  }

  public String getIdentityAttribute()
  {
    return ID_FIELD_NAME;
  }
}
