/*
 * Holds a lock's permission and key counts plus two last-access strings as an immutable value. The
 * constructor stores its ten int counts and two strings with no checks, and each accessor returns
 * its field as stored. toString, equals and hashCode cover the same twelve fields in the same
 * order, so a new field must be added to all of them to keep equal values hashing alike.
 */
package com.nortafen.sdk.residential.key.network;

abstract class $AutoValue_StatsJson extends StatsJson {

  private final int activePermissions;
  private final int openPermissions;
  private final int disabledPermissions;
  private final int pendingPermissions;
  private final int revokedPermissions;
  private final int rejectedPermissions;
  private final int totalKeyCount;
  private final int availableKeyCount;
  private final int maxKeyCount;
  private final int remainingKeyCount;
  private final String lastAccessed;
  private final String lastAccessedUser;

  $AutoValue_StatsJson(
      int activePermissions,
      int openPermissions,
      int disabledPermissions,
      int pendingPermissions,
      int revokedPermissions,
      int rejectedPermissions,
      int totalKeyCount,
      int availableKeyCount,
      int maxKeyCount,
      int remainingKeyCount,
      String lastAccessed,
      String lastAccessedUser) {
    // The counts are primitives, so none can be null; nothing checks their ranges or how they
    // relate, so negative values, or a remainingKeyCount unrelated to maxKeyCount and
    // totalKeyCount, are stored as given.
    this.activePermissions = activePermissions;
    this.openPermissions = openPermissions;
    this.disabledPermissions = disabledPermissions;
    this.pendingPermissions = pendingPermissions;
    this.revokedPermissions = revokedPermissions;
    this.rejectedPermissions = rejectedPermissions;
    this.totalKeyCount = totalKeyCount;
    this.availableKeyCount = availableKeyCount;
    this.maxKeyCount = maxKeyCount;
    this.remainingKeyCount = remainingKeyCount;
    // lastAccessed and lastAccessedUser may be null.
    this.lastAccessed = lastAccessed;
    this.lastAccessedUser = lastAccessedUser;
  }

  /**
   * Accessors return the stored values; only lastAccessed and lastAccessedUser can return null.
   */
  @Override
  public int activePermissions() {
    return activePermissions;
  }

  @Override
  public int openPermissions() {
    return openPermissions;
  }

  @Override
  public int disabledPermissions() {
    return disabledPermissions;
  }

  @Override
  public int pendingPermissions() {
    return pendingPermissions;
  }

  @Override
  public int revokedPermissions() {
    return revokedPermissions;
  }

  @Override
  public int rejectedPermissions() {
    return rejectedPermissions;
  }

  @Override
  public int totalKeyCount() {
    return totalKeyCount;
  }

  @Override
  public int availableKeyCount() {
    return availableKeyCount;
  }

  @Override
  public int maxKeyCount() {
    return maxKeyCount;
  }

  @Override
  public int remainingKeyCount() {
    return remainingKeyCount;
  }

  @Override
  public String lastAccessed() {
    return lastAccessed;
  }

  @Override
  public String lastAccessedUser() {
    return lastAccessedUser;
  }

  @Override
  public String toString() {
    // Lists every field as name=value pairs in declaration order; a null string appears as null
    // rather than causing an exception.
    return "StatsJson{"
        + "activePermissions=" + activePermissions + ", "
        + "openPermissions=" + openPermissions + ", "
        + "disabledPermissions=" + disabledPermissions + ", "
        + "pendingPermissions=" + pendingPermissions + ", "
        + "revokedPermissions=" + revokedPermissions + ", "
        + "rejectedPermissions=" + rejectedPermissions + ", "
        + "totalKeyCount=" + totalKeyCount + ", "
        + "availableKeyCount=" + availableKeyCount + ", "
        + "maxKeyCount=" + maxKeyCount + ", "
        + "remainingKeyCount=" + remainingKeyCount + ", "
        + "lastAccessed=" + lastAccessed + ", "
        + "lastAccessedUser=" + lastAccessedUser
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // This matches any StatsJson, not just this class. The int counts are compared with ==, and
    // lastAccessed and lastAccessedUser need a null-aware check.
    if (o instanceof StatsJson) {
      StatsJson that = (StatsJson) o;
      return (this.activePermissions == that.activePermissions())
           && (this.openPermissions == that.openPermissions())
           && (this.disabledPermissions == that.disabledPermissions())
           && (this.pendingPermissions == that.pendingPermissions())
           && (this.revokedPermissions == that.revokedPermissions())
           && (this.rejectedPermissions == that.rejectedPermissions())
           && (this.totalKeyCount == that.totalKeyCount())
           && (this.availableKeyCount == that.availableKeyCount())
           && (this.maxKeyCount == that.maxKeyCount())
           && (this.remainingKeyCount == that.remainingKeyCount())
           && ((this.lastAccessed == null) ? (that.lastAccessed() == null) : this.lastAccessed.equals(that.lastAccessed()))
           && ((this.lastAccessedUser == null) ? (that.lastAccessedUser() == null) : this.lastAccessedUser.equals(that.lastAccessedUser()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before each field and XORs the field in, with int overflow wrapping.
    // An int count is XORed in directly, so a count of 0 leaves the bits unchanged but still moves
    // the result through the next multiply; with all ten counts at 0 the value is 1000003 to the
    // tenth power modulo 2^32 before the strings are mixed in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= activePermissions;
    h$ *= 1000003;
    h$ ^= openPermissions;
    h$ *= 1000003;
    h$ ^= disabledPermissions;
    h$ *= 1000003;
    h$ ^= pendingPermissions;
    h$ *= 1000003;
    h$ ^= revokedPermissions;
    h$ *= 1000003;
    h$ ^= rejectedPermissions;
    h$ *= 1000003;
    h$ ^= totalKeyCount;
    h$ *= 1000003;
    h$ ^= availableKeyCount;
    h$ *= 1000003;
    h$ ^= maxKeyCount;
    h$ *= 1000003;
    h$ ^= remainingKeyCount;
    h$ *= 1000003;
    // A null string contributes 0, so it can share a hash with a non-null string whose hashCode is
    // 0, but equals still tells them apart.
    h$ ^= (lastAccessed == null) ? 0 : lastAccessed.hashCode();
    h$ *= 1000003;
    h$ ^= (lastAccessedUser == null) ? 0 : lastAccessedUser.hashCode();
    return h$;
  }

}
