/*
 * Moshi adapter for BatteryEvent, in the generated-code form that Moshi finds by the
 * class-name-plus-JsonAdapter convention. fromJson reads keys in any order into nullable locals,
 * then builds the event only if all five were present; toJson writes them back in a fixed order.
 * Unlike EventJsonAdapter, the timestamp key here is the lowercase "timestamp".
 */
package com.nortafen.sdk.residential.network.client.locks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class BatteryEventJsonAdapter(
        moshi: Moshi
) : JsonAdapter<BatteryEvent>() {

    /**
     * The position in this list is the index selectName returns, so it must stay aligned with the
     * when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data",
            "event",
            "count",
            "userId",
            "timestamp")

    private val batteryLevelAdapter: JsonAdapter<Double> =
            moshi.adapter(Double::class.java, emptySet(), "batteryLevel")


    /**
     * Shared by both event and count.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "event")


    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "userId")


    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "timestamp")


    /**
     * A key seen twice keeps its last value. An explicit JSON null throws at once, while an absent
     * key throws only after the whole object is read.
     */
    override fun fromJson(reader: JsonReader): BatteryEvent {
        var batteryLevel: Double? = null
        var event: Int? = null
        var count: Int? = null
        var userId: String? = null
        var timestamp: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> batteryLevel = this.batteryLevelAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'batteryLevel' was null at ${reader.path}")
                1 -> event = this.intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'event' was null at ${reader.path}")
                2 -> count = this.intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'count' was null at ${reader.path}")
                3 -> userId = this.stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'userId' was null at ${reader.path}")
                4 -> timestamp = this.longAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'timestamp' was null at ${reader.path}")
                -1 -> {

                    // Unknown keys, for which selectName returns -1, are consumed with their
                    // values so the loop can continue; for example, a stray "level" key is
                    // ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each elvis throws on a still-null local, naming the first missing property in argument
        // order.
        return BatteryEvent(batteryLevel ?: throw JsonDataException(
                "Required property 'batteryLevel' missing at ${reader.path}"),
                event ?: throw JsonDataException(
                "Required property 'event' missing at ${reader.path}"),
                count ?: throw JsonDataException(
                "Required property 'count' missing at ${reader.path}"),
                userId ?: throw JsonDataException(
                "Required property 'userId' missing at ${reader.path}"),
                timestamp ?: throw JsonDataException(
                "Required property 'timestamp' missing at ${reader.path}"))
    }


    /**
     * Non-null only; Moshi's nullSafe() wrapper handles null values by writing JSON null before
     * this method is reached.
     */
    override fun toJson(writer: JsonWriter, value: BatteryEvent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        this.batteryLevelAdapter.toJson(writer, value.batteryLevel)
        writer.name("event")
        this.intAdapter.toJson(writer, value.event)
        writer.name("count")
        this.intAdapter.toJson(writer, value.count)
        writer.name("userId")
        this.stringAdapter.toJson(writer, value.userId)
        writer.name("timestamp")
        this.longAdapter.toJson(writer, value.timestamp)
        writer.endObject()
    }


    /**
     * Names the adapter in debugging output; 39 is only the builder's starting capacity.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("BatteryEvent")
        append(')')
    }
}
