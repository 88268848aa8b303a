package com.nortafen.sdk.residential.hardware.command

/**
 * Defines the different types of gateway commands the SDK can send
 * out.
 *
 * @property commandValue The value of the resulting command representing this type
 */
enum class GatewayCommandType(val commandValue : Int) {
    /**
     * Values are not contiguous, since 3, 7 and 9 to 15 are unused, so fromValue returns null for
     * them rather than a nearby type.
     */
    UNDEFINED(0),
    LOCK(1),
    UNLOCK(2),
    BOLT_POSITION_QUERY(4),
    DEVICE_STATE_UPDATE(5),
    DEVICE_STATE_QUERY(6),
    TIME_SYNC(8),
    QUERY_HISTORY(16);

    companion object {
        /**
         * Returns the `GatewayCommandType` matching a given value
         *
         * @param commandValue The value of the desired command
         * @return The `GatewayCommandType` whose value matches `commandValue`, or `null`
         * if no such value exists
         */
        fun fromValue(commandValue: Int) : GatewayCommandType? {
            // Linear scan over all entries; values() builds a fresh array on each call, and at
            // most one entry can match because every value is distinct.
            return values().firstOrNull { value -> value.commandValue == commandValue }
        }
    }
}
