package com.nortafen.sdk.residential.key.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.residential.auth.network.ProfileJson;

/**
 * This is the data transfer object by the Permission endpoints for a user.
 */
@AutoValue
public abstract class UserJson {

  /**
   * For a grantee, compared as a UUID with the session certificate's UUID.
   */
  public abstract String id();
  public abstract String username();
  /**
   * Read for first and last name in LockJsonAdapter, so a user with a null profile throws
   * NullPointerException there.
   */
  public abstract ProfileJson profile();

  /** For use with Moshi. */
  public static JsonAdapter<UserJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_UserJson.MoshiJsonAdapter(moshi);
  }
}
