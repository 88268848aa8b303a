/*
 * Reads and writes PostCredentialsResponse, which carries no fields. Any JSON object is accepted
 * with all of its keys skipped, and writing always produces an empty object.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

/**
 * @suppress
 */
internal class PostCredentialsResponseJsonAdapter(moshi: Moshi) :
  JsonAdapter<PostCredentialsResponse>() {
  /**
   * The key table is empty, so selectName returns -1 for every key and only the skip branch ever
   * runs.
   */
  private val options: JsonReader.Options = JsonReader.Options.of()

  override fun toString(): String = "GeneratedJsonAdapter(PostCredentialsResponse)"

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): PostCredentialsResponse {
    // beginObject still requires an object, so an array or a bare value fails here.
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PostCredentialsResponse()
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value: PostCredentialsResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }
}
