/*
 * Batches a list of EventJson records with the lock version and a timezone offset into one JSON
 * payload. It is assembled through Builder and converted by the Moshi adapter that jsonAdapter
 * returns.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.List;

@AutoValue
public abstract class EventsJson {

  public static Builder builder() {
    return new $AutoValue_EventsJson.Builder();
  }

  public static JsonAdapter<EventsJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_EventsJson.MoshiJsonAdapter(moshi);
  }

  public abstract List<EventJson> events();

  public abstract String lockVersion();

  /**
   * A boxed Double, whereas LockInfoJson carries its offset as a primitive double named
   * timeOffset.
   */
  public abstract Double timezoneOffset();

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder events(List<EventJson> events);

    public abstract Builder lockVersion(String lockVersion);

    /**
     * The parameter is named offset, but the setter name is what ties it to the timezoneOffset
     * property.
     */
    public abstract Builder timezoneOffset(Double offset);

    public abstract EventsJson build();
  }
}
