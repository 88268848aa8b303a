package com.nortafen.sdk.common.compatibility.network

import com.squareup.moshi.JsonClass

/** Wrapper over a [DeviceInfo] lookup result and its success flag. */
@JsonClass(generateAdapter = true)
data class DeviceInfoResult(
        val success: Boolean,
        val info: DeviceInfo?
)
