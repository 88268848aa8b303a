/*
 * Immutable first-and-last-name pair, with both names required to be non-null, compared and hashed
 * by value.
 */
package com.nortafen.sdk.residential.auth.network;

abstract class $AutoValue_ProfileJson extends ProfileJson {

  private final String firstName;

  private final String lastName;

  /**
   * A null first name is reported before the last name is examined.
   */
  $AutoValue_ProfileJson(
      String firstName,
      String lastName) {
    if (firstName == null) {
      throw new NullPointerException("Null firstName");
    }
    this.firstName = firstName;
    if (lastName == null) {
      throw new NullPointerException("Null lastName");
    }
    this.lastName = lastName;
  }

  @Override
  public String firstName() {
    return firstName;
  }

  @Override
  public String lastName() {
    return lastName;
  }

  @Override
  public String toString() {
    return "ProfileJson{"
        + "firstName=" + firstName + ", "
        + "lastName=" + lastName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ProfileJson) {
      ProfileJson that = (ProfileJson) o;
      return (this.firstName.equals(that.firstName()))
          && (this.lastName.equals(that.lastName()));
    }
    return false;
  }

  /**
   * Applies two rounds of multiply-by-1000003 then XOR. Swapping the first and last name values
   * therefore generally gives a different hash, even though the same strings are involved.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= firstName.hashCode();
    h$ *= 1000003;
    h$ ^= lastName.hashCode();
    return h$;
  }

}
