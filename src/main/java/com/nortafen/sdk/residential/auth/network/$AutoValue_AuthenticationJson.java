/*
 * Immutable value holding the four authentication strings. It rejects null for each one when it is
 * built, and it defines value equality, hashing and a text form over all four fields.
 */
package com.nortafen.sdk.residential.auth.network;

abstract class $AutoValue_AuthenticationJson extends AuthenticationJson {

  private final String deviceCertificate;

  private final String sharedSecret;

  private final String userId;

  private final String id;

  /**
   * Null checks run in parameter order, so when several arguments are null the exception names the
   * first one. A constructor that throws yields no instance, which is why the accessors below
   * return their fields without any null test.
   */
  $AutoValue_AuthenticationJson(
      String deviceCertificate,
      String sharedSecret,
      String userId,
      String id) {
    if (deviceCertificate == null) {
      throw new NullPointerException("Null deviceCertificate");
    }
    this.deviceCertificate = deviceCertificate;
    if (sharedSecret == null) {
      throw new NullPointerException("Null sharedSecret");
    }
    this.sharedSecret = sharedSecret;
    if (userId == null) {
      throw new NullPointerException("Null userId");
    }
    this.userId = userId;
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
  }

  @Override
  public String deviceCertificate() {
    return deviceCertificate;
  }

  @Override
  public String sharedSecret() {
    return sharedSecret;
  }

  @Override
  public String userId() {
    return userId;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String toString() {
    return "AuthenticationJson{"
        + "deviceCertificate=" + deviceCertificate + ", "
        + "sharedSecret=" + sharedSecret + ", "
        + "userId=" + userId + ", "
        + "id=" + id
        + "}";
  }

  /**
   * Accepts any AuthenticationJson, not just this class, and compares through the other object's
   * accessors. The fields here are known to be non-null, so calling equals on them cannot throw.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticationJson) {
      AuthenticationJson that = (AuthenticationJson) o;
      return (this.deviceCertificate.equals(that.deviceCertificate()))
          && (this.sharedSecret.equals(that.sharedSecret()))
          && (this.userId.equals(that.userId()))
          && (this.id.equals(that.id()));
    }
    return false;
  }

  /**
   * Each step multiplies the running value by 1000003 and XORs in the next field's hash, so the
   * result depends on field order. For example, swapping the userId and id values generally
   * changes the hash.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= deviceCertificate.hashCode();
    h$ *= 1000003;
    h$ ^= sharedSecret.hashCode();
    h$ *= 1000003;
    h$ ^= userId.hashCode();
    h$ *= 1000003;
    h$ ^= id.hashCode();
    return h$;
  }

}
