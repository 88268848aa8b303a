package com.nortafen.sdk.common.compatibility.model

/**
 * What a phone model can't do well over BLE. The JSON form is the ordinal, so the order is fixed.
 */
enum class DeviceLimitation {
    TYPE_UNKNOWN,
    TYPE_BLE_ADVERTISING,
    TYPE_BLE_SCANNING,
    TYPE_BLE_DURATION,
    TYPE_BLE_SPEED
}
