/*
 * Gson model of a permission between a grantor and a grantee, flattened into ContentValues for
 * storage. The type field picks one of two column sets: device permissions store tokens and the
 * two parties' ids, while other permissions store every timing and descriptive field and delegate
 * to Grantee and Grantor for their prefixed columns.
 */
package com.nortafen.sdk.residential.network.legacy.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

public class Permission
{
    public static final String DEVICE = "device";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_REVOKED = "revoked";

    @SerializedName("certificate")
    public String certificate;

    @SerializedName("created")
    public String created;

    @SerializedName("end")
    public String end;

    @SerializedName("expiry")
    public String expiry;

    @SerializedName("grantee")
    public Grantee grantee;

    @SerializedName("grantor")
    public Grantor grantor;

    /**
     * The JSON id is written to the permission_id column for device permissions and to _id for all
     * others.
     */
    @SerializedName("id")
    public String _id;

    //Device properties.
    @SerializedName("deviceDbuToken")
    public String deviceDbuToken;

    @SerializedName("deviceVerificationToken")
    public String deviceVerificationToken;

    @SerializedName("message")
    public String message;

    @SerializedName("name")
    public String name;

    @SerializedName("start")
    public String start;

    @SerializedName("status")
    public String status;

    @SerializedName("type")
    public String type;

    @SerializedName("validFrom")
    public String validFrom;

    @SerializedName("validTo")
    public String validTo;

    /**
     * type must be non-null because equalsIgnoreCase is called on it before either branch;
     * certificate and status are written in both branches.
     */
    public void toContentValues(ContentValues values)
    {
        values.put("certificate", certificate);
        values.put("status", status);

        // Matches "device" in any letter case, so "DEVICE" and "Device" also take this branch.
        if (type.equalsIgnoreCase(DEVICE))
        {
            values.put("permission_id", _id);
            values.put("deviceDbuToken", deviceDbuToken);
            values.put("deviceVerificationToken", deviceVerificationToken);
            // Only the two ids are stored for device permissions, not the parties' usernames or
            // names; both grantee and grantor are required here because their ids are read
            // directly.
            values.put("grantee_device_id", grantee.id);
            values.put("grantor_user_id", grantor.id);
        }
        else
        {
            // The timing fields are stored as the strings received, without parsing.
            values.put("type", type);
            values.put("_id", _id);
            values.put("name", name);
            values.put("end", end);
            values.put("start", start);
            values.put("message", message);
            values.put("validFrom", validFrom);
            values.put("validTo", validTo);
            values.put("expiry", expiry);

            Grantee grantee = this.grantee;
            if (grantee != null)
            {
                grantee.toContentValues(values);
            }

            Grantor grantor = this.grantor;
            if (grantor != null)
            {
                grantor.toContentValues(values);
            }
        }
    }
}
