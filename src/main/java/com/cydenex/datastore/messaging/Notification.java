package com.cydenex.datastore.messaging;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A push notification request, read from the POST body of NotificationServerResource, e.g.
 * {"users":[..],"devices":[{"token":"..","type":"ios"}],"payload":{"alert":"hi"}}.
 */
public class Notification
{
  /**
   * User identifiers; NotificationServerResource.getDevices(List) resolves them to devices.
   */
  @SerializedName("users")
  @Expose
  private List<Object> users;

  /**
   * Devices named directly in the request; addDevices appends resolved ones.
   */
  @SerializedName("devices")
  @Expose
  private List<Device> devices;

  @SerializedName("payload")
  @Expose
  private Payload payload;

  public Notification()
  {
  }

  public List<Object> getUsers()
  {
    return users;
  }

  public List<Device> getDevices()
  {
    return devices;
  }

  /**
   * Appends the devices, creating the device list when there is none yet.
   */
  public void addDevices(List<Device> devices)
  {
    // The list is created on first use, so the devices argument itself must not be null, or addAll
    // throws.
    if (this.devices == null)
    {
      this.devices = new ArrayList<Device>();
    }
    this.devices.addAll(devices);
  }

  public Payload getPayload()
  {
    return payload;
  }
}
