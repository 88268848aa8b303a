/*
 * Converts ReaderVersionInfo to and from a JSON object holding a single firmware_version key,
 * using Moshi's streaming reader and a nullable string adapter. fromJson ignores every other key,
 * and a missing firmware_version yields ReaderVersionInfo(null) rather than an error; toJson
 * requires a non-null value.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ReaderVersionInfoJsonAdapter(moshi: Moshi) :
        JsonAdapter<ReaderVersionInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("firmware_version")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "firmwareVersion")

    override fun fromJson(reader: JsonReader): ReaderVersionInfo {
        var firmwareVersion: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Only index 0 is matched; for {"firmware_version":"2.1","id":"x"} the id key and its
            // value are skipped, giving firmwareVersion "2.1".
            when (reader.selectName(options)) {
                0 -> firmwareVersion = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ReaderVersionInfo(firmwareVersion)
    }

    override fun toJson(writer: JsonWriter, value: ReaderVersionInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("firmware_version")
        nullableStringAdapter.toJson(writer, value.firmwareVersion)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ReaderVersionInfo)"
}
