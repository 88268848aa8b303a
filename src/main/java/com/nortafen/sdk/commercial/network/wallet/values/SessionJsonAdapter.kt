/*
 * Converts Session to and from a JSON object with Moshi's streaming reader and writer. Writing
 * emits all eight keys in a fixed order, and null strings go through the nullable adapter. Reading
 * accepts keys in any order and maps each one to a field by its index in the options table. For a
 * repeated key the last value wins, unknown keys are skipped, and time_offset must be present and
 * non-null.
 */
package com.nortafen.sdk.commercial.network.wallet.values

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class SessionJsonAdapter(moshi: Moshi) : JsonAdapter<Session>() {
  /**
   * The position of each name here is the index that selectName returns, so it must match the 0–7
   * branches in fromJson. Reordering this list without changing those branches sends values to the
   * wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "hardware_certificate", "device_certificate", "current_firmware_version", "session_certificate", "zipcode", "time_offset", "organization_id")
  /**
   * One adapter is shared by all seven String? properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "timeOffset")
  override fun toString(): String = "GeneratedJsonAdapter(Session)"

  override fun toJson(writer: JsonWriter, value: Session?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value.name)
    writer.name("hardware_certificate")
    nullableStringAdapter.toJson(writer, value.hardwareCertificate)
    writer.name("device_certificate")
    nullableStringAdapter.toJson(writer, value.deviceCertificate)
    writer.name("current_firmware_version")
    nullableStringAdapter.toJson(writer, value.firmwareVersion)
    writer.name("session_certificate")
    nullableStringAdapter.toJson(writer, value.sessionCertificate)
    writer.name("zipcode")
    nullableStringAdapter.toJson(writer, value.zipcode)
    writer.name("time_offset")
    // The Int value cannot be null, so time_offset is always written as a number.
    intAdapter.toJson(writer, value.timeOffset)
    writer.name("organization_id")
    nullableStringAdapter.toJson(writer, value.organizationId)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): Session {
    var name: String? = null
    var hardwareCertificate: String? = null
    var deviceCertificate: String? = null
    var firmwareVersion: String? = null
    var sessionCertificate: String? = null
    var zipcode: String? = null
    var organizationId: String? = null
    // The nullable holder separates a missing time_offset from a real 0. A plain Int starting at 0
    // would quietly accept an absent key.
    var timeOffsetInput: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = nullableStringAdapter.fromJson(reader)
        1 -> hardwareCertificate = nullableStringAdapter.fromJson(reader)
        2 -> deviceCertificate = nullableStringAdapter.fromJson(reader)
        3 -> firmwareVersion = nullableStringAdapter.fromJson(reader)
        4 -> sessionCertificate = nullableStringAdapter.fromJson(reader)
        5 -> zipcode = nullableStringAdapter.fromJson(reader)
        // An explicit {"time_offset": null} fails here, and the message includes the reader path.
        6 -> timeOffsetInput = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'timeOffset' was null at ${reader.path}")
        7 -> organizationId = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName drops the unmatched key and skipValue drops its whole value, even a nested
          // object or array, so the loop resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A string key that is absent becomes null, and only a missing time_offset fails. For example,
    // {} throws "Required property" while {"time_offset":0} gives a Session whose strings are all
    // null.
    return Session(
        name = name,
        hardwareCertificate = hardwareCertificate,
        deviceCertificate = deviceCertificate,
        firmwareVersion = firmwareVersion,
        sessionCertificate = sessionCertificate,
        zipcode = zipcode,
        timeOffset = timeOffsetInput ?: throw JsonDataException("Required property 'timeOffset' missing at ${reader.path}"),
        organizationId = organizationId
    )
  }
}
