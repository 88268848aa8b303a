/*
 * Immutable first and last name, with JSON handled by the adapter from jsonAdapter.
 */
package com.nortafen.sdk.residential.auth.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
abstract public class ProfileJson {

  public static JsonAdapter<ProfileJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_ProfileJson.MoshiJsonAdapter(moshi);
  }

  /**
   * The arguments go to the constructor in the order first name, then last name.
   */
  public static ProfileJson create(String firstName, String lastName) {
    return new AutoValue_ProfileJson(firstName, lastName);
  }

  abstract public String firstName();
  abstract public String lastName();
}
