/*
 * Immutable login request body whose JSON form is read and written by the adapter that jsonAdapter
 * returns.
 */
package com.nortafen.sdk.residential.auth.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
abstract public class LoginRequestJson {

  /**
   * Each call builds a new adapter, which fetches its string adapters from the given Moshi.
   */
  public static JsonAdapter<LoginRequestJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_LoginRequestJson.MoshiJsonAdapter(moshi);
  }

  /**
   * Arguments pass straight to the constructor in order.
   */
  public static LoginRequestJson create(
      String username,
      String password,
      String deviceName,
      String deviceCertificate
  ) {
    return new AutoValue_LoginRequestJson(username, password, deviceName, deviceCertificate);
  }

  public abstract String username();
  public abstract String password();
  public abstract String deviceName();
  public abstract String deviceCertificate();
}
