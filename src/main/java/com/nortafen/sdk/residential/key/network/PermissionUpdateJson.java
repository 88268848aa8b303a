package com.nortafen.sdk.residential.key.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

/**
 * This the data transfer object used to update permissions on the server.
 */
@AutoValue
public abstract class PermissionUpdateJson {
  public abstract String name();
  public abstract String type();
  public abstract String status();
  /**
   * Unlike the create body, the schedule is nested as a JsonSchedule instead of flat start and end
   * strings.
   */
  public abstract JsonSchedule schedule();

  /** For use with Moshi. */
  public static JsonAdapter<PermissionUpdateJson> jsonAdapter(Moshi jsonAdapter) {
    return new AutoValue_PermissionUpdateJson.MoshiJsonAdapter(jsonAdapter);
  }
}
