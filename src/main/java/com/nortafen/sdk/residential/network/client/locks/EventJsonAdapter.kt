/*
 * Moshi adapter for Event, with the same read-then-validate shape as BatteryEventJsonAdapter: four
 * keys, matched in any order, must all be present and non-null. toJson writes them in a fixed
 * order using the camel-case key timeStamp.
 */
package com.nortafen.sdk.residential.network.client.locks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Event>() {

    /**
     * Indices 0 to 3 here are what the when branches in fromJson match, so reordering one requires
     * reordering the other.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("event",
            "count",
            "userId",
            "timeStamp")

    /**
     * One Int adapter serves both event and count.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "event")


    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "userId")


    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "timestamp")


    /**
     * Builds only a plain Event; extra keys such as BatteryEvent's data are skipped, so a battery
     * event parsed here loses its level.
     */
    override fun fromJson(reader: JsonReader): Event {
        var event: Int? = null
        var count: Int? = null
        var userId: String? = null
        var timestamp: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> event = this.intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'event' was null at ${reader.path}")
                1 -> count = this.intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'count' was null at ${reader.path}")
                2 -> userId = this.stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'userId' was null at ${reader.path}")
                // A lowercase timestamp key does not match this option and is skipped, so parsing
                // then fails with timestamp reported missing.
                3 -> timestamp = this.longAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'timestamp' was null at ${reader.path}")
                -1 -> {

                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing-property checks run left to right, so with both count and userId absent the
        // error names count.
        return Event(event ?: throw JsonDataException(
                "Required property 'event' missing at ${reader.path}"), count
                ?: throw JsonDataException(
                "Required property 'count' missing at ${reader.path}"), userId
                ?: throw JsonDataException(
                "Required property 'userId' missing at ${reader.path}"), timestamp
                ?: throw JsonDataException(
                "Required property 'timestamp' missing at ${reader.path}"))
    }


    /**
     * Writes only Event's four fields, even for a BatteryEvent instance, since this adapter has no
     * data key.
     */
    override fun toJson(writer: JsonWriter, value: Event?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("event")
        this.intAdapter.toJson(writer, value.event)
        writer.name("count")
        this.intAdapter.toJson(writer, value.count)
        writer.name("userId")
        this.stringAdapter.toJson(writer, value.userId)
        writer.name("timeStamp")
        this.longAdapter.toJson(writer, value.timestamp)
        writer.endObject()
    }


    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("Event")
        append(')')
    }
}
