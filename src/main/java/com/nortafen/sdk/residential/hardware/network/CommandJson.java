/*
 * Wraps one integer command code for JSON exchange. create builds an instance directly, and
 * jsonAdapter supplies the Moshi adapter that converts it.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
public abstract class CommandJson {

  public static CommandJson create(final int command) {
    return new AutoValue_CommandJson(command);
  }

  public static JsonAdapter<CommandJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_CommandJson.MoshiJsonAdapter(moshi);
  }

  /**
   * A primitive int, unlike the boxed numbers in EventJson.
   */
  public abstract int command();
}
