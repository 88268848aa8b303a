/*
 * Reads and writes DeviceInfo as a JSON object with four named fields. Each value goes through an
 * adapter that is obtained once from the Moshi instance at construction. fromJson matches names
 * against a prebuilt options table and collects the values into locals. It builds DeviceInfo only
 * after the whole object has been consumed. toJson writes all four names in a fixed order.
 */
package com.nortafen.sdk.common.compatibility.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.nortafen.sdk.common.compatibility.model.DeviceLimitation

/** [JsonAdapter] for [DeviceInfo] */
class DeviceInfoJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInfo>() {
    /**
     * selectName returns a name's index in this list, so the order here must match the branches 0
     * to 3 in fromJson; any other name yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("buildModelSubstring",
            "antennaOffset",
            "responseMtuMaxBytes",
            "limitations")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "buildModelSubstring")

    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "antennaOffset")

    /**
     * The list's element type is resolved through the Moshi instance, so each limitation is
     * converted by whatever adapter that instance has for DeviceLimitation.
     */
    private val nullableListOfDeviceLimitationAdapter: JsonAdapter<List<DeviceLimitation>?> =
            moshi.adapter<List<DeviceLimitation>?>(Types.newParameterizedType(List::class.java,
                    DeviceLimitation::class.java), emptySet(), "deviceLimitations")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter").append('(').append("DeviceInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceInfo {
        reader.beginObject()
        var buildModelSubstring: String? = null
        var hasAntennaOffset = false
        var antennaOffset: Int? = null
        var hasResponseMtuMaxBytes = false
        var responseMtuMaxBytes: Int? = null
        var hasDeviceLimitations = false
        var deviceLimitations: List<DeviceLimitation>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A missing or null buildModelSubstring is accepted and stays null; if a key is
                // repeated, the last value read wins.
                0 -> buildModelSubstring = nullableStringAdapter.fromJson(reader)
                1 -> {
                    antennaOffset = nullableIntAdapter.fromJson(reader)
                    // Each has-flag records that its key appeared. The value itself is null
                    // whenever the key is absent, so an absent key and an explicit null both
                    // produce null.
                    hasAntennaOffset = true
                }
                2 -> {
                    responseMtuMaxBytes = nullableIntAdapter.fromJson(reader)
                    hasResponseMtuMaxBytes = true
                }
                3 -> {
                    deviceLimitations = nullableListOfDeviceLimitationAdapter.fromJson(reader)
                    hasDeviceLimitations = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value leaves the reader at the next property,
                    // so extra payload fields are ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DeviceInfo(
                buildModelSubstring = buildModelSubstring,
                antennaOffset = if (hasAntennaOffset) antennaOffset else null,
                responseMtuMaxBytes = if (hasResponseMtuMaxBytes) responseMtuMaxBytes else null,
                deviceLimitations = if (hasDeviceLimitations) deviceLimitations else null
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceInfo?) {
        if (value == null) {
            // A null top-level value is rejected here instead of being written as JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("buildModelSubstring")
        nullableStringAdapter.toJson(writer, value.buildModelSubstring)
        writer.name("antennaOffset")
        nullableIntAdapter.toJson(writer, value.antennaOffset)
        writer.name("responseMtuMaxBytes")
        nullableIntAdapter.toJson(writer, value.responseMtuMaxBytes)
        writer.name("limitations")
        nullableListOfDeviceLimitationAdapter.toJson(writer, value.deviceLimitations)
        writer.endObject()
    }
}
