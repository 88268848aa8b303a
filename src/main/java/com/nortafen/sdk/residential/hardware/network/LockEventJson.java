/*
 * Describes one lock event as six strings, which are read and written through the Moshi adapter
 * that jsonAdapter returns.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
public abstract class LockEventJson {

  public static JsonAdapter<LockEventJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_LockEventJson.MoshiJsonAdapter(moshi);
  }

  public abstract String id();

  /**
   * Maps this property to the JSON key "event". The adapter's name table and its toJson use the
   * same key, so all three must change together.
   */
  @Json(name = "event")
  public abstract String eventType();

  public abstract String performer();

  public abstract String receiver();

  public abstract String target();

  public abstract String timeStamp();
}
