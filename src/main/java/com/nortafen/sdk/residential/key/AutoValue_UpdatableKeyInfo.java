/*
 * Immutable value implementation of UpdatableKeyInfo, together with the builder that fills it. The
 * builder collects the four properties and rejects a null keyname both when it is set and when
 * autoBuild runs. autoBuild then hands the values to the private constructor, and
 * UpdatableKeyInfo.Builder.build afterwards checks the type against the schedule. equals and
 * hashCode cover all four properties: keyname is treated as never null, and the other three may be
 * null.
 */
package com.nortafen.sdk.residential.key;

final class AutoValue_UpdatableKeyInfo extends UpdatableKeyInfo {

  private final String keyname;

  private final Key.Type type;

  private final Key.Status status;

  private final KeySchedule schedule;

  /**
   * Private, so instances come only from the nested Builder, which has already made sure keyname
   * is non-null.
   */
  private AutoValue_UpdatableKeyInfo(
      String keyname,
      Key.Type type,
      Key.Status status,
      KeySchedule schedule) {
    this.keyname = keyname;
    this.type = type;
    this.status = status;
    this.schedule = schedule;
  }

  @Override
  public String keyname() {
    return keyname;
  }

  @Override
  public Key.Type type() {
    return type;
  }

  @Override
  public Key.Status status() {
    return status;
  }

  @Override
  public KeySchedule schedule() {
    return schedule;
  }

  @Override
  public String toString() {
    return "UpdatableKeyInfo{"
        + "keyname=" + keyname + ", "
        + "type=" + type + ", "
        + "status=" + status + ", "
        + "schedule=" + schedule
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The other object is read through its accessors, so any UpdatableKeyInfo with the same four
    // values counts as equal, not just this class.
    if (o instanceof UpdatableKeyInfo) {
      UpdatableKeyInfo that = (UpdatableKeyInfo) o;
      // keyname is dereferenced without a null check because both the builder setter and autoBuild
      // forbid null.
      return (this.keyname.equals(that.keyname()))
           && (this.type == null ? that.type() == null : this.type.equals(that.type()))
           && (this.status == null ? that.status() == null : this.status.equals(that.status()))
           && (this.schedule == null ? that.schedule() == null : this.schedule.equals(that.schedule()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next property's hash, with a null
    // property contributing 0. Objects that are equal by equals therefore get equal hashes, and
    // the order of the properties affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= keyname.hashCode();
    h$ *= 1000003;
    h$ ^= (type == null) ? 0 : type.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : status.hashCode();
    h$ *= 1000003;
    h$ ^= (schedule == null) ? 0 : schedule.hashCode();
    return h$;
  }

  static final class Builder extends UpdatableKeyInfo.Builder {
    private String keyname;
    private Key.Type type;
    private Key.Status status;
    private KeySchedule schedule;
    @Override
    public UpdatableKeyInfo.Builder keyname(String keyname) {
      if (keyname == null) {
        throw new NullPointerException("Null keyname");
      }
      this.keyname = keyname;
      return this;
    }
    @Override
    public UpdatableKeyInfo.Builder type(Key.Type type) {
      this.type = type;
      return this;
    }
    @Override
    public UpdatableKeyInfo.Builder status(Key.Status status) {
      this.status = status;
      return this;
    }
    @Override
    public UpdatableKeyInfo.Builder schedule(KeySchedule schedule) {
      this.schedule = schedule;
      return this;
    }
    @Override
    UpdatableKeyInfo autoBuild() {
      // The name of each unset required property is appended with a leading space. keyname is the
      // only required property, so an unset keyname gives "Missing required properties: keyname".
      String missing = "";
      if (this.keyname == null) {
        missing += " keyname";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpdatableKeyInfo(
          this.keyname,
          this.type,
          this.status,
          this.schedule);
    }
  }

}
