/*
 * Abstract view of the four authentication strings, with a factory that returns a Moshi adapter to
 * read and write them as a JSON object.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public abstract class AuthenticationJson {
    public abstract String deviceCertificate();

    public abstract String sharedSecret();

    public abstract String userId();

    public abstract String id();

    public static JsonAdapter<AuthenticationJson> jsonAdapter(Moshi moshi) {
        return new AutoValue_AuthenticationJson.MoshiJsonAdapter(moshi);
    }
}
