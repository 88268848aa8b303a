/*
 * Holds one lock's JSON fields as an immutable value and gives it value semantics. The constructor
 * rejects null for the required references and stores every argument in a final field, and each
 * accessor returns its field unchanged. toString, equals and hashCode all walk the same twenty-one
 * fields in the same order, so a field added to the constructor must also be added to all three to
 * keep equal objects hashing alike. equals reads the other object only through its accessors, so
 * any SingleLockJson can compare equal to this one.
 */
package com.nortafen.sdk.residential.key.network;

import java.util.List;

abstract class $AutoValue_SingleLockJson extends SingleLockJson {

  private final String id;
  private final String name;
  private final String brand;
  private final String description;
  private final String status;
  private final String boltState;
  private final String boltStateTime;
  private final String upgradeStatus;
  private final String firmwareVersion;
  private final String upgradeVersion;
  private final Integer batteryLevel;
  private final Integer batteryChargeStatus;
  private final Integer mainPowerStatus;
  private final String deviceCertToken;
  /**
   * A primitive, so it can never be null and needs no check; equals compares it by bit pattern
   * rather than with ==.
   */
  private final double timeOffset;
  private final int hardwareType;
  private final long sequenceNumber;
  private final long lastHistorySequenceNumber;
  private final StatsJson stats;
  /**
   * The constructor keeps the list references it was given without copying them, so features and
   * permissions hold the very lists the caller passed in.
   */
  private final List<FeatureJson> features;
  private final List<PermissionJson> permissions;

  $AutoValue_SingleLockJson(
      String id,
      String name,
      String brand,
      String description,
      String status,
      String boltState,
      String boltStateTime,
      String upgradeStatus,
      String firmwareVersion,
      String upgradeVersion,
      Integer batteryLevel,
      Integer batteryChargeStatus,
      Integer mainPowerStatus,
      String deviceCertToken,
      double timeOffset,
      int hardwareType,
      long sequenceNumber,
      long lastHistorySequenceNumber,
      StatsJson stats,
      List<FeatureJson> features,
      List<PermissionJson> permissions) {
    // These fields are required and throw NullPointerException when null: id, name, brand,
    // description, status, firmwareVersion, stats, features and permissions. The others may be
    // null, and equals and hashCode handle that case.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (brand == null) {
      throw new NullPointerException("Null brand");
    }
    this.brand = brand;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.boltState = boltState;
    this.boltStateTime = boltStateTime;
    this.upgradeStatus = upgradeStatus;
    if (firmwareVersion == null) {
      throw new NullPointerException("Null firmwareVersion");
    }
    this.firmwareVersion = firmwareVersion;
    this.upgradeVersion = upgradeVersion;
    this.batteryLevel = batteryLevel;
    this.batteryChargeStatus = batteryChargeStatus;
    this.mainPowerStatus = mainPowerStatus;
    this.deviceCertToken = deviceCertToken;
    // The primitives from timeOffset through lastHistorySequenceNumber are stored as passed, with
    // no range checks, so zero or negative values are accepted.
    this.timeOffset = timeOffset;
    this.hardwareType = hardwareType;
    this.sequenceNumber = sequenceNumber;
    this.lastHistorySequenceNumber = lastHistorySequenceNumber;
    if (stats == null) {
      throw new NullPointerException("Null stats");
    }
    this.stats = stats;
    if (features == null) {
      throw new NullPointerException("Null features");
    }
    this.features = features;
    if (permissions == null) {
      throw new NullPointerException("Null permissions");
    }
    this.permissions = permissions;
  }

  /**
   * Accessors return the stored fields directly; the required ones are non-null from construction,
   * while boltState, boltStateTime, upgradeStatus, upgradeVersion, the three Integer fields and
   * deviceCertToken may return null.
   */
  @Override
  public String id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String brand() {
    return brand;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public String status() {
    return status;
  }

  @Override
  public String boltState() {
    return boltState;
  }

  @Override
  public String boltStateTime() {
    return boltStateTime;
  }

  @Override
  public String upgradeStatus() {
    return upgradeStatus;
  }

  @Override
  public String firmwareVersion() {
    return firmwareVersion;
  }

  @Override
  public String upgradeVersion() {
    return upgradeVersion;
  }

  @Override
  public Integer batteryLevel() {
    return batteryLevel;
  }

  @Override
  public Integer batteryChargeStatus() {
    return batteryChargeStatus;
  }

  @Override
  public Integer mainPowerStatus() {
    return mainPowerStatus;
  }

  @Override
  public String deviceCertToken() {
    return deviceCertToken;
  }

  @Override
  public double timeOffset() {
    return timeOffset;
  }

  @Override
  public int hardwareType() {
    return hardwareType;
  }

  @Override
  public long sequenceNumber() {
    return sequenceNumber;
  }

  @Override
  public long lastHistorySequenceNumber() {
    return lastHistorySequenceNumber;
  }

  @Override
  public StatsJson stats() {
    return stats;
  }

  @Override
  public List<FeatureJson> features() {
    return features;
  }

  @Override
  public List<PermissionJson> permissions() {
    return permissions;
  }

  @Override
  public String toString() {
    // Concatenates every field as name=value pairs separated by commas; a null optional field
    // prints as null, and the nested stats and the two lists print through their own toString.
    return "SingleLockJson{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "brand=" + brand + ", "
        + "description=" + description + ", "
        + "status=" + status + ", "
        + "boltState=" + boltState + ", "
        + "boltStateTime=" + boltStateTime + ", "
        + "upgradeStatus=" + upgradeStatus + ", "
        + "firmwareVersion=" + firmwareVersion + ", "
        + "upgradeVersion=" + upgradeVersion + ", "
        + "batteryLevel=" + batteryLevel + ", "
        + "batteryChargeStatus=" + batteryChargeStatus + ", "
        + "mainPowerStatus=" + mainPowerStatus + ", "
        + "deviceCertToken=" + deviceCertToken + ", "
        + "timeOffset=" + timeOffset + ", "
        + "hardwareType=" + hardwareType + ", "
        + "sequenceNumber=" + sequenceNumber + ", "
        + "lastHistorySequenceNumber=" + lastHistorySequenceNumber + ", "
        + "stats=" + stats + ", "
        + "features=" + features + ", "
        + "permissions=" + permissions
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check is against the abstract SingleLockJson rather than this class, so the other object
    // is read only through its accessors; anything else, including null, falls through to false.
    if (o instanceof SingleLockJson) {
      SingleLockJson that = (SingleLockJson) o;
      // Required fields call equals directly because the constructor guarantees them non-null
      // here, while each optional field treats two nulls as equal and a null against a value as
      // unequal. The lists compare with List.equals, which goes element by element and is
      // order-sensitive.
      return (this.id.equals(that.id()))
           && (this.name.equals(that.name()))
           && (this.brand.equals(that.brand()))
           && (this.description.equals(that.description()))
           && (this.status.equals(that.status()))
           && ((this.boltState == null) ? (that.boltState() == null) : this.boltState.equals(that.boltState()))
           && ((this.boltStateTime == null) ? (that.boltStateTime() == null) : this.boltStateTime.equals(that.boltStateTime()))
           && ((this.upgradeStatus == null) ? (that.upgradeStatus() == null) : this.upgradeStatus.equals(that.upgradeStatus()))
           && (this.firmwareVersion.equals(that.firmwareVersion()))
           && ((this.upgradeVersion == null) ? (that.upgradeVersion() == null) : this.upgradeVersion.equals(that.upgradeVersion()))
           && ((this.batteryLevel == null) ? (that.batteryLevel() == null) : this.batteryLevel.equals(that.batteryLevel()))
           && ((this.batteryChargeStatus == null) ? (that.batteryChargeStatus() == null) : this.batteryChargeStatus.equals(that.batteryChargeStatus()))
           && ((this.mainPowerStatus == null) ? (that.mainPowerStatus() == null) : this.mainPowerStatus.equals(that.mainPowerStatus()))
           && ((this.deviceCertToken == null) ? (that.deviceCertToken() == null) : this.deviceCertToken.equals(that.deviceCertToken()))
           && (Double.doubleToLongBits(this.timeOffset) == Double.doubleToLongBits(that.timeOffset()))
           && (this.hardwareType == that.hardwareType())
           && (this.sequenceNumber == that.sequenceNumber())
           && (this.lastHistorySequenceNumber == that.lastHistorySequenceNumber())
           && (this.stats.equals(that.stats()))
           && (this.features.equals(that.features()))
           && (this.permissions.equals(that.permissions()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1 and, for each field, multiplies by 1000003 and XORs in the field's hash,
    // letting int overflow wrap. For example, with id "a" (hash 97) the first step gives 1000003 ^
    // 97 = 999970. Null optional fields contribute 0, and the field order matches equals so equal
    // values hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= brand.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= (boltState == null) ? 0 : boltState.hashCode();
    h$ *= 1000003;
    h$ ^= (boltStateTime == null) ? 0 : boltStateTime.hashCode();
    h$ *= 1000003;
    h$ ^= (upgradeStatus == null) ? 0 : upgradeStatus.hashCode();
    h$ *= 1000003;
    h$ ^= firmwareVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (upgradeVersion == null) ? 0 : upgradeVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (batteryLevel == null) ? 0 : batteryLevel.hashCode();
    h$ *= 1000003;
    h$ ^= (batteryChargeStatus == null) ? 0 : batteryChargeStatus.hashCode();
    h$ *= 1000003;
    h$ ^= (mainPowerStatus == null) ? 0 : mainPowerStatus.hashCode();
    h$ *= 1000003;
    h$ ^= (deviceCertToken == null) ? 0 : deviceCertToken.hashCode();
    h$ *= 1000003;
    // The double is folded through its raw bits, as in equals, so NaN hashes consistently with
    // itself, while 0.0 and -0.0 give different hashes and compare unequal.
    h$ ^= (int) ((Double.doubleToLongBits(timeOffset) >>> 32) ^ Double.doubleToLongBits(timeOffset));
    h$ *= 1000003;
    h$ ^= hardwareType;
    h$ *= 1000003;
    // Each long is folded into an int by XORing its high 32 bits into its low 32 bits; for a
    // sequenceNumber of 2^32 + 5 the high half is 1 and the low half is 5, giving 1 ^ 5 = 4.
    h$ ^= (int) ((sequenceNumber >>> 32) ^ sequenceNumber);
    h$ *= 1000003;
    h$ ^= (int) ((lastHistorySequenceNumber >>> 32) ^ lastHistorySequenceNumber);
    h$ *= 1000003;
    h$ ^= stats.hashCode();
    h$ *= 1000003;
    h$ ^= features.hashCode();
    h$ *= 1000003;
    h$ ^= permissions.hashCode();
    return h$;
  }

}
