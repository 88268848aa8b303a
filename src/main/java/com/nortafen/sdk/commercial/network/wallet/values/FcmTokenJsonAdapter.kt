/*
 * Converts FcmToken to and from JSON keyed by notification_token, which OPTIONS maps to index 0.
 * Unknown keys are skipped along with their values, so extra fields in the input are tolerated.
 * The token is checked for presence only after the whole object has been read.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException
import java.util.Objects

internal class FcmTokenJsonAdapter(moshi: Moshi) : JsonAdapter<FcmToken>() {

    companion object {
        private val OPTIONS = JsonReader.Options.of("notification_token")
    }

    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(),
        "notificationToken")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): FcmToken {
        var notificationToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(OPTIONS)) {
                0 -> {
                    // A JSON null throws immediately, which is a separate error from the
                    // missing-key error raised below.
                    notificationToken = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'notificationToken' was null at ${reader.path}"
                    )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and the value must be skipped, or the reader would land on the
                    // value while expecting the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return FcmToken(
            notificationToken ?: throw JsonDataException(
                "Required property 'notificationToken' missing at ${reader.path}"
            )
        )
    }

    override fun toJson(writer: JsonWriter, value: FcmToken?) {
        // Writing a null FcmToken throws NullPointerException; wrapping the adapter with
        // nullSafe() is the way to emit JSON null.
        Objects.requireNonNull(value) { "value was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        writer.name("notification_token")
        stringAdapter.toJson(writer, value!!.notificationToken)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(FcmToken)"
}
