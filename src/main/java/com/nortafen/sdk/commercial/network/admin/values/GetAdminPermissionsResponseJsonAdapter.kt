/*
 * Serializes GetAdminPermissionsResponse by hand with Moshi's streaming API, using one shared
 * nullable string adapter for all seven fields. fromJson matches keys through the options table,
 * keeps what it finds in locals and builds the value once the object ends. Absent keys and JSON
 * nulls both yield null, so no key is required. toJson writes the same seven keys in table order.
 * Unlike the other adapters here, this class is public.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.io.IOException

class GetAdminPermissionsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetAdminPermissionsResponse>() {

    /**
     * Each key's position is the index that the when in fromJson switches on, so
     * "device_shared_secret" at index 6 lands in sharedSecret.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "grantee_id", "grantor_id", "status", "permission_type", "certificate",
        "device_shared_secret")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): GetAdminPermissionsResponse {
        var id: String? = null
        var granteeId: String? = null
        var grantorId: String? = null
        var status: String? = null
        var permissionType: String? = null
        var certificate: String? = null
        var sharedSecret: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key outside the table. For example, an extra
            // "expires_at" key is skipped rather than failing the parse.
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> granteeId = nullableStringAdapter.fromJson(reader)
                2 -> grantorId = nullableStringAdapter.fromJson(reader)
                3 -> status = nullableStringAdapter.fromJson(reader)
                4 -> permissionType = nullableStringAdapter.fromJson(reader)
                5 -> certificate = nullableStringAdapter.fromJson(reader)
                6 -> sharedSecret = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName and then skipValue consume the unknown key and its full value, so
                    // hasNext looks at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GetAdminPermissionsResponse(
            id = id,
            granteeId = granteeId,
            grantorId = grantorId,
            status = status,
            permissionType = permissionType,
            certificate = certificate,
            sharedSecret = sharedSecret
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: GetAdminPermissionsResponse?) {
        // Only the object as a whole is required here, and each of its fields may still be null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Key names mirror the options table, so fromJson reads back the keys written here.
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("grantee_id")
        nullableStringAdapter.toJson(writer, value.granteeId)
        writer.name("grantor_id")
        nullableStringAdapter.toJson(writer, value.grantorId)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value.status)
        writer.name("permission_type")
        nullableStringAdapter.toJson(writer, value.permissionType)
        writer.name("certificate")
        nullableStringAdapter.toJson(writer, value.certificate)
        writer.name("device_shared_secret")
        nullableStringAdapter.toJson(writer, value.sharedSecret)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(GetAdminPermissionsResponse)"
    }
}
