/*
 * Immutable value grouping the authentication, profile and account parts of a response. All three
 * are required to be non-null, and equality, hashing and the text form delegate to each part's own
 * methods.
 */
package com.nortafen.sdk.residential.auth.network;

abstract class $AutoValue_AuthenticationResponseJson extends AuthenticationResponseJson {

  private final AuthenticationJson authentication;

  private final ProfileJson profile;

  private final AccountJson account;

  /**
   * The first null argument, in the order authentication, profile, account, decides which
   * NullPointerException message is thrown.
   */
  $AutoValue_AuthenticationResponseJson(
      AuthenticationJson authentication,
      ProfileJson profile,
      AccountJson account) {
    if (authentication == null) {
      throw new NullPointerException("Null authentication");
    }
    this.authentication = authentication;
    if (profile == null) {
      throw new NullPointerException("Null profile");
    }
    this.profile = profile;
    if (account == null) {
      throw new NullPointerException("Null account");
    }
    this.account = account;
  }

  @Override
  public AuthenticationJson authentication() {
    return authentication;
  }

  @Override
  public ProfileJson profile() {
    return profile;
  }

  @Override
  public AccountJson account() {
    return account;
  }

  @Override
  public String toString() {
    return "AuthenticationResponseJson{"
        + "authentication=" + authentication + ", "
        + "profile=" + profile + ", "
        + "account=" + account
        + "}";
  }

  /**
   * Equality goes only as deep as the parts' own equals methods. Any AuthenticationResponseJson
   * implementation whose parts are equal compares equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticationResponseJson) {
      AuthenticationResponseJson that = (AuthenticationResponseJson) o;
      return (this.authentication.equals(that.authentication()))
          && (this.profile.equals(that.profile()))
          && (this.account.equals(that.account()));
    }
    return false;
  }

  /**
   * Starts from 1 and applies the multiply-by-1000003-then-XOR step to each part's hash. It stays
   * consistent with equals as long as each part's hashCode agrees with its equals.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= authentication.hashCode();
    h$ *= 1000003;
    h$ ^= profile.hashCode();
    h$ *= 1000003;
    h$ ^= account.hashCode();
    return h$;
  }

}
