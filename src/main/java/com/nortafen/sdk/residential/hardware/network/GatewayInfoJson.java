/*
 * Carries a gateway's name, firmware version and session certificate. HardwareClient.createGateway
 * sends it as its request body after it has been assembled through Builder, and jsonAdapter
 * supplies the Moshi adapter for converting it to and from JSON.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
public abstract class GatewayInfoJson {

  public static Builder builder() {
    return new $AutoValue_GatewayInfoJson.Builder();
  }

  public static JsonAdapter<GatewayInfoJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_GatewayInfoJson.MoshiJsonAdapter(moshi);
  }

  public abstract String name();

  public abstract String firmwareVersion();

  public abstract String sessionCertificate();

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder name(String name);

    public abstract Builder firmwareVersion(String firmwareVersion);

    public abstract Builder sessionCertificate(String sessionCertificate);

    public abstract GatewayInfoJson build();
  }
}
