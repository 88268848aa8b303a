/*
 * Public abstract face of a reader value: create builds the concrete AutoValue_AutoValueReader,
 * with its null checks, and returns it typed as ReaderValue, while typeAdapter hands Moshi the
 * JSON adapter for this type.
 */
package com.nortafen.sdk.commercial.values;

import android.os.Parcelable;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.util.UUID;

public abstract class AutoValueReader implements ReaderValue, Parcelable {
  public static ReaderValue create(
      UUID id,
      String name,
      Organization organization,
      String version,
      String availableUpgradeVersion,
      boolean upgradeAvailable) {
    return new AutoValue_AutoValueReader(id,
        name,
        organization,
        version,
        availableUpgradeVersion,
        upgradeAvailable);
  }

  public static JsonAdapter<AutoValueReader> typeAdapter(Moshi moshi) {
    return new $AutoValue_AutoValueReader.MoshiJsonAdapter(moshi);
  }

  /**
   * Getters from ReaderValue are redeclared abstract here and implemented by the base value class
   * from its stored fields.
   */
  @Override
  public abstract String getAvailableUpgradeVersion();

  @Override
  public abstract UUID getId();

  @Override
  public abstract String getName();

  @Override
  public abstract Organization getOrganization();

  @Override
  public abstract String getVersion();

  @Override
  public abstract boolean isUpgradeAvailable();
}
