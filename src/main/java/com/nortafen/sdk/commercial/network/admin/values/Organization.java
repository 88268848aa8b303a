package com.nortafen.sdk.commercial.network.admin.values;

import android.os.Parcelable;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

/**
 * An organization (a site owner) that credentials and readers belong to.
 */
public abstract class Organization implements Parcelable {

    public abstract String getId();

    public abstract String getName();

    public static Organization create(String id, String name) {
        return new AutoValue_Organization(id, name);
    }

    public static JsonAdapter<Organization> typeAdapter(Moshi moshi) {
        return new AutoValue_Organization.MoshiJsonAdapter(moshi);
    }
}
