/*
 * Abstract value type for the editable part of a key: its name, type, status and an optional
 * schedule.
 */
package com.nortafen.sdk.residential.key;

public abstract class UpdatableKeyInfo {

  public abstract String keyname();
  public abstract Key.Type type();
  public abstract Key.Status status();
  public abstract KeySchedule schedule();

  public static Builder builder() {
    return new AutoValue_UpdatableKeyInfo.Builder();
  }

  public static abstract class Builder {
    public abstract Builder keyname(String keyname);
    public abstract Builder type(Key.Type type);
    public abstract Builder status(Key.Status status);
    public abstract Builder schedule(KeySchedule schedule);
    abstract UpdatableKeyInfo autoBuild();
    /**
     * Wraps autoBuild with a cross-field rule: a Scheduled type needs a schedule, and any other
     * type, including null, must have none. For example, type Guest with a schedule throws
     * IllegalArgumentException, while a missing keyname fails earlier in autoBuild with
     * IllegalStateException.
     */
    public UpdatableKeyInfo build() {
      UpdatableKeyInfo info = autoBuild();
      if (info.type() == Key.Type.Scheduled && info.schedule() == null) {
        throw new IllegalArgumentException("Scheduled keys must have a schedule!");
      }
      if (info.type() != Key.Type.Scheduled && info.schedule() != null) {
        throw new IllegalArgumentException("Only scheduled keys may have a schedule!");
      }
      return info;
    }
  }
}
