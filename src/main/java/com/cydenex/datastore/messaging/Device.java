package com.cydenex.datastore.messaging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cydenex.datastore.schema.Identity;
import com.cydenex.datastore.schema.Model;

/**
 * A device registered for push notifications. The token is the APNS device token or the GCM
 * registration id and is not the key, since several devices may share one. The type is "ios" or
 * "android"; devices that stop accepting messages are marked inactive.
 */
@DatabaseTable(tableName = "devices")
public class Device extends Model<Device, String> implements Identity<String>
{
  public final static String ID_FIELD_NAME = "device_id";
  public final static String TOKEN_FIELD_NAME = "token";
  public final static String TYPE_FIELD_NAME = "type";
  public final static String ACTIVE_FIELD_NAME = "active";

  /**
   * A plain id, not generated, so the caller supplies device_id before the device is created.
   */
  @DatabaseField(columnName = ID_FIELD_NAME, canBeNull = false, id = true)
  @SerializedName(ID_FIELD_NAME)
  @Expose
  private String deviceId;

  /**
   * Not unique, since several devices may share one token.
   */
  @DatabaseField(columnName = TOKEN_FIELD_NAME, canBeNull = false)
  @SerializedName(TOKEN_FIELD_NAME)
  @Expose
  private String token;

  /**
   * The type decides the push service; the class comment names "ios" and "android".
   */
  @DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false)
  @SerializedName(TYPE_FIELD_NAME)
  @Expose
  private String type;

  /**
   * True unless set otherwise, also for a device read from JSON without this key.
   */
  @DatabaseField(columnName = ACTIVE_FIELD_NAME, canBeNull = false)
  @SerializedName(ACTIVE_FIELD_NAME)
  @Expose
  private boolean active = true;

  /**
   * Used by ORMLite and Gson; its field initializers set active to true.
   */
  public Device()
  {
  }

  public String getToken()
  {
    return token;
  }

  public String getType()
  {
    return type;
  }

  /**
   * The device id string, which is the primary key.
   */
  public String getIdentity()
  {
    return deviceId;
  }

  public String getIdentityAttribute()
  {
    return ID_FIELD_NAME;
  }
}
