/*
 * Reads and writes RpuCommand JSON by hand with Moshi, handing the int and the DeviceState list to
 * adapters taken from the Moshi instance. Reading accepts the keys in any order, skips unknown
 * keys and requires only command. Writing always emits both keys.
 */
package com.nortafen.sdk.residential.network.rpu

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.nortafen.sdk.residential.network.common.model.DeviceState

/**
 * Converts RPU commands to and from their JSON representation.
 */
class RpuCommandJsonAdapter(moshi: Moshi) : JsonAdapter<RpuCommand>() {
    /**
     * The order of these names sets the indexes matched in fromJson: 0 is command and 1 is
     * deviceStates.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("command", "deviceStates")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "command")

    private val deviceStateListAdapter: JsonAdapter<List<DeviceState>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, DeviceState::class.java), emptySet(), "deviceStates")

    override fun fromJson(reader: JsonReader): RpuCommand {
        reader.beginObject()
        var command: Int? = null
        var deviceStates: List<DeviceState>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If a key is repeated, the later value overwrites the earlier one, so the last
                // one wins.
                0 -> command = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'command' was null at " + reader.path)
                // deviceStates may be absent or null, and in both cases it stays null.
                1 -> deviceStates = deviceStateListAdapter.fromJson(reader)
                -1 -> {
                    // Unknown property: skip both the name and its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // command is checked only after the object closes, so a body that holds only deviceStates
        // fails here.
        if (command == null) {
            throw JsonDataException("Required property 'command' missing at " + reader.path)
        }
        return RpuCommand(command, deviceStates)
    }

    override fun toJson(writer: JsonWriter, value: RpuCommand?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("command")
        intAdapter.toJson(writer, value.command)
        writer.name("deviceStates")
        deviceStateListAdapter.toJson(writer, value.deviceStates)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RpuCommand)"
    }
}
