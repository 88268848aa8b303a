/*
 * Gson model of the user who grants a permission, able to copy itself into ContentValues under
 * columns prefixed with grantor_.
 */
package com.nortafen.sdk.residential.network.legacy.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

public class Grantor
{
    @SerializedName("id")
    public String id;

    @SerializedName("profile")
    public Profile profile;

    @SerializedName("username")
    public String username;

    /**
     * Always writes id and username; the name columns are written only when a profile is present,
     * otherwise any values already under those keys are left untouched.
     */
    public void toContentValues(ContentValues values)
    {
        values.put("grantor_id", id);
        values.put("grantor_username", username);

        Profile profile = this.profile;
        if (profile != null)
        {
            values.put("grantor_firstname", profile.firstName);
            values.put("grantor_lastname", this.profile.lastName);
        }
    }
}
