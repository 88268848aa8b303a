/*
 * Immutable value for a permission record with sixteen fields. The constructor requires id, type
 * and status and throws a NullPointerException naming the first one that is missing; the other
 * thirteen may be null. equals and hashCode cover all sixteen fields in declaration order, with
 * null-safe handling for the optional ones, so the two stay consistent.
 */
package com.nortafen.sdk.residential.key.network;

abstract class $AutoValue_PermissionJson extends PermissionJson {

  /**
   * id, type and status are required; every field after them may be null.
   */
  private final String id;
  private final String type;
  private final String status;
  private final String certificate;
  private final String name;
  private final String message;
  private final String start;
  private final String end;
  private final String validFrom;
  private final String validTo;
  /**
   * grantor and grantee are nested UserJson values, compared and hashed through UserJson's own
   * equals and hashCode.
   */
  private final UserJson grantor;
  private final UserJson grantee;
  private final String created;
  private final String expiry;
  private final String secretBetweenDeviceAndHardwareEncryptedForHardware;
  private final String secretBetweenDeviceAndHardwareEncryptedForMobileDevice;

  /**
   * The argument order matches the field order, and all arguments are Strings except grantor and
   * grantee, so swapping two String arguments still compiles and stores the values in the wrong
   * fields.
   */
  $AutoValue_PermissionJson(
      String id,
      String type,
      String status,
      String certificate,
      String name,
      String message,
      String start,
      String end,
      String validFrom,
      String validTo,
      UserJson grantor,
      UserJson grantee,
      String created,
      String expiry,
      String secretBetweenDeviceAndHardwareEncryptedForHardware,
      String secretBetweenDeviceAndHardwareEncryptedForMobileDevice) {
    // Checks run in field order, so if several fields are null the message names the first of id,
    // type and status.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    // No checks from here on: nulls are stored as given.
    this.certificate = certificate;
    this.name = name;
    this.message = message;
    this.start = start;
    this.end = end;
    this.validFrom = validFrom;
    this.validTo = validTo;
    this.grantor = grantor;
    this.grantee = grantee;
    this.created = created;
    this.expiry = expiry;
    this.secretBetweenDeviceAndHardwareEncryptedForHardware = secretBetweenDeviceAndHardwareEncryptedForHardware;
    this.secretBetweenDeviceAndHardwareEncryptedForMobileDevice = secretBetweenDeviceAndHardwareEncryptedForMobileDevice;
  }

  /**
   * Accessors return the stored references as they are.
   */
  @Override
  public String id() {
    return id;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public String status() {
    return status;
  }

  @Override
  public String certificate() {
    return certificate;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String message() {
    return message;
  }

  @Override
  public String start() {
    return start;
  }

  @Override
  public String end() {
    return end;
  }

  @Override
  public String validFrom() {
    return validFrom;
  }

  @Override
  public String validTo() {
    return validTo;
  }

  @Override
  public UserJson grantor() {
    return grantor;
  }

  @Override
  public UserJson grantee() {
    return grantee;
  }

  @Override
  public String created() {
    return created;
  }

  @Override
  public String expiry() {
    return expiry;
  }

  @Override
  public String secretBetweenDeviceAndHardwareEncryptedForHardware() {
    return secretBetweenDeviceAndHardwareEncryptedForHardware;
  }

  @Override
  public String secretBetweenDeviceAndHardwareEncryptedForMobileDevice() {
    return secretBetweenDeviceAndHardwareEncryptedForMobileDevice;
  }

  /**
   * Lists every field in declaration order as name=value, separated by commas.
   */
  @Override
  public String toString() {
    // Nulls print as the word null, so this text can't tell a null field from one that holds the
    // string null.
    return "PermissionJson{"
        + "id=" + id + ", "
        + "type=" + type + ", "
        + "status=" + status + ", "
        + "certificate=" + certificate + ", "
        + "name=" + name + ", "
        + "message=" + message + ", "
        + "start=" + start + ", "
        + "end=" + end + ", "
        + "validFrom=" + validFrom + ", "
        + "validTo=" + validTo + ", "
        + "grantor=" + grantor + ", "
        + "grantee=" + grantee + ", "
        + "created=" + created + ", "
        + "expiry=" + expiry + ", "
        + "secretBetweenDeviceAndHardwareEncryptedForHardware=" + secretBetweenDeviceAndHardwareEncryptedForHardware + ", "
        + "secretBetweenDeviceAndHardwareEncryptedForMobileDevice=" + secretBetweenDeviceAndHardwareEncryptedForMobileDevice
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any PermissionJson, not only this class, and reads the other side through its
    // accessors.
    if (o instanceof PermissionJson) {
      PermissionJson that = (PermissionJson) o;
      // The three required fields are compared with equals directly; the optional ones use the
      // null-safe pattern, in which two nulls count as equal.
      return (this.id.equals(that.id()))
           && (this.type.equals(that.type()))
           && (this.status.equals(that.status()))
           && ((this.certificate == null) ? (that.certificate() == null) : this.certificate.equals(that.certificate()))
           && ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()))
           && ((this.message == null) ? (that.message() == null) : this.message.equals(that.message()))
           && ((this.start == null) ? (that.start() == null) : this.start.equals(that.start()))
           && ((this.end == null) ? (that.end() == null) : this.end.equals(that.end()))
           && ((this.validFrom == null) ? (that.validFrom() == null) : this.validFrom.equals(that.validFrom()))
           && ((this.validTo == null) ? (that.validTo() == null) : this.validTo.equals(that.validTo()))
           && ((this.grantor == null) ? (that.grantor() == null) : this.grantor.equals(that.grantor()))
           && ((this.grantee == null) ? (that.grantee() == null) : this.grantee.equals(that.grantee()))
           && ((this.created == null) ? (that.created() == null) : this.created.equals(that.created()))
           && ((this.expiry == null) ? (that.expiry() == null) : this.expiry.equals(that.expiry()))
           && ((this.secretBetweenDeviceAndHardwareEncryptedForHardware == null) ? (that.secretBetweenDeviceAndHardwareEncryptedForHardware() == null) : this.secretBetweenDeviceAndHardwareEncryptedForHardware.equals(that.secretBetweenDeviceAndHardwareEncryptedForHardware()))
           && ((this.secretBetweenDeviceAndHardwareEncryptedForMobileDevice == null) ? (that.secretBetweenDeviceAndHardwareEncryptedForMobileDevice() == null) : this.secretBetweenDeviceAndHardwareEncryptedForMobileDevice.equals(that.secretBetweenDeviceAndHardwareEncryptedForMobileDevice()));
    }
    // A null argument or one that isn't a PermissionJson ends here.
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // the field's hash, so the same values in other fields give a different result.
    int h$ = 1;
    h$ *= 1000003;
    // id, type and status are hashed without a null check because the constructor guarantees they
    // are set.
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    // Optional fields add 0 when null; with only the three required fields set, each of the
    // thirteen later steps just multiplies by 1000003.
    h$ ^= (certificate == null) ? 0 : certificate.hashCode();
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    h$ *= 1000003;
    h$ ^= (start == null) ? 0 : start.hashCode();
    h$ *= 1000003;
    h$ ^= (end == null) ? 0 : end.hashCode();
    h$ *= 1000003;
    h$ ^= (validFrom == null) ? 0 : validFrom.hashCode();
    h$ *= 1000003;
    h$ ^= (validTo == null) ? 0 : validTo.hashCode();
    h$ *= 1000003;
    h$ ^= (grantor == null) ? 0 : grantor.hashCode();
    h$ *= 1000003;
    h$ ^= (grantee == null) ? 0 : grantee.hashCode();
    h$ *= 1000003;
    h$ ^= (created == null) ? 0 : created.hashCode();
    h$ *= 1000003;
    h$ ^= (expiry == null) ? 0 : expiry.hashCode();
    h$ *= 1000003;
    h$ ^= (secretBetweenDeviceAndHardwareEncryptedForHardware == null) ? 0 : secretBetweenDeviceAndHardwareEncryptedForHardware.hashCode();
    h$ *= 1000003;
    h$ ^= (secretBetweenDeviceAndHardwareEncryptedForMobileDevice == null) ? 0 : secretBetweenDeviceAndHardwareEncryptedForMobileDevice.hashCode();
    // Consistent with equals: equal objects have equal fields and so the same hash.
    return h$;
  }

}
