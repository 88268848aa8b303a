/*
 * Represents one event record with a hardware id, an event code, a count, an optional numeric data
 * value, a user id and a timestamp. Five of the six fields are required: the constructor and the
 * Builder setters throw NullPointerException on null for them, while data alone may be null and
 * gets null-aware handling in equals and hashCode. The Builder gathers values in mutable fields,
 * and build() lists every missing required property in one IllegalStateException before calling
 * the AutoValue_EventJson constructor. EventsJson holds lists of these records.
 */
package com.nortafen.sdk.residential.hardware.network;

abstract class $AutoValue_EventJson extends EventJson {

  private final String hardwareId;
  private final Integer event;
  private final Integer count;
  /**
   * The one nullable field; neither the constructor nor the data setter checks it for null.
   */
  private final Double data;
  private final String userId;
  private final Long timeStamp;

  $AutoValue_EventJson(
      String hardwareId,
      Integer event,
      Integer count,
      Double data,
      String userId,
      Long timeStamp) {
    if (hardwareId == null) {
      throw new NullPointerException("Null hardwareId");
    }
    this.hardwareId = hardwareId;
    if (event == null) {
      throw new NullPointerException("Null event");
    }
    this.event = event;
    if (count == null) {
      throw new NullPointerException("Null count");
    }
    this.count = count;
    this.data = data;
    if (userId == null) {
      throw new NullPointerException("Null userId");
    }
    this.userId = userId;
    if (timeStamp == null) {
      throw new NullPointerException("Null timeStamp");
    }
    this.timeStamp = timeStamp;
  }

  @Override
  public String hardwareId() {
    return hardwareId;
  }

  @Override
  public Integer event() {
    return event;
  }

  @Override
  public Integer count() {
    return count;
  }

  @Override
  public Double data() {
    return data;
  }

  @Override
  public String userId() {
    return userId;
  }

  @Override
  public Long timeStamp() {
    return timeStamp;
  }

  @Override
  public String toString() {
    return "EventJson{"
        + "hardwareId=" + hardwareId + ", "
        + "event=" + event + ", "
        + "count=" + count + ", "
        + "data=" + data + ", "
        + "userId=" + userId + ", "
        + "timeStamp=" + timeStamp
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventJson) {
      EventJson that = (EventJson) o;
      // Boxed fields are compared with equals rather than ==, so Integer event codes outside the
      // small cached range still compare by value; data uses a null-safe comparison.
      return this.hardwareId.equals(that.hardwareId())
          && this.event.equals(that.event())
          && this.count.equals(that.count())
          && (this.data == null ? that.data() == null : this.data.equals(that.data()))
          && this.userId.equals(that.userId())
          && this.timeStamp.equals(that.timeStamp());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds fields in declaration order, multiplying by 1000003 before each XOR, and a null data
    // contributes 0; reordering these steps changes hash values but not equality, so equal objects
    // still hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= hardwareId.hashCode();
    h$ *= 1000003;
    h$ ^= event.hashCode();
    h$ *= 1000003;
    h$ ^= count.hashCode();
    h$ *= 1000003;
    h$ ^= (data == null) ? 0 : data.hashCode();
    h$ *= 1000003;
    h$ ^= userId.hashCode();
    h$ *= 1000003;
    h$ ^= timeStamp.hashCode();
    return h$;
  }

  static final class Builder extends EventJson.Builder {
    private String hardwareId;
    private Integer event;
    private Integer count;
    private Double data;
    private String userId;
    private Long timeStamp;

    Builder() {
    }

    @Override
    public EventJson.Builder hardwareId(String hardwareId) {
      if (hardwareId == null) {
        throw new NullPointerException("Null hardwareId");
      }
      this.hardwareId = hardwareId;
      return this;
    }

    @Override
    public EventJson.Builder event(Integer event) {
      if (event == null) {
        throw new NullPointerException("Null event");
      }
      this.event = event;
      return this;
    }

    @Override
    public EventJson.Builder count(Integer count) {
      if (count == null) {
        throw new NullPointerException("Null count");
      }
      this.count = count;
      return this;
    }

    /**
     * Accepts null, so a caller can clear a data value set earlier on the same builder.
     */
    @Override
    public EventJson.Builder data(Double data) {
      this.data = data;
      return this;
    }

    @Override
    public EventJson.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }

    @Override
    public EventJson.Builder timeStamp(Long timeStamp) {
      if (timeStamp == null) {
        throw new NullPointerException("Null timeStamp");
      }
      this.timeStamp = timeStamp;
      return this;
    }

    @Override
    public EventJson build() {
      // Example: a builder with only hardwareId and event set fails with "Missing required
      // properties: count userId timeStamp", naming each gap in field order.
      String missing = "";
      if (this.hardwareId == null) {
        missing += " hardwareId";
      }
      if (this.event == null) {
        missing += " event";
      }
      if (this.count == null) {
        missing += " count";
      }
      if (this.userId == null) {
        missing += " userId";
      }
      if (this.timeStamp == null) {
        missing += " timeStamp";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // data is passed through as is, possibly null, and the constructor re-checks the other five
      // values.
      return new AutoValue_EventJson(
          this.hardwareId,
          this.event,
          this.count,
          this.data,
          this.userId,
          this.timeStamp);
    }
  }

}
