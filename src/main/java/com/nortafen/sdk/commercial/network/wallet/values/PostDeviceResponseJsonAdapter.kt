/*
 * Converts PostDeviceResponse to and from JSON. It maps "certificate" to signedCertificate and
 * hands the nested "authentication" object to the Authentication adapter that Moshi supplies.
 * fromJson stores each recognised value as it arrives and skips unknown keys. Only after the
 * closing brace does it check that all three values were seen. toJson writes id, certificate and
 * authentication in that order, and both String fields share one adapter.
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
internal class PostDeviceResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PostDeviceResponse>() {
    /**
     * Indexes 0, 1 and 2 here must match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "certificate", "authentication")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val authenticationAdapter: JsonAdapter<Authentication> =
        moshi.adapter(Authentication::class.java, emptySet(), "authentication")

    override fun toString(): String = "GeneratedJsonAdapter(PostDeviceResponse)"

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): PostDeviceResponse {
        var id: String? = null
        var signedCertificate: String? = null
        var authentication: Authentication? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at " + reader.path)
                }
                1 -> {
                    signedCertificate =
                        stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'signedCertificate' was null at " + reader.path)
                }
                2 -> {
                    // authenticationAdapter parses the whole nested object. A JSON null is
                    // rejected here, while a missing key is caught after the loop.
                    authentication =
                        authenticationAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'authentication' was null at " + reader.path)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The checks run in argument order, so {"id":"x"} reports signedCertificate as missing
        // first, even though authentication is also absent.
        return PostDeviceResponse(
            id = id ?: throw JsonDataException("Required property 'id' missing at " + reader.path),
            signedCertificate =
                signedCertificate
                    ?: throw JsonDataException("Required property 'signedCertificate' missing at " + reader.path),
            authentication =
                authentication
                    ?: throw JsonDataException("Required property 'authentication' missing at " + reader.path)
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: PostDeviceResponse?) {
        // Writing a null response is refused; wrapping the adapter in nullSafe() is the way to
        // allow null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("certificate")
        stringAdapter.toJson(writer, value.signedCertificate)
        writer.name("authentication")
        authenticationAdapter.toJson(writer, value.authentication)
        writer.endObject()
    }
}
