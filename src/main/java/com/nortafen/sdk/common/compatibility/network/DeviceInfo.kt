package com.nortafen.sdk.common.compatibility.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.nortafen.sdk.common.compatibility.model.DeviceLimitation

/**
 * Defines a named device and any hardware-specific protocol written in terms of limitations and
 * configuration values.
 */
@JsonClass(generateAdapter = true)
data class DeviceInfo(
        @Json(name = "buildModelSubstring") val buildModelSubstring: String?,
        @Json(name = "antennaOffset") val antennaOffset: Int? = null,
        @Json(name = "responseMtuMaxBytes") val responseMtuMaxBytes: Int? = null,
        @Json(name = "limitations") val deviceLimitations: List<DeviceLimitation>? = null
)
