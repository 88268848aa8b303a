/*
 * Declares the session value produced by authentication: a certificate bundle, two identifiers,
 * the shared secret and database key strings, profile and account details, and the username.
 * builder() returns the concrete builder; id, userId and username must be set before build(), and
 * the rest may stay null.
 */
package com.nortafen.sdk.residential.auth;

import com.nortafen.sdk.residential.auth.network.AuthenticationResponseJson;
import com.nortafen.sdk.residential.auth.network.ProfileJson;
import com.nortafen.sdk.support.crypto.KeyBundle;

public abstract class SessionAuthentication {

    public abstract KeyBundle certificate();

    public abstract String id();

    public abstract String userId();

    public abstract String sharedSecretForCreatingAuthToken();

    public abstract String unencryptedDatabaseKey();

    public abstract ProfileJson profile();

    public abstract AuthenticationResponseJson.AccountJson account();

    public abstract String username();

    public static Builder builder() {
        return new AutoValue_SessionAuthentication.Builder();
    }

    public abstract static class Builder {
        public abstract Builder certificate(KeyBundle certificate);
        public abstract Builder id(String id);
        public abstract Builder userId(String id);
        public abstract Builder sharedSecretForCreatingAuthToken(String sharedSecretForCreatingAuthToken);
        public abstract Builder unencryptedDatabaseKey(String unencryptedDatabaseKey);
        public abstract Builder profile(ProfileJson profile);
        public abstract Builder account(AuthenticationResponseJson.AccountJson account);
        public abstract Builder username(String username);

        public abstract SessionAuthentication build();
    }

}
