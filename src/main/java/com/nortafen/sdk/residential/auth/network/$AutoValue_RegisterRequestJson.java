/*
 * Immutable registration request made of four required strings plus a required nested ProfileJson.
 * Equality and hashing include the profile through its own equals and hashCode.
 */
package com.nortafen.sdk.residential.auth.network;

abstract class $AutoValue_RegisterRequestJson extends RegisterRequestJson {

  private final String username;

  private final String password;

  private final String deviceName;

  private final String certificate;

  private final ProfileJson profile;

  /**
   * Nulls are checked in parameter order, ending with profile. A missing profile is therefore
   * reported only when all four strings are present.
   */
  $AutoValue_RegisterRequestJson(
      String username,
      String password,
      String deviceName,
      String certificate,
      ProfileJson profile) {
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
    if (certificate == null) {
      throw new NullPointerException("Null certificate");
    }
    this.certificate = certificate;
    if (profile == null) {
      throw new NullPointerException("Null profile");
    }
    this.profile = profile;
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
  public String certificate() {
    return certificate;
  }

  @Override
  public ProfileJson profile() {
    return profile;
  }

  /**
   * The profile is rendered through its own toString, so the profile's text form appears nested
   * inside this one.
   */
  @Override
  public String toString() {
    return "RegisterRequestJson{"
        + "username=" + username + ", "
        + "password=" + password + ", "
        + "deviceName=" + deviceName + ", "
        + "certificate=" + certificate + ", "
        + "profile=" + profile
        + "}";
  }

  /**
   * Compares the four strings with String.equals, then the profile with ProfileJson.equals. The &&
   * chain stops at the first mismatch.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RegisterRequestJson) {
      RegisterRequestJson that = (RegisterRequestJson) o;
      return (this.username.equals(that.username()))
          && (this.password.equals(that.password()))
          && (this.deviceName.equals(that.deviceName()))
          && (this.certificate.equals(that.certificate()))
          && (this.profile.equals(that.profile()));
    }
    return false;
  }

  /**
   * Folds five field hashes, starting from 1, with the multiply-by-1000003-then-XOR step. The
   * profile's contribution comes from its own hashCode, which keeps this consistent with equals.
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
    h$ ^= certificate.hashCode();
    h$ *= 1000003;
    h$ ^= profile.hashCode();
    return h$;
  }

}
