/*
 * Immutable registration request body nesting a ProfileJson, with JSON read and written by the
 * adapter from jsonAdapter.
 */
package com.nortafen.sdk.residential.auth.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

@AutoValue
abstract public class RegisterRequestJson {

    /**
     * The returned adapter fetches the nested profile adapter from the same Moshi.
     */
    public static JsonAdapter<RegisterRequestJson> jsonAdapter(Moshi moshi) {
        return new AutoValue_RegisterRequestJson.MoshiJsonAdapter(moshi);
    }

    /**
     * Argument order must match the constructor: username, password, deviceName, certificate,
     * profile.
     */
    public static RegisterRequestJson create(String username, String password, String deviceName, String certificate, ProfileJson profile) {
        return new AutoValue_RegisterRequestJson(username, password, deviceName, certificate, profile);
    }

    public abstract String username();
    public abstract String password();
    public abstract String deviceName();
    public abstract String certificate();
    public abstract ProfileJson profile();
}
