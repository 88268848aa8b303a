/*
 * Immutable wrapper around a list of SingleLockJson. The constructor rejects a null list with a
 * NullPointerException, and equality and hashing defer to the list's own equals and hashCode.
 */
package com.nortafen.sdk.residential.key.network;

import java.util.List;

abstract class $AutoValue_MultiLockJson extends MultiLockJson {

  private final List<SingleLockJson> locks;

  $AutoValue_MultiLockJson(
      List<SingleLockJson> locks) {
    if (locks == null) {
      throw new NullPointerException("Null locks");
    }
    this.locks = locks;
  }

  @Override
  public List<SingleLockJson> locks() {
    // Returns the stored list itself, with no copy made here.
    return locks;
  }

  @Override
  public String toString() {
    return "MultiLockJson{"
        + "locks=" + locks
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MultiLockJson) {
      MultiLockJson that = (MultiLockJson) o;
      return (this.locks.equals(that.locks()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= locks.hashCode();
    return h$;
  }

}
