/*
 * Moshi calls fromJson and toJson to map the JSON type number to a DeviceLimitation by its ordinal
 * position, and back again.
 */
package com.nortafen.sdk.common.compatibility.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.nortafen.sdk.common.compatibility.model.DeviceLimitation

/** Adapter that converts [DeviceLimitationJson] to/from the more useful [DeviceLimitation] type. */
class DeviceLimitationJsonAdapter {

    @FromJson
    fun fromJson(deviceLimitationJson: DeviceLimitationJson): DeviceLimitation {
        return try {
            // An index outside the constant array, such as -1 or values().size, throws and falls
            // back to TYPE_UNKNOWN.
            DeviceLimitation.values()[deviceLimitationJson.type]
        } catch (ignore: Exception) {
            DeviceLimitation.TYPE_UNKNOWN
        }
    }

    @ToJson
    fun toJson(deviceLimitation: DeviceLimitation): DeviceLimitationJson {
        return DeviceLimitationJson(deviceLimitation.ordinal)
    }
}
