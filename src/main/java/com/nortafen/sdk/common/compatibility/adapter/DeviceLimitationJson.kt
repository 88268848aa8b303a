package com.nortafen.sdk.common.compatibility.adapter

import com.squareup.moshi.Json

/** JSON representation of [DeviceLimitation]. */
data class DeviceLimitationJson(
        @Json(name = "type") val type: Int
)
