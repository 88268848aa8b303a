/*
 * Holds an immutable UserProfile with a first and last name, both required. The builder throws
 * NullPointerException for a null setter argument, and build() throws IllegalStateException naming
 * any name never set. equals accepts any UserProfile and compares both names; hashCode mixes them
 * in the same order.
 */
package com.nortafen.sdk.residential.auth;

@SuppressWarnings({ "ConstantConditions", "AutoValueSubclassLeaked", "AutoValueFinalMethods" })
final class AutoValue_UserProfile extends UserProfile {

  private final String firstname;

  private final String lastname;

  private AutoValue_UserProfile(
      String firstname,
      String lastname) {
    this.firstname = firstname;
    this.lastname = lastname;
  }

  @Override
  public String firstname() {
    return firstname;
  }

  @Override
  public String lastname() {
    return lastname;
  }

  @Override
  public String toString() {
    return "UserProfile{"
        + "firstname=" + firstname + ", "
        + "lastname=" + lastname
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserProfile) {
      UserProfile that = (UserProfile) o;
      return (this.firstname.equals(that.firstname()))
           && (this.lastname.equals(that.lastname()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the names in order: h = ((1 * 1000003) ^ firstHash) * 1000003 ^ lastHash, with int
    // overflow wrapping. For a firstname of "a" (hash 97), the first step gives 1000003 ^ 97 =
    // 999970.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.firstname.hashCode();
    h$ *= 1000003;
    h$ ^= this.lastname.hashCode();
    return h$;
  }

  static final class Builder extends UserProfile.Builder {
    private String firstname;
    private String lastname;
    @Override
    public UserProfile.Builder firstname(String firstname) {
      if (firstname == null) {
        throw new NullPointerException("Null firstname");
      }
      this.firstname = firstname;
      return this;
    }
    @Override
    public UserProfile.Builder lastname(String lastname) {
      if (lastname == null) {
        throw new NullPointerException("Null lastname");
      }
      this.lastname = lastname;
      return this;
    }
    @Override
    public UserProfile build() {
      // If neither name was set, missing becomes " firstname lastname" and the message reads
      // "Missing required properties: firstname lastname".
      String missing = "";
      if (firstname == null) {
        missing += " firstname";
      }
      if (lastname == null) {
        missing += " lastname";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UserProfile(
          this.firstname,
          this.lastname);
    }
  }

}
