/*
 * A lock's mains power state, each paired with its stored integer code.
 */
package com.nortafen.sdk.residential.persistence

enum class MainPowerStatus(val rawValue: Int) {
    Unknown(0), Available(1), Disconnected(2);

    companion object {
        /**
         * Any code not listed, such as 9, gives Unknown.
         */
        @JvmStatic
        fun fromRawValue(rawValue: Int): MainPowerStatus = values().firstOrNull { it.rawValue == rawValue } ?: Unknown
    }
}
