/*
 * Holds one immutable key record: an id, its updatable info, the granting and receiving users, a
 * Hardware record, an optional Permission, a message and an optional validTo value. A Builder
 * gathers the values, and build checks the six required ones before handing all eight to the
 * private constructor; the accessors return them as stored. toBuilder goes the other way, loading
 * an existing key's values into a fresh Builder so a changed copy can be built while the original
 * stays untouched. equals and hashCode cover all eight fields, and permission and validTo may be
 * null.
 */
package com.nortafen.sdk.residential.key;

final class AutoValue_Key extends Key {

  /**
   * Only permission and validTo may be null; the other six are guaranteed by the Builder's null
   * checks and by the check in build.
   */
  private final String id;
  private final UpdatableKeyInfo updatableKeyInfo;
  private final User grantee;
  private final User grantor;
  private final Hardware hardware;
  private final Permission permission;
  private final String message;
  private final String validTo;

  private AutoValue_Key(
      String id,
      UpdatableKeyInfo updatableKeyInfo,
      User grantee,
      User grantor,
      Hardware hardware,
      Permission permission,
      String message,
      String validTo) {
    this.id = id;
    this.updatableKeyInfo = updatableKeyInfo;
    this.grantee = grantee;
    this.grantor = grantor;
    this.hardware = hardware;
    this.permission = permission;
    this.message = message;
    this.validTo = validTo;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public UpdatableKeyInfo updatableKeyInfo() {
    return updatableKeyInfo;
  }

  @Override
  public User grantee() {
    return grantee;
  }

  @Override
  public User grantor() {
    return grantor;
  }

  @Override
  public Hardware hardware() {
    return hardware;
  }

  @Override
  public Permission permission() {
    return permission;
  }

  @Override
  public String message() {
    return message;
  }

  @Override
  public String validTo() {
    return validTo;
  }

  @Override
  public String toString() {
    return "Key{"
        + "id=" + id + ", "
        + "updatableKeyInfo=" + updatableKeyInfo + ", "
        + "grantee=" + grantee + ", "
        + "grantor=" + grantor + ", "
        + "hardware=" + hardware + ", "
        + "permission=" + permission + ", "
        + "message=" + message + ", "
        + "validTo=" + validTo
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Key) {
      Key that = (Key) o;
      // Nested records compare through their own equals, so two keys match only if their users,
      // hardware and permission match as well; message is compared directly because build never
      // lets it be null.
      return this.id.equals(that.id())
          && this.updatableKeyInfo.equals(that.updatableKeyInfo())
          && this.grantee.equals(that.grantee())
          && this.grantor.equals(that.grantor())
          && this.hardware.equals(that.hardware())
          && (this.permission == null ? that.permission() == null : this.permission.equals(that.permission()))
          && this.message.equals(that.message())
          && (this.validTo == null ? that.validTo() == null : this.validTo.equals(that.validTo()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same fold as the other records: multiply by 1000003, then XOR in each field's hash
    // in declaration order, using 0 for a null permission or validTo. Any field added to equals
    // must also be folded in here so that equal keys keep equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= updatableKeyInfo.hashCode();
    h$ *= 1000003;
    h$ ^= grantee.hashCode();
    h$ *= 1000003;
    h$ ^= grantor.hashCode();
    h$ *= 1000003;
    h$ ^= hardware.hashCode();
    h$ *= 1000003;
    h$ ^= (permission == null) ? 0 : permission.hashCode();
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= (validTo == null) ? 0 : validTo.hashCode();
    return h$;
  }

  @Override
  Key.Builder toBuilder() {
    // Returns a Builder preloaded with this key's eight values; calling, say, message on it and
    // then build yields a new Key that differs only in its message.
    return new Builder(this);
  }

  static final class Builder extends Key.Builder {
    private String id;
    private UpdatableKeyInfo updatableKeyInfo;
    private User grantee;
    private User grantor;
    private Hardware hardware;
    private Permission permission;
    private String message;
    private String validTo;
    Builder() {
    }
    /**
     * Copies through the source's accessors, so any Key can seed the Builder; the setter null
     * checks are bypassed, but if a source returns null for a required value, build still reports
     * it as missing.
     */
    private Builder(Key source) {
      this.id = source.id();
      this.updatableKeyInfo = source.updatableKeyInfo();
      this.grantee = source.grantee();
      this.grantor = source.grantor();
      this.hardware = source.hardware();
      this.permission = source.permission();
      this.message = source.message();
      this.validTo = source.validTo();
    }
    @Override
    public Key.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public Key.Builder updatableKeyInfo(UpdatableKeyInfo updatableKeyInfo) {
      if (updatableKeyInfo == null) {
        throw new NullPointerException("Null updatableKeyInfo");
      }
      this.updatableKeyInfo = updatableKeyInfo;
      return this;
    }
    @Override
    public Key.Builder grantee(User grantee) {
      if (grantee == null) {
        throw new NullPointerException("Null grantee");
      }
      this.grantee = grantee;
      return this;
    }
    @Override
    public Key.Builder grantor(User grantor) {
      if (grantor == null) {
        throw new NullPointerException("Null grantor");
      }
      this.grantor = grantor;
      return this;
    }
    @Override
    public Key.Builder hardware(Hardware hardware) {
      if (hardware == null) {
        throw new NullPointerException("Null hardware");
      }
      this.hardware = hardware;
      return this;
    }
    @Override
    public Key.Builder permission(Permission permission) {
      this.permission = permission;
      return this;
    }
    @Override
    public Key.Builder message(String message) {
      if (message == null) {
        throw new NullPointerException("Null message");
      }
      this.message = message;
      return this;
    }
    @Override
    public Key.Builder validTo(String validTo) {
      this.validTo = validTo;
      return this;
    }
    @Override
    public Key build() {
      // Lists every missing required name in field order; for a Builder given only id and message,
      // the error reads "Missing required properties: updatableKeyInfo grantee grantor hardware".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.updatableKeyInfo == null) {
        missing += " updatableKeyInfo";
      }
      if (this.grantee == null) {
        missing += " grantee";
      }
      if (this.grantor == null) {
        missing += " grantor";
      }
      if (this.hardware == null) {
        missing += " hardware";
      }
      if (this.message == null) {
        missing += " message";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Key(
          this.id,
          this.updatableKeyInfo,
          this.grantee,
          this.grantor,
          this.hardware,
          this.permission,
          this.message,
          this.validTo);
    }
  }

}
