/*
 * Reads and writes DeviceCredentialCreateRequest as a JSON object with one key. fromJson scans
 * every key, keeps token, skips any other name together with its value, and builds the request
 * only after endObject. toJson writes token through the string adapter and requires a non-null
 * value.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.Objects

internal class DeviceCredentialCreateRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceCredentialCreateRequest>() {

    companion object {
        private val OPTIONS = JsonReader.Options.of("token")
    }

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "token")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): DeviceCredentialCreateRequest {
        var token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(OPTIONS)) {
                0 -> {
                    // A null token fails here. If the token key repeats, the last value is kept.
                    token = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'token' was null at ${reader.path}"
                    )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DeviceCredentialCreateRequest(
            token ?: throw JsonDataException("Required property 'token' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceCredentialCreateRequest?) {
        // Null values are refused rather than written as JSON null, so callers that need nulls
        // must wrap the adapter with nullSafe.
        Objects.requireNonNull(value) { "value was null! Wrap in .nullSafe() to write nullable values."}
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value!!.token)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DeviceCredentialCreateRequest)"
}
