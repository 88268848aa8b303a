/*
 * Holds one immutable hardware record: an id, a lock state and four optional details. Callers set
 * values on the nested Builder and then call build, which checks that id and state were set and
 * passes all six values to the private constructor. The accessors return those fields unchanged.
 * equals and hashCode use the same six values and treat null in an optional field as a value of
 * its own, so equal records hash alike.
 */
package com.nortafen.sdk.residential.key;

import java.util.UUID;

final class AutoValue_Hardware extends Hardware {

  /**
   * id and state are never null once built, because the Builder rejects null for them and build
   * refuses to run without them; the other four fields may be null.
   */
  private final UUID id;
  private final LockState state;
  private final String stateTime;
  private final Integer sequenceNumber;
  private final String firmwareVersion;
  private final Boolean firmwareUpdateAvailable;

  private AutoValue_Hardware(
      UUID id,
      LockState state,
      String stateTime,
      Integer sequenceNumber,
      String firmwareVersion,
      Boolean firmwareUpdateAvailable) {
    this.id = id;
    this.state = state;
    this.stateTime = stateTime;
    this.sequenceNumber = sequenceNumber;
    this.firmwareVersion = firmwareVersion;
    this.firmwareUpdateAvailable = firmwareUpdateAvailable;
  }

  @Override
  public UUID id() {
    return id;
  }

  @Override
  public LockState state() {
    return state;
  }

  @Override
  public String stateTime() {
    return stateTime;
  }

  @Override
  public Integer sequenceNumber() {
    return sequenceNumber;
  }

  @Override
  public String firmwareVersion() {
    return firmwareVersion;
  }

  @Override
  public Boolean firmwareUpdateAvailable() {
    return firmwareUpdateAvailable;
  }

  @Override
  public String toString() {
    return "Hardware{"
        + "id=" + id + ", "
        + "state=" + state + ", "
        + "stateTime=" + stateTime + ", "
        + "sequenceNumber=" + sequenceNumber + ", "
        + "firmwareVersion=" + firmwareVersion + ", "
        + "firmwareUpdateAvailable=" + firmwareUpdateAvailable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Hardware) {
      Hardware that = (Hardware) o;
      // Compares through the other object's accessors, so any Hardware can match; id and state are
      // dereferenced directly because they can't be null, while each optional field counts two
      // nulls as equal.
      return this.id.equals(that.id())
          && this.state.equals(that.state())
          && (this.stateTime == null ? that.stateTime() == null : this.stateTime.equals(that.stateTime()))
          && (this.sequenceNumber == null ? that.sequenceNumber() == null : this.sequenceNumber.equals(that.sequenceNumber()))
          && (this.firmwareVersion == null ? that.firmwareVersion() == null : this.firmwareVersion.equals(that.firmwareVersion()))
          && (this.firmwareUpdateAvailable == null ? that.firmwareUpdateAvailable() == null : this.firmwareUpdateAvailable.equals(that.firmwareUpdateAvailable()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each field in turn: multiply by 1000003, then XOR in the field's hash, using 0 for
    // null; int overflow wraps silently. For example, the first step gives 1 * 1000003 = 1000003,
    // which is then XORed with id.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= state.hashCode();
    h$ *= 1000003;
    h$ ^= (stateTime == null) ? 0 : stateTime.hashCode();
    h$ *= 1000003;
    h$ ^= (sequenceNumber == null) ? 0 : sequenceNumber.hashCode();
    h$ *= 1000003;
    h$ ^= (firmwareVersion == null) ? 0 : firmwareVersion.hashCode();
    h$ *= 1000003;
    h$ ^= (firmwareUpdateAvailable == null) ? 0 : firmwareUpdateAvailable.hashCode();
    return h$;
  }

  static final class Builder extends Hardware.Builder {
    private UUID id;
    private LockState state;
    private String stateTime;
    private Integer sequenceNumber;
    private String firmwareVersion;
    private Boolean firmwareUpdateAvailable;
    Builder() {
    }
    @Override
    public Hardware.Builder id(UUID id) {
      // Rejecting null here means a required field can't be cleared once set; the check in build
      // only catches a field that was never set.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public Hardware.Builder state(LockState state) {
      if (state == null) {
        throw new NullPointerException("Null state");
      }
      this.state = state;
      return this;
    }
    @Override
    public Hardware.Builder stateTime(String stateTime) {
      this.stateTime = stateTime;
      return this;
    }
    @Override
    public Hardware.Builder sequenceNumber(Integer sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
      return this;
    }
    @Override
    public Hardware.Builder firmwareVersion(String firmwareVersion) {
      this.firmwareVersion = firmwareVersion;
      return this;
    }
    @Override
    public Hardware.Builder firmwareUpdateAvailable(Boolean firmwareUpdateAvailable) {
      this.firmwareUpdateAvailable = firmwareUpdateAvailable;
      return this;
    }
    @Override
    public Hardware build() {
      // Collects every unset required name before failing, so one call reports all gaps: with
      // neither id nor state set, the message reads "Missing required properties: id state".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.state == null) {
        missing += " state";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Hardware(
          this.id,
          this.state,
          this.stateTime,
          this.sequenceNumber,
          this.firmwareVersion,
          this.firmwareUpdateAvailable);
    }
  }

}
