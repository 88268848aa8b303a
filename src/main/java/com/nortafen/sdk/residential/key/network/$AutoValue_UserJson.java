/*
 * Holds a user's id, username and profile as an immutable value, with only id required; toString,
 * equals and hashCode all cover these three fields in the same order.
 */
package com.nortafen.sdk.residential.key.network;

import com.nortafen.sdk.residential.auth.network.ProfileJson;

abstract class $AutoValue_UserJson extends UserJson {

  private final String id;
  private final String username;
  private final ProfileJson profile;

  $AutoValue_UserJson(
      String id,
      String username,
      ProfileJson profile) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    // username and profile are stored as given and may be null, which is why equals and hashCode
    // test them before calling their methods.
    this.username = username;
    this.profile = profile;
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
  public ProfileJson profile() {
    return profile;
  }

  @Override
  public String toString() {
    return "UserJson{"
        + "id=" + id + ", "
        + "username=" + username + ", "
        + "profile=" + profile
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any UserJson through its accessors; id is compared directly because the constructor
    // already rejected a null id.
    if (o instanceof UserJson) {
      UserJson that = (UserJson) o;
      return (this.id.equals(that.id()))
           && ((this.username == null) ? (that.username() == null) : this.username.equals(that.username()))
           && ((this.profile == null) ? (that.profile() == null) : this.profile.equals(that.profile()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= (username == null) ? 0 : username.hashCode();
    h$ *= 1000003;
    h$ ^= (profile == null) ? 0 : profile.hashCode();
    return h$;
  }

}
