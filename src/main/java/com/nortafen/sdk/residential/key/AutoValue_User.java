/*
 * Immutable value implementation of User, plus its builder. id and username are required: their
 * setters throw NullPointerException on null, and build throws IllegalStateException naming
 * whichever of them was never set. firstName and lastName may stay null. equals, hashCode and
 * toString cover all four properties.
 */
package com.nortafen.sdk.residential.key;

final class AutoValue_User extends User {

  private final String id;

  private final String username;

  private final String firstName;

  private final String lastName;

  /**
   * Reached only from Builder.build, after id and username are known to be non-null.
   */
  private AutoValue_User(
      String id,
      String username,
      String firstName,
      String lastName) {
    this.id = id;
    this.username = username;
    this.firstName = firstName;
    this.lastName = lastName;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String username() {
    return username;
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
    return "User{"
        + "id=" + id + ", "
        + "username=" + username + ", "
        + "firstName=" + firstName + ", "
        + "lastName=" + lastName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof User) {
      User that = (User) o;
      // id and username are compared without null guards because the builder never lets them be
      // null. The two name fields use a null-tolerant comparison, so two users who both lack a
      // first name still match.
      return this.id.equals(that.id())
           && this.username.equals(that.username())
           && (this.firstName == null ? that.firstName() == null : this.firstName.equals(that.firstName()))
           && (this.lastName == null ? that.lastName() == null : this.lastName.equals(that.lastName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR fold as the other value classes, and a null name
    // contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= username.hashCode();
    h$ *= 1000003;
    h$ ^= (firstName == null) ? 0 : firstName.hashCode();
    h$ *= 1000003;
    h$ ^= (lastName == null) ? 0 : lastName.hashCode();
    return h$;
  }

  static final class Builder extends User.Builder {
    private String id;
    private String username;
    private String firstName;
    private String lastName;
    @Override
    public User.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public User.Builder username(String username) {
      if (username == null) {
        throw new NullPointerException("Null username");
      }
      this.username = username;
      return this;
    }
    @Override
    public User.Builder firstName(String firstName) {
      this.firstName = firstName;
      return this;
    }
    @Override
    public User.Builder lastName(String lastName) {
      this.lastName = lastName;
      return this;
    }
    @Override
    public User build() {
      // If neither id nor username was set, missing becomes " id username" and the exception reads
      // "Missing required properties: id username".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.username == null) {
        missing += " username";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_User(
          this.id,
          this.username,
          this.firstName,
          this.lastName);
    }
  }

}
