/*
 * Abstract shape of an authentication response, made of an authentication part, a profile and a
 * nested account type. Each type is paired with a factory that supplies its Moshi JSON adapter.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public abstract class AuthenticationResponseJson {
    public abstract AuthenticationJson authentication();

    public abstract ProfileJson profile();

    public abstract AccountJson account();

    /**
     * Nested account shape; the response's account accessor returns this type.
     */
    public abstract static class AccountJson {
        public abstract String accountType();

        public abstract boolean hasSecurityQuestions();

        public abstract boolean hasConfirmedEmail();

        /**
         * Builds a new adapter from the given Moshi instance on every call.
         */
        public static JsonAdapter<AccountJson> jsonAdapter(Moshi moshi) {
            return new AutoValue_AuthenticationResponseJson_AccountJson.MoshiJsonAdapter(moshi);
        }
    }

    /**
     * Builds a new adapter from the given Moshi instance on every call.
     */
    public static JsonAdapter<AuthenticationResponseJson> jsonAdapter(Moshi moshi) {
        return new AutoValue_AuthenticationResponseJson.MoshiJsonAdapter(moshi);
    }
}
