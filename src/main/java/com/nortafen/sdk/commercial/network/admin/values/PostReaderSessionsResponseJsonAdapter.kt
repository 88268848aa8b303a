/*
 * Reads and writes PostReaderSessionsResponse as JSON. The nested permission object goes to
 * whatever adapter Moshi supplies for Permission. This class handles only the outer object and its
 * one key.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.nortafen.sdk.commercial.network.wallet.values.Permission

class PostReaderSessionsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PostReaderSessionsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("permission")

  private val nullablePermissionAdapter: JsonAdapter<Permission?> =
      moshi.adapter(Permission::class.java, emptySet(), "permission")

  override fun fromJson(reader: JsonReader): PostReaderSessionsResponse {
    // An absent permission key leaves this null, the same as an explicit JSON null.
    var permission: Permission? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> permission = nullablePermissionAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PostReaderSessionsResponse(
        permission = permission
    )
  }

  override fun toJson(writer: JsonWriter, value: PostReaderSessionsResponse?) {
    // A null top-level value is rejected here, so callers that want null output must wrap the
    // adapter with nullSafe(), as the message says.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("permission")
    nullablePermissionAdapter.toJson(writer, value.permission)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(PostReaderSessionsResponse)"
}
