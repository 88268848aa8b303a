/*
 * Immutable holder for one lock as sent by the server, together with its stats, features and
 * permission list, parsed by Moshi. Accessors marked Nullable may be missing. LockJsonAdapter uses
 * the id, bolt, firmware and upgrade fields to build Hardware.
 */
package com.nortafen.sdk.residential.key.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.List;

import androidx.annotation.Nullable;

/**
 * This is the data transfer object used to retrieve lock information from the server.
 */
@AutoValue
abstract public class SingleLockJson {

  public abstract String name();
  /**
   * Used as the map key that links device permissions to the other permissions of the same lock.
   * It is also parsed with UUID.fromString, so it must be UUID text.
   */
  public abstract String id();
  public abstract String status();
  public abstract String description();
  public abstract String firmwareVersion();
  public abstract String upgradeVersion();
  /**
   * When this is null, LockJsonAdapter reports that no firmware update is available.
   */
  @Nullable public abstract String upgradeStatus();
  public abstract String brand();
  public abstract String boltState();
  public abstract String boltStateTime();
  @Nullable public abstract Integer batteryLevel();
  @Nullable public abstract Integer batteryChargeStatus();
  @Nullable public abstract Integer mainPowerStatus();
  public abstract long lastHistorySequenceNumber();
  public abstract String deviceCertToken();
  public abstract long sequenceNumber();
  public abstract double timeOffset();
  public abstract StatsJson stats();
  public abstract List<FeatureJson> features();
  public abstract List<PermissionJson> permissions();
  public abstract int hardwareType();

  /** For use with Moshi. */
  public static JsonAdapter<SingleLockJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_SingleLockJson.MoshiJsonAdapter(moshi);
  }

}
