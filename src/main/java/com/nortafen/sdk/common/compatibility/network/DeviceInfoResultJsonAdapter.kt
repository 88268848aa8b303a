/*
 * Converts DeviceInfoResult to and from a JSON object with success and info keys. Nested info is
 * handled by whatever DeviceInfo adapter the Moshi instance supplies. Reading requires a non-null
 * success and tolerates a missing or null info. Writing always emits both names in that order.
 */
package com.nortafen.sdk.common.compatibility.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DeviceInfoResultJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInfoResult>() {
    private val options: JsonReader.Options = JsonReader.Options.of("success", "info")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "success")

    private val nullableDeviceInfoAdapter: JsonAdapter<DeviceInfo?> =
            moshi.adapter<DeviceInfo?>(DeviceInfo::class.java, emptySet(), "info")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter").append('(').append("DeviceInfoResult").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceInfoResult {
        reader.beginObject()
        var success: Boolean? = null
        var info: DeviceInfo? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for success fails at once, reporting the current path, instead
                // of being treated like an absent key.
                0 -> success = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'success' was null at ${reader.path}")
                1 -> info = nullableDeviceInfoAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped in full, so the loop resumes at the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // If success never appeared, construction fails: {"info":null} throws, while
        // {"success":false} yields info = null.
        return DeviceInfoResult(
                success = success ?: throw JsonDataException("Required property 'success' missing at ${reader.path}"),
                info = info
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceInfoResult?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("info")
        nullableDeviceInfoAdapter.toJson(writer, value.info)
        writer.endObject()
    }
}
