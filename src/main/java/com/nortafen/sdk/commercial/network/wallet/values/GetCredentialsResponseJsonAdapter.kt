/*
 * Reads and writes the JSON object behind GetCredentialsResponse, whose only required key "items"
 * holds a list of DeviceCredential. A list adapter is built once from the supplied Moshi instance
 * and does all element work. fromJson collects the list while walking the object's keys and builds
 * the response only after the object is closed; toJson writes the same single key back.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException

/**
 * @suppress
 */
internal class GetCredentialsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GetCredentialsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items")

  private val listOfDeviceCredentialAdapter: JsonAdapter<List<DeviceCredential>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DeviceCredential::class.java),
      emptySet(), "items")

  override fun toString(): String = "GeneratedJsonAdapter(GetCredentialsResponse)"

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): GetCredentialsResponse {
    var entityAccess: List<DeviceCredential>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A repeated "items" key overwrites the earlier list, so the last one wins. A JSON null
          // here is rejected at once, not treated as missing.
          entityAccess = listOfDeviceCredentialAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'items' was null at " + reader.path)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This check runs only after endObject, so {} fails here. {"items":[],"x":1} yields an empty
    // list, and "x" is skipped.
    return GetCredentialsResponse(
        items = entityAccess ?: throw JsonDataException("Required property 'items' missing at " + reader.path)
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value: GetCredentialsResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    listOfDeviceCredentialAdapter.toJson(writer, value.items)
    writer.endObject()
  }
}
