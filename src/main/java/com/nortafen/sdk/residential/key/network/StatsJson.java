/*
 * Immutable holder for a lock's key and permission counts plus last-access details, parsed by
 * Moshi as part of a lock.
 */
package com.nortafen.sdk.residential.key.network;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

/**
 * This is the data transfer object used to retrieve lock stats from the server.
 */
@AutoValue
abstract public class StatsJson {

  /**
   * The counts are primitive ints, and only the two last-access fields are marked as possibly
   * null.
   */
  public abstract int availableKeyCount();
  public abstract int totalKeyCount();
  public abstract int remainingKeyCount();
  public abstract int maxKeyCount();
  @Nullable public abstract String lastAccessedUser();
  @Nullable public abstract String lastAccessed();
  public abstract int pendingPermissions();
  public abstract int activePermissions();
  public abstract int rejectedPermissions();
  public abstract int revokedPermissions();
  public abstract int disabledPermissions();
  public abstract int openPermissions() ;

  /** For use with Moshi. */
  public static JsonAdapter<StatsJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_StatsJson.MoshiJsonAdapter(moshi);
  }
}
