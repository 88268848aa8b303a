/*
 * Declares a user value holding only an id; its JSON form comes from AutoValue_GsonAutoValueUser's
 * adapter.
 */
package com.nortafen.sdk.commercial.network.values;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public abstract class GsonAutoValueUser {

    public abstract String getId();

    public static JsonAdapter<GsonAutoValueUser> typeAdapter(Moshi moshi) {
        return new AutoValue_GsonAutoValueUser.MoshiJsonAdapter(moshi);
    }
}
