/*
 * Groups a list of EventJson records with a timezone offset and a lock version string into one
 * immutable value. All three properties are required: the constructor and Builder setters throw
 * NullPointerException on null, and build() collects every unset name before throwing
 * IllegalStateException. The list reference is stored as passed rather than copied, so changes
 * made through another reference to that list show up in events() and affect equals and hashCode.
 */
package com.nortafen.sdk.residential.hardware.network;

import java.util.List;

abstract class $AutoValue_EventsJson extends EventsJson {

  /**
   * An empty list is accepted; only null is rejected.
   */
  private final List<EventJson> events;
  private final Double timezoneOffset;
  private final String lockVersion;

  $AutoValue_EventsJson(
      List<EventJson> events,
      Double timezoneOffset,
      String lockVersion) {
    if (events == null) {
      throw new NullPointerException("Null events");
    }
    this.events = events;
    if (timezoneOffset == null) {
      throw new NullPointerException("Null timezoneOffset");
    }
    this.timezoneOffset = timezoneOffset;
    if (lockVersion == null) {
      throw new NullPointerException("Null lockVersion");
    }
    this.lockVersion = lockVersion;
  }

  @Override
  public List<EventJson> events() {
    return events;
  }

  @Override
  public Double timezoneOffset() {
    return timezoneOffset;
  }

  @Override
  public String lockVersion() {
    return lockVersion;
  }

  @Override
  public String toString() {
    return "EventsJson{"
        + "events=" + events + ", "
        + "timezoneOffset=" + timezoneOffset + ", "
        + "lockVersion=" + lockVersion
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventsJson) {
      EventsJson that = (EventsJson) o;
      // List equality is element-wise and order-sensitive, so the same events in a different order
      // make the two values unequal.
      return this.events.equals(that.events())
          && this.timezoneOffset.equals(that.timezoneOffset())
          && this.lockVersion.equals(that.lockVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes events, then timezoneOffset, then lockVersion, multiplying by 1000003 before each
    // XOR; the list's own hash depends on the hashCode of each EventJson in it.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= events.hashCode();
    h$ *= 1000003;
    h$ ^= timezoneOffset.hashCode();
    h$ *= 1000003;
    h$ ^= lockVersion.hashCode();
    return h$;
  }

  static final class Builder extends EventsJson.Builder {
    private List<EventJson> events;
    private Double timezoneOffset;
    private String lockVersion;

    Builder() {
    }

    @Override
    public EventsJson.Builder events(List<EventJson> events) {
      if (events == null) {
        throw new NullPointerException("Null events");
      }
      this.events = events;
      return this;
    }

    @Override
    public EventsJson.Builder timezoneOffset(Double timezoneOffset) {
      if (timezoneOffset == null) {
        throw new NullPointerException("Null timezoneOffset");
      }
      this.timezoneOffset = timezoneOffset;
      return this;
    }

    @Override
    public EventsJson.Builder lockVersion(String lockVersion) {
      if (lockVersion == null) {
        throw new NullPointerException("Null lockVersion");
      }
      this.lockVersion = lockVersion;
      return this;
    }

    @Override
    public EventsJson build() {
      // With nothing set, the message reads "Missing required properties: events timezoneOffset
      // lockVersion".
      String missing = "";
      if (this.events == null) {
        missing += " events";
      }
      if (this.timezoneOffset == null) {
        missing += " timezoneOffset";
      }
      if (this.lockVersion == null) {
        missing += " lockVersion";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_EventsJson(
          this.events,
          this.timezoneOffset,
          this.lockVersion);
    }
  }

}
