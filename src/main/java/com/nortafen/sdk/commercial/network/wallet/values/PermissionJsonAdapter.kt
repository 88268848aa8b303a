/*
 * Maps a Permission to and from a JSON object with the keys id, expiry, entity_id, certificate and
 * shared_secret. fromJson stores each value in a local as its key is seen, in any order, and
 * builds the Permission after the object closes, so missing required keys are reported only at the
 * end. One String adapter serves the four required fields and a second serves the optional expiry.
 * toJson writes all five keys in a fixed order.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

/**
 * @suppress
 */

internal class PermissionJsonAdapter(moshi: Moshi) : JsonAdapter<Permission>() {
    /**
     * The order here fixes the indexes 0 to 4 used by fromJson's when. Reordering the names
     * without renumbering the branches would put values into the wrong fields.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "expiry", "entity_id", "certificate", "shared_secret")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * This adapter reads the same String type as stringAdapter. It is kept separate so that expiry
     * can take a JSON null without the null check the other fields get.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "expiry")

    override fun toString(): String = "GeneratedJsonAdapter(Permission)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Permission {
        var permissionId: String? = null
        var expiry: String? = null
        var hardwareId: String? = null
        var certificate: String? = null
        var sharedSecret: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    permissionId = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'id' was null at " + reader.path)
                }
                1 -> {
                    // There is no null check here, so both a JSON null and an absent key leave
                    // expiry null.
                    expiry = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    // The error message names the Kotlin property hardwareId, although the JSON
                    // key is "entity_id".
                    hardwareId = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'hardwareId' was null at " + reader.path)
                }
                3 -> {
                    certificate = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'certificate' was null at " + reader.path)
                }
                4 -> {
                    sharedSecret = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'sharedSecret' was null at " + reader.path)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The checks run in argument order. For example,
        // {"id":"a","entity_id":"b","certificate":"c"} passes the loop but fails here on
        // sharedSecret.
        return Permission(
            id = permissionId ?: throw JsonDataException("Required property 'id' missing at " + reader.path),
            expiry = expiry,
            hardwareId = hardwareId ?: throw JsonDataException("Required property 'hardwareId' missing at " + reader.path),
            certificate = certificate ?: throw JsonDataException("Required property 'certificate' missing at " + reader.path),
            sharedSecret = sharedSecret ?: throw JsonDataException("Required property 'sharedSecret' missing at " + reader.path),
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Permission?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("expiry")
        // A null expiry is passed to the writer. Whether it appears as null or the key is dropped
        // depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.expiry)
        writer.name("entity_id")
        stringAdapter.toJson(writer, value.hardwareId)
        writer.name("certificate")
        stringAdapter.toJson(writer, value.certificate)
        writer.name("shared_secret")
        stringAdapter.toJson(writer, value.sharedSecret)
        writer.endObject()
    }
}
