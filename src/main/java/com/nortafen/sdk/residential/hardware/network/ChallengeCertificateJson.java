/*
 * Holds one challenge certificate string. It is assembled through the fluent Builder and converted
 * to and from JSON by the Moshi adapter that jsonAdapter returns.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
public abstract class ChallengeCertificateJson {

  public static Builder builder() {
    return new $AutoValue_ChallengeCertificateJson.Builder();
  }

  /**
   * Each call builds a new adapter from the given Moshi instance.
   */
  public static JsonAdapter<ChallengeCertificateJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_ChallengeCertificateJson.MoshiJsonAdapter(moshi);
  }

  public abstract String challengeCertificate();

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder challengeCertificate(String challengeCertificate);

    public abstract ChallengeCertificateJson build();
  }
}
