/*
 * Holds an immutable SessionAuthentication with eight values set once through the nested Builder
 * and exposed through the accessor overrides. The builder rejects null for id, userId and username
 * as soon as they are set, and refuses to build while any of them is unset, so instances always
 * have those three non-null. Certificate, shared secret, database key, profile and account may be
 * null. equals, hashCode and toString cover all eight fields and handle the optional ones
 * null-safely.
 */
package com.nortafen.sdk.residential.auth;

import com.nortafen.sdk.residential.auth.network.AuthenticationResponseJson;
import com.nortafen.sdk.residential.auth.network.ProfileJson;
import com.nortafen.sdk.support.crypto.KeyBundle;

@SuppressWarnings({ "ConstantConditions", "AutoValueSubclassLeaked", "AutoValueFinalMethods" })
final class AutoValue_SessionAuthentication extends SessionAuthentication {

  private final KeyBundle certificate;

  private final String id;

  private final String userId;

  private final String sharedSecretForCreatingAuthToken;

  private final String unencryptedDatabaseKey;

  private final ProfileJson profile;

  private final AuthenticationResponseJson.AccountJson account;

  private final String username;

  // Private, so instances come only from Builder.build, which is what guarantees the three
  // required fields are non-null.
  private AutoValue_SessionAuthentication(
      KeyBundle certificate,
      String id,
      String userId,
      String sharedSecretForCreatingAuthToken,
      String unencryptedDatabaseKey,
      ProfileJson profile,
      AuthenticationResponseJson.AccountJson account,
      String username) {
    this.certificate = certificate;
    this.id = id;
    this.userId = userId;
    this.sharedSecretForCreatingAuthToken = sharedSecretForCreatingAuthToken;
    this.unencryptedDatabaseKey = unencryptedDatabaseKey;
    this.profile = profile;
    this.account = account;
    this.username = username;
  }

  @Override
  public KeyBundle certificate() {
    return certificate;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String userId() {
    return userId;
  }

  @Override
  public String sharedSecretForCreatingAuthToken() {
    return sharedSecretForCreatingAuthToken;
  }

  @Override
  public String unencryptedDatabaseKey() {
    return unencryptedDatabaseKey;
  }

  @Override
  public ProfileJson profile() {
    return profile;
  }

  @Override
  public AuthenticationResponseJson.AccountJson account() {
    return account;
  }

  @Override
  public String username() {
    return username;
  }

  @Override
  public String toString() {
    // Prints every field as name=value in declaration order, including the shared secret and
    // database key strings as stored.
    return "SessionAuthentication{"
        + "certificate=" + certificate + ", "
        + "id=" + id + ", "
        + "userId=" + userId + ", "
        + "sharedSecretForCreatingAuthToken=" + sharedSecretForCreatingAuthToken + ", "
        + "unencryptedDatabaseKey=" + unencryptedDatabaseKey + ", "
        + "profile=" + profile + ", "
        + "account=" + account + ", "
        + "username=" + username
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SessionAuthentication subclass and reads the other side through its accessors,
    // not its fields.
    if (o instanceof SessionAuthentication) {
      SessionAuthentication that = (SessionAuthentication) o;
      // id, userId and username are compared without null checks because build() never lets them
      // be null. Each optional field counts as equal when both sides are null.
      return ((this.certificate == null) ? (that.certificate() == null) : this.certificate.equals(that.certificate()))
           && (this.id.equals(that.id()))
           && (this.userId.equals(that.userId()))
           && ((this.sharedSecretForCreatingAuthToken == null) ? (that.sharedSecretForCreatingAuthToken() == null) : this.sharedSecretForCreatingAuthToken.equals(that.sharedSecretForCreatingAuthToken()))
           && ((this.unencryptedDatabaseKey == null) ? (that.unencryptedDatabaseKey() == null) : this.unencryptedDatabaseKey.equals(that.unencryptedDatabaseKey()))
           && ((this.profile == null) ? (that.profile() == null) : this.profile.equals(that.profile()))
           && ((this.account == null) ? (that.account() == null) : this.account.equals(that.account()))
           && (this.username.equals(that.username()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1; for each field in equals order it multiplies by 1000003 and XORs in that
    // field's hash, using 0 for null. int overflow simply wraps. Because it covers the same fields
    // as equals, equal sessions hash equally.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (certificate == null) ? 0 : this.certificate.hashCode();
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.userId.hashCode();
    h$ *= 1000003;
    h$ ^= (sharedSecretForCreatingAuthToken == null) ? 0 : this.sharedSecretForCreatingAuthToken.hashCode();
    h$ *= 1000003;
    h$ ^= (unencryptedDatabaseKey == null) ? 0 : this.unencryptedDatabaseKey.hashCode();
    h$ *= 1000003;
    h$ ^= (profile == null) ? 0 : this.profile.hashCode();
    h$ *= 1000003;
    h$ ^= (account == null) ? 0 : this.account.hashCode();
    h$ *= 1000003;
    h$ ^= this.username.hashCode();
    return h$;
  }

  // A mutable builder: each setter returns the same builder for chaining. build() may be called
  // again after further setters, producing a new instance without changing earlier ones.
  static final class Builder extends SessionAuthentication.Builder {
    private KeyBundle certificate;
    private String id;
    private String userId;
    private String sharedSecretForCreatingAuthToken;
    private String unencryptedDatabaseKey;
    private ProfileJson profile;
    private AuthenticationResponseJson.AccountJson account;
    private String username;
    @Override
    public SessionAuthentication.Builder certificate(KeyBundle certificate) {
      this.certificate = certificate;
      return this;
    }
    @Override
    public SessionAuthentication.Builder id(String id) {
      // Fails at set time with the field name in the message, rather than later in build().
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public SessionAuthentication.Builder userId(String userId) {
      if (userId == null) {
        throw new NullPointerException("Null userId");
      }
      this.userId = userId;
      return this;
    }
    @Override
    public SessionAuthentication.Builder sharedSecretForCreatingAuthToken(String sharedSecretForCreatingAuthToken) {
      this.sharedSecretForCreatingAuthToken = sharedSecretForCreatingAuthToken;
      return this;
    }
    @Override
    public SessionAuthentication.Builder unencryptedDatabaseKey(String unencryptedDatabaseKey) {
      this.unencryptedDatabaseKey = unencryptedDatabaseKey;
      return this;
    }
    @Override
    public SessionAuthentication.Builder profile(ProfileJson profile) {
      this.profile = profile;
      return this;
    }
    @Override
    public SessionAuthentication.Builder account(AuthenticationResponseJson.AccountJson account) {
      this.account = account;
      return this;
    }
    @Override
    public SessionAuthentication.Builder username(String username) {
      if (username == null) {
        throw new NullPointerException("Null username");
      }
      this.username = username;
      return this;
    }
    @Override
    public SessionAuthentication build() {
      // Gathers every missing required name before failing, each with a leading space. For
      // example, with id and username unset, missing becomes " id username" and the message reads
      // "Missing required properties: id username".
      String missing = "";
      if (id == null) {
        missing += " id";
      }
      if (userId == null) {
        missing += " userId";
      }
      if (username == null) {
        missing += " username";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SessionAuthentication(
          this.certificate,
          this.id,
          this.userId,
          this.sharedSecretForCreatingAuthToken,
          this.unencryptedDatabaseKey,
          this.profile,
          this.account,
          this.username);
    }
  }

}
