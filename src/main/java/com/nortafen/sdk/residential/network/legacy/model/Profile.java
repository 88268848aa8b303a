package com.nortafen.sdk.residential.network.legacy.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user's name as the legacy API gives it in a permission's grantee and grantor.
 */
public class Profile
{
    @SerializedName("firstName")
    public String firstName;

    @SerializedName("lastName")
    public String lastName;
}
