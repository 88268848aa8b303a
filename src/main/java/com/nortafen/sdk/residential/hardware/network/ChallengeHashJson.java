/*
 * Holds a single challenge hash string. With no builder or factory of its own, it is obtained by
 * reading JSON through the adapter that jsonAdapter returns.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
public abstract class ChallengeHashJson {

  public static JsonAdapter<ChallengeHashJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_ChallengeHashJson.MoshiJsonAdapter(moshi);
  }

  public abstract String challengeHash();
}
