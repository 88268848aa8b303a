/*
 * Holds an immutable set of lock details: eight required strings, a numeric time offset and an
 * optional zipcode, all fixed at construction. Both the constructor and the nested Builder reject
 * null for the required strings. build() also refuses to proceed until every required value,
 * including the offset, has been set, and then passes them to AutoValue_LockInfoJson. equals and
 * hashCode read the same ten fields, so instances that compare equal hash alike. toString prints
 * every field, certificates included.
 */
package com.nortafen.sdk.residential.hardware.network;

import java.util.Objects;

/**
 * Left abstract, so instances come from a subclass such as the AutoValue_LockInfoJson that build()
 * creates.
 */
abstract class $AutoValue_LockInfoJson extends LockInfoJson {

  private final String clientId;
  private final String name;
  private final String brand;
  private final String description;
  private final String deviceCert;
  private final String hardwareCert;
  private final String sessionCert;
  private final String lockVersion;
  /**
   * Primitive, so it always holds a value here; the Builder tracks it as a boxed Double so it can
   * tell "not set" apart from 0.0.
   */
  private final double timeOffset;
  /**
   * The only field without a null check; equals, hashCode and toString each handle it being null.
   */
  private final String zipcode;

  $AutoValue_LockInfoJson(
      String clientId,
      String name,
      String brand,
      String description,
      String deviceCert,
      String hardwareCert,
      String sessionCert,
      String lockVersion,
      double timeOffset,
      String zipcode) {
    // Each required string is checked before it is stored, so a null fails at once with a
    // NullPointerException naming the field. After that, equals and hashCode can call methods on
    // these fields without null checks.
    Objects.requireNonNull(clientId, "Null clientId");
    this.clientId = clientId;
    Objects.requireNonNull(name, "Null name");
    this.name = name;
    Objects.requireNonNull(brand, "Null brand");
    this.brand = brand;
    Objects.requireNonNull(description, "Null description");
    this.description = description;
    Objects.requireNonNull(deviceCert, "Null deviceCert");
    this.deviceCert = deviceCert;
    Objects.requireNonNull(hardwareCert, "Null hardwareCert");
    this.hardwareCert = hardwareCert;
    Objects.requireNonNull(sessionCert, "Null sessionCert");
    this.sessionCert = sessionCert;
    Objects.requireNonNull(lockVersion, "Null lockVersion");
    this.lockVersion = lockVersion;
    // timeOffset is a primitive and cannot be null, and zipcode is stored as given, null included.
    this.timeOffset = timeOffset;
    this.zipcode = zipcode;
  }

  @Override
  public String clientId() {
    return clientId;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String brand() {
    return brand;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public String deviceCert() {
    return deviceCert;
  }

  @Override
  public String hardwareCert() {
    return hardwareCert;
  }

  @Override
  public String sessionCert() {
    return sessionCert;
  }

  @Override
  public String lockVersion() {
    return lockVersion;
  }

  @Override
  public double timeOffset() {
    return timeOffset;
  }

  @Override
  public String zipcode() {
    return zipcode;
  }

  @Override
  public String toString() {
    // A null zipcode prints as "null", and the three certificate strings are printed in full, so
    // the result can be long.
    return "LockInfoJson{"
        + "clientId=" + clientId + ", "
        + "name=" + name + ", "
        + "brand=" + brand + ", "
        + "description=" + description + ", "
        + "deviceCert=" + deviceCert + ", "
        + "hardwareCert=" + hardwareCert + ", "
        + "sessionCert=" + sessionCert + ", "
        + "lockVersion=" + lockVersion + ", "
        + "timeOffset=" + timeOffset + ", "
        + "zipcode=" + zipcode
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // The identity shortcut skips comparing ten fields when an object is compared with itself.
    if (o == this) {
      return true;
    }
    // Accepts any LockInfoJson, not only this class, and reads the other side through its
    // accessors, so another implementation holding the same values compares equal.
    if (o instanceof LockInfoJson) {
      LockInfoJson that = (LockInfoJson) o;
      // Required fields call equals on this side, which the constructor guarantees is non-null.
      // timeOffset is compared by bit pattern, not ==, so NaN equals NaN but 0.0 and -0.0 differ,
      // matching hashCode.
      return (this.clientId.equals(that.clientId()))
          && (this.name.equals(that.name()))
          && (this.brand.equals(that.brand()))
          && (this.description.equals(that.description()))
          && (this.deviceCert.equals(that.deviceCert()))
          && (this.hardwareCert.equals(that.hardwareCert()))
          && (this.sessionCert.equals(that.sessionCert()))
          && (this.lockVersion.equals(that.lockVersion()))
          && (Double.doubleToLongBits(this.timeOffset)
              == Double.doubleToLongBits(that.timeOffset()))
          && ((this.zipcode == null) ? (that.zipcode() == null) : this.zipcode.equals(that.zipcode()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash. Int overflow simply wraps, and changing the field order would change every
    // hash value.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= clientId.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= brand.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= deviceCert.hashCode();
    h$ *= 1000003;
    h$ ^= hardwareCert.hashCode();
    h$ *= 1000003;
    h$ ^= sessionCert.hashCode();
    h$ *= 1000003;
    h$ ^= lockVersion.hashCode();
    h$ *= 1000003;
    // Folds the double's 64 bits into 32 by XORing the high half into the low half, so equal bit
    // patterns always give the same contribution.
    h$ ^= (int) ((Double.doubleToLongBits(this.timeOffset) >>> 32)
        ^ Double.doubleToLongBits(this.timeOffset));
    h$ *= 1000003;
    // A null zipcode contributes 0, mirroring the null-aware comparison in equals.
    h$ ^= (zipcode == null) ? 0 : zipcode.hashCode();
    return h$;
  }

  /**
   * Collects values one setter at a time; each setter returns this so calls can be chained, and
   * the full set is only validated in build().
   */
  static final class Builder extends LockInfoJson.Builder {
    private String clientId;
    private String name;
    private String brand;
    private String description;
    private String deviceCert;
    private String hardwareCert;
    private String sessionCert;
    private String lockVersion;
    /**
     * Boxed so that null means "never set"; a primitive would default to 0.0 and hide a missing
     * offset.
     */
    private Double timeOffset;
    private String zipcode;
    Builder() {
    }
    @Override
    public LockInfoJson.Builder clientId(String clientId) {
      // The setters for required strings reject null immediately, so build() finds one of them
      // null only when its setter was never called.
      Objects.requireNonNull(clientId, "Null clientId");
      this.clientId = clientId;
      return this;
    }
    @Override
    public LockInfoJson.Builder name(String name) {
      Objects.requireNonNull(name, "Null name");
      this.name = name;
      return this;
    }
    @Override
    public LockInfoJson.Builder brand(String brand) {
      Objects.requireNonNull(brand, "Null brand");
      this.brand = brand;
      return this;
    }
    @Override
    public LockInfoJson.Builder description(String description) {
      Objects.requireNonNull(description, "Null description");
      this.description = description;
      return this;
    }
    @Override
    public LockInfoJson.Builder deviceCert(String deviceCert) {
      Objects.requireNonNull(deviceCert, "Null deviceCert");
      this.deviceCert = deviceCert;
      return this;
    }
    @Override
    public LockInfoJson.Builder hardwareCert(String hardwareCert) {
      Objects.requireNonNull(hardwareCert, "Null hardwareCert");
      this.hardwareCert = hardwareCert;
      return this;
    }
    @Override
    public LockInfoJson.Builder sessionCert(String sessionCert) {
      Objects.requireNonNull(sessionCert, "Null sessionCert");
      this.sessionCert = sessionCert;
      return this;
    }
    @Override
    public LockInfoJson.Builder lockVersion(String lockVersion) {
      Objects.requireNonNull(lockVersion, "Null lockVersion");
      this.lockVersion = lockVersion;
      return this;
    }
    @Override
    public LockInfoJson.Builder timeOffset(double timeOffset) {
      this.timeOffset = timeOffset;
      return this;
    }
    @Override
    public LockInfoJson.Builder zipcode(String zipcode) {
      // zipcode is not checked here or in build(), so it may stay null.
      this.zipcode = zipcode;
      return this;
    }
    @Override
    public LockInfoJson build() {
      // Appends a space and the name of each unset required property, in declaration order. For
      // example, with clientId and timeOffset unset the message becomes "Missing required
      // properties: clientId timeOffset".
      String missing = "";
      if (this.clientId == null) {
        missing += " clientId";
      }
      if (this.name == null) {
        missing += " name";
      }
      if (this.brand == null) {
        missing += " brand";
      }
      if (this.description == null) {
        missing += " description";
      }
      if (this.deviceCert == null) {
        missing += " deviceCert";
      }
      if (this.hardwareCert == null) {
        missing += " hardwareCert";
      }
      if (this.sessionCert == null) {
        missing += " sessionCert";
      }
      if (this.lockVersion == null) {
        missing += " lockVersion";
      }
      if (this.timeOffset == null) {
        missing += " timeOffset";
      }
      // Every missing property is reported in one exception rather than failing on the first one
      // found.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // All required values are known to be non-null here, so the boxed timeOffset is passed on
      // without any null reaching the constructor.
      return new AutoValue_LockInfoJson(
          this.clientId,
          this.name,
          this.brand,
          this.description,
          this.deviceCert,
          this.hardwareCert,
          this.sessionCert,
          this.lockVersion,
          this.timeOffset,
          this.zipcode);
    }
  }

}
