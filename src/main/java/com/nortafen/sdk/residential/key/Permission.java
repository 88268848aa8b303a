/*
 * Abstract value type holding a key's certificate, its id and two secret strings. builder()
 * returns AutoValue_Permission.Builder, whose setters fill these four values before build produces
 * the instance.
 */
package com.nortafen.sdk.residential.key;

public abstract class Permission {

  public abstract String certificate();
  public abstract String id();
  public abstract String secretBetweenMobileDeviceAndHardwareEncryptedForHardware();
  public abstract String secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice();

  public static Builder builder() {
    return new AutoValue_Permission.Builder();
  }

  public static abstract class Builder {
    public abstract Builder certificate(String certificate);
    public abstract Builder id(String id);
    public abstract Builder secretBetweenMobileDeviceAndHardwareEncryptedForHardware(String value);
    public abstract Builder secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice(String value);
    public abstract Permission build();
  }
}
