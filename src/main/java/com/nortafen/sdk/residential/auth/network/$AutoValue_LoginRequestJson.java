/*
 * Immutable login request carrying username, password, device name and device certificate, each
 * required to be non-null. Value equality and hashing cover all four strings.
 */
package com.nortafen.sdk.residential.auth.network;

abstract class $AutoValue_LoginRequestJson extends LoginRequestJson {

  private final String username;

  private final String password;

  private final String deviceName;

  private final String deviceCertificate;

  /**
   * Validation stops at the first null in parameter order. A request missing both username and
   * password therefore reports only "Null username".
   */
  $AutoValue_LoginRequestJson(
      String username,
      String password,
      String deviceName,
      String deviceCertificate) {
    if (username == null) {
      throw new NullPointerException("Null username");
    }
    this.username = username;
    if (password == null) {
      throw new NullPointerException("Null password");
    }
    this.password = password;
    if (deviceName == null) {
      throw new NullPointerException("Null deviceName");
    }
    this.deviceName = deviceName;
    if (deviceCertificate == null) {
      throw new NullPointerException("Null deviceCertificate");
    }
    this.deviceCertificate = deviceCertificate;
  }

  @Override
  public String username() {
    return username;
  }

  @Override
  public String password() {
    return password;
  }

  @Override
  public String deviceName() {
    return deviceName;
  }

  @Override
  public String deviceCertificate() {
    return deviceCertificate;
  }

  /**
   * Renders every field's value in declaration order, wrapped as LoginRequestJson{...}.
   */
  @Override
  public String toString() {
    return "LoginRequestJson{"
        + "username=" + username + ", "
        + "password=" + password + ", "
        + "deviceName=" + deviceName + ", "
        + "deviceCertificate=" + deviceCertificate
        + "}";
  }

  /**
   * Two requests are equal only when all four strings match exactly, case included, because
   * String.equals is used. The other object may be any LoginRequestJson implementation.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LoginRequestJson) {
      LoginRequestJson that = (LoginRequestJson) o;
      return (this.username.equals(that.username()))
          && (this.password.equals(that.password()))
          && (this.deviceName.equals(that.deviceName()))
          && (this.deviceCertificate.equals(that.deviceCertificate()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each field, multiplies by 1000003 before XORing in its hash. This gives
   * an order-sensitive combination that agrees with equals.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= username.hashCode();
    h$ *= 1000003;
    h$ ^= password.hashCode();
    h$ *= 1000003;
    h$ ^= deviceName.hashCode();
    h$ *= 1000003;
    h$ ^= deviceCertificate.hashCode();
    return h$;
  }

}
