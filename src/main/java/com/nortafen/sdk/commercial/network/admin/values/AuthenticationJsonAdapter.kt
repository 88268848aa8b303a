/*
 * Reads and writes Authentication as a JSON object by hand, using Moshi's streaming reader and
 * writer. The options table fixes an index for each key. fromJson dispatches on that index into
 * local variables and builds the value only after the whole object has been read. Every field is
 * required and must be non-null. The three string fields share one adapter. The admin and user
 * objects go to adapters taken from the same Moshi instance at construction.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.nortafen.sdk.commercial.network.values.GsonAutoValueAdmin
import com.nortafen.sdk.commercial.network.values.GsonAutoValueUser

import java.io.IOException

internal class AuthenticationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Authentication>() {

    /**
     * Index order here must match the when branches in fromJson: "dealer" is index 3 and feeds
     * admin, so reordering the keys would misroute values.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "shared_secret", "certificate", "dealer", "user")

    /**
     * This single adapter serves id, sharedSecret and certificate.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "id")

    private val gsonAutoValueAdminAdapter: JsonAdapter<GsonAutoValueAdmin> =
        moshi.adapter(GsonAutoValueAdmin::class.java, emptySet(), "admin")

    private val gsonAutoValueUserAdapter: JsonAdapter<GsonAutoValueUser> =
        moshi.adapter(GsonAutoValueUser::class.java, emptySet(), "user")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): Authentication {
        var id: String? = null
        var sharedSecret: String? = null
        var certificate: String? = null
        var admin: GsonAutoValueAdmin? = null
        var user: GsonAutoValueUser? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice overwrites its earlier value. An explicit JSON null throws
            // at once instead of leaving the variable unset.
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'id' was null at ${reader.path}")
                1 -> sharedSecret = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'sharedSecret' was null at ${reader.path}")
                2 -> certificate = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'certificate' was null at ${reader.path}")
                3 -> admin = gsonAutoValueAdminAdapter.fromJson(reader) ?: throw
                JsonDataException("Non-null value 'admin' was null at ${reader.path}")
                4 -> user = gsonAutoValueUserAdapter.fromJson(reader) ?: throw
                JsonDataException("Non-null value 'user' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both calls are needed: skipName drops the key and skipValue drops its whole
                    // value, nested objects included, so the loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are found only here, after the whole object is consumed. The checks run in
        // declaration order, so with both "id" and "user" absent the error names id.
        return Authentication(
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            sharedSecret = sharedSecret ?: throw JsonDataException("Required property 'sharedSecret' missing at ${reader.path}"),
            certificate = certificate ?: throw JsonDataException("Required property 'certificate' missing at ${reader.path}"),
            admin = admin ?: throw JsonDataException("Required property 'admin' missing at ${reader.path}"),
            user = user ?: throw JsonDataException("Required property 'user' missing at ${reader.path}")
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Authentication?) {
        // A null Authentication is rejected here, not written out.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("shared_secret")
        stringAdapter.toJson(writer, value.sharedSecret)
        writer.name("certificate")
        stringAdapter.toJson(writer, value.certificate)
        // The admin field goes out under "dealer", the same key fromJson reads it from.
        writer.name("dealer")
        gsonAutoValueAdminAdapter.toJson(writer, value.admin)
        writer.name("user")
        gsonAutoValueUserAdapter.toJson(writer, value.user)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Authentication)"
    }
}
