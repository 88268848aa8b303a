/*
 * Declares an admin value holding only an id, whose JSON form comes from
 * AutoValue_GsonAutoValueAdmin's adapter.
 */
package com.nortafen.sdk.commercial.network.values;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public abstract class GsonAutoValueAdmin {

    public abstract String getId();

    public static JsonAdapter<GsonAutoValueAdmin> typeAdapter(Moshi moshi) {
        return new AutoValue_GsonAutoValueAdmin.MoshiJsonAdapter(moshi);
    }
}
