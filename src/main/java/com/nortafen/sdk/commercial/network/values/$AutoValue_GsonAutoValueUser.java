/*
 * Immutable value wrapping one required id string, read and written under the Moshi JSON key "id".
 * The id alone drives its text form, equality and hash.
 */
package com.nortafen.sdk.commercial.network.values;

import com.squareup.moshi.Json;

abstract class $AutoValue_GsonAutoValueUser extends GsonAutoValueUser {

  private final String id;

  $AutoValue_GsonAutoValueUser(
      String id) {
    // Rejecting null up front is what lets equals and hashCode use id unguarded.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
  }

  @Json(name = "id")
  @Override
  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return "GsonAutoValueUser{"
        + "id=" + id
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any GsonAutoValueUser, not only this class, comparing through that object's getId().
    if (o instanceof GsonAutoValueUser) {
      GsonAutoValueUser that = (GsonAutoValueUser) o;
      return this.id.equals(that.getId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    return h;
  }

}
