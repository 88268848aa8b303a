package com.nortafen.sdk.residential.network.legacy.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one entry of a profile's "features" array, stored as a row of UserFeatures.
 */
public class UserFeature
{
    @SerializedName("feature")
    public int feature;

    @SerializedName("available")
    public boolean available;

    @SerializedName("requiredVersion")
    public String requiredVersion;

    @SerializedName("reason")
    public int reason;

    public void toContentValues(ContentValues values)
    {
        values.put("feature", feature);
        values.put("available", available ? "YES" : "NO");
        values.put("requiredVersion", requiredVersion);
        values.put("reason", reason);
    }
}
