/*
 * Reads and writes GetOrganizationsResponse as JSON through Moshi's streaming API. fromJson scans
 * the object once and routes the items value to a list adapter taken from the Moshi instance.
 * toJson always writes the items key, whether or not the list is null.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class GetOrganizationsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetOrganizationsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items")

  private val nullableListOfOrganizationAdapter: JsonAdapter<List<Organization>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Organization::class.java),
      emptySet(), "items")

  override fun fromJson(reader: JsonReader): GetOrganizationsResponse {
    // Stays null when the key is absent, so a missing items key and an explicit JSON null decode
    // the same way.
    var items: List<Organization>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> items = nullableListOfOrganizationAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Called after skipName, this discards the unknown key's value, even when that value is
          // a nested object or array.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetOrganizationsResponse(
        items = items
    )
  }

  override fun toJson(writer: JsonWriter, value: GetOrganizationsResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    nullableListOfOrganizationAdapter.toJson(writer, value.items)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(GetOrganizationsResponse)"
}
