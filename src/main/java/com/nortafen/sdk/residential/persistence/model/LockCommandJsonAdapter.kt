/*
 * Converts LockCommand to and from a JSON object one field at a time. fromJson matches each key
 * against a fixed name table and keeps the values in nullable locals. It builds the object only
 * after the whole JSON object has been read, so a missing required field is reported once the
 * closing brace is reached. toJson writes the seven names in one fixed order and hands the two
 * optional fields to their nullable adapters.
 */
package com.nortafen.sdk.residential.persistence.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LockCommandJsonAdapter(moshi: Moshi) : JsonAdapter<LockCommand>() {
  /**
   * The position of each name here must match the branches in fromJson, where id is 0 and userId
   * is 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "created",
      "completionTime", "status", "cancelReason", "userId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, setOf(),
      "type")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, setOf(), "completionTime")

  /**
   * The boxed Int type lets cancelReason take a JSON null where the primitive adapter would not.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      setOf(), "cancelReason")

  override fun fromJson(reader: JsonReader): LockCommand {
    // Every local starts as null, so after the loop a key that never appeared can be told apart
    // from one that was set.
    var id: String? = null
    var type: Int? = null
    var created: String? = null
    var completionTime: String? = null
    var status: Int? = null
    var cancelReason: Int? = null
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matching name in options, or -1 for any name not
      // listed there.
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
        1 -> type = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
        2 -> created = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'created' was null at ${reader.path}")
        // For this optional field, both a JSON null and a missing key leave completionTime null.
        3 -> completionTime = nullableStringAdapter.fromJson(reader)
        4 -> status = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
        5 -> cancelReason = nullableIntAdapter.fromJson(reader)
        6 -> userId = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'userId' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name keeps the reader lined up on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required fields are checked only here, in declaration order. For example,
    // {"id":"a","type":1} fails on created, not on status or userId.
    return LockCommand(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        created = created
            ?: throw JsonDataException("Required property 'created' missing at ${reader.path}"),
        completionTime = completionTime,
        status = status
            ?: throw JsonDataException("Required property 'status' missing at ${reader.path}"),
        cancelReason = cancelReason,
        userId = userId
            ?: throw JsonDataException("Required property 'userId' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: LockCommand?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("type")
    intAdapter.toJson(writer, value.type)
    writer.name("created")
    stringAdapter.toJson(writer, value.created)
    writer.name("completionTime")
    nullableStringAdapter.toJson(writer, value.completionTime)
    writer.name("status")
    intAdapter.toJson(writer, value.status)
    writer.name("cancelReason")
    nullableIntAdapter.toJson(writer, value.cancelReason)
    writer.name("userId")
    stringAdapter.toJson(writer, value.userId)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(LockCommand)"
}
