/*
 * Converts between JSON objects and MessageData for Moshi. fromJson reads keys in any order into
 * local nullable holders, routing each name through the options table to a delegate adapter, and
 * builds MessageData only after the object closes, requiring boltState and lockId. toJson writes
 * all eleven properties back in a fixed order through the same delegates, which are resolved once
 * from Moshi in the constructor and shared by both directions.
 */
package com.nortafen.sdk.residential.persistence.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.nortafen.sdk.residential.network.common.model.DeviceState

class MessageDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageData>() {
    /**
     * selectName returns the position of a matched name, so the branch numbers in fromJson depend
     * on this order; inserting or reordering a name means renumbering every branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("batteryChargeStatus",
            "batteryLevel", "boltState", "boltStateTime", "command", "communicationStatus",
            "historySequenceNumber", "lockId", "mainsPowerStatus", "sequenceNumber",
            "deviceStates")

    /**
     * Shared by the six optional Int properties; it is requested for the boxed Integer type so a
     * JSON null reads as null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "batteryChargeStatus")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "boltState")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "boltStateTime")

    private val nullableLockCommandAdapter: JsonAdapter<LockCommand?> =
            moshi.adapter(LockCommand::class.java, emptySet(), "command")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "lockId")

    /**
     * The List<DeviceState> type is parameterized so Moshi picks an adapter for the element type.
     */
    private val listOfDeviceStateAdapter: JsonAdapter<List<DeviceState>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, DeviceState::class.java),
                    emptySet(), "deviceStates")

    override fun fromJson(reader: JsonReader): MessageData {
        // Each holder stays null until its key is seen, and a key that appears twice keeps the
        // last value read.
        var batteryChargeStatus: Int? = null
        var batteryLevel: Int? = null
        var boltState: Int? = null
        var boltStateTime: String? = null
        var command: LockCommand? = null
        var communicationStatus: Int? = null
        var historySequenceNumber: Int? = null
        var lockId: String? = null
        var mainsPowerStatus: Int? = null
        var sequenceNumber: Int? = null
        var deviceStates: List<DeviceState>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A name not in options gives -1; that branch must consume both the name and its value
            // to keep the reader aligned on the next key.
            when (reader.selectName(options)) {
                0 -> batteryChargeStatus = nullableIntAdapter.fromJson(reader)
                1 -> batteryLevel = nullableIntAdapter.fromJson(reader)
                // An explicit JSON null for boltState is rejected here, separately from the
                // missing-key check when MessageData is built.
                2 -> boltState = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'boltState' was null at " + reader.path)
                3 -> boltStateTime = nullableStringAdapter.fromJson(reader)
                4 -> command = nullableLockCommandAdapter.fromJson(reader)
                5 -> communicationStatus = nullableIntAdapter.fromJson(reader)
                6 -> historySequenceNumber = nullableIntAdapter.fromJson(reader)
                7 -> lockId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'lockId' was null at " + reader.path)
                8 -> mainsPowerStatus = nullableIntAdapter.fromJson(reader)
                9 -> sequenceNumber = nullableIntAdapter.fromJson(reader)
                10 -> deviceStates = listOfDeviceStateAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required properties are checked only after every key is read, so {"boltState":1} is
        // consumed fully and then fails with the 'Required property lockId' message; absent
        // optional properties stay null.
        return MessageData(
                batteryChargeStatus = batteryChargeStatus,
                batteryLevel = batteryLevel,
                boltState = boltState ?: throw JsonDataException(
                        "Required property 'boltState' missing at " + reader.path),
                boltStateTime = boltStateTime,
                command = command,
                communicationStatus = communicationStatus,
                historySequenceNumber = historySequenceNumber,
                lockId = lockId ?: throw JsonDataException(
                        "Required property 'lockId' missing at " + reader.path),
                mainsPowerStatus = mainsPowerStatus,
                sequenceNumber = sequenceNumber,
                deviceStates = deviceStates
        )
    }

    /**
     * Writes names in the same order as options; whether a null optional value appears as an
     * explicit null depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: MessageData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("batteryChargeStatus")
        nullableIntAdapter.toJson(writer, value.batteryChargeStatus)
        writer.name("batteryLevel")
        nullableIntAdapter.toJson(writer, value.batteryLevel)
        writer.name("boltState")
        intAdapter.toJson(writer, value.boltState)
        writer.name("boltStateTime")
        nullableStringAdapter.toJson(writer, value.boltStateTime)
        writer.name("command")
        nullableLockCommandAdapter.toJson(writer, value.command)
        writer.name("communicationStatus")
        nullableIntAdapter.toJson(writer, value.communicationStatus)
        writer.name("historySequenceNumber")
        nullableIntAdapter.toJson(writer, value.historySequenceNumber)
        writer.name("lockId")
        stringAdapter.toJson(writer, value.lockId)
        writer.name("mainsPowerStatus")
        nullableIntAdapter.toJson(writer, value.mainsPowerStatus)
        writer.name("sequenceNumber")
        nullableIntAdapter.toJson(writer, value.sequenceNumber)
        writer.name("deviceStates")
        listOfDeviceStateAdapter.toJson(writer, value.deviceStates)
        writer.endObject()
    }

    /**
     * The builder capacity only presizes the buffer.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("MessageData").append(')')
    }
}
