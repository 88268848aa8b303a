/*
 * Reads and writes GetSoftwareUpdateResponse as JSON. A single nullable String adapter serves all
 * four fields. fromJson fills one local per field, chosen by the index that selectName returns,
 * and builds the object after endObject. toJson writes all four keys in a fixed order, nulls
 * included.
 */
package com.nortafen.sdk.commercial.network.admin.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GetSoftwareUpdateResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetSoftwareUpdateResponse>() {
  /**
   * Order matters: positions 0 to 3 here must line up with the when branches in fromJson, for
   * example "version" returns 2 and fills version.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("certificate", "image", "version",
      "status")

  /**
   * The name passed here is the first field's, but the same adapter is reused for image, version
   * and status.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "certificate")

  override fun fromJson(reader: JsonReader): GetSoftwareUpdateResponse {
    var certificate: String? = null
    var image: String? = null
    var version: String? = null
    var status: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key that appears twice keeps its last value, since each match simply overwrites the
        // local.
        0 -> certificate = nullableStringAdapter.fromJson(reader)
        1 -> image = nullableStringAdapter.fromJson(reader)
        2 -> version = nullableStringAdapter.fromJson(reader)
        3 -> status = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetSoftwareUpdateResponse(
        certificate = certificate,
        image = image,
        version = version,
        status = status
    )
  }

  override fun toJson(writer: JsonWriter, value: GetSoftwareUpdateResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("certificate")
    nullableStringAdapter.toJson(writer, value.certificate)
    writer.name("image")
    nullableStringAdapter.toJson(writer, value.image)
    writer.name("version")
    nullableStringAdapter.toJson(writer, value.version)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(GetSoftwareUpdateResponse)"
}
