/*
 * Converts between JSON objects and Message for Moshi, reading hmac, messageType, messageLength
 * and the nested messageData in any order and writing them back in a fixed order. Only messageType
 * is required; fromJson builds the Message after the whole object has been read.
 */
package com.nortafen.sdk.residential.persistence.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Message>() {
    /**
     * Branch numbers in fromJson mirror these positions, so keep them in step when adding a name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("hmac", "messageType",
            "messageLength", "messageData")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "hmac")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "messageType")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
            Int::class.javaObjectType, emptySet(),
            "messageLength")

    /**
     * Resolved by class from Moshi, so nested parsing goes through whichever adapter is registered
     * for MessageData, with that adapter's own required-field rules.
     */
    private val nullableMessageDataAdapter: JsonAdapter<MessageData?> =
            moshi.adapter(MessageData::class.java, emptySet(), "messageData")

    override fun fromJson(reader: JsonReader): Message {
        var hmac: String? = null
        var messageType: String? = null
        var messageLength: Int? = null
        var messageData: MessageData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped name and value together, so extra fields in the object do
            // not break parsing.
            when (reader.selectName(options)) {
                0 -> hmac = nullableStringAdapter.fromJson(reader)
                // A JSON null for messageType fails here; an absent key fails later, when Message
                // is constructed.
                1 -> messageType = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'messageType' was null at " + reader.path)
                2 -> messageLength = nullableIntAdapter.fromJson(reader)
                3 -> messageData = nullableMessageDataAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Message(
                hmac = hmac,
                messageType = messageType ?: throw JsonDataException(
                        "Required property 'messageType' missing at " + reader.path),
                messageLength = messageLength,
                messageData = messageData
        )
    }

    /**
     * Throws on a null Message; the four names are written in the same order as options.
     */
    override fun toJson(writer: JsonWriter, value: Message?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hmac")
        nullableStringAdapter.toJson(writer, value.hmac)
        writer.name("messageType")
        stringAdapter.toJson(writer, value.messageType)
        writer.name("messageLength")
        nullableIntAdapter.toJson(writer, value.messageLength)
        writer.name("messageData")
        nullableMessageDataAdapter.toJson(writer, value.messageData)
        writer.endObject()
    }

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("Message").append(')')
    }
}
