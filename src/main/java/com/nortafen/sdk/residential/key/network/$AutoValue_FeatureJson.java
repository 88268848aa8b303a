/*
 * Immutable value holding a feature code, an availability flag, a required version and a reason
 * code. equals and hashCode both use all four fields in the same order, so equal objects hash
 * alike. requiredVersion is the only reference field, and the constructor lets it be null.
 */
package com.nortafen.sdk.residential.key.network;

abstract class $AutoValue_FeatureJson extends FeatureJson {

  private final int feature;
  private final boolean available;
  private final String requiredVersion;
  private final int reason;

  $AutoValue_FeatureJson(
      int feature,
      boolean available,
      String requiredVersion,
      int reason) {
    this.feature = feature;
    this.available = available;
    this.requiredVersion = requiredVersion;
    this.reason = reason;
  }

  @Override
  public int feature() {
    return feature;
  }

  @Override
  public boolean available() {
    return available;
  }

  @Override
  public String requiredVersion() {
    return requiredVersion;
  }

  @Override
  public int reason() {
    return reason;
  }

  @Override
  public String toString() {
    return "FeatureJson{"
        + "feature=" + feature + ", "
        + "available=" + available + ", "
        + "requiredVersion=" + requiredVersion + ", "
        + "reason=" + reason
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FeatureJson) {
      FeatureJson that = (FeatureJson) o;
      // requiredVersion is compared null-safely: two nulls match, but null and a string don't; the
      // ints and the boolean compare by value.
      return (this.feature == that.feature())
           && (this.available == that.available())
           && ((this.requiredVersion == null) ? (that.requiredVersion() == null) : this.requiredVersion.equals(that.requiredVersion()))
           && (this.reason == that.reason());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= feature;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= available ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (requiredVersion == null) ? 0 : requiredVersion.hashCode();
    h$ *= 1000003;
    h$ ^= reason;
    return h$;
  }

}
