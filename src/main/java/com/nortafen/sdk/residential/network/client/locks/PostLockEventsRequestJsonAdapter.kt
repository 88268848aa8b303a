/*
 * Converts a PostLockEventsRequest to and from a JSON object with the keys lockVersion,
 * timeZoneOffset and events, as a Moshi adapter. The constructor asks the given Moshi instance
 * once for one adapter per field, and both directions reuse them. fromJson reads keys in any order
 * into nullable locals and builds the request only after the object closes. It throws
 * JsonDataException when a field is absent or explicitly null. toJson always writes all three keys
 * in a fixed order.
 */
package com.nortafen.sdk.residential.network.client.locks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PostLockEventsRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PostLockEventsRequest>() {
  /**
   * selectName returns a name's index in this list, so the branches 0, 1 and 2 below rely on this
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lockVersion", "timeZoneOffset",
      "events")

  private val lockVersionAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "lockVersion")
  private val timeZoneOffsetAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "timeZoneOffset")
  /**
   * The parameterized List<Event> type makes Moshi convert each element with its Event adapter.
   */
  private val eventsAdapter: JsonAdapter<List<Event>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Event::class.java), emptySet(),
      "events")

  override fun fromJson(reader: JsonReader): PostLockEventsRequest {
    var lockVersion: String? = null
    var timeZoneOffset: Double? = null
    var events: List<Event>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so {"lockVersion":"a","lockVersion":"b"}
      // yields "b".
      when (reader.selectName(options)) {
        0 -> {
          lockVersion = lockVersionAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'lockVersion' was null at ${reader.path}")
        }
        1 -> {
          timeZoneOffset =
              timeZoneOffsetAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'timeZoneOffset' was null at ${reader.path}")
        }
        2 -> {
          events = eventsAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'events' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a whole nested object or array, so the loop resumes at the next
          // name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null and throws here, after the whole object has
    // been consumed.
    return PostLockEventsRequest(
        lockVersion = lockVersion ?: throw JsonDataException(
            "Required property 'lockVersion' missing at ${reader.path}"),
        timeZoneOffset = timeZoneOffset ?: throw JsonDataException(
            "Required property 'timeZoneOffset' missing at ${reader.path}"),
        events = events ?: throw JsonDataException(
            "Required property 'events' missing at ${reader.path}")
    )
  }

  /**
   * Null is rejected here, so nullable values need the nullSafe wrapper the message names.
   */
  override fun toJson(writer: JsonWriter, value: PostLockEventsRequest?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lockVersion")
    lockVersionAdapter.toJson(writer, value.lockVersion)
    writer.name("timeZoneOffset")
    timeZoneOffsetAdapter.toJson(writer, value.timeZoneOffset)
    writer.name("events")
    eventsAdapter.toJson(writer, value.events)
    writer.endObject()
  }

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("PostLockEventsRequest").append(')') }
}
