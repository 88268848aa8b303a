/*
 * Reads and writes DeviceState as a JSON object with an integer type and a string value, as a
 * Moshi adapter. The constructor asks Moshi once for one field adapter per key. fromJson collects
 * both keys in any order, skips unknown ones, and throws JsonDataException if either is null or
 * missing. toJson always writes type, then value.
 */
package com.nortafen.sdk.residential.network.common.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@SuppressWarnings("NestedBlockDepth", "ReturnCount", "ComplexMethod", "LongMethod")
class DeviceStateJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceState>() {
  /**
   * The indexes 0 and 1 in the when below follow this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "value")

  private val typeAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "type")
  private val valueAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "value")

  override fun fromJson(reader: JsonReader): DeviceState {
    var type: Int? = null
    var value: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Any other key returns -1 and is skipped along with its whole value, so extra fields never
      // fail parsing.
      when (reader.selectName(options)) {
        0 -> {
          type = typeAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'type' was null at ${reader.path}")
        }
        1 -> {
          value = valueAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'value_' was null at ${reader.path}")
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both fields are checked only after endObject, so {"type":1} fails here for the missing
    // value.
    return DeviceState(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        value = value ?: throw JsonDataException(
            "Required property 'value_' missing at ${reader.path}")
    )
  }

  /**
   * A null DeviceState throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: DeviceState?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    typeAdapter.toJson(writer, value.type)
    writer.name("value")
    valueAdapter.toJson(writer, value.value)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("DeviceState").append(')')
  }
}
