/*
 * Immutable value holding a single required id string, exposed through getId under the Moshi JSON
 * key "id". Its text form, equality and hash all come from that id alone.
 */
package com.nortafen.sdk.commercial.network.values;

import com.squareup.moshi.Json;

abstract class $AutoValue_GsonAutoValueAdmin extends GsonAutoValueAdmin {

  private final String id;

  $AutoValue_GsonAutoValueAdmin(
      String id) {
    // A null id fails fast here, which lets equals and hashCode call methods on id without null
    // checks.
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
    return "GsonAutoValueAdmin{"
        + "id=" + id
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GsonAutoValueAdmin) {
      GsonAutoValueAdmin that = (GsonAutoValueAdmin) o;
      return this.id.equals(that.getId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // With id "a" (hashCode 97), 1 becomes 1000003, then 1000003 ^ 97 gives 999970.
    h *= 1000003;
    h ^= this.id.hashCode();
    return h;
  }

}
