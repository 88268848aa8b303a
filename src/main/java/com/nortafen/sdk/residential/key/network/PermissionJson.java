/*
 * Immutable holder for one permission as sent by the server, parsed by Moshi. LockJsonAdapter
 * reads its type, status, grantee and grantor to decide which permissions become Keys.
 */
package com.nortafen.sdk.residential.key.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

/**
 * This is the data transfer object for use by Moshi from the Permission endpoints.
 */
@AutoValue
public abstract class PermissionJson {

  public abstract String id();
  /**
   * LockJsonAdapter compares type and status by exact string, so any change in spelling or case
   * from the server changes which permissions are kept.
   */
  public abstract String type();
  public abstract String status();
  public abstract String certificate();
  public abstract String name();
  public abstract String message();
  public abstract String start();
  public abstract String end();
  public abstract String validFrom();
  public abstract String validTo();
  public abstract UserJson grantor();
  public abstract UserJson grantee();
  public abstract String created();
  public abstract String expiry();

  /**
   * These two fields, read under renamed JSON keys, are copied by LockJsonAdapter into the device
   * Permission, one for each encrypted side.
   */
  @Json(name = "deviceVerificationToken")
  public abstract String secretBetweenDeviceAndHardwareEncryptedForHardware();

  @Json(name = "deviceDbuToken")
  public abstract String secretBetweenDeviceAndHardwareEncryptedForMobileDevice();

  /** For use with Moshi. */
  public static JsonAdapter<PermissionJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_PermissionJson.MoshiJsonAdapter(moshi);
  }
}
