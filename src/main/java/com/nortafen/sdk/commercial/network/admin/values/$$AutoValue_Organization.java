/*
 * Holds an organization's id and optional name as an immutable value with value-based equality.
 * The Json annotations on the getters name the keys used when Moshi serializes the fields.
 */
package com.nortafen.sdk.commercial.network.admin.values;

import com.squareup.moshi.Json;

abstract class $$AutoValue_Organization extends Organization {

  private final String id;

  private final String name;

  $$AutoValue_Organization(
      String id,
      String name) {
    // Only id is required. name may be null, as it is for organizations built from reader JSON
    // that carries only an id.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    this.name = name;
  }

  @Json(
      name = "id"
  )
  @Override
  public String getId() {
    return id;
  }

  @Json(
      name = "name"
  )
  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Organization{"
        + "id=" + id + ", "
        + "name=" + name
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Organization) {
      Organization that = (Organization) o;
      // The comparison accepts any Organization and reads the other side through its getters,
      // treating two null names as equal.
      return (this.id.equals(that.getId()))
           && ((this.name == null) ? (that.getName() == null) : this.name.equals(that.getName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash mixes the same two fields that equals compares, with a null name contributing 0, so
    // equal organizations always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    return h$;
  }

}
