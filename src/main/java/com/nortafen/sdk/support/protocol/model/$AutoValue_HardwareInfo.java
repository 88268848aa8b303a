/*
 * Immutable value holder for one lock's hardware snapshot. The constructor rejects null for every
 * field except sequenceNumber and doorPosition, which may be absent. equals, hashCode and toString
 * all handle those two nullable fields explicitly, so the three stay consistent with each other.
 * The class is abstract and is extended by AutoValue_HardwareInfo, which adds parceling on top of
 * these stored fields.
 */
package com.nortafen.sdk.support.protocol.model;

import com.nortafen.sdk.residential.key.Hardware;
import com.nortafen.sdk.residential.persistence.BatteryChargeStatus;
import com.nortafen.sdk.residential.persistence.MainPowerStatus;

import java.util.UUID;

abstract class $AutoValue_HardwareInfo extends HardwareInfo {
  private final UUID lockId;
  private final String deviceVersion;
  private final Hardware.LockState lockState;
  private final Integer sequenceNumber;
  private final int batteryLevel;
  private final BatteryChargeStatus batteryChargeStatus;
  private final MainPowerStatus mainPowerStatus;
  private final DoorPosition doorPosition;

  /**
   * Null checks run in parameter order, so when several arguments are null the exception names the
   * first one, e.g. lockId before lockState.
   */
  $AutoValue_HardwareInfo(UUID lockId, String deviceVersion, Hardware.LockState lockState, Integer sequenceNumber, int batteryLevel, BatteryChargeStatus batteryChargeStatus, MainPowerStatus mainPowerStatus, DoorPosition doorPosition) {
    if (lockId == null) {
      throw new NullPointerException("Null lockId");
    }
    this.lockId = lockId;
    if (deviceVersion == null) {
      throw new NullPointerException("Null deviceVersion");
    }
    this.deviceVersion = deviceVersion;
    if (lockState == null) {
      throw new NullPointerException("Null lockState");
    }
    this.lockState = lockState;
    // sequenceNumber and doorPosition are stored unchecked; a null here means the value is absent
    // and is carried through equals, hashCode, toString and parceling.
    this.sequenceNumber = sequenceNumber;
    this.batteryLevel = batteryLevel;
    if (batteryChargeStatus == null) {
      throw new NullPointerException("Null batteryChargeStatus");
    }
    this.batteryChargeStatus = batteryChargeStatus;
    if (mainPowerStatus == null) {
      throw new NullPointerException("Null mainPowerStatus");
    }
    this.mainPowerStatus = mainPowerStatus;
    this.doorPosition = doorPosition;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the other object's getters rather than its fields, so any HardwareInfo with
    // the same values is equal, not only this class. Primitive batteryLevel uses ==, and nullable
    // fields count as equal when both are null.
    if (o instanceof HardwareInfo) {
      HardwareInfo that = (HardwareInfo) o;
      return (this.lockId.equals(that.getLockId()))
           && (this.deviceVersion.equals(that.getDeviceVersion()))
           && (this.lockState.equals(that.getLockState()))
           && (this.sequenceNumber == null ? that.getSequenceNumber() == null : this.sequenceNumber.equals(that.getSequenceNumber()))
           && (this.batteryLevel == that.getBatteryLevel())
           && (this.batteryChargeStatus.equals(that.getBatteryChargeStatus()))
           && (this.mainPowerStatus.equals(that.getMainPowerStatus()))
           && (this.doorPosition == null ? that.getDoorPosition() == null : this.doorPosition.equals(that.getDoorPosition()));
    }
    return false;
  }

  @Override
  public BatteryChargeStatus getBatteryChargeStatus() {
    return batteryChargeStatus;
  }

  @Override
  public int getBatteryLevel() {
    return batteryLevel;
  }

  @Override
  public String getDeviceVersion() {
    return deviceVersion;
  }

  @Override
  public DoorPosition getDoorPosition() {
    return doorPosition;
  }

  @Override
  public UUID getLockId() {
    return lockId;
  }

  @Override
  public Hardware.LockState getLockState() {
    return lockState;
  }

  @Override
  public MainPowerStatus getMainPowerStatus() {
    return mainPowerStatus;
  }

  @Override
  public Integer getSequenceNumber() {
    return sequenceNumber;
  }

  @Override
  public int hashCode() {
    // Mixes each field in declaration order by multiplying the running value by 1000003 and then
    // XOR-ing in the field's hash, so the same value in a different field gives a different
    // result. A null sequenceNumber or doorPosition contributes 0, which matches equals treating
    // two nulls as equal.
    int h = 1;
    h *= 1000003;
    h ^= lockId.hashCode();
    h *= 1000003;
    h ^= deviceVersion.hashCode();
    h *= 1000003;
    h ^= lockState.hashCode();
    h *= 1000003;
    h ^= (sequenceNumber == null) ? 0 : sequenceNumber.hashCode();
    h *= 1000003;
    h ^= batteryLevel;
    h *= 1000003;
    h ^= batteryChargeStatus.hashCode();
    h *= 1000003;
    h ^= mainPowerStatus.hashCode();
    h *= 1000003;
    h ^= (doorPosition == null) ? 0 : doorPosition.hashCode();
    return h;
  }

  @Override
  public String toString() {
    // Null fields print as the text null through string concatenation, so absent values still
    // appear in the output.
    return "HardwareInfo{"
         + "lockId=" + lockId + ", "
         + "deviceVersion=" + deviceVersion + ", "
         + "lockState=" + lockState + ", "
         + "sequenceNumber=" + sequenceNumber + ", "
         + "batteryLevel=" + batteryLevel + ", "
         + "batteryChargeStatus=" + batteryChargeStatus + ", "
         + "mainPowerStatus=" + mainPowerStatus + ", "
         + "doorPosition=" + doorPosition
         + "}";
  }

}
