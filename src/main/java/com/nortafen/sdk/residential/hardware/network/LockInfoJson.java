/*
 * Describes a lock to register: its identity, branding, three certificates, version, a numeric
 * time offset and a zipcode. HardwareClient.createLock sends it as its request body, and its
 * adapter omits zipcode from the output when that value is null.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
public abstract class LockInfoJson {

  public static Builder builder() {
    // clientId and description start as empty strings, so callers may leave them unset. Calling
    // either setter afterwards replaces the preset value.
    return new $AutoValue_LockInfoJson.Builder()
        .clientId("")
        .description("");
  }

  public static JsonAdapter<LockInfoJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_LockInfoJson.MoshiJsonAdapter(moshi);
  }

  public abstract String clientId();

  public abstract String name();

  public abstract String brand();

  public abstract String description();

  public abstract String deviceCert();

  public abstract String hardwareCert();

  public abstract String sessionCert();

  public abstract String lockVersion();

  /**
   * A primitive double, so parsing JSON that lacks this key yields 0.0 rather than null.
   */
  public abstract double timeOffset();

  /**
   * The only property that the adapter leaves out of the output when it is null.
   */
  public abstract String zipcode();

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder clientId(String clientId);

    public abstract Builder name(String name);

    public abstract Builder brand(String brand);

    public abstract Builder description(String description);

    public abstract Builder deviceCert(String deviceCert);

    public abstract Builder hardwareCert(String hardwareCert);

    public abstract Builder sessionCert(String sessionCert);

    public abstract Builder lockVersion(String lockVersion);

    public abstract Builder timeOffset(double timeOffset);

    public abstract Builder zipcode(String zipcode);

    public abstract LockInfoJson build();
  }
}
