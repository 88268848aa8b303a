/*
 * Describes one hardware event: a device id, an integer event code, a Long timestamp, a count, a
 * Double data reading and a user id. It is assembled field by field through Builder, and
 * EventsJson groups such events into a list. jsonAdapter provides the Moshi adapter that converts
 * each event.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
public abstract class EventJson {

  public static Builder builder() {
    return new $AutoValue_EventJson.Builder();
  }

  public static JsonAdapter<EventJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_EventJson.MoshiJsonAdapter(moshi);
  }

  public abstract String hardwareId();

  /**
   * The numeric properties use boxed Integer, Long and Double types rather than primitives, so
   * their builder setters take boxed values as well.
   */
  public abstract Integer event();

  public abstract Long timeStamp();

  public abstract Integer count();

  public abstract Double data();

  public abstract String userId();

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder hardwareId(String hardwareId);

    public abstract Builder event(Integer event);

    public abstract Builder timeStamp(Long timeStamp);

    public abstract Builder count(Integer count);

    public abstract Builder data(Double data);

    public abstract Builder userId(String userId);

    public abstract EventJson build();
  }
}
