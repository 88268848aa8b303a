/*
 * Converts GetPermissionsResponse to and from a JSON object with one required "items" array of
 * Permission. The @JsonClass(generateAdapter = true) annotation on GetPermissionsResponse lets
 * Moshi find this class by its name and pass itself in, so the element adapter is looked up once
 * at construction. fromJson keeps the list and ignores every other key; toJson emits only "items".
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
internal class GetPermissionsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GetPermissionsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items")

  private val listOfPermissionAdapter: JsonAdapter<List<Permission>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Permission::class.java),
      emptySet(), "items")

  override fun toString(): String = "GeneratedJsonAdapter(GetPermissionsResponse)"

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): GetPermissionsResponse {
    var permissions: List<Permission>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // With duplicate "items" keys the last one wins. A JSON null fails here instead of
          // falling through to the missing-key check.
          permissions = listOfPermissionAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'items' was null at " + reader.path)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent "items" key is detected only now, after the whole object has been consumed.
    return GetPermissionsResponse(
        items = permissions ?: throw JsonDataException("Required property 'items' missing at " + reader.path)
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value: GetPermissionsResponse?) {
    // Null is refused. Callers that need to write null must wrap this adapter with nullSafe(),
    // which then handles the null itself.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    listOfPermissionAdapter.toJson(writer, value.items)
    writer.endObject()
  }
}
