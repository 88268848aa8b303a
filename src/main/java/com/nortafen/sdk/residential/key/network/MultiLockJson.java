/*
 * Immutable wrapper for the list of locks in a lock-list response. It provides a Moshi adapter for
 * parsing the response and a factory that wraps a single lock.
 */
package com.nortafen.sdk.residential.key.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.List;

@AutoValue
public abstract class MultiLockJson {

  public abstract List<SingleLockJson> locks();

  /**
   * Builds a one-element list, so single-lock data can reuse the multi-lock path in
   * LockJsonAdapter.
   */
  public static MultiLockJson create(SingleLockJson singleLockJson) {
    List<SingleLockJson> singleLockList = new ArrayList<>();
    singleLockList.add(singleLockJson);
    return new AutoValue_MultiLockJson(singleLockList);
  }

  public static JsonAdapter<MultiLockJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_MultiLockJson.MoshiJsonAdapter(moshi);
  }

}
