/*
 * Converts between ReaderJson objects and JSON objects with snake_case keys, using Moshi's
 * streaming reader and writer. fromJson walks the object's keys once and matches each against the
 * options table by index. It keeps the values in local variables and builds ReaderJson only after
 * endObject. toJson writes the same six keys in the same order. One string adapter serves all five
 * text fields, and a separate boolean adapter handles upgrade_available, the only required
 * property.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ReaderJsonJsonAdapter(moshi: Moshi) :
        JsonAdapter<ReaderJson>() {
    /**
     * Positions in this list are the indices selectName returns, so they must stay in step with
     * the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "id", "organization_id", "name","firmware_version", "available_upgrade_version", "upgrade_available")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(), "isUpgradeAvailable")

    override fun fromJson(reader: JsonReader): ReaderJson {
        var id: String? = null
        var orgId: String? = null
        var name: String? = null
        var version: String? = null
        var availableUpgradeVersion: String? = null
        var isUpgradeAvailable: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order; a repeated key overwrites the earlier value, so the
            // last occurrence wins.
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> orgId = nullableStringAdapter.fromJson(reader)
                2 -> name = nullableStringAdapter.fromJson(reader)
                3 -> version = nullableStringAdapter.fromJson(reader)
                4 -> availableUpgradeVersion = nullableStringAdapter.fromJson(reader)
                5 -> isUpgradeAvailable = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'isUpgradeAvailable' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent text keys leave their fields null, but a missing upgrade_available throws
        // JsonDataException; for example {"name":"A"} fails here.
        return ReaderJson(id, orgId, name, version, availableUpgradeVersion, isUpgradeAvailable ?: throw JsonDataException("Required property 'isUpgradeAvailable' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: ReaderJson?) {
        // Null input is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("organization_id")
        nullableStringAdapter.toJson(writer, value.organizationId)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("firmware_version")
        nullableStringAdapter.toJson(writer, value.firmwareVersion)
        writer.name("available_upgrade_version")
        nullableStringAdapter.toJson(writer, value.availableUpgradeVersion)
        writer.name("upgrade_available")
        booleanAdapter.toJson(writer, value.isUpgradeAvailable)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ReaderJson)"
}
