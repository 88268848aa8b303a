/*
 * Converts ErrorResponse to and from a JSON object in which every field is optional. fromJson
 * leaves absent keys and explicit nulls as null and never throws over them. toJson writes all
 * three keys and hands null fields to the nullable string adapter unchanged.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.io.IOException

internal class ErrorResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ErrorResponse>() {

    /**
     * Positions 0 to 2 here must line up with the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "message", "trace")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "type")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): ErrorResponse {
        var type: String? = null
        var message: String? = null
        var trace: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key keeps its last value, including a later null.
            when (reader.selectName(options)) {
                0 -> type = nullableStringAdapter.fromJson(reader)
                1 -> message = nullableStringAdapter.fromJson(reader)
                2 -> trace = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards nested objects or arrays whole, so an unexpected
                    // structured field does not break the loop.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ErrorResponse(
            type = type,
            message = message,
            trace = trace
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: ErrorResponse?) {
        // The ErrorResponse itself must not be null, even though each of its fields may be.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("trace")
        nullableStringAdapter.toJson(writer, value.trace)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ErrorResponse)"
    }
}
