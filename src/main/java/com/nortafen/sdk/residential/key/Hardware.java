/*
 * Abstract value type describing a lock's hardware, built through builder(), which returns
 * AutoValue_Hardware.Builder. It also provides two helpers that turn a numeric bolt position or a
 * bolt state string into a LockState. The numeric helper accepts the same codes as
 * LockState.rawValue.
 */
package com.nortafen.sdk.residential.key;

import java.util.UUID;

public abstract class Hardware {

  public abstract Boolean firmwareUpdateAvailable();
  public abstract String firmwareVersion();
  public abstract UUID id();
  public abstract Integer sequenceNumber();
  public abstract LockState state();
  public abstract String stateTime();

  public static Builder builder() {
    return new AutoValue_Hardware.Builder();
  }

  /**
   * Each position code equals the matching LockState.rawValue, so 9 gives JammedLocked. Any other
   * value, including 0, yields Unknown.
   */
  public static LockState stateFromBoltPosition(int position) {
    switch (position) {
      case 1:
        return LockState.Locked;
      case 2:
        return LockState.Unlocked;
      case 8:
        return LockState.Jammed;
      case 9:
        return LockState.JammedLocked;
      case 10:
        return LockState.JammedUnlocked;
      default:
        return LockState.Unknown;
    }
  }

  /**
   * Matching is exact and case-sensitive, so "locked" gives Unknown, as does null. No string maps
   * to JammedLocked or JammedUnlocked.
   */
  public static LockState stateFromBoltStateString(String stateString) {
    if (stateString == null) {
      return LockState.Unknown;
    }

    switch (stateString) {
      case "Locked":
        return LockState.Locked;
      case "Unlocked":
        return LockState.Unlocked;
      case "Jammed":
        return LockState.Jammed;
      default:
        return LockState.Unknown;
    }
  }

  public static abstract class Builder {
    public abstract Builder firmwareUpdateAvailable(Boolean firmwareUpdateAvailable);
    public abstract Builder firmwareVersion(String firmwareVersion);
    public abstract Builder id(UUID id);
    public abstract Builder sequenceNumber(Integer sequenceNumber);
    public abstract Builder state(LockState state);
    public abstract Builder stateTime(String stateTime);
    public abstract Hardware build();
  }

  public enum LockState {
    Unknown(0x00),
    Locked(0x01),
    Unlocked(0x02),
    Jammed(0x08),
    JammedLocked(0x09),
    JammedUnlocked(0x0A);
    public final int rawValue;

    LockState(int rawValue) {
      this.rawValue = rawValue;
    }

    /**
     * True for all three jammed variants, whatever bolt position they report.
     */
    public boolean isJammed() {
      return this == Jammed || this == JammedLocked || this == JammedUnlocked;
    }
  }
}
