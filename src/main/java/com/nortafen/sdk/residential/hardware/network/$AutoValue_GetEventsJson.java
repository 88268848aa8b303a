/*
 * Wraps a required, non-null list of LockEventJson entries as an immutable value whose equals,
 * hashCode and toString defer to that list. There is no builder, and the list is kept by reference
 * rather than copied.
 */
package com.nortafen.sdk.residential.hardware.network;

import java.util.List;

abstract class $AutoValue_GetEventsJson extends GetEventsJson {

  private final List<LockEventJson> events;

  $AutoValue_GetEventsJson(
      List<LockEventJson> events) {
    if (events == null) {
      throw new NullPointerException("Null events");
    }
    this.events = events;
  }

  @Override
  public List<LockEventJson> events() {
    return events;
  }

  @Override
  public String toString() {
    return "GetEventsJson{"
        + "events=" + events
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GetEventsJson) {
      GetEventsJson that = (GetEventsJson) o;
      // Element-wise, order-sensitive list comparison, which in turn relies on
      // LockEventJson.equals for each entry.
      return this.events.equals(that.events());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= events.hashCode();
    return h$;
  }

}
