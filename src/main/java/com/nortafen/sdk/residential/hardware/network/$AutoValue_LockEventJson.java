/*
 * Describes one lock event by id, event type, performer, optional receiver, target and timestamp,
 * all held as strings. The constructor rejects null for every field except receiver, which equals
 * and hashCode treat null-safely. The Moshi @Json annotation on eventType maps that property to
 * the JSON key "event", so the Java name and the wire name differ. There is no builder; instances
 * come through the constructor.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.Json;

abstract class $AutoValue_LockEventJson extends LockEventJson {

  private final String id;
  private final String eventType;
  private final String performer;
  private final String receiver;
  private final String target;
  /**
   * Kept as text rather than parsed, so equality compares exact strings, and the same instant
   * written in two formats gives unequal values.
   */
  private final String timeStamp;

  $AutoValue_LockEventJson(
      String id,
      String eventType,
      String performer,
      String receiver,
      String target,
      String timeStamp) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (eventType == null) {
      throw new NullPointerException("Null eventType");
    }
    this.eventType = eventType;
    if (performer == null) {
      throw new NullPointerException("Null performer");
    }
    this.performer = performer;
    // receiver is stored without a null check and may be null.
    this.receiver = receiver;
    if (target == null) {
      throw new NullPointerException("Null target");
    }
    this.target = target;
    if (timeStamp == null) {
      throw new NullPointerException("Null timeStamp");
    }
    this.timeStamp = timeStamp;
  }

  @Override
  public String id() {
    return id;
  }

  /**
   * Renaming eventType leaves the JSON key unchanged; changing the key means editing this
   * annotation.
   */
  @Json(name = "event")
  @Override
  public String eventType() {
    return eventType;
  }

  @Override
  public String performer() {
    return performer;
  }

  @Override
  public String receiver() {
    return receiver;
  }

  @Override
  public String target() {
    return target;
  }

  @Override
  public String timeStamp() {
    return timeStamp;
  }

  @Override
  public String toString() {
    return "LockEventJson{"
        + "id=" + id + ", "
        + "eventType=" + eventType + ", "
        + "performer=" + performer + ", "
        + "receiver=" + receiver + ", "
        + "target=" + target + ", "
        + "timeStamp=" + timeStamp
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LockEventJson) {
      LockEventJson that = (LockEventJson) o;
      return this.id.equals(that.id())
          && this.eventType.equals(that.eventType())
          && this.performer.equals(that.performer())
          && (this.receiver == null ? that.receiver() == null : this.receiver.equals(that.receiver()))
          && this.target.equals(that.target())
          && this.timeStamp.equals(that.timeStamp());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= eventType.hashCode();
    h$ *= 1000003;
    h$ ^= performer.hashCode();
    h$ *= 1000003;
    // A null receiver contributes 0 at this step, matching the null-safe check in equals so that
    // equal values hash alike.
    h$ ^= (receiver == null) ? 0 : receiver.hashCode();
    h$ *= 1000003;
    h$ ^= target.hashCode();
    h$ *= 1000003;
    h$ ^= timeStamp.hashCode();
    return h$;
  }

}
