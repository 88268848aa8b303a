/*
 * Abstract value type for a user with an id, a username and optional first and last names.
 * builder() returns a builder whose build rejects a missing id or username.
 */
package com.nortafen.sdk.residential.key;

public abstract class User {

  public abstract String id();
  public abstract String username();
  public abstract String firstName();
  public abstract String lastName();

  public static Builder builder() {
    return new AutoValue_User.Builder();
  }

  public static abstract class Builder {
    public abstract Builder id(String id);
    public abstract Builder username(String username);
    public abstract Builder firstName(String firstName);
    public abstract Builder lastName(String lastName);
    public abstract User build();
  }
}
