/*
 * Reads and writes GetReadersResponse as JSON. Unlike a plain constructor call, fromJson records
 * whether items was seen. It then builds the result by copying a default instance, so the class's
 * default value applies when the key is missing.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class GetReadersResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetReadersResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items")

  private val nullableListOfReaderJsonAdapter: JsonAdapter<List<ReaderJson>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ReaderJson::class.java),
      emptySet(), "items")

  override fun fromJson(reader: JsonReader): GetReadersResponse {
    var items: List<ReaderJson>? = null
    // Separates an absent key from an explicit null: {"items":null} sets this to true and keeps
    // null, while {} leaves it false.
    var items_set = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          items = nullableListOfReaderJsonAdapter.fromJson(reader)
          items_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = GetReadersResponse()
    // When items_set is false, result.items keeps the constructor default, which is null here, so
    // both paths currently give null.
    return result.copy(items = if (items_set) items else result.items)
  }

  override fun toJson(writer: JsonWriter, value: GetReadersResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    nullableListOfReaderJsonAdapter.toJson(writer, value.items)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(GetReadersResponse)"
}
