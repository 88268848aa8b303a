/*
 * Abstract value type for a key: its id, expiry text, message, hardware, permission data, granting
 * and receiving users, and editable info. Instances come from builder(), which returns
 * AutoValue_Key.Builder. The package-private toBuilder returns a Builder. Status and Type are the
 * enums that UpdatableKeyInfo uses.
 */
package com.nortafen.sdk.residential.key;

public abstract class Key {

  public abstract String id();
  public abstract String validTo();
  public abstract String message();
  public abstract Hardware hardware();
  public abstract Permission permission();
  public abstract User grantor();
  public abstract User grantee();
  public abstract UpdatableKeyInfo updatableKeyInfo();

  abstract Builder toBuilder();

  public static Builder builder() {
    return new AutoValue_Key.Builder();
  }

  public enum Status {
    Accepted, Rejected, Revoked, Pending, Unknown
  }

  /**
   * Scheduled is the only type that UpdatableKeyInfo.Builder.build accepts with a schedule, and it
   * requires one.
   */
  public enum Type {
    Owner, Admin, Anytime, Guest, Scheduled, Unknown
  }

  public static abstract class Builder {
    public abstract Builder id(String id);
    public abstract Builder validTo(String validTo);
    public abstract Builder message(String message);
    public abstract Builder hardware(Hardware hardware);
    public abstract Builder permission(Permission permission);
    public abstract Builder grantor(User grantor);
    public abstract Builder grantee(User grantee);
    public abstract Builder updatableKeyInfo(UpdatableKeyInfo updatableKeyInfo);
    public abstract Key build();
  }
}
