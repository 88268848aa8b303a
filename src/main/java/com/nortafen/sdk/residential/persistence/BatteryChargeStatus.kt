/*
 * A lock's battery charging state, each paired with its stored integer code.
 */
package com.nortafen.sdk.residential.persistence

enum class BatteryChargeStatus(val rawValue: Int) {
    Unknown(0), Charging(1), NotCharging(2);

    companion object {
        /**
         * Any code not listed, such as 5, gives Unknown.
         */
        @JvmStatic
        fun fromRawValue(rawValue: Int): BatteryChargeStatus = values().firstOrNull { it.rawValue == rawValue } ?: Unknown
    }
}
