package com.cydenex.datastore.messaging;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.cydenex.datastore.serialization.PayloadTypeAdapterFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content of a push notification. In JSON it is one flat object: alert, sound and badge are
 * its known fields, and every other key is a custom property, e.g.
 * {"alert":"hi","badge":1,"sound":"default","loc-key":"K","foo":"bar"}.
 */
public class Payload
{
  @SerializedName("alert")
  @Expose
  private String alert;

  @SerializedName("sound")
  @Expose
  private String sound;

  /**
   * A primitive, so an absent badge reads as 0.
   */
  @SerializedName("badge")
  @Expose
  private int badge;

  /**
   * Custom properties, filled and written by PayloadTypeAdapterFactory; never null.
   */
  private transient Map<String, Object> properties = new LinkedHashMap<String, Object>();

  public Payload()
  {
  }

  public String getAlert()
  {
    return alert;
  }

  public String getSound()
  {
    return sound;
  }

  public int getBadge()
  {
    return badge;
  }

  /**
   * Returns the live map of custom properties, empty when there are none.
   */
  public Map<String, Object> getProperties()
  {
    // This is the live map, so callers' changes alter what toJson writes.
    return properties;
  }

  public boolean hasProperty(String name)
  {
    // True only for custom keys; alert, sound and badge are fields, not properties.
    return properties.containsKey(name);
  }

  public Object getProperty(String name)
  {
    return properties.get(name);
  }

  /**
   * Reads a payload from its JSON form. Throws JsonSyntaxException on malformed JSON and returns
   * null for a null string.
   */
  public static Payload fromJson(String json)
  {
    return getGson().fromJson(json, Payload.class);
  }

  public String toJson()
  {
    // Writes the fields and properties as one flat object.
    return getGson().toJson(this);
  }

  private static Gson getGson()
  {
    // A new Gson is built on each call. Only @Expose fields are mapped reflectively; the transient
    // properties map is filled and written by the factory.
    return new GsonBuilder().registerTypeAdapterFactory(
        new PayloadTypeAdapterFactory(
            new ConstructorConstructor(Collections.emptyMap()),
            FieldNamingPolicy.IDENTITY, Excluder.DEFAULT
                .excludeFieldsWithoutExposeAnnotation())).create();
  }
}
