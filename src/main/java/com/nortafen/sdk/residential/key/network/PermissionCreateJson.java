package com.nortafen.sdk.residential.key.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

/**
 * This is the data transfer object used for creating permissions on the server.
 */
@AutoValue
public abstract class PermissionCreateJson {
  /**
   * Request body for creating a permission. The recipient is named by username, not id, and start
   * and end travel as plain strings.
   */
  public abstract String name();
  public abstract String type();
  public abstract String start();
  public abstract String end();
  public abstract String message();
  public abstract String toUsername();

  /** For use with Moshi. */
  public static JsonAdapter<PermissionCreateJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_PermissionCreateJson.MoshiJsonAdapter(moshi);
  }
}
