/*
 * Immutable account value with a required account-type string and two boolean flags. The flags are
 * primitives, so they need no null check and are compared with == rather than equals.
 */
package com.nortafen.sdk.residential.auth.network;

abstract class $AutoValue_AuthenticationResponseJson_AccountJson extends AuthenticationResponseJson.AccountJson {

  private final String accountType;

  private final boolean hasSecurityQuestions;

  private final boolean hasConfirmedEmail;

  /**
   * Only accountType can be null-checked; the two primitive flags are stored exactly as given.
   */
  $AutoValue_AuthenticationResponseJson_AccountJson(
      String accountType,
      boolean hasSecurityQuestions,
      boolean hasConfirmedEmail) {
    if (accountType == null) {
      throw new NullPointerException("Null accountType");
    }
    this.accountType = accountType;
    this.hasSecurityQuestions = hasSecurityQuestions;
    this.hasConfirmedEmail = hasConfirmedEmail;
  }

  @Override
  public String accountType() {
    return accountType;
  }

  @Override
  public boolean hasSecurityQuestions() {
    return hasSecurityQuestions;
  }

  @Override
  public boolean hasConfirmedEmail() {
    return hasConfirmedEmail;
  }

  @Override
  public String toString() {
    return "AccountJson{"
        + "accountType=" + accountType + ", "
        + "hasSecurityQuestions=" + hasSecurityQuestions + ", "
        + "hasConfirmedEmail=" + hasConfirmedEmail
        + "}";
  }

  /**
   * Matches any AccountJson implementation whose type string is equal and whose two flags hold
   * identical values.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticationResponseJson.AccountJson) {
      AuthenticationResponseJson.AccountJson that = (AuthenticationResponseJson.AccountJson) o;
      return (this.accountType.equals(that.accountType()))
          && (this.hasSecurityQuestions == that.hasSecurityQuestions())
          && (this.hasConfirmedEmail == that.hasConfirmedEmail());
    }
    return false;
  }

  /**
   * Each flag contributes 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
   * For example, a true hasConfirmedEmail XORs 1231 into the product accumulated so far.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= accountType.hashCode();
    h$ *= 1000003;
    h$ ^= hasSecurityQuestions ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= hasConfirmedEmail ? 1231 : 1237;
    return h$;
  }

}
