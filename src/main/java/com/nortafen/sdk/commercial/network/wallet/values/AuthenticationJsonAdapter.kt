/*
 * Converts Authentication to and from a JSON object. fromJson reads the keys in any order into
 * nullable locals and builds the object only once the object has closed. toJson writes both keys
 * in a fixed order. Both directions pass the string values through one adapter taken from the
 * Moshi instance.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.Objects

internal class AuthenticationJsonAdapter(moshi: Moshi) : JsonAdapter<Authentication>() {

    companion object {
        /**
         * selectName returns the index of each name in this list, so the 0 and 1 branches below
         * depend on this order.
         */
        private val OPTIONS = JsonReader.Options.of("id", "shared_secret")
    }

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Authentication {
        var id: String? = null
        var sharedSecret: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(OPTIONS)) {
                0 -> {
                    // A JSON null throws at once. If a key repeats, the later value replaces the
                    // earlier one.
                    id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'id' was null at ${reader.path}"
                    )
                }
                1 -> {
                    sharedSecret = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'sharedSecret' was null at ${reader.path}"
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
        // A key absent from the input leaves its local null, and that throws only here, after the
        // whole object has been read.
        return Authentication(
            id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            sharedSecret ?: throw JsonDataException(
                "Required property 'sharedSecret' missing at ${reader.path}"
            )
        )
    }

    override fun toJson(writer: JsonWriter, value: Authentication?) {
        Objects.requireNonNull(value) { "value was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value!!.id)
        writer.name("shared_secret")
        stringAdapter.toJson(writer, value.sharedSecret)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Authentication)"
}
