/*
 * Declares the four values reported for one lock feature and supplies the Moshi adapter that reads
 * and writes them.
 */
package com.nortafen.sdk.residential.key.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public abstract class FeatureJson {

    public abstract boolean available();
    public abstract String requiredVersion();
    public abstract int feature();
    public abstract int reason();

    public static JsonAdapter<FeatureJson> jsonAdapter(Moshi moshi) {
        return new AutoValue_FeatureJson.MoshiJsonAdapter(moshi);
    }
}
