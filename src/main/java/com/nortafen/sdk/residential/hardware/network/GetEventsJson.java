/*
 * Wraps a list of LockEventJson entries. With no builder or factory of its own, it is obtained by
 * reading JSON through the adapter that jsonAdapter returns.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.List;

@AutoValue
public abstract class GetEventsJson {

  public static JsonAdapter<GetEventsJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_GetEventsJson.MoshiJsonAdapter(moshi);
  }

  public abstract List<LockEventJson> events();
}
