/*
 * Converts ReaderUpdateRequest to and from JSON with Moshi, reading the name and firmware_version
 * keys into locals and passing both to the constructor after the object closes. Because
 * construction runs the class's init check, fromJson can throw IllegalArgumentException instead of
 * JsonDataException when both values are null or blank. toJson writes both keys through one
 * nullable string adapter.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ReaderUpdateRequestJsonAdapter(moshi: Moshi) :
        JsonAdapter<ReaderUpdateRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "firmware_version")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")

    override fun fromJson(reader: JsonReader): ReaderUpdateRequest {
        var name: String? = null
        var firmwareVersion: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is name and 1 is firmware_version, following the options list; any other key
            // is skipped together with its value, including nested objects.
            when (reader.selectName(options)) {
                0 -> {
                    name = nullableStringAdapter.fromJson(reader)
                }
                1 -> {
                    firmwareVersion = nullableStringAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Built directly: an all-default request would fail the init validation
        return ReaderUpdateRequest(name = name, firmwareVersion = firmwareVersion)
    }

    override fun toJson(writer: JsonWriter, value: ReaderUpdateRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("firmware_version")
        nullableStringAdapter.toJson(writer, value.firmwareVersion)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ReaderUpdateRequest)"
}
